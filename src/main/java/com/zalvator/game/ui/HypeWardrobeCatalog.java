/*
 * Parses and verifies a per-gender wardrobe catalog. catalog.json is read, decoded, checked
 * against one of three schemas and turned into per-slot lists of Entry records, each of which pins
 * its mesh and texture files by size and SHA-256. read caches the parsed catalog per gender under
 * a key built from path, size and modification time. load and loadPart read the pinned files
 * again, check their digests and the HAP2 mesh header, and return mesh bytes together with PNG
 * bytes or a texdb marker. Verified pairs are kept in a static LRU with a byte limit, and a daemon
 * thread fills it with neighbouring entries. Texdb names resolve only after bindPinnedIndex has
 * bound a bank.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * parse and readShared set handBones and, for shared catalogs, hidden before they return the
 * instance. From then on the per-slot lists are unmodifiable views, and every caller that hits the
 * static cache gets the same ones.
 */
final class HypeWardrobeCatalog {
    /**
     * Ids become file names such as id + ".part", and slot names never contain a dot or a
     * separator. A dot, slash or uppercase letter in an id therefore fails validation before any
     * file is resolved.
     */
    private static final String ID_PATTERN = "[a-z0-9_]{1,48}";
    /**
     * parse compares the manifest's "schema" value with these three strings. SCHEMA_SHARED sends
     * the manifest to readShared. Any other value must equal SCHEMA or SCHEMA_V2, or parsing
     * throws.
     */
    static final String SCHEMA = "private-wardrobe-catalog-v1";
    static final String SCHEMA_V2 = "private-wardrobe-catalog-v2";
    static final String SCHEMA_SHARED = "hype-wardrobe-texdb-shared-v3";
    /**
     * The five main slot keys. list() maps each of them to its own field, and every other slot
     * name is looked up in the accessories map instead.
     */
    static final String JBIB = "jbib", LOWR = "lowr", FEET = "feet",
            HAIR = "hair", UPPR = "uppr";
    /**
     * Each name here gets its own list in the accessories map, and that list is created even when
     * no entry uses it. isAccessory checks a name against this array by linear scan.
     */
    static final String[] ACCESSORY_SLOTS = {"accs", "berd", "task", "hand",
            "p_head", "p_eyes", "p_ears", "p_lwrist", "p_rwrist", "teef",
            "decl"};

    // Texdb bank folder set by bindPinnedIndex; null until a pinned index is bound.
    static volatile File sTexdbBank;
    /**
     * The cached name set, the bank folder it belongs to, and a stamp built as lastModified XOR
     * length of hypeav.txt. texdbNames reuses the set only while all three still match. These
     * fields are written only inside static synchronized methods.
     */
    private static Set<String> sTexdbNames;
    private static File sTexdbNamesFrom;
    private static long sTexdbNamesStamp;
    /**
     * JNI method. texdbNames tries it first and parses hypeav.txt itself when the native library
     * is not linked or the call returns null or no names.
     */
    private static native String[] nativeTexdbNames();

    /**
     * Entry cap per manifest, checked against the array length before the loop in both the v1/v2
     * path and the shared path.
     */
    static final int MAX_ENTRIES = 8192;
    /**
     * Caps the textures per entry and, in shared catalogs, the number of colour aliases. The upper
     * bound matches the 26 possible single-letter texture names.
     */
    static final int MAX_TEXTURES = 26;
    /**
     * Upper bound for every pinned file size, for compressed and inflated mesh lengths, and for
     * the PNG produced from a WebP.
     */
    static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
    /**
     * Limits both the raw catalog.json read and the output of HypeCompressedBinary.decode.
     */
    static final int MAX_MANIFEST_BYTES = 16 * 1024 * 1024;
    /**
     * Per-side texture limit. readShared also caps the pixel count at half of 2048 squared:
     * 2048×1024 gives 2,097,152 pixels and passes, while 2048×1536 fails.
     */
    static final int MAX_TEXTURE_SIDE = 2048;
    // Expected rig fingerprint at offset 24 of a HAP2 part.
    private static final byte[] RIG = {(byte) 0xe9, (byte) 0xe4, (byte) 0xaa,
            (byte) 0x7c, (byte) 0x3c, (byte) 0x32, (byte) 0xf3, (byte) 0x7c};
    /**
     * hap2 picks this array or RIG according to the gender flag and compares it byte for byte at
     * offsets 24 to 31 of the mesh.
     */
    private static final byte[] FEMALE_RIG = {(byte) 0x93, (byte) 0xdc,
            (byte) 0x18, (byte) 0xa1, (byte) 0x14, (byte) 0x2b,
            (byte) 0x0a, (byte) 0x90};

    /**
     * The canonical catalog directory. Every asset name is resolved against it with child(), and
     * load climbs three parents from it to resolve CPU texture source paths.
     */
    private final File folder;
    /**
     * Passed to hap2, so every mesh this catalog returns must carry the matching gender word and
     * rig bytes.
     */
    private final boolean female;
    /**
     * Visible jbib entries in manifest order. The slot-less size(), at(int) and indexOf(String)
     * read this list, and dresses() filters it.
     */
    private final List<Entry> jackets;
    private final List<Entry> lowrs;
    private final List<Entry> feets;
    private final List<Entry> hairs;
    /**
     * Visible uppr entries. gloves() filters this list by the glove flag.
     */
    private final List<Entry> upprs;
    /**
     * Maps every name in ACCESSORY_SLOTS to an unmodifiable list. list() returns an empty list for
     * slot names that are not keys here.
     */
    private final Map<String, List<Entry>> accessories;
    // Parsed catalogs per gender, keyed by path, size and modification time.
    private static final Object CACHE_LOCK_F = new Object();
    private static final Object CACHE_LOCK_M = new Object();
    /**
     * The SoftReference lets the garbage collector drop a cached catalog under memory pressure.
     * The next read then sees a null referent and parses the manifest again.
     */
    private static SoftReference<HypeWardrobeCatalog> sCacheF;
    private static String sCacheKeyF;
    private static SoftReference<HypeWardrobeCatalog> sCacheM;
    private static String sCacheKeyM;
    // Garment type key to display label, read from shared catalogs.
    private static volatile Map<String, String> TYPE_LABELS = Collections.emptyMap();
    /**
     * Filled only by readShared, with the entries whose editorSelectable flag is false. For v1 and
     * v2 catalogs it stays empty, and hidden() then returns empty lists.
     */
    private final Map<String, List<Entry>> hidden = new HashMap<>();
    /**
     * Two bone indices. parse replaces them when the manifest has a valid handBones pair;
     * readShared leaves the defaults in place.
     */
    int[] handBones = {12, 18}; // defaults

    /**
     * A null name returns false, because slot.equals(null) is false for every slot.
     */
    static boolean isAccessory(String name) {
        for (String slot : ACCESSORY_SLOTS) if (slot.equals(name)) return true;
        return false;
    }

    /**
     * Stores the lists as given without copying. Both parse paths pass unmodifiable views.
     */
    private HypeWardrobeCatalog(File folder, boolean female,
                                List<Entry> jackets,
                                List<Entry> lowrs, List<Entry> feets,
                                List<Entry> hairs, List<Entry> upprs,
                                Map<String, List<Entry>> accessories) {
        this.folder = folder;
        this.female = female;
        this.jackets = jackets;
        this.lowrs = lowrs;
        this.feets = feets;
        this.hairs = hairs;
        this.upprs = upprs;
        this.accessories = accessories;
    }

    boolean isFemale() { return female; }

    /**
     * Builds a new list on each call, from visible uppr entries only. Hidden uppr entries with the
     * glove flag are not included.
     */
    List<Entry> gloves() {
        List<Entry> out = new ArrayList<>();
        for (Entry g : upprs) if (g.glove) out.add(g);
        return out;
    }

    /**
     * Builds a new list on each call, from visible jbib entries whose dress flag is set.
     * readShared may set that flag on entries in any slot, but only jbib is searched here.
     */
    List<Entry> dresses() {
        List<Entry> out = new ArrayList<>();
        for (Entry d : jackets) if (d.dress) out.add(d);
        return out;
    }

    /**
     * Looks only at visible jbib and lowr entries. A bodyFill on a hidden entry or in any other
     * slot does not count.
     */
    boolean hasBodyFill() {
        for (Entry e : jackets) if (e.bodyFill != null) return true;
        for (Entry e : lowrs) if (e.bodyFill != null) return true;
        return false;
    }

    // Entries not selectable in the editor; they are indexed after the visible ones.
    private List<Entry> hidden(String slot) {
        List<Entry> found = hidden.get(slot);
        return found == null ? Collections.<Entry>emptyList() : found;
    }

    /**
     * Visible entries come first and hidden ones follow. Position i in the returned list therefore
     * matches at(slot, i) and the indices that indexOf returns.
     */
    List<Entry> entriesFor(String slot) {
        List<Entry> visible = new ArrayList<>(list(slot));
        visible.addAll(hidden(slot));
        return visible;
    }

    /**
     * A null slot or an unknown name yields an empty list and not an exception, so the size, at
     * and indexOf methods return 0, null or -1 for bad slots.
     */
    private List<Entry> list(String slot) {
        if (JBIB.equals(slot)) return jackets;
        if (LOWR.equals(slot)) return lowrs;
        if (FEET.equals(slot)) return feets;
        if (HAIR.equals(slot)) return hairs;
        if (UPPR.equals(slot)) return upprs;
        List<Entry> extra = slot == null ? null : accessories.get(slot);
        return extra != null ? extra : Collections.<Entry>emptyList();
    }

    /**
     * Reads the male catalog.
     */
    static HypeWardrobeCatalog read(File home) throws Exception {
        return read(home, false);
    }

    /**
     * Returns null when catalog.json is absent; otherwise returns the cached or freshly parsed
     * catalog. Any validation failure throws, nothing is cached for it, and the next call parses
     * again.
     */
    static HypeWardrobeCatalog read(File home, boolean female) throws Exception {
        // home is canonicalized first, and child() then rejects "wardrobe", catalog or
        // catalog.json if it would resolve outside its parent.
        File catalog = child(child(home.getCanonicalFile(), "wardrobe"),
                female ? "catalog-female" : "catalog");
        File json = child(catalog, "catalog.json");
        if (!json.isFile()) return null;
        // A change to the manifest's size or modification time produces a new key and forces a
        // reparse. A rewrite that keeps both values keeps the cached catalog.
        String key = catalog.getPath() + '|' + json.length() + '|'
                + json.lastModified();
        Object lock = female ? CACHE_LOCK_F : CACHE_LOCK_M;
        synchronized (lock) {
            SoftReference<HypeWardrobeCatalog> ref = female ? sCacheF : sCacheM;
            String k = female ? sCacheKeyF : sCacheKeyM;
            // A hit needs both a matching key and a referent that the garbage collector has not
            // cleared.
            HypeWardrobeCatalog cached =
                    (key.equals(k) && ref != null) ? ref.get() : null;
            if (cached != null) return cached;
            HypeWardrobeCatalog fresh = parse(catalog, json, female);
            // Replaces the previous key and reference, so at most one catalog per gender is
            // cached.
            if (fresh != null) {
                if (female) { sCacheKeyF = key; sCacheF = new SoftReference<>(fresh); }
                else { sCacheKeyM = key; sCacheM = new SoftReference<>(fresh); }
            }
            return fresh;
        }
    }

    /**
     * Reads at most MAX_MANIFEST_BYTES, passes the bytes through HypeCompressedBinary.decode with
     * the same limit, and parses the result as UTF-8 JSON. The shared schema is handed off before
     * the v1/v2 checks.
     */
    private static HypeWardrobeCatalog parse(File catalog, File json,
            boolean female) throws Exception {
        JSONObject root = new JSONObject(new String(
                HypeCompressedBinary.decode(read(json, MAX_MANIFEST_BYTES),
                        MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
        // JSONObject.get throws when "schema" is missing, so a manifest without a schema fails
        // here.
        Object schemaFound = root.get("schema");
        if (SCHEMA_SHARED.equals(schemaFound)) {
            return readShared(catalog, female, root);
        }
        boolean v2 = SCHEMA_V2.equals(schemaFound);
        // && binds tighter than ||. Parsing fails if the schema is neither v1 nor v2, if gender
        // does not match the requested one, or if rigFamily differs from the value for that
        // gender.
        if (!v2 && !SCHEMA.equals(schemaFound) || !(female ? "female" : "male")
                .equals(root.get("gender")) || !(female
                ? "900a2b14a118dc93" : "7cf3323c7caae4e9")
                .equals(root.get("rigFamily"))) {
            throw new IOException("Unsupported wardrobe catalog");
        }
        JSONArray array = root.getJSONArray("entries");
        if (array.length() > MAX_ENTRIES) throw new IOException("Too many catalog entries");
        List<Entry> jbib = new ArrayList<>();
        List<Entry> lowr = new ArrayList<>();
        List<Entry> feet = new ArrayList<>();
        List<Entry> hair = new ArrayList<>();
        List<Entry> uppr = new ArrayList<>();
        Map<String, List<Entry>> extra = new HashMap<>();
        // Every accessory slot gets a list before the loop, so extra.get cannot return null when
        // an accessory entry is added.
        for (String slot : ACCESSORY_SLOTS) extra.put(slot, new ArrayList<Entry>());
        // Ids must be unique across all slots, not only within one slot.
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // The instanceof test rejects numeric or other non-string ids with the same message as
            // a bad pattern.
            Object idValue = item.get("id");
            if (!(idValue instanceof String)) {
                throw new IOException("Invalid catalog ID");
            }
            String id = (String) idValue;
            if (!id.matches(ID_PATTERN)) throw new IOException("Invalid catalog ID");
            if (!ids.add(id)) throw new IOException("Duplicate catalog ID");
            // slotValue stays an Object. equals() against the String constants is false for
            // non-strings, so a numeric slot ends at "Unknown catalog slot".
            Object slotValue = item.get("slot");
            List<Entry> targetList;
            if (JBIB.equals(slotValue)) {
                targetList = jbib;
            } else if (LOWR.equals(slotValue)) {
                targetList = lowr;
            } else if (FEET.equals(slotValue)) {
                targetList = feet;
            } else if (HAIR.equals(slotValue)) {
                targetList = hair;
            } else if (UPPR.equals(slotValue)) {
                targetList = uppr;
            } else if (slotValue instanceof String
                    && isAccessory((String) slotValue)) {
                targetList = extra.get((String) slotValue);
            } else {
                throw new IOException("Unknown catalog slot");
            }
            Object labelValue = item.get("label");
            if (!(labelValue instanceof String)) {
                throw new IOException("Invalid catalog label");
            }
            String label = (String) labelValue;
            // Labels must be 1 to 64 chars with no ISO control characters, so an embedded newline
            // or tab fails the whole manifest.
            if (label.isEmpty() || label.length() > 64) {
                throw new IOException("Invalid catalog label");
            }
            for (int c = 0; c < label.length(); c++) {
                if (Character.isISOControl(label.charAt(c))) {
                    throw new IOException("Invalid catalog label");
                }
            }
            // drawable is optional and quietly falls back to -1 when absent, non-numeric,
            // fractional, negative or above 0xffff. For example, 3.0 gives 3 and 3.5 gives -1.
            int drawable = -1;
            Object drawableValue = item.opt("drawable");
            if (drawableValue instanceof Number) {
                double value = ((Number) drawableValue).doubleValue();
                if (value == Math.rint(value) && value >= 0 && value <= 0xffff) {
                    drawable = (int) value;
                }
            }
            // files must hold exactly two keys, one for the mesh and one for the base image. The
            // branches below fetch both by exact name, so a misnamed key throws.
            JSONObject files = item.getJSONObject("files");
            if (files.length() != 2) {
                throw new IOException("Unexpected catalog files");
            }
            int partBytes, pngBytes;
            String partSha, pngSha;
            String pngSuffix = v2 ? ".webp" : ".png";
            int pngMinimumBytes = v2 ? 20 : 34; // smallest accepted WebP or PNG file
            int zBytes = 0; String zSha = null;
            // v2 pins the compressed file twice, in the files map and as zBytes/zSha256 on the
            // item, and both pins must agree. partBytes/partSha256 pin the inflated mesh, which
            // loadVerified checks after inflating.
            if (v2) {
                // v2 pins both the compressed mesh file and the inflated mesh.
                JSONObject part = files.getJSONObject(id + ".part.z");
                JSONObject png = files.getJSONObject(id + pngSuffix);
                zBytes = integer(part, "bytes", 9, MAX_ASSET_BYTES);
                zSha = digest(part);
                if (integer(item, "zBytes", 9, MAX_ASSET_BYTES) != zBytes
                        || !zSha.equals(digest(item, "zSha256"))) {
                    throw new IOException("Inconsistent catalog mesh pin");
                }
                partBytes = integer(item, "partBytes", 33, MAX_ASSET_BYTES);
                partSha = digest(item, "partSha256");
                pngBytes = integer(png, "bytes", pngMinimumBytes, MAX_ASSET_BYTES);
                pngSha = digest(png);
                // The mesh file must exist, because File.length() returns 0 for a missing file and
                // zBytes is at least 9. The base WebP is size-checked only when it exists.
                File webp = child(catalog, id + pngSuffix);
                if (child(catalog, id + ".part.z").length() != zBytes
                        || webp.exists() && webp.length() != pngBytes) {
                    throw new IOException("Missing or resized catalog asset");
                }
            } else {
                JSONObject part = files.getJSONObject(id + ".part");
                JSONObject png = files.getJSONObject(id + ".png");
                partBytes = integer(part, "bytes", 33, MAX_ASSET_BYTES);
                pngBytes = integer(png, "bytes", pngMinimumBytes, MAX_ASSET_BYTES);
                partSha = digest(part);
                pngSha = digest(png);
                // A missing file reads as length 0, which is below the 33 and 34 byte minimums. So
                // both files must exist at exactly their pinned sizes.
                if (child(catalog, id + ".part").length() != partBytes ||
                        child(catalog, id + ".png").length() != pngBytes) {
                    throw new IOException("Missing or resized catalog asset");
                }
            }
            List<Texture> textures = new ArrayList<>();
            // In v2 every image, including the base, comes from the textures array. In v1 the
            // array is optional and only adds colour variants.
            if (v2 && !item.has("textures")) {
                throw new IOException("Catalog v2 needs textures");
            }
            // In v1 the base letter "a" always comes from the files map. The textures array, if
            // present, must repeat it first with the same pin, and only its other letters are
            // added.
            if (!v2) textures.add(new Texture("a", id + ".png", pngBytes, pngSha, null, 0, 0));
            if (item.has("textures")) {
                JSONArray texturesArray = item.getJSONArray("textures");
                // A present textures array must hold between 1 and MAX_TEXTURES items.
                if (texturesArray.length() < 1
                        || texturesArray.length() > MAX_TEXTURES) {
                    throw new IOException("Invalid catalog textures");
                }
                // An id containing "__" may have only a single texture entry.
                if (texturesArray.length() > 1 && id.contains("__")) {
                    throw new IOException("Invalid catalog ID for textures");
                }
                HashSet<String> letters = new HashSet<>();
                for (int t = 0; t < texturesArray.length(); t++) {
                    JSONObject texture = texturesArray.getJSONObject(t);
                    Object letterValue = texture.get("letter");
                    if (!(letterValue instanceof String)) {
                        throw new IOException("Invalid catalog texture letter");
                    }
                    String letter = (String) letterValue;
                    // A letter is one lowercase ASCII letter and appears at most once per entry.
                    if (!letter.matches("[a-z]") || !letters.add(letter)) {
                        throw new IOException("Invalid catalog texture letter");
                    }
                    boolean base = "a".equals(letter);
                    // Example: id "coat_1", letter "c", v1 gives "coat_1__c.png"; letter "a" gives
                    // "coat_1.png".
                    String expected = base ? id + pngSuffix : id + "__" + letter + pngSuffix;
                    int expectedBytes = integer(texture, "bytes", pngMinimumBytes, MAX_ASSET_BYTES);
                    String expectedSha = digest(texture);
                    // A v2 variant may instead name the content-addressed file "t_" + sha +
                    // ".webp". That name is used only when the "file" field equals it exactly.
                    if (v2 && !base) {
                        String content = "t_" + expectedSha + pngSuffix;
                        if (content.equals(texture.opt("file"))) expected = content;
                    }
                    // The file name must match, the base letter must come first and only first
                    // (base != (t == 0)), and the base entry must repeat the size and digest from
                    // the files map.
                    if (!expected.equals(texture.get("file"))
                            || base != (t == 0)
                            || base && (expectedBytes != pngBytes
                            || !expectedSha.equals(pngSha))) {
                        throw new IOException("Invalid catalog texture entry");
                    }
                    // v2 textures carry an RGBA pixel digest and exact dimensions, which webpToPng
                    // checks after decoding. v1 textures leave both unset.
                    if (v2) {
                        textures.add(new Texture(letter, expected, expectedBytes,
                                expectedSha, digest(texture, "rgbaSha256"),
                                integer(texture, "width", 1, MAX_TEXTURE_SIDE),
                                integer(texture, "height", 1, MAX_TEXTURE_SIDE)));
                    } else if (!base) {
                        textures.add(new Texture(letter, expected, expectedBytes, expectedSha, null, 0, 0));
                    }
                }
            }
            // Only jbib entries read recommendedUppr. A value that fails the id pattern or
            // contains "__" is dropped to null and not rejected.
            Object recommendedValue = JBIB.equals(slotValue)
                    ? item.opt("recommendedUppr") : null;
            String recommended = null;
            if (recommendedValue instanceof String) {
                String value = (String) recommendedValue;
                if (value.matches(ID_PATTERN)
                        && !value.contains("__")) recommended = value;
            }
            // slotValue has already matched a known slot string here, so the cast cannot fail.
            Entry built = new Entry(id, (String) slotValue, label,
                    partBytes, partSha, v2, zBytes, zSha, drawable,
                    Collections.unmodifiableList(textures), recommended);
            // glove applies only to uppr, fullGloveMesh requires glove, and dress applies only to
            // jbib. These flags are ignored in other slots.
            built.glove = UPPR.equals(slotValue)
                    && item.optBoolean("glove", false);
            built.fullGloveMesh = built.glove
                    && item.optBoolean("fullGloveMesh", false);
            built.dress = JBIB.equals(slotValue)
                    && item.optBoolean("dress", false);
            // assembly and bodyFill are kept as raw JSON objects. loadPart passes the entry to
            // HypeWardrobeAssembly.validate before reading the mesh.
            built.assembly = item.optJSONObject("assembly");
            built.bodyFill = item.optJSONObject("bodyFill");
            built.garmentType = garmentType(item);
            targetList.add(built);
        }
        HypeWardrobeCatalog result = new HypeWardrobeCatalog(catalog, female,
                Collections.unmodifiableList(jbib),
                Collections.unmodifiableList(lowr),
                Collections.unmodifiableList(feet),
                Collections.unmodifiableList(hair),
                Collections.unmodifiableList(uppr), frozen(extra));
        // The pair is used only when there are exactly two values and both fall in 0 to 255.
        // optInt returns -1 for non-numeric values, which fails the range test and keeps the
        // defaults.
        JSONArray hands = root.optJSONArray("handBones");
        if (hands != null && hands.length() == 2) {
            int a = hands.optInt(0, -1), b = hands.optInt(1, -1);
            if (a >= 0 && a < 256 && b >= 0 && b < 256) result.handBones = new int[]{a, b};
        }
        return result;
    }

    // Garment type labels collected from shared catalogs.
    static Map<String, String> typeLabels() { return TYPE_LABELS; }

    /**
     * optString supplies "" for a missing key, which fails the 1 to 24 char pattern, so absent and
     * invalid types both give null.
     */
    static String garmentType(JSONObject item) {
        String value = item.optString("garmentType", "");
        return value.matches("[a-z0-9_]{1,24}") ? value : null;
    }

    /**
     * Merges onto the current map, so keys from an earlier shared catalog, such as the other
     * gender's, survive and the same key is overwritten. Only the first 64 items are read, and
     * malformed items are skipped silently.
     */
    private static void readTypeLabels(JSONObject root) {
        JSONArray found = root.optJSONArray("garmentTypes");
        if (found == null) return;
        Map<String, String> labels = new LinkedHashMap<>(typeLabels());
        for (int i = 0; i < found.length() && i < 64; i++) {
            JSONObject item = found.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "");
            String label = item.optString("label", "");
            if (key.matches("[a-z0-9_]{1,24}") && !label.isEmpty()
                    && label.length() <= 32) labels.put(key, label);
        }
        TYPE_LABELS = Collections.unmodifiableMap(labels);
    }

    /**
     * A shallow copy. The Entry objects are shared, but the map and each list are wrapped
     * unmodifiable, so later changes to source cannot reach the catalog through the map.
     */
    private static Map<String, List<Entry>> frozen(Map<String, List<Entry>> source) {
        Map<String, List<Entry>> copy = new HashMap<>();
        for (Map.Entry<String, List<Entry>> item : source.entrySet()) {
            copy.put(item.getKey(), Collections.unmodifiableList(item.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Schema was already matched by parse. Gender and rigFamily get the same checks as v1/v2.
     * Meshes come from family files named by digest, and textures come from the texdb bank or CPU
     * PNG sources.
     */
    private static HypeWardrobeCatalog readShared(File catalog, boolean female,
            JSONObject root) throws Exception {
        if (!(female ? "female" : "male").equals(root.get("gender"))
                || !(female ? "900a2b14a118dc93" : "7cf3323c7caae4e9")
                .equals(root.get("rigFamily"))) {
            throw new IOException("Shared catalog rig mismatch");
        }
        // Labels are stored before any entry is validated, so they stay even if a later entry
        // makes readShared throw.
        readTypeLabels(root);
        // Holds main and accessory slots in one map. Each accessory list is also the object stored
        // in extra, so adding through lists.get(slot) fills the accessory map passed to frozen.
        Map<String, List<Entry>> lists = new LinkedHashMap<>();
        for (String slot : new String[]{JBIB, LOWR, FEET, HAIR, UPPR}) {
            lists.put(slot, new ArrayList<Entry>());
        }
        Map<String, List<Entry>> hiddenLists = new LinkedHashMap<>();
        Map<String, List<Entry>> extra = new LinkedHashMap<>();
        for (String slot : ACCESSORY_SLOTS) {
            List<Entry> values = new ArrayList<>();
            extra.put(slot, values);
            lists.put(slot, values);
        }
        // Every slot known to lists gets an empty hidden list, so hiddenLists.get(slot) is
        // non-null whenever lists.containsKey(slot).
        for (String slot : lists.keySet()) hiddenLists.put(slot, new ArrayList<Entry>());
        JSONArray array = root.getJSONArray("entries");
        if (array.length() > MAX_ENTRIES) throw new IOException("Too many shared entries");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("id");
            String slot = item.getString("slot");
            String family = item.getString("family");
            // The id must match the pattern, contain no "__" and be unique, the slot must be
            // known, and the family name must be "g_", 16 lowercase hex chars, ".part", and
            // optionally ".z".
            if (!id.matches(ID_PATTERN) || id.contains("__") || !ids.add(id)
                    || !lists.containsKey(slot)
                    || !family.matches("g_[0-9a-f]{16}\\.part(?:\\.z)?")) {
                throw new IOException("Invalid shared catalog entry");
            }
            int partBytes = integer(item, "partBytes", 33, MAX_ASSET_BYTES);
            String partSha = digest(item, "partSha256");
            boolean compact = family.endsWith(".z");
            // The family name is derived from the inflated mesh digest. For example, partSha256
            // "0123456789abcdef…" with a compressed file must be named
            // "g_0123456789abcdef.part.z".
            if (!family.equals("g_" + partSha.substring(0, 16) + ".part"
                    + (compact ? ".z" : ""))) {
                throw new IOException("Shared family digest mismatch");
            }
            int zBytes = 0; String zSha = null;
            // Only compressed families carry their own zBytes and zSha256. Uncompressed ones leave
            // zBytes 0 and zSha null, and loadPart then pins the file by partBytes and partSha.
            if (compact) {
                zBytes = integer(item, "zBytes", 9, MAX_ASSET_BYTES);
                zSha = digest(item, "zSha256");
            }
            // The file must exist with its on-disk length, which is zBytes for ".z" families and
            // partBytes otherwise.
            File family0 = child(catalog, family);
            if (!family0.isFile() || family0.length() != (compact ? zBytes : partBytes)) {
                throw new IOException("Missing shared family");
            }
            JSONArray variants = item.getJSONArray("textures");
            if (variants.length() < 1 || variants.length() > MAX_TEXTURES) {
                throw new IOException("Invalid shared variants");
            }
            List<Texture> textures = new ArrayList<>();
            HashSet<String> letters = new HashSet<>();
            Map<String, String[]> cpu = new HashMap<>();
            for (int v = 0; v < variants.length(); v++) {
                JSONObject variant = variants.getJSONObject(v);
                String letter = variant.getString("letter");
                String rgba = digest(variant, "rgbaSha256");
                // Letters follow the v1/v2 rules, the first must be "a", and texdb must equal "av"
                // plus the first 14 hex chars of rgbaSha256, the same name texdbName builds.
                if (!letter.matches("[a-z]") || !letters.add(letter)
                        || v == 0 && !letter.equals("a")
                        || !variant.getString("texdb").equals("av" + rgba.substring(0, 14))) {
                    throw new IOException("Invalid shared texture");
                }
                JSONObject source = variant.optJSONObject("cpu");
                // Variants with a CPU source are limited to 1024 per side, others to 2048. The
                // product of at most 2048 × 2048 still fits in an int.
                int width = integer(variant, "width", 1,
                        source == null ? MAX_TEXTURE_SIDE : 1024);
                int height = integer(variant, "height", 1,
                        source == null ? MAX_TEXTURE_SIDE : 1024);
                if (width * height > MAX_TEXTURE_SIDE * MAX_TEXTURE_SIDE / 2) {
                    throw new IOException("Shared texture exceeds pixel budget");
                }
                // Shared textures have no file in the catalog folder, so file is empty, bytes is
                // 0, and the RGBA digest fills both sha and rgbaSha.
                textures.add(new Texture(letter, "", 0, rgba, rgba,
                        width, height));
                if (source != null) {
                    String logical = source.getString("logical");
                    String logicalSha = digest(source, "sha256");
                    // CPU sources are relative PNG paths, allowed only for uppr.
                    if (!UPPR.equals(slot) || logical.startsWith("/")
                            || logical.contains("..") || logical.contains("\\")
                            || logical.contains(":") || !logical.endsWith(".png")) {
                        throw new IOException("Invalid texdb CPU source");
                    }
                    // Keyed by letter. The array holds the relative path and its pinned sha256,
                    // which load passes to HypeTexdbAssets.sourcePNG.
                    cpu.put(letter, new String[]{logical, logicalSha});
                }
            }
            // The label is optional and defaults to the id. It may reach 96 chars and is not
            // checked for control characters, unlike v1/v2.
            String fallbackLabel = item.optString("label", id);
            if (fallbackLabel.length() > 96) throw new IOException("Shared label too long");
            // Read for any slot, unlike parse. recommendedUppr() still resolves it only for jbib
            // entries.
            String assemblyBody = item.optString("recommendedUppr", null);
            if (assemblyBody != null && !assemblyBody.matches(ID_PATTERN)) {
                throw new IOException("Invalid shared body reference");
            }
            // compact stays false. loadPart tells compressed shared meshes apart by the ".z"
            // suffix of sharedPartFile. drawable comes from optInt with no range check.
            Entry entry = new Entry(id, slot, fallbackLabel, partBytes, partSha,
                    false, zBytes, zSha, item.optInt("drawable", -1),
                    Collections.unmodifiableList(textures), assemblyBody);
            entry.assembly = item.optJSONObject("assembly");
            entry.sharedPartFile = family;
            entry.sharedCpuTextures.putAll(cpu);
            entry.bodyFill = item.optJSONObject("bodyFill");
            entry.replacementId = item.optString("replacementId", null);
            entry.garmentType = garmentType(item);
            if (entry.replacementId != null
                    && !entry.replacementId.matches(ID_PATTERN)) {
                throw new IOException("Invalid replacement ID");
            }
            // The codec is either empty or "hap2-byteplanes-v1", and loadPart applies it only to
            // ".z" families.
            String codec = item.optString("partCodec", "");
            if (!codec.isEmpty() && !codec.equals("hap2-byteplanes-v1")) {
                throw new IOException("Unsupported geometry filter");
            }
            entry.sharedPartCodec = codec;
            // glove and dress are taken for any slot here. fullGloveMesh still requires an uppr
            // glove.
            entry.glove = item.optBoolean("glove", false);
            entry.dress = item.optBoolean("dress", false);
            entry.fullGloveMesh = UPPR.equals(slot) && entry.glove
                    && item.optBoolean("fullGloveMesh", false);
            // Maps extra letters to existing ones. An alias may not itself be a texture letter, so
            // Entry.texture resolves in one step. Example: textures a and b with {"q":"b"} makes
            // texture("q") return b.
            JSONObject aliases = item.optJSONObject("variantAliases");
            if (aliases != null) {
                if (aliases.length() > MAX_TEXTURES) {
                    throw new IOException("Too many shared color aliases");
                }
                for (Iterator<String> names = aliases.keys();
                        names.hasNext(); ) {
                    String representation = names.next();
                    String canonical = aliases.getString(representation);
                    if (!representation.matches("[a-z]")
                            || !letters.contains(canonical)
                            || letters.contains(representation)) {
                        throw new IOException("Invalid shared color alias");
                    }
                    entry.sharedVariantAliases.put(representation, canonical);
                }
            }
            // Entries not selectable in the editor go to the hidden lists.
            if (item.optBoolean("editorSelectable", true)) {
                lists.get(slot).add(entry);
            } else {
                hiddenLists.get(slot).add(entry);
            }
        }
        HypeWardrobeCatalog result = new HypeWardrobeCatalog(catalog, female,
                Collections.unmodifiableList(lists.get(JBIB)),
                Collections.unmodifiableList(lists.get(LOWR)),
                Collections.unmodifiableList(lists.get(FEET)),
                Collections.unmodifiableList(lists.get(HAIR)),
                Collections.unmodifiableList(lists.get(UPPR)), frozen(extra));
        // Hidden lists are attached after construction, because the constructor takes only the
        // visible lists.
        for (String slot : hiddenLists.keySet()) {
            result.hidden.put(slot,
                    Collections.unmodifiableList(hiddenLists.get(slot)));
        }
        return result;
    }

    /**
     * These overloads without a slot always use jbib.
     */
    int size() { return size(JBIB); }
    Entry at(int index) { return at(JBIB, index); }
    int indexOf(String id) { return indexOf(JBIB, id); }
    int size(String slot) { return list(slot).size(); }

    /**
     * Visible and hidden entries share one index space. With 3 visible and 2 hidden, index 4
     * returns hidden[1], and index 5 or any negative index returns null.
     */
    Entry at(String slot, int index) {
        List<Entry> values = list(slot);
        if (index >= 0 && index < values.size()) return values.get(index);
        // Hidden entries are indexed after the visible ones.
        int hiddenIndex = index - values.size();
        List<Entry> internal = hidden(slot);
        return hiddenIndex >= 0 && hiddenIndex < internal.size()
                ? internal.get(hiddenIndex) : null;
    }

    /**
     * Uses the same index space as at(). It returns -1 for a null or unknown id, and positions
     * past the visible count for hidden entries.
     */
    int indexOf(String slot, String id) {
        if (id == null) return -1;
        List<Entry> values = list(slot);
        for (int i = 0; i < values.size(); i++)
            if (values.get(i).id.equals(id)) return i;
        List<Entry> internal = hidden(slot);
        for (int i = 0; i < internal.size(); i++)
            if (internal.get(i).id.equals(id)) return values.size() + i;
        return -1;
    }

    /**
     * Gives the position among selectable entries only. A hidden entry maps to the visible
     * position of its replacementId, and to -1 when it has none or the replacement is not visible.
     */
    int pickerIndex(String slot, String id) {
        int index = indexOf(slot, id);
        if (index < 0) return -1;
        List<Entry> values = list(slot);
        if (index < values.size()) return index;
        Entry hiddenEntry = at(slot, index);
        if (hiddenEntry != null && hiddenEntry.replacementId != null) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).id.equals(hiddenEntry.replacementId)) return i;
            }
        }
        return -1;
    }

    /**
     * The identity comparison rejects an Entry from another catalog instance that has the same id.
     * A missing uppr id gives indexOf -1, and at() then returns null.
     */
    Entry recommendedUppr(Entry jacket) {
        if (jacket == null || !JBIB.equals(jacket.slot)
                || jacket.recommendedUppr == null) return null;
        int index = indexOf(JBIB, jacket.id);
        if (index < 0 || at(JBIB, index) != jacket) return null;
        return at(UPPR, indexOf(UPPR, jacket.recommendedUppr));
    }

    /**
     * Loads the base texture "a".
     */
    byte[][] load(Entry entry) throws Exception {
        return load(entry, null);
    }

    /**
     * Shared entries return either a CPU-sourced PNG or a texdb marker and bypass the memo. Other
     * entries go through the memo and prefetch. Both returned inner arrays may be the cached ones,
     * so callers must not write into them.
     */
    byte[][] load(Entry entry, String variant) throws Exception {
        if (entry != null && entry.sharedPartFile != null) {
            Texture texture = entry.texture(variant);
            if (texture == null) throw new IOException("Shared texture selection missing");
            String[] source = entry.sharedCpuTextures.get(texture.letter);
            if (source != null) {
                // folder is canonical home/wardrobe/catalog, so three parents up is the parent of
                // the home passed to read. Logical paths are resolved from there.
                byte[] png = HypeTexdbAssets.sourcePNG(new File(
                        folder.getParentFile().getParentFile().getParentFile(), source[0]), source[1]);
                if (png == null) throw new IOException("CPU texdb source missing; image fallback disabled");
                return new byte[][]{loadPart(entry), png};
            }
            // Null when no bank is bound or the bank does not list this variant's name. There is
            // no image fallback in that case.
            String name = texdbName(entry, variant);
            if (name == null) {
                throw new IOException("Shared texdb texture missing; image fallback disabled");
            }
            return new byte[][]{loadPart(entry), texdbMarker(name, -1)};
        }
        // Verified bytes are memoized per entry and texture.
        String key = memoKey(entry, variant);
        byte[][] loaded = key == null ? null : memoGet(key);
        if (loaded == null) {
            loaded = loadVerified(entry, variant);
            if (key != null) memoPut(key, loaded);
        }
        // Runs even on a memo hit, so browsing keeps warming the next entries.
        prefetchAround(entry, variant);
        // A new outer array is returned so that a caller replacing its elements does not disturb
        // the cached pair.
        return new byte[][]{loaded[0], loaded[1]};
    }

    // Access-ordered LRU of verified mesh/texture pairs, bounded by MEMO_LIMIT bytes.
    private static final LinkedHashMap<String, byte[][]> MEMO =
            new LinkedHashMap<>(64, 0.75f, true);
    private static final long MEMO_LIMIT = 64L << 20;
    /**
     * Running total of cached mesh and image bytes. It is changed only under the class lock, which
     * the static synchronized methods and releaseMemo share.
     */
    private static long memoBytes;
    /**
     * Created lazily under the class lock. It has a single thread, so prefetch tasks run one at a
     * time in submission order.
     */
    private static ExecutorService prefetcher;
    /**
     * Keys that are queued or running, so the same pair is not submitted twice. Each task removes
     * its key in finally.
     */
    private static final Set<String> PENDING = new HashSet<>();

    private String memoKey(Entry entry, String variant) {
        return entry == null ? null : folder.getPath() + '|' + entry.slot
                + '|' + entry.id + '|' + (variant == null ? "a" : variant)
                + '|' + entry.partSha;
    }

    private static synchronized byte[][] memoGet(String key) {
        return MEMO.get(key);
    }

    /**
     * The first writer wins. A pair over 16 MiB is skipped: a 10 MiB mesh with a 7 MiB PNG is
     * never cached. Because no cached pair exceeds 16 MiB, the newest pair at the tail always
     * survives eviction against the 64 MiB limit.
     */
    private static synchronized void memoPut(String key, byte[][] loaded) {
        if (MEMO.containsKey(key)) return;
        long bytes = loaded[0].length + (long) loaded[1].length;
        // Pairs above 16 MiB are not cached.
        if (bytes > (16L << 20)) return;
        MEMO.put(key, loaded);
        memoBytes += bytes;
        Iterator<Map.Entry<String, byte[][]>> iter = MEMO.entrySet().iterator();
        while (memoBytes > MEMO_LIMIT && iter.hasNext()) {
            byte[][] evicted = iter.next().getValue();
            memoBytes -= evicted[0].length + (long) evicted[1].length;
            iter.remove();
        }
    }

    /**
     * Empties the cache and the pending set. A prefetch task that is already running can still
     * insert its result afterwards.
     */
    static void releaseMemo() {
        synchronized (HypeWardrobeCatalog.class) {
            MEMO.clear(); memoBytes = 0; PENDING.clear();
        }
    }

    // Warms neighbouring entries and texture variants on a background thread.
    void prefetchAround(Entry entry, String variant) {
        if (entry == null) return;
        List<Entry> values = list(entry.slot);
        int index = values.indexOf(entry);
        List<Object[]> targets = new ArrayList<>();
        if (index >= 0) {
            if (index + 1 < values.size()) targets.add(new Object[]{values.get(index + 1), null});
            if (index > 0) targets.add(new Object[]{values.get(index - 1), null});
            if (index + 2 < values.size()) targets.add(new Object[]{values.get(index + 2), null});
        }
        String letter = variant == null ? "a" : variant;
        int textureIndex = -1;
        for (int i = 0; i < entry.textures.size(); i++) {
            // Letters are unique, so at most one index matches. An unknown letter leaves
            // textureIndex at -1.
            if (entry.textures.get(i).letter.equals(letter)) textureIndex = i;
        }
        if (textureIndex >= 0) {
            if (textureIndex + 1 < entry.textures.size())
                targets.add(new Object[]{entry, entry.textures.get(textureIndex + 1).letter});
            if (textureIndex > 0)
                targets.add(new Object[]{entry, entry.textures.get(textureIndex - 1).letter});
        }
        for (Object[] wanted : targets) {
            Entry target = (Entry) wanted[0];
            String targetLetter = (String) wanted[1];
            String key = memoKey(target, targetLetter);
            // Textures served from the texdb bank need no image bytes, except for uppr.
            if (!"uppr".equals(target.slot)
                    && texdbName(target, targetLetter) != null) continue;
            synchronized (HypeWardrobeCatalog.class) {
                // continue inside the synchronized block releases the lock. A key already cached
                // or already pending is not queued again.
                if (key == null || MEMO.containsKey(key) || !PENDING.add(key)) continue;
                if (prefetcher == null) {
                    prefetcher = Executors.newSingleThreadExecutor(task -> {
                        Thread thread = new Thread(task, "HypeWardrobePrefetch");
                        thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });
                }
            }
            // The task checks the memo again because a foreground load may have filled it
            // meanwhile. Failures are swallowed, and PENDING is cleared in finally so that a later
            // call can retry.
            prefetcher.execute(() -> {
                try {
                    if (memoGet(key) == null)
                        memoPut(key, loadVerified(target, targetLetter));
                } catch (Throwable ignored) {
                } finally {
                    synchronized (HypeWardrobeCatalog.class) { PENDING.remove(key); }
                }
            });
        }
    }

    /**
     * Checks by identity that the entry belongs to this catalog. v2 entries read and pin the
     * .part.z and WebP files, inflate the mesh, check the inflated digest and HAP2 header, and
     * convert the WebP to a PNG that must have alpha. v1 entries read the raw files, and the PNG
     * may be RGB or RGBA.
     */
    private byte[][] loadVerified(Entry entry, String variant) throws Exception {
        int index = entry == null ? -1 : indexOf(entry.slot, entry.id);
        if (index < 0 || at(entry.slot, index) != entry) {
            throw new IOException("Entry is not in this catalog");
        }
        Texture texture = entry.texture(variant);
        if (texture == null) throw new IOException("Texture is not in this catalog entry");
        byte[] part, png;
        if (entry.compact) {
            // Both files are verified before anything is inflated, so a bad texture fails without
            // the inflate cost.
            part = verified(child(folder, entry.id + ".part.z"), entry.zBytes, entry.zSha);
            byte[] webp = verified(child(folder, texture.file), texture.bytes, texture.sha);
            part = inflate(part, entry.partBytes);
            // The inflated mesh is pinned separately from its compressed file.
            if (!entry.partSha.equals(sha256(part))) {
                throw new IOException("Unverified catalog mesh (partSha256)");
            }
            hap2(part, female);
            png = webpToPng(webp, texture);
            png(png, true);
        } else {
            part = verified(child(folder, entry.id + ".part"), entry.partBytes,
                    entry.partSha);
            png = verified(child(folder, texture.file), texture.bytes, texture.sha);
            hap2(part, female);
            png(png, false);
        }
        return new byte[][]{part, png};
    }

    // Binds the texdb bank only when the GPU name index matches a known digest.
    static synchronized void bindPinnedIndex(File home) throws Exception {
        File index = new File(home, "gpu-textures.txt");
        if (!index.isFile()) return;
        byte[] data = read(index, 512 * 1024);
        String sha = sha256(data);
        int expected;
        if (sha.equals("b0121e87ed33e38aa7da1c2bc77344dcde0efd40ad5c904a2a30bef3ebd92e83")) expected = 4962;
        else if (sha.equals("4932228f1a70cf10cfce91482294f778ad192302d8577e7cafd0bdfa3373f8cf")) expected = 5612;
        else if (sha.equals("60848f9dc7b27528ded8fff4119c0349723a7b4a62ffa934ed6f4ab5bb460b56")) expected = 6182;
        else if (sha.equals("fca0faebf2c9921b539c3666248b5016926d0b57ae98305a16f31864c0613eac")) expected = 7704;
        else if (sha.equals("55f621e76c14743ed4d5a201e0f172a92e8bad4c8ff0ae3cca2a6166fcf88426")) expected = 7713;
        else if (sha.equals("f44981372cb567b97a62f8bc726f30ac9e929f5c0f5fbdadd33254c1d9a148ae")) expected = 7763;
        else throw new IOException("GPU name index changed");
        HashSet<String> names = new HashSet<>();
        // The split accepts LF or CRLF. String.split drops trailing empty strings, but an empty
        // line in the middle fails the pattern.
        for (String line : new String(data, StandardCharsets.US_ASCII).split("\r?\n")) {
            if (!line.matches("av[0-9a-f]{14}") || !names.add(line)) {
                throw new IOException("Invalid GPU name index");
            }
        }
        if (names.size() != expected) throw new IOException("GPU name index count");
        File bank = new File(home.getParentFile(), "texdb/hypeav");
        File source = new File(bank, "hypeav.txt");
        sTexdbBank = bank;
        sTexdbNames = names; sTexdbNamesFrom = bank;
        // Uses the same stamp formula as texdbNames, so the first lookup reuses this set until
        // hypeav.txt changes.
        sTexdbNamesStamp = source.lastModified() ^ source.length();
    }

    /**
     * Builds "av" plus the first 14 hex chars of the texture's RGBA digest and returns it only
     * when the bank lists it. v1 textures have no RGBA digest and always give null.
     */
    static String texdbName(Entry entry, String variant) {
        File bank = sTexdbBank;
        Texture texture = entry == null ? null : entry.texture(variant);
        if (bank == null || texture == null || texture.rgbaSha == null
                || texture.rgbaSha.length() < 14) return null;
        String name = "av" + texture.rgbaSha.substring(0, 14);
        Set<String> names = texdbNames(bank);
        return names != null && names.contains(name) ? name : null;
    }

    // Texture names in the bank, cached until hypeav.txt changes.
    private static synchronized Set<String> texdbNames(File bank) {
        File source = new File(bank, "hypeav.txt");
        long stamp = source.lastModified() ^ source.length();
        if (sTexdbNames != null && bank.equals(sTexdbNamesFrom)
                && stamp == sTexdbNamesStamp) {
            return sTexdbNames;
        }
        // A missing hypeav.txt also clears the cached set, so the next lookup after it reappears
        // rebuilds the set.
        if (!source.isFile()) { sTexdbNames = null; return null; }
        HashSet<String> names = new HashSet<>();
        try {
            String[] nativeNames = nativeTexdbNames();
            if (nativeNames != null) {
                Collections.addAll(names, nativeNames);
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
        // Takes the text between the first two quotes on each line longer than 3 chars that starts
        // with a quote. For example, a line reading "hair01" 4 5 yields hair01. quote > 1 rules
        // out an empty token.
        if (names.isEmpty()) {
            // Fallback: take the quoted token at the start of each line.
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(source))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.length() > 3 && line.charAt(0) == '"') {
                        int quote = line.indexOf('"', 1);
                        if (quote > 1) names.add(line.substring(1, quote));
                    }
                }
            } catch (IOException exception) { return null; }
        }
        sTexdbNames = names; sTexdbNamesFrom = bank; sTexdbNamesStamp = stamp;
        return names;
    }

    /**
     * Example: texdbMarker("av0123456789abcd", 5) gives the ASCII bytes of
     * "HTDBav0123456789abcd:5:0". A generation outside 0 to 63, such as 70, is written as -1.
     */
    static byte[] texdbMarker(String name, int generation) {
        return ("HTDB" + name + ':'
                + (generation < 0 || generation > 63 ? -1 : generation) + ":0")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the mesh only and never touches the memo. Assembly data is validated first. Shared
     * ".z" families are inflated, unshuffled when their codec asks for it, and checked against
     * partSha. Raw families, v2 and v1 meshes follow their own pins, and every path ends in hap2.
     */
    byte[] loadPart(Entry entry) throws Exception {
        int index = entry == null ? -1 : indexOf(entry.slot, entry.id);
        if (index < 0 || at(entry.slot, index) != entry) {
            throw new IOException("Entry is not in this catalog");
        }
        HypeWardrobeAssembly.validate(entry, female);
        byte[] part;
        if (entry.sharedPartFile != null) {
            if (entry.sharedPartFile.endsWith(".z")) {
                part = inflate(verified(child(folder, entry.sharedPartFile),
                        entry.zBytes, entry.zSha), entry.partBytes);
                if ("hap2-byteplanes-v1".equals(entry.sharedPartCodec)) {
                    part = unshuffleGeometry(part);
                }
                // The checksum covers the inflated, unshuffled mesh.
                if (!entry.partSha.equals(sha256(part))) {
                    throw new IOException("Shared family decompressed checksum mismatch");
                }
            } else {
                part = verified(child(folder, entry.sharedPartFile),
                        entry.partBytes, entry.partSha);
            }
        } else if (entry.compact) {
            part = verified(child(folder, entry.id + ".part.z"), entry.zBytes,
                    entry.zSha);
            part = inflate(part, entry.partBytes);
            if (!entry.partSha.equals(sha256(part))) {
                throw new IOException("Unverified catalog mesh (partSha256)");
            }
        } else part = verified(child(folder, entry.id + ".part"), entry.partBytes,
                entry.partSha);
        hap2(part, female);
        return part;
    }

    // Reverses the byte-plane shuffle of the 52-byte vertex and 8-byte index records.
    private static byte[] unshuffleGeometry(byte[] raw) throws IOException {
        if (raw.length < 32 || raw[0] != 'H' || raw[1] != 'A'
                || raw[2] != 'P' || raw[3] != '2') {
            throw new IOException("Geometry filter header");
        }
        ByteBuffer header = ByteBuffer.wrap(raw)
                .order(ByteOrder.LITTLE_ENDIAN);
        int recordCount = header.getInt(8), indexCount = header.getInt(12);
        int modifierBytes = header.getInt(20);
        long vertexOffset = 32L + modifierBytes;
        // The length must match exactly, computed in long. For example, no modifiers, 100 vertices
        // and 300 indices need 32 + 5200 + 2400 = 7632 bytes.
        if (recordCount < 1 || recordCount > 65_535 || indexCount < 1
                || indexCount > 200_000 || modifierBytes < 0
                || vertexOffset > raw.length
                || recordCount * 52L + vertexOffset + indexCount * 8L != raw.length) {
            throw new IOException("Geometry filter bounds");
        }
        byte[] output = new byte[raw.length];
        // The header and modifier block are copied unchanged; only the vertex and index blocks are
        // reordered.
        System.arraycopy(raw, 0, output, 0, (int) vertexOffset);
        for (int field = 0; field < 52; field++) {
            for (int vertex = 0; vertex < recordCount; vertex++) {
                output[(int) vertexOffset + vertex * 52 + field] =
                        raw[(int) vertexOffset + field * recordCount + vertex];
            }
        }
        int indices = (int) vertexOffset + recordCount * 52;
        for (int field = 0; field < 8; field++) {
            for (int index = 0; index < indexCount; index++) {
                output[indices + index * 8 + field] =
                        raw[indices + field * indexCount + index];
            }
        }
        return output;
    }

    /**
     * Output must be exactly bytes long. A stream that ends early, gets stuck, or needs a
     * dictionary throws "shorter". Extra output after filling throws "longer". Unread input after
     * the end of the zlib stream throws "trailing".
     */
    private static byte[] inflate(byte[] compressed, int bytes) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            byte[] output = new byte[bytes];
            int offset = 0, ideal = 0;
            while (offset < bytes) {
                int produced = inflater.inflate(output, offset, bytes - offset);
                if (produced == 0) {
                    // A zero-byte result with more input available is tolerated up to four times
                    // in a row before it counts as a stall.
                    if (inflater.finished() || inflater.needsInput()
                            || inflater.needsDictionary() || ++ideal > 4) {
                        throw new IOException("Catalog mesh shorter than partBytes");
                    }
                } else {
                    offset += produced;
                }
            }
            // After the buffer is full, the stream must already be finished, or finish on a
            // one-byte probe that produces nothing.
            if (!inflater.finished()) {
                if (inflater.inflate(new byte[1]) != 0 || !inflater.finished()) {
                    throw new IOException("Catalog mesh longer than partBytes");
                }
            }
            if (inflater.getRemaining() != 0) {
                throw new IOException("Trailing bytes after catalog mesh");
            }
            return output;
        } catch (DataFormatException exception) {
            throw new IOException("Invalid catalog mesh zlib", exception);
        } finally {
            // Runs on every path, releasing the native zlib state even when an exception is
            // thrown.
            inflater.end();
        }
    }

    /**
     * Checks the RIFF/WEBP magic, probes the bounds against the pinned size, decodes to ARGB_8888,
     * compares the pixel digest, encodes a PNG, and checks that the PNG decodes back to the same
     * digest. Every Bitmap is recycled in finally.
     */
    private static byte[] webpToPng(byte[] webp, Texture texture)
            throws IOException {
        if (webp.length < 20 || webp[0] != 'R' || webp[1] != 'I'
                || webp[2] != 'F' || webp[3] != 'F' || webp[8] != 'W'
                || webp[9] != 'E' || webp[10] != 'B' || webp[11] != 'P') {
            throw new IOException("Catalog texture is not WebP");
        }
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(webp, 0, webp.length, probe);
        if (!"image/webp".equals(probe.outMimeType)
                || probe.outWidth != texture.width
                || probe.outHeight != texture.height) {
            throw new IOException("Catalog WebP size differs from catalog.json");
        }
        Bitmap bitmap = decodeRgba(webp, texture);
        byte[] png;
        try {
            if (!texture.rgbaSha.equals(rgbaSha(bitmap))) {
                throw new IOException("Catalog WebP pixels differ from rgbaSha256");
            }
            // Keep the alpha channel in the encoded PNG.
            bitmap.setHasAlpha(true);
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    texture.width * texture.height * 2 + 1024);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("PNG encode failed");
            }
            png = output.toByteArray();
        } finally {
            bitmap.recycle();
        }
        if (png.length > MAX_ASSET_BYTES) throw new IOException("Generated PNG too large");
        Bitmap roundTrip = decodeRgba(png, texture);
        try {
            // Check the generated PNG decodes back to the pinned pixels.
            if (!texture.rgbaSha.equals(rgbaSha(roundTrip))) {
                throw new IOException("Generated PNG pixels differ from rgbaSha256");
            }
        } finally {
            roundTrip.recycle();
        }
        return png;
    }

    /**
     * Clears alpha values below 8 to zero and re-encodes the texture as PNG.
     */
    static byte[] denseHair(byte[] png) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPremultiplied = false;
        options.inScaled = false;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length,
                options);
        if (bitmap == null) throw new IOException("Hair texture decode failed");
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int alpha = pixels[i] >>> 24;
                pixels[i] = (alpha < 8 ? 0 : alpha) << 24
                        | (pixels[i] & 0xffffff);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.setHasAlpha(true);
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    pixels.length * 2 + 1024);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Hair PNG encode failed");
            }
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Decodes without scaling and rejects any result that is not unpremultiplied ARGB_8888 at the
     * pinned size, recycling it first. On success the caller owns the Bitmap and must recycle it.
     */
    private static Bitmap decodeRgba(byte[] encoded, Texture texture)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode unpremultiplied ARGB_8888 at the stored size.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPremultiplied = false;
        options.inScaled = false;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length,
                options);
        if (bitmap == null) throw new IOException("Catalog texture decode failed");
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888
                || bitmap.getWidth() != texture.width
                || bitmap.getHeight() != texture.height
                || bitmap.isPremultiplied()) {
            bitmap.recycle();
            throw new IOException("Catalog texture decoded with unexpected format");
        }
        return bitmap;
    }

    private static String rgbaSha(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // copyPixelsToBuffer keeps row padding, so only tightly packed rows
        // hash to the pinned value.
        if (bitmap.getRowBytes() != width * 4) {
            throw new IOException("Unexpected bitmap row stride");
        }
        // Example: 256×128 pixels give a 131,072-byte buffer. The position check confirms that the
        // copy filled all of it.
        int bytes = width * height * 4;
        ByteBuffer pixels = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(pixels);
        if (pixels.position() != bytes) {
            throw new IOException("Bitmap copy incomplete");
        }
        return sha256(pixels.array());
    }

    /**
     * The header holds the magic "HAP2", a 32-bit gender word at 4 (1 female, 0 male), counts at
     * 8, 12 and 16, modifierBytes at 20, and rig bytes at 24 to 31. Example: 64 modifier bytes,
     * 1000 vertices and 3000 indices need exactly 64 + 32 + 52000 + 24000 = 76096 bytes.
     */
    private static void hap2(byte[] data, boolean female) throws IOException {
        if (data.length < 32 || data[0] != 'H' || data[1] != 'A' || data[2] != 'P'
                || data[3] != '2') {
            throw new IOException("Expected HAP2 catalog part");
        }
        if (readUnsignedInt(data, 4) != (female ? 1L : 0L)) {
            throw new IOException("Catalog gender mismatch");
        }
        byte[] expected = female ? FEMALE_RIG : RIG;
        for (int i = 0; i < expected.length; i++) {
            if (data[i + 24] != expected[i]) throw new IOException("Catalog rig mismatch");
        }
        // Counts are read as unsigned values into longs, so the length sum below cannot overflow.
        long vertices = readUnsignedInt(data, 8);
        long indices = readUnsignedInt(data, 12);
        long sections = readUnsignedInt(data, 16);
        long modifierBytes = readUnsignedInt(data, 20);
        if (vertices <= 0 || vertices > 65_535 || indices <= 0 ||
                sections <= 0 || data.length != modifierBytes + 32 +
                vertices * 52 + indices * 8) {
            throw new IOException("Invalid HAP2 catalog layout");
        }
    }

    /**
     * Checks IHDR at bytes 12 to 15, bit depth 8 at byte 24, and colour type at byte 25. Type 6
     * (RGBA) is always accepted, and type 2 (RGB) only when alpha is not required. A bounds-only
     * decode then checks the MIME type and 1 to 2048 sides.
     */
    private static void png(byte[] data, boolean alphaRequired) throws IOException {
        if (data.length < 33 || data[12] != 'I' || data[13] != 'H'
                || data[14] != 'D' || data[15] != 'R' || data[24] != 8
                || data[25] != 6 &&
                (alphaRequired || data[25] != 2)) {
            throw new IOException("Catalog PNG must be 8-bit RGB/RGBA");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (!"image/png".equals(options.outMimeType) || options.outWidth <= 0 ||
                options.outHeight <= 0 || options.outWidth > MAX_TEXTURE_SIDE ||
                options.outHeight > MAX_TEXTURE_SIDE) {
            throw new IOException("Invalid catalog PNG");
        }
    }

    /**
     * Little-endian, giving 0 to 2^32-1. For example, bytes 01 02 00 00 give 513.
     */
    private static long readUnsignedInt(byte[] data, int offset) {
        return ((long) data[offset] & 0xff)
                | ((long) data[offset + 1] & 0xff) << 8
                | ((long) data[offset + 2] & 0xff) << 16
                | ((long) data[offset + 3] & 0xff) << 24;
    }

    private static String digest(JSONObject object) throws Exception {
        return digest(object, "sha256");
    }

    /**
     * Requires exactly 64 lowercase hex chars, the same form that sha256() produces, so string
     * equals() comparisons work. Uppercase digests are rejected.
     */
    private static String digest(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String) || !((String) value)
                .matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid catalog digest");
        }
        return (String) value;
    }

    /**
     * Accepts any JSON number with an integral value in [min, max]: 12.0 gives 12, while 12.5, a
     * quoted "12" or a missing key fail.
     */
    private static int integer(JSONObject object, String key, int min, int max)
            throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number)) throw new IOException("Expected integer " + key);
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) ||
                number != Math.rint(number) || number < min || number > max) {
            throw new IOException("Invalid integer " + key);
        }
        int integer = (int) number;
        return integer;
    }

    /**
     * Both paths are canonicalized, and the result's parent must be exactly root. Names such as
     * "a/b" or "../x", a link leading elsewhere, and the empty name (which resolves to root) all
     * fail.
     */
    private static File child(File parent, String name) throws IOException {
        File root = parent.getCanonicalFile();
        File value = new File(root, name).getCanonicalFile();
        if (!root.equals(value.getParentFile())) {
            throw new IOException("Catalog path escapes its fixed directory");
        }
        return value;
    }

    /**
     * Reads in 8 KiB chunks and stops as soon as the total would exceed limit. For example, a
     * limit of 100 fails on a 101-byte file.
     */
    private static byte[] read(File file, int limit) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (read > limit - output.size()) {
                    throw new IOException("Catalog file too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Lower-case hex, 64 chars, matching the form that digest() accepts.
     */
    static String sha256(byte[] data) throws IOException {
        try {
            StringBuilder value = new StringBuilder(64);
            for (byte oneByte : MessageDigest.getInstance("SHA-256").digest(data)) {
                value.append(String.format(Locale.ROOT, "%02x", oneByte & 0xff));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 unavailable", exception);
        }
    }

    /**
     * maximum is both the read cap and the exact required length. A longer file fails in read, and
     * a shorter one fails on the length check.
     */
    private static byte[] verified(File file, int maximum, String pinnedHash) throws Exception {
        byte[] data = read(file, maximum);
        if (data.length != maximum) throw new IOException("Catalog asset size changed");
        if (!pinnedHash.equals(sha256(data))) throw new IOException("Unverified catalog asset");
        return data;
    }

    /**
     * Constructor fields are final. The flags and shared-catalog fields are set by parse or
     * readShared right after construction, before the entry is added to any list.
     */
    static final class Entry {
        final String id; final String slot; final String label;
        /**
         * compact is true only for v2 entries. Shared entries keep it false and are recognised by
         * sharedPartFile.
         */
        final int partBytes; final String partSha; final boolean compact;
        /**
         * zBytes is 0 and zSha is null for uncompressed meshes. drawable is -1 when the manifest
         * gives none.
         */
        final int zBytes; final String zSha; final int drawable;
        final List<Texture> textures;
        /** jbib only: ID of the uppr entry recommended with this jacket. */
        final String recommendedUppr;
        boolean glove;
        boolean fullGloveMesh;
        boolean dress;
        JSONObject assembly;
        JSONObject bodyFill;
        /** Garment type key, or null. */
        String garmentType;
        /**
         * A non-null value marks a shared entry and names its family file. load and loadPart
         * branch on it before checking compact.
         */
        String sharedPartFile;
        /**
         * Filled only by readShared and read by texture().
         */
        final Map<String, String> sharedVariantAliases = new HashMap<>();
        /**
         * Maps a texture letter to its relative PNG path and pinned sha256. A letter found here
         * makes load return the CPU PNG in place of a texdb marker.
         */
        final Map<String, String[]> sharedCpuTextures = new HashMap<>();
        /**
         * pickerIndex uses it to map a hidden entry to a visible one.
         */
        String replacementId;
        /**
         * Empty or "hap2-byteplanes-v1" for shared entries, and null for v1/v2 entries.
         */
        String sharedPartCodec;

        private Entry(String id, String slot, String label,
                      int partBytes, String partSha, boolean compact,
                      int zBytes, String zSha,
                      int drawable, List<Texture> textures,
                      String recommendedUppr) {
            this.id = id; this.slot = slot; this.label = label;
            this.partBytes = partBytes; this.partSha = partSha;
            this.compact = compact; this.zBytes = zBytes; this.zSha = zSha;
            this.drawable = drawable; this.textures = textures;
            this.recommendedUppr = recommendedUppr;
        }

        // Resolves variant aliases; null selects the base letter "a".
        Texture texture(String letter) {
            if (letter != null && sharedVariantAliases.containsKey(letter)) {
                letter = sharedVariantAliases.get(letter);
            }
            if (letter == null) letter = "a";
            for (Texture candidate : textures) {
                if (candidate.letter.equals(letter)) return candidate;
            }
            return null;
        }
    }

    /**
     * In v1, rgbaSha is null and width and height are 0. In v2, all fields are set. In shared
     * entries, file is empty, bytes is 0, and sha equals rgbaSha.
     */
    static final class Texture {
        final String letter; final String file;
        final int bytes; final String sha;
        final String rgbaSha; final int width; final int height;

        private Texture(String letter, String file,
                        int bytes, String sha,
                        String rgbaSha, int width, int height) {
            this.letter = letter; this.file = file;
            this.bytes = bytes; this.sha = sha;
            this.rgbaSha = rgbaSha; this.width = width; this.height = height;
        }
    }
}
