/*
 * Exports a fixed list of Android SharedPreferences stores to one JSON blob, writes such a blob
 * back into the stores, and three-way merges blobs. Export reads each allowlisted store, drops
 * device-local and retired keys, tags every value with a type code and hands the result to
 * serialize. parse reverses this: StrictJson checks the raw text, org.json builds the tree, and
 * validateKey and decode check each entry. Import keeps each store's device-local keys, clears
 * everything else and writes the parsed values, sending advp_ integers to HypeAdvGfxPortable.
 * Every blob is capped at 256 KiB, counted both in chars and in UTF-8 bytes.
 */
package com.zalvator.launcher.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HypeSettingsCodec {
  private HypeSettingsCodec() {}
  private static final int MAX_BYTES = 256 * 1024;
  /**
   * Export walks these stores in this order, parse ignores any other name under prefs, and
   * validateKey throws for a store outside this list.
   */
  private static final String[] ALLOWED = {"hype_game_cfg","hype_hud_pos","hype_widget_pos","hype_widget_scale","hype_phone","hype_config","hype_loading_music","hype_download_music","hype_radar3d","hype_animations"};
  /**
   * A clone, so a caller that writes into this public array cannot change ALLOWED.
   */
  public static final String[] PREF_FILES = ALLOWED.clone();
  /**
   * Built once at class load; lists the client_ indices that deviceKey treats as per-device.
   */
  private static final Set<Integer> GRAPHICS_CLIENT = graphicsClientIds();
  /**
   * Pairs a type code (s, i, b, f, l or set) with its boxed value; two entries count as equal only
   * through same().
   */
  private static final class Value { final String type; final Object data;
    Value(String t, Object d) { type = t; data = d; }
    /**
     * Returns a fresh sorted copy, so the preferences editor and the serializer never share the
     * stored set.
     */
    @SuppressWarnings("unchecked") Set<String> strings() { return new TreeSet<>((Set<String>) data); }
  }
  /**
   * Maps store name to key to value; TreeMap ordering makes the serialized output deterministic
   * for equal content.
   */
  private static final class Snapshot extends TreeMap<String, Map<String, Value>> {
    private static final long serialVersionUID = 1L;
  }
  public static String exportBlob(android.content.Context context) {
    Snapshot out = new Snapshot();
    for (String file : ALLOWED) {
      Map<String, Value> values = new TreeMap<>();
      for (Map.Entry<String, ?> entry : context.getSharedPreferences(file, android.content.Context.MODE_PRIVATE).getAll().entrySet()) {
        // advp_ keys are skipped here because their values are added from
        // HypeAdvGfxPortable.exportValues further down.
        if (retiredGraphicsKey(file, entry.getKey()) || deviceKey(file, entry.getKey()) || portableAdvKey(file, entry.getKey())) continue;
        Object raw = entry.getValue();
        // Any value class outside these six maps to null and makes the export throw.
        String type = raw instanceof String ? "s" : raw instanceof Integer ? "i" : raw instanceof Boolean ? "b"
            : raw instanceof Float ? "f" : raw instanceof Long ? "l" : raw instanceof Set ? "set" : null;
        require(type != null, "Unsupported local preference type");
        // Copying into a TreeSet sorts the members and checks that each one is a String.
        if (raw instanceof Set) {
          Set<String> set = new TreeSet<>();
          for (Object item : (Set<?>) raw) { require(item instanceof String, "Expected string set"); set.add((String) item); }
          raw = set;
        }
        // Only keys with a known type are checked; an unknown key in an allowlisted store passes
        // with any type.
        validateKey(file, entry.getKey(), type);
        // JSON has no form for NaN or infinity, so such a float would not survive serialize and
        // parse.
        if (raw instanceof Float) require(Float.isFinite((Float) raw), "Non-finite float");
        values.put(entry.getKey(), new Value(type, raw));
      }
      // For the game config, client_44 is clamped before the portable values are merged in, and
      // each of those is stored as an int.
      if (file.equals("hype_game_cfg")) {
        normalizeWorldShadowRange(values);
        for (Map.Entry<String, Integer> eff : com.zalvator.game.ui.HypeAdvGfxPortable.exportValues(context).entrySet())
          values.put(eff.getKey(), new Value("i", eff.getValue()));
      }
      // Every allowlisted store is written, even an empty one, so an import of this blob clears
      // stores that are empty here.
      out.put(file, values);
    }
    return serialize(out);
  }
  /**
   * Parses first, so an invalid blob throws before any store is touched; only stores present in
   * the blob are changed.
   */
  public static void importBlob(android.content.Context context, String json) {
    Snapshot in = parse(json);
    for (Map.Entry<String, Map<String, Value>> file : in.entrySet()) {
      android.content.SharedPreferences prefs = context.getSharedPreferences(file.getKey(), android.content.Context.MODE_PRIVATE);
      Map<String, Object> deviceLocal = new TreeMap<>();
      // Device-local values are saved before clear() and re-put, so they survive the import
      // unchanged.
      for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) if (deviceKey(file.getKey(), e.getKey())) deviceLocal.put(e.getKey(), e.getValue());
      android.content.SharedPreferences.Editor edit = prefs.edit().clear();
      // Only the five scalar types are re-put here; string sets are not handled in this loop.
      for (Map.Entry<String, Object> e : deviceLocal.entrySet()) {
        Object v = e.getValue();
        if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
        else if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
        else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
        else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
        else if (v instanceof String) edit.putString(e.getKey(), (String) v);
      }
      Map<String, Integer> portable = new TreeMap<>();
      for (Map.Entry<String, Value> entry : file.getValue().entrySet()) {
        String key = entry.getKey();
        Value value = entry.getValue();
        // validateKey already forces advp_ entries to type i, so each one reaches the portable map
        // instead of the store.
        if (portableAdvKey(file.getKey(), key)) {
          if ("i".equals(value.type)) portable.put(key, (Integer) value.data);
          continue;
        }
        switch (value.type) {
          case "s": edit.putString(key, (String) value.data); break;
          case "i": edit.putInt(key, (Integer) value.data); break;
          case "b": edit.putBoolean(key, (Boolean) value.data); break;
          case "f": edit.putFloat(key, (Float) value.data); break;
          case "l": edit.putLong(key, (Long) value.data); break;
          case "set": edit.putStringSet(key, value.strings()); break;
          // Only reachable if a Value was built outside decode, since decode throws on any other
          // type code.
          default: throw new AssertionError(value.type);
        }
      }
      // receive runs after apply() has been queued for this store, and only when advp_ values were
      // present.
      edit.apply();
      if (!portable.isEmpty()) com.zalvator.game.ui.HypeAdvGfxPortable.receive(context, portable);
    }
  }
  static boolean portableAdvKey(String file, String key) {
    return file.equals("hype_game_cfg") && key.startsWith("advp_");
  }
  /**
   * A parse and serialize round trip gives a canonical form: sorted keys, device and retired keys
   * dropped, client_44 clamped and schema 2.
   */
  public static String normalize(String json) {
    Snapshot parsed = parse(json);
    return serialize(parsed);
  }
  /**
   * Only stores named in remote or base appear in the result, and remoteJson must be non-null
   * because parse rejects null. Per key, remote's value wins unless it equals local's, in which
   * case base's value is taken. Example: base x=3, local x=2, remote x=2 gives 3; base x=1, local
   * x=1, remote x=2 gives 2.
   */
  public static String merge(String localJson, String remoteJson, String baseJson, boolean crossDevice) {
    Snapshot local = localJson == null ? new Snapshot() : parse(localJson), remote = parse(remoteJson),
        base = baseJson == null ? new Snapshot() : parse(baseJson), merged = new Snapshot();
    Set<String> files = new TreeSet<>(remote.keySet());
    files.addAll(base.keySet());
    for (String file : files) {
      Map<String, Value> r = remote.get(file), b = base.get(file), l = local.get(file);
      // With no base entry the store must have come from remote's key set, so r is non-null here.
      if (b == null) merged.put(file, new TreeMap<>(r));
      else if (r == null) merged.put(file, new TreeMap<>(b));
      else if (l == null) { Map<String, Value> fallback = new TreeMap<>(b); if (crossDevice) fallback.putAll(r); merged.put(file, fallback); }
      else {
        Map<String, Value> out = new TreeMap<>();
        Set<String> keys = new TreeSet<>(r.keySet());
        keys.addAll(b.keySet());
        keys.addAll(l.keySet());
        for (String key : keys) {
          Value value = r.get(key);
          // same() also counts two nulls as equal, so a key absent from both remote and local
          // takes base's value.
          if (same(value, l.get(key))) value = b.get(key);
          // A null result means the key is left out of the merged store.
          if (value != null) out.put(key, value);
        }
        merged.put(file, out);
      }
    }
    return serialize(merged);
  }
  /**
   * Clamps client_44 to the range 0 to 2, so 5 becomes 2 and -1 becomes 0; validateKey guarantees
   * the value is an int.
   */
  private static void normalizeWorldShadowRange(Map<String, Value> g) {
    Value v = g.get("client_44"); if (v != null) { int x = (Integer) v.data; g.put("client_44", new Value("i", Math.max(0, Math.min(2, x)))); }
  }
  /**
   * Keys for which this returns true are stripped from exports and parsed blobs and preserved
   * across imports.
   */
  static boolean deviceKey(String file, String key) {
    if (file.equals("hype_config")) return key.equals("FPS_LIMIT");
    if (!file.equals("hype_game_cfg")) return false;
    if (key.equals("hid_keyboard") || key.equals("pc_mouse_auto")
        || key.equals("pc_device_defaults_v303") || key.equals("pc_device_defaults_v381")
        || key.startsWith("graphics_") || key.equals("max_fps") || key.equals("res_scale")) return true;
    if (key.startsWith("adv_")) return true; // per-device local state, never synced
    try {
      // The suffix is read as a decimal int, so ms_05 also counts; a non-numeric suffix such as
      // ms_x throws and falls through to false.
      if (key.startsWith("ms_")) { int m = Integer.parseInt(key.substring(3));
        return m == 0 || m == 1 || m == 2 || m == 5 || m == 7; }
      if (key.startsWith("client_")) return GRAPHICS_CLIENT.contains(Integer.parseInt(key.substring(7)));
    } catch (NumberFormatException ignored) {}
    return false;
  }
  /**
   * Combines the ids from HypeGraphicsProfiles with six fixed ids into a read-only set.
   */
  private static Set<Integer> graphicsClientIds() {
    Set<Integer> ids = new TreeSet<>();
    for (int id : com.zalvator.game.ui.HypeGraphicsProfiles.clientIds()) ids.add(id);
    ids.add(9); ids.add(13); ids.add(14); ids.add(20); ids.add(56); ids.add(57);
    return Collections.unmodifiableSet(ids);
  }
  /**
   * client_13 and client_14 are dropped on export and parse; they are also in GRAPHICS_CLIENT, so
   * import keeps their local values.
   */
  private static boolean retiredGraphicsKey(String file, String key) {
    return file.equals("hype_game_cfg") && (key.equals("client_13") || key.equals("client_14"));
  }
  /**
   * Float data is compared with Float.equals, which tells -0f from 0f; decode maps both to 0f so
   * parsed blobs agree.
   */
  private static boolean same(Value a, Value b) { return a == b || (a != null && b != null && a.type.equals(b.type) && a.data.equals(b.data)); }
  private static Snapshot parse(String json) {
    checkSize(json);
    try {
      // The strict pass runs first, so only standard JSON with unique keys and nesting of at most
      // 17 levels reaches org.json.
      new StrictJson(json).validate();
      JSONTokener token = new JSONTokener(json);
      Object parsed = token.nextValue();
      // nextClean returns zero at end of input, so anything after the root object fails here.
      require(parsed instanceof JSONObject && token.nextClean() == '\0', "Expected one JSON object");
      JSONObject root = (JSONObject) parsed;
      // schema may be absent; when present it must be the integer 1 or 2.
      if (root.has("schema")) { Object s = root.get("schema"); require(s instanceof Integer && (((Integer) s) == 1 || ((Integer) s) == 2), "Unsupported schema"); }
      // get throws JSONException when prefs is missing, which the catch below rethrows as
      // IllegalArgumentException.
      Object prefsObj = root.get("prefs");
      require(prefsObj instanceof JSONObject, "Expected prefs object");
      JSONObject prefs = (JSONObject) prefsObj;
      Snapshot out = new Snapshot();
      for (String file : ALLOWED) {
        // A store missing from the blob stays missing from the snapshot, which merge treats
        // differently from an empty store.
        if (!prefs.has(file)) continue;
        Object fileObj = prefs.get(file);
        require(fileObj instanceof JSONObject, "Expected preference store object");
        JSONObject obj = (JSONObject) fileObj;
        Map<String, Value> values = new TreeMap<>();
        for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
          String key = keys.next();
          Object valueObj = obj.get(key);
          require(valueObj instanceof JSONObject, "Expected typed entry");
          JSONObject entry = (JSONObject) valueObj;
          // Exactly two members are allowed, t and v, with t a string.
          require(entry.length() == 2 && entry.get("t") instanceof String && entry.has("v"), "Expected t and v only");
          String type = (String) entry.get("t");
          validateKey(file, key, type);
          Value value = decode(type, entry.get("v"));
          // Device and retired keys are still checked and decoded, so a malformed one fails the
          // parse before being dropped.
          if (!retiredGraphicsKey(file, key) && !deviceKey(file, key)) values.put(key, value);
        }
        if (file.equals("hype_game_cfg")) normalizeWorldShadowRange(values);
        out.put(file, values);
      }
      return out;
    } catch (JSONException e) { throw new IllegalArgumentException("Invalid preferences JSON", e); }
  }

  private static Value decode(String type, Object value) throws JSONException {
    switch (type) {
      case "s": require(value instanceof String, "Expected string"); return new Value(type, value);
      // Only values the tokenizer produced as Integer pass, so a fraction or a number beyond int
      // range is rejected.
      case "i": require(value instanceof Integer, "Expected 32-bit integer"); return new Value(type, value);
      case "b": require(value instanceof Boolean, "Expected boolean"); return new Value(type, value);
      case "f":
        require(value instanceof Number, "Expected float number");
        double wide = ((Number) value).doubleValue(); float f = ((Number) value).floatValue();
        // 1e39 is finite as a double but infinite as a float, and 1e-50 is non-zero but rounds to
        // 0f; both are rejected.
        require(Double.isFinite(wide) && Float.isFinite(f) && !(wide != 0 && f == 0), "Float out of range");
        // Maps -0f to 0f so equal values compare equal in same().
        return new Value(type, f == 0 ? 0f : f);
      case "l":
        require(value instanceof Integer || value instanceof Long, "Expected 64-bit integer");
        return new Value(type, ((Number) value).longValue());
      case "set":
        require(value instanceof JSONArray, "Expected string array");
        Set<String> out = new TreeSet<>();
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
          Object item = array.get(i);
          require(item instanceof String, "Expected string set member");
          // A repeated member fails instead of silently collapsing in the set.
          require(out.add((String) item), "Duplicate set member");
        }
        return new Value(type, out);
      default: throw new IllegalArgumentException("Unknown preference type");
    }
  }

  /**
   * Known keys must carry their listed type, for example hype_hud_pos/chat_x must be f; unknown
   * keys get null and any type.
   */
  private static void validateKey(String file, String key, String type) {
    require(key != null && !key.isEmpty(), "Empty preference key");
    String expected;
    switch (file) {
      case "hype_config":
        expected = key.equals("FPS_LIMIT") ? "i" : key.equals("UI_LANGUAGE") ? "s"
            : Arrays.asList("FPS_DISPLAY", "VOICE_CHAT", "LOG_ENABLED").contains(key) ? "b" : null; break;
      case "hype_game_cfg":
        if (key.startsWith("ms_") || key.startsWith("client_") || key.startsWith("voice_") || key.startsWith("advp_")
            || key.equals("max_fps") || key.equals("keyboard_mode"))
          expected = "i";
        else if (Arrays.asList("show_fps", "show_debug", "radar_rotating", "organization_notifications",
            "hid_keyboard", "pc_mouse_auto", "pc_device_defaults_v303", "pc_device_defaults_v381").contains(key))
          expected = "b";
        else if (key.equals("res_scale")) expected = "f";
        else if (key.equals("keybinds_v1")) expected = "s";
        else expected = null;
        break;
      case "hype_hud_pos":
        // The suffix test runs before the prefix test, so visible_x expects a float.
        expected = key.endsWith("_x") || key.endsWith("_y") || key.endsWith("_s") ? "f" : key.startsWith("visible_") ? "b" : null; break;
      case "hype_widget_pos": case "hype_widget_scale": expected = key.equals("data") ? "s" : null; break;
      case "hype_animations":
        expected = key.equals("favorites") ? "set" : key.startsWith("quick_") || key.startsWith("radial_") ? "s" : null; break;
      case "hype_phone": expected = key.equals("wall") || key.equals("notes") ? "s" : null; break;
      case "hype_loading_music": case "hype_download_music":
        expected = key.equals("paused") ? "b" : key.equals("volume") ? "f" : null; break;
      case "hype_radar3d": expected = Arrays.asList("tilt", "zoom", "size").contains(key) ? "f" : null; break;
      default: throw new IllegalArgumentException("Store not allowlisted");
    }
    require(expected == null || expected.equals(type), "Wrong type for " + file + "/" + key);
  }

  /**
   * A recursive-descent checker over the raw text with i as its cursor; a fresh instance is needed
   * per input because i is never reset.
   */
  private static final class StrictJson {
    final String s; int i;
    StrictJson(String s) { this.s = s; }
    void validate() throws JSONException { value(0); ws(); require(i == s.length(), "Trailing JSON content"); }
    private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
    private boolean take(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    private void value(int depth) throws JSONException {
      ws();
      // The root sits at depth 0, so at most 17 nested containers are accepted.
      require(depth <= 16 && i < s.length(), "Incomplete or deeply nested JSON");
      char c = s.charAt(i);
      if (c == '{') {
        i++; Set<String> keys = new TreeSet<>();
        if (take('}')) return;
        do {
          ws();
          String key = string();
          require(keys.add(key), "Duplicate JSON key");
          require(take(':'), "Expected JSON colon");
          value(depth + 1);
          if (take('}')) return;
        } while (take(','));
        throw new IllegalArgumentException("Expected JSON object end");
      }
      if (c == '[') { i++; if (take(']')) return; do { value(depth + 1); if (take(']')) return; } while (take(',')); throw new IllegalArgumentException("Expected JSON array end"); }
      if (c == '"') { string(); return; }
      // Only the literal's prefix is checked; truex then fails on the leftover x in the enclosing
      // object, array or validate.
      if (c == 't' || c == 'f' || c == 'n') { String word = c == 't' ? "true" : c == 'f' ? "false" : "null"; require(s.startsWith(word, i), "Invalid JSON literal"); i += word.length(); return; }
      // Anything else must be a number; number() throws if no digit follows an optional minus.
      number();
    }
    private String string() throws JSONException {
      int start = i;
      require(i < s.length() && s.charAt(i++) == '"', "Expected quoted JSON string");
      while (i < s.length()) {
        // Raw characters below 0x20 are rejected; they must be escaped.
        char c = s.charAt(i++); require(c >= 0x20, "Control character in JSON string");
        // The quoted slice is decoded by JSONTokener so duplicate keys are compared by value.
        if (c == '"') return (String) new JSONTokener(s.substring(start, i)).nextValue();
        if (c == '\\') {
          require(i < s.length(), "Incomplete JSON escape");
          char e = s.charAt(i++);
          // A u escape needs exactly four hex digits; any other escape letter must be one of the
          // standard eight.
          if (e == 'u') for (int k = 0; k < 4; k++) require(i < s.length() && "0123456789abcdefABCDEF".indexOf(s.charAt(i++)) >= 0, "Invalid JSON unicode escape");
          else require("\"\\/bfnrt".indexOf(e) >= 0, "Invalid JSON escape");
        }
      }
      throw new IllegalArgumentException("Unterminated JSON string");
    }
    private boolean digit() { return i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; }
    private void digits() { int start = i; while (digit()) i++; require(i > start, "Expected JSON digit"); }
    private void number() {
      int start = i; if (s.charAt(i) == '-') i++;
      require(digit(), "Expected JSON number");
      // A leading 0 ends the integer part, so in 01 the 1 is left over and the input fails later.
      if (s.charAt(i) == '0') i++; else digits();
      if (i < s.length() && s.charAt(i) == '.') { i++; digits(); }
      // Marks where the mantissa ends, so the underflow check below skips the exponent digits.
      int exponent = i;
      if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) { i++; if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++; digits(); }
      double parsed = Double.parseDouble(s.substring(start, i));
      require(Double.isFinite(parsed), "JSON number out of range");
      // A zero result from non-zero mantissa digits means the value underflowed.
      if (parsed == 0) for (int k = start; k < exponent; k++) {
        // 1e-400 parses to 0 with a non-zero mantissa digit and is rejected, while 0.0e-400
        // passes.
        char c = s.charAt(k); require(c < '1' || c > '9', "JSON number underflow");
      }
    }
  }
  /**
   * Builds the JSON by hand so the layout is fixed: an always-empty files object, then prefs, then
   * schema 2.
   */
  private static String serialize(Snapshot snapshot) {
    StringBuilder out = new StringBuilder("{\"files\":{},\"prefs\":{");
    try {
      boolean firstFile = true;
      for (Map.Entry<String, Map<String, Value>> file : snapshot.entrySet()) {
        if (!firstFile) out.append(',');
        firstFile = false;
        out.append(JSONObject.quote(file.getKey())).append(":{");
        boolean firstValue = true;
        for (Map.Entry<String, Value> entry : file.getValue().entrySet()) {
          if (!firstValue) out.append(',');
          firstValue = false;
          Value value = entry.getValue();
          out.append(JSONObject.quote(entry.getKey())).append(":{\"t\":").append(JSONObject.quote(value.type)).append(",\"v\":");
          if (value.data instanceof Set) {
            out.append('[');
            boolean first = true;
            for (String item : value.strings()) { if (!first) out.append(','); first = false; out.append(JSONObject.quote(item)); }
            out.append(']');
          } else if (value.data instanceof String) {
            out.append(JSONObject.quote((String) value.data));
          } else if (value.data instanceof Number) {
            Number n = (Number) value.data;
            // Writes -0f and 0f alike as 0; other floats may lose a fractional zero, such as 1,
            // which decode accepts because f takes any Number.
            out.append(n instanceof Float && n.floatValue() == 0f ? "0" : JSONObject.numberToString(n));
          } else out.append(value.data);
          out.append('}');
          // Checking after each entry stops a large snapshot early instead of building the whole
          // string first.
          require(out.length() <= MAX_BYTES, "Preferences blob exceeds 256 KiB");
        }
        out.append('}');
      }
    } catch (JSONException e) { throw new IllegalArgumentException("Invalid preference value", e); }
    out.append("},\"schema\":2}");
    checkSize(out.toString());
    return out.toString();
  }
  /**
   * The char length is checked first, so an oversized string is rejected without encoding it;
   * UTF-8 bytes can exceed the char count.
   */
  private static void checkSize(String json) {
    require(json != null && json.length() <= MAX_BYTES && json.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
        "Preferences blob missing or exceeds 256 KiB");
  }
  /**
   * Every validation failure surfaces as IllegalArgumentException, the same type parse uses for
   * wrapped JSONExceptions.
   */
  private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
}
