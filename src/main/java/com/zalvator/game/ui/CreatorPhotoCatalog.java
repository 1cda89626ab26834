/*
 * Builds photo-backed choice rows for a character-creator editor by reading a SHA-256-checked JSON
 * map from assets and matching its entries to the live editor's pickers, which it reaches through
 * reflection. rows(), selected() and matches() bind a picker View to the current editor session
 * through binding(), then take the hair, eyes or overlay path; each path cross-checks catalog data
 * and file hashes, and any mismatch yields an empty list rather than partial rows. The parsed map
 * is cached per AssetManager in CACHE under a lock, and images load only after size and hash
 * checks. The color helpers take a parallel path through colorBinding to decide whether a picker's
 * current style can be colored.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreatorPhotoCatalog {
  /**
   * Asset path of the photo map. read() accepts only paths under the same hype_novo/creator/
   * prefix, so every photo and swatch asset must live below it as well.
   */
  public static final String MAP_ASSET = "hype_novo/creator/photo-map.json";
  /**
   * Expected lowercase hex SHA-256 of the whole map file. photos() and hairColors() reject the map
   * unless digest() of its raw bytes equals this exactly.
   */
  public static final String MAP_SHA256 =
      "48a2637cf7810ae3c50d993f9dc91cd27e823ddff051c002ef03363e0bd188a4";
  /**
   * Expected hash of the legacy overlay catalog.json. legacyBinding checks it through fileHasSHA
   * before offering legacy rows and copies it into Binding.catalogSha.
   */
  private static final String LEGACY_CATALOG_SHA =
      "d6d549a97e801a99afe3222186cdcab33f3f40a05eb3bc04c957e437a3abdb90";
  /**
   * Id of the synthetic position-0 hair row that keeps the current style. No Photo is ever
   * attached to it, so that row never carries an image.
   */
  private static final String KEEP = "__keep_current__";
  /**
   * Keyed weakly by AssetManager, so a parsed map is dropped together with its asset manager. Each
   * value maps "gender:group" keys to unmodifiable photo lists, and all access synchronizes on
   * this map.
   */
  private static final Map<AssetManager, Map<String, List<Photo>>> CACHE =
      new WeakHashMap<>();

  /**
   * Immutable row handed to the UI. Photo-derived fields are null, -1 or empty when no Photo
   * matched. owner and picker are weak references, so a held Item does not keep the editor or view
   * alive, and matches() uses them to confirm the row still belongs to the same editor and view.
   */
  public static final class Item {
    public final int position;
    public final String id;
    public final String partSha;
    public final String label;
    public final boolean female;
    public final String photo;
    public final String photoAsset;
    /**
     * Private so that only bitmap() uses it, comparing it against the hash of the bytes it loads.
     */
    private final String photoSha;
    public final int nativeStyle;
    public final String catalogSha;
    public final String category;
    private final WeakReference<Object> owner;
    private final WeakReference<View> picker;

    /**
     * With a null photo the row has no image: photoAsset and photo are null, nativeStyle is -1,
     * and catalogSha and category are empty. matches() compares these default values too.
     */
    private Item(int position, String id, String partSha, String label, boolean female,
        Photo photo, Object owner, View picker) {
      this.position = position; this.id = id; this.partSha = partSha; this.label = label;
      this.female = female; this.photoAsset = photo == null ? null : photo.asset;
      this.photo = photoAsset; this.photoSha = photo == null ? null : photo.sha;
      nativeStyle = photo == null ? -1 : photo.nativeStyle;
      catalogSha = photo == null ? "" : photo.catalogSha;
      category = photo == null ? "" : photo.category;
      this.owner = new WeakReference<>(owner); this.picker = new WeakReference<>(picker);
    }
  }

  /**
   * Main-thread only because it reads live view and editor state; on any other thread it returns
   * an empty list. It dispatches on binding.key: eyes go to eyeRows, anything other than hair goes
   * to overlayRows, and hair rows are built here from the catalog's "at" method. Any exception or
   * linkage error yields an empty list.
   */
  public static List<Item> rows(View picker) {
    if (Looper.myLooper() != Looper.getMainLooper()) return Collections.emptyList();
    try {
      Binding binding = binding(picker);
      if (binding == null) return Collections.emptyList();
      // Legacy bindings set photoKey to "legacy-<key>", so they read a separate photo group from
      // the native controls that share the same key.
      List<Photo> photos = photos(picker.getContext(), binding.female,
          binding.photoKey == null ? binding.key : binding.photoKey);
      if ("eyes".equals(binding.key)) return eyeRows(picker, binding, photos);
      if (!"hair".equals(binding.key)) return overlayRows(picker, binding, photos);
      // If the map has no hair photos for this gender, no hair rows are shown at all, even when
      // the catalog has entries.
      if (photos.isEmpty()) return Collections.emptyList();
      // Looked up once per call and invoked for every index; declaredMethod makes it accessible.
      Method method = declaredMethod(binding.catalog.getClass(), "at",
          String.class, int.class);
      List<Item> rows = new ArrayList<>();
      // Row 0 mirrors adapter item 0, which binding() has already checked reads "Manter atual".
      // Row positions therefore line up with adapter positions.
      rows.add(new Item(0, KEEP, "", "Manter atual", binding.female,
          null, binding.owner, picker));
      // binding.count is the catalog's hair size (1 to 256) and the adapter holds count+1 items,
      // so catalog index i becomes row position i+1. For example, count 3 gives positions 0 to 3.
      for (int index = 0; index < binding.count; index += 1) {
        Object hair = method.invoke(binding.catalog, "hair", index);
        // A null entry, a malformed id, or a partSha that is not 64 lowercase hex characters
        // aborts the whole list instead of skipping only that row.
        if (hair == null) return Collections.emptyList();
        String id = (String) field(hair, "id");
        String partSha = (String) field(hair, "partSha");
        if (id == null || !id.matches("[a-z0-9_]{1,48}") || !hash(partSha)) {
          return Collections.emptyList();
        }
        // The first photo with the same id and partSha wins. If none matches, the row is still
        // added, but without an image.
        Photo match = null;
        for (Photo photo : photos) {
          if (photo.id.equals(id) && photo.partSha.equals(partSha)) {
            match = photo;
            break;
          }
        }
        // Labels are numbered from 1 and zero-padded: index 0 gives "Cabelo 01" and index 9 gives
        // "Cabelo 10".
        String label = "Cabelo " + String.format(Locale.ROOT, "%02d", index + 1);
        rows.add(new Item(index + 1, id, partSha, label, binding.female,
            match, binding.owner, picker));
      }
      return Collections.unmodifiableList(rows);
    } catch (Exception | LinkageError ignored) {
      return Collections.emptyList();
    }
  }

  /**
   * Binds once for the selection, then calls rows(), which binds again. It returns the row whose
   * position equals the picker's current selection, or null when rows() is empty or no position
   * matches.
   */
  public static Item selected(View picker) {
    if (Looper.myLooper() != Looper.getMainLooper()) return null;
    try {
      Binding binding = binding(picker);
      if (binding == null) return null;
      for (Item item : rows(picker)) {
        if (item.position == binding.selected) return item;
      }
    } catch (Exception | LinkageError ignored) {
      return null;
    }
    return null;
  }

  /**
   * True only when binding succeeds and the key is hair; eye and overlay pickers return false.
   */
  public static boolean isHairPicker(View picker) {
    if (Looper.myLooper() != Looper.getMainLooper()) return false;
    try {
      Binding binding = binding(picker);
      return binding != null && "hair".equals(binding.key);
    } catch (Exception | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Revalidates a previously returned Item against current state. It requires the same enabled
   * view, the same live editor object and the same gender, plus a freshly built row with identical
   * position, id, partSha, catalogSha and nativeStyle. A new editor session, a changed catalog or
   * a changed photo map therefore makes a stale Item fail.
   */
  public static boolean matches(View picker, Item expected) {
    if (expected == null || picker == null || !picker.isEnabled()
        || expected.picker.get() != picker
        || Looper.myLooper() != Looper.getMainLooper()) return false;
    try {
      Binding binding = binding(picker);
      // Reference comparison on the editor: a reopened editor session is a different object even
      // when its data is equal.
      if (binding == null || binding.owner != expected.owner.get()
          || binding.female != expected.female) return false;
      for (Item item : rows(picker)) {
        if (item.position == expected.position && item.id.equals(expected.id)
            && item.partSha.equals(expected.partSha)
            && item.catalogSha.equals(expected.catalogSha)
            && item.nativeStyle == expected.nativeStyle) {
          return true;
        }
      }
    } catch (Exception | LinkageError ignored) {
    }
    return false;
  }

  /**
   * Has no thread check of its own, but rows() is empty off the main thread, so this returns null
   * there. Position 0 also yields null because the keep row has no photo.
   */
  public static String resolveHairPhoto(View picker, int position, boolean female) {
    for (Item item : rows(picker)) {
      if (item.position == position && item.female == female) return item.photoAsset;
    }
    return null;
  }

  /**
   * Convenience overload fixed to the hair group.
   */
  public static List<Item> rowsForFixture(Context context, boolean female) {
    return rowsForFixture(context, female, "hair");
  }

  /**
   * Builds rows straight from the photo map, without a live picker. owner and picker are therefore
   * null, and matches() never accepts these items. Positions come from each photo's fixtureIndex,
   * not from list order.
   */
  public static List<Item> rowsForFixture(Context context, boolean female, String group) {
    List<Photo> photos = photos(context, female, group);
    List<Item> rows = new ArrayList<>();
    if ("hair".equals(group)) {
      rows.add(new Item(0, KEEP, "", "Manter atual", female, null, null, null));
    }
    for (Photo photo : photos) {
      // For hair, the map's own index-0 photo is dropped and replaced by the synthetic keep row
      // above, so position 0 appears only once.
      if ("hair".equals(group) && photo.fixtureIndex == 0) continue;
      // An empty sourceId becomes "__none__", the same id overlayRows gives its empty row.
      String id = photo.id.isEmpty() ? "__none__" : photo.id;
      rows.add(new Item(photo.fixtureIndex, id, photo.partSha, photo.label, female,
          photo, null, null));
    }
    return Collections.unmodifiableList(rows);
  }

  /**
   * Unlike rowsForFixture, hair keeps the index-0 photo and presents it as a "__bald__" row
   * labelled "Careca" instead of adding a keep row. Other groups delegate unchanged.
   */
  public static List<Item> rowsForPreview(Context context, boolean female, String group) {
    if (!"hair".equals(group)) return rowsForFixture(context, female, group);
    List<Item> rows = new ArrayList<>();
    for (Photo photo : photos(context, female, group)) {
      rows.add(new Item(photo.fixtureIndex, photo.fixtureIndex == 0 ? "__bald__" : photo.id,
          photo.partSha,
          photo.fixtureIndex == 0 ? "Careca" : photo.label, female, photo, null, null));
    }
    return Collections.unmodifiableList(rows);
  }

  /**
   * Reads and verifies the map on every call instead of using CACHE. It returns an empty array if
   * the hash differs, parsing fails, or the gender's palette does not have exactly 64 entries.
   */
  public static int[] hairColors(Context context, boolean female) {
    try {
      // 2 << 20 is 2097152 bytes, the same cap photos() uses for the map.
      byte[] raw = read(context.getAssets(), MAP_ASSET, 2 << 20);
      if (!MAP_SHA256.equals(digest(raw))) return new int[0];
      JSONArray colors = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getJSONObject("hairPalette")
          .getJSONObject(female ? "female" : "male").getJSONArray("colors");
      if (colors.length() != 64) return new int[0];
      int[] result = new int[64];
      for (int index = 0; index < result.length; index += 1) {
        // Read as a long and then narrowed, so an unsigned ARGB value such as 4294901760
        // (0xFFFF0000) becomes the int -65536 with the same bits.
        result[index] = (int) colors.getLong(index);
      }
      return result;
    } catch (Exception ignored) {
      return new int[0];
    }
  }

  /**
   * Returns null instead of throwing in every failure case. These include a missing photo, a
   * malformed stored hash, an asset over 524288 bytes (512 << 10), a hash mismatch, dimensions
   * other than 256x256, a decode failure, or running out of memory.
   */
  public static Bitmap bitmap(Context context, Item item) {
    if (context == null || item == null || item.photoAsset == null
        || !hash(item.photoSha)) return null;
    try {
      byte[] raw = read(context.getAssets(), item.photoAsset, 512 << 10);
      if (!digest(raw).equals(item.photoSha)) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The bounds-only pass decodes just the header, so the size check happens before any pixel
      // memory is allocated.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
      if (options.outWidth != 256 || options.outHeight != 256) return null;
      return BitmapFactory.decodeByteArray(raw, 0, raw.length);
    } catch (Exception | OutOfMemoryError ignored) {
      return null;
    }
  }

  /**
   * Finds the live editor through its static LIVE field, works out which of its controls the view
   * is, and fills a Binding with key, count, selection and catalog references. It returns null
   * when the view is neither a SeekBar nor the inline picker class, when the editor is gone or
   * closed or not in session mode 2, or when any count or adapter check fails. Reflection errors
   * propagate to the public callers, which catch them. Eyes are checked first, then hair, then
   * legacy overlays, then native overlays.
   */
  private static Binding binding(View picker) throws Exception {
    if (picker == null || !((picker instanceof SeekBar)
        || picker.getClass().getName().equals(
            "com.zalvator.game.ui.HypeAppearanceEditor$InlineStylePicker"))) return null;
    // initialize is false, so looking up the class does not run its static initializer. If the
    // class is absent, the resulting exception is treated as "not bound" by the callers.
    Class<?> editorType = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor",
        false, picker.getContext().getClassLoader());
    Field liveField = editorType.getDeclaredField("LIVE");
    liveField.setAccessible(true);
    Object editor = liveField.get(null);
    // LIVE must hold a WeakReference; anything else, or a cleared reference, means there is no
    // editor.
    editor = editor instanceof WeakReference ? ((WeakReference<?>) editor).get() : null;
    if (editor == null || ((AtomicBoolean) field(editor, "closed")).get()
        || ((Integer) field(editor, "sessionMode")) != 2) return null;
    Binding binding = new Binding();
    binding.owner = editor;
    binding.female = (Boolean) field(editor, "femaleMode");
    // The male eye control must be a SeekBar with max 32, whose progress is the selection. The 33
    // eye positions come from the fixed count set below.
    if (!binding.female && field(editor, "eyeBar") == picker) {
      if (!(picker instanceof SeekBar) || ((SeekBar) picker).getMax() != 32) return null;
      binding.key = "eyes"; binding.count = 33;
      binding.selected = ((SeekBar) picker).getProgress();
      return binding;
    }
    // The female eye picker is an adapter-backed view instead. It is accepted only when the face
    // pack reports eyes and the adapter has exactly 33 items, and the stored selection must lie in
    // 0 to 32.
    if (binding.female && field(editor, "femaleEyePicker") == picker) {
      Object pack = field(editor, "femaleFacePack");
      if (pack == null || !Boolean.TRUE.equals(field(pack, "eyes"))) return null;
      Object adapterValue = field(picker, "adapter");
      if (!(adapterValue instanceof Adapter) || ((Adapter) adapterValue).getCount() != 33) return null;
      binding.key = "eyes"; binding.count = 33;
      binding.selected = (Integer) field(picker, "selected");
      return binding.selected >= 0 && binding.selected < binding.count ? binding : null;
    }
    boolean hair = false;
    if (!binding.female) {
      hair = field(editor, "hairModelPicker") == picker;
      if (hair) binding.catalog = field(editor, "wardrobeCatalog");
    } else {
      // Female pickers live in an array parallel to the static FEMALE_SLOTS names. The last slot
      // named "hair" decides the index, and that index must also fall within the pickers array.
      Object[] slots = (Object[]) field(editor, "femaleModelPickers");
      Field slotsField = editorType.getDeclaredField("FEMALE_SLOTS");
      slotsField.setAccessible(true);
      String[] names = (String[]) slotsField.get(null);
      int index = -1;
      for (int value = 0; value < names.length; value += 1) {
        if ("hair".equals(names[value])) index = value;
      }
      hair = index >= 0 && index < slots.length && slots[index] == picker;
      if (hair) binding.catalog = field(editor, "femaleCatalog");
    }
    // Not a hair picker: the legacy male overlay controls are tried first, and only if they do not
    // claim the view is the native overlay search used.
    if (!hair) {
      Binding legacy = legacyBinding(picker, binding);
      return legacy == null ? overlayBinding(picker, binding) : legacy;
    }
    Object adapter = field(picker, "adapter");
    if (binding.catalog == null || !(adapter instanceof Adapter)) return null;
    binding.adapter = (Adapter) adapter;
    binding.count = (Integer) declaredMethod(binding.catalog.getClass(), "size",
        String.class).invoke(binding.catalog, "hair");
    // The adapter must hold exactly one more item than the catalog, for the leading keep entry.
    // For example, 12 hair styles require 13 adapter items, and the selection may be 0 to 12.
    if (binding.count < 1 || binding.count > 256
        || binding.adapter.getCount() != binding.count + 1) return null;
    if (!String.valueOf(binding.adapter.getItem(0)).equals("Manter atual")) return null;
    binding.selected = (Integer) field(picker, "selected");
    if (binding.selected < 0 || binding.selected > binding.count) return null;
    return binding;
  }

  /**
   * Runs the full rows() build, so it is as strict as rows(): a bound picker whose photos fail any
   * check is not reported as a photo picker.
   */
  public static boolean isPhotoPicker(View picker) {
    return !rows(picker).isEmpty();
  }

  /**
   * Unlike most entry points, this has no main-thread check. It returns the bound key, or null on
   * failure.
   */
  public static String group(View picker) {
    try {
      Binding binding = binding(picker);
      return binding == null ? null : binding.key;
    } catch (Exception | LinkageError ignored) {
      return null;
    }
  }

  /**
   * A fallback for views that binding() rejects, for example because hashes or counts do not
   * match, so the UI can still learn the group of an inline picker. It applies only to male
   * editors without a native head, in session mode 2.
   */
  public static String presentationGroup(View picker) {
    if (Looper.myLooper() != Looper.getMainLooper()) return null;
    String bound = group(picker);
    if (bound != null) return bound;
    try {
      if (picker == null || !picker.getClass().getName().equals(
          "com.zalvator.game.ui.HypeAppearanceEditor$InlineStylePicker")) return null;
      Class<?> editorType = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor",
          false, picker.getContext().getClassLoader());
      Field liveField = editorType.getDeclaredField("LIVE");
      liveField.setAccessible(true);
      Object editor = liveField.get(null);
      editor = editor instanceof WeakReference ? ((WeakReference<?>) editor).get() : null;
      if (editor == null || ((AtomicBoolean) field(editor, "closed")).get()
          || ((Integer) field(editor, "sessionMode")) != 2
          || (Boolean) field(editor, "femaleMode")
          || field(editor, "nativeHead") != null) return null;
      if (field(editor, "beardSpinner") == picker) return "beard";
      if (field(editor, "eyebrowSpinner") == picker) return "eyebrows";
      // Returns the key of the first layer control whose picker is this view.
      for (Object control : (List<?>) field(editor, "layerControls")) {
        if (field(control, "picker") == picker) {
          return (String) field(field(control, "group"), "key");
        }
      }
    } catch (Exception | LinkageError ignored) {
    }
    return null;
  }

  /**
   * Requires exactly 33 photos in list order, where photo i has fixtureIndex i and nativeStyle
   * i-1. So index 0 carries nativeStyle -1, and index 5 must have id "eye_4". Every photo must
   * share the first photo's source and mask fields, which eyeSourceMatches verifies on disk once,
   * before the loop.
   */
  private static List<Item> eyeRows(View picker, Binding binding, List<Photo> photos)
      throws Exception {
    if (photos.size() != 33) return Collections.emptyList();
    Photo none = photos.get(0);
    if (!eyeSourceMatches(picker, binding, none)) return Collections.emptyList();
    List<Item> rows = new ArrayList<>();
    for (int index = 0; index < 33; index += 1) {
      Photo photo = photos.get(index);
      // Index 0's stored id is not checked; its row always uses "__none__".
      String expectedId = index == 0 ? "__none__" : "eye_" + (index - 1);
      if (photo.fixtureIndex != index || photo.nativeStyle != index - 1
          || !photo.partSha.equals(none.partSha) || !photo.logical.equals(none.logical)
          || photo.sourceBytes != none.sourceBytes
          || !photo.maskSha.equals(none.maskSha)
          || photo.maskBytes != none.maskBytes
          || index > 0 && !expectedId.equals(photo.id)) return Collections.emptyList();
      rows.add(new Item(index, expectedId, photo.partSha, photo.label, binding.female,
          photo, binding.owner, picker));
    }
    return Collections.unmodifiableList(rows);
  }

  /**
   * Checks that the shared eye source file recorded in the map exists under the editor's root
   * directory with the recorded size and hash. Males use one atlas; females also need a
   * well-formed mask hash and a matching mask file, because && binds tighter than ||.
   */
  private static boolean eyeSourceMatches(View picker, Binding binding, Photo none)
      throws Exception {
    String logical = binding.female ? "female-storage-input/atlas.png"
        : "face-runtime/eye-atlas.png";
    if (!logical.equals(none.logical) || !hash(none.partSha) || none.sourceBytes <= 0) {
      return false;
    }
    File root = (File) field(binding.owner, "root");
    if (root == null) return false;
    Class<?> texdbType = Class.forName("com.zalvator.game.ui.HypeTexdbAssets", false,
        picker.getContext().getClassLoader());
    if (!verifiedEyeFile(texdbType, new File(root, logical), none.partSha, none.sourceBytes)) {
      return false;
    }
    return !binding.female || hash(none.maskSha) && verifiedEyeFile(texdbType,
        new File(root, "female-storage-input/mask.png"), none.maskSha, none.maskBytes);
  }

  /**
   * First tries HypeTexdbAssets.verifyLogical and accepts only a Boolean TRUE from it. Otherwise
   * it reads the file itself, refusing files that are not regular, whose length differs from
   * expectedSize, or whose size lies outside 1 byte to 2097152 bytes.
   */
  private static boolean verifiedEyeFile(Class<?> texdbType, File file, String expectedSha,
      long expectedSize) throws Exception {
    if (Boolean.TRUE.equals(declaredMethod(texdbType, "verifyLogical",
        File.class, String.class, long.class).invoke(null, file, expectedSha, expectedSize))) {
      return true;
    }
    if (!file.isFile() || file.length() != expectedSize
        || expectedSize < 1 || expectedSize > (2 << 20)) return false;
    try (InputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Stops as soon as more bytes arrive than expected, so a file that grows during the read
        // is rejected rather than read in full.
        if (output.size() + read > expectedSize) return false;
        output.write(buffer, 0, read);
      }
      return digest(output.toByteArray()).equals(expectedSha);
    }
  }

  /**
   * Binds male views in editors without a native head to the older overlay catalog: the beard
   * spinner, the eyebrow spinner, or a layer control's picker. The catalog.json beside the
   * overlays directory must match LEGACY_CATALOG_SHA within 262144 bytes, and the adapter must
   * hold the visible styles plus a leading "Nenhum" entry.
   */
  private static Binding legacyBinding(View picker, Binding binding) throws Exception {
    if (binding.female || field(binding.owner, "nativeHead") != null) return null;
    Object catalog = field(binding.owner, "catalog");
    if (catalog == null) return null;
    if (field(binding.owner, "beardSpinner") == picker) {
      binding.key = "beard";
      binding.styles = (List<?>) field(catalog, "beards");
    } else if (field(binding.owner, "eyebrowSpinner") == picker) {
      binding.key = "eyebrows";
      binding.styles = (List<?>) field(catalog, "eyebrows");
    } else {
      for (Object layer : (List<?>) field(binding.owner, "layerControls")) {
        if (field(layer, "picker") == picker) {
          binding.group = field(layer, "group");
          binding.key = (String) field(binding.group, "key");
          binding.styles = (List<?>) field(binding.group, "styles");
          break;
        }
      }
    }
    // A view not found among these controls leaves styles null, which tells binding() to try
    // overlayBinding instead.
    if (binding.styles == null) return null;
    File overlays = (File) field(catalog, "overlays");
    if (overlays == null || !fileHasSHA(new File(overlays.getParentFile(), "catalog.json"),
        LEGACY_CATALOG_SHA, 262144)) return null;
    binding.legacy = true; binding.catalog = catalog; binding.bundle = overlays;
    binding.catalogSha = LEGACY_CATALOG_SHA;
    binding.photoKey = "legacy-" + binding.key;
    Object adapter = field(picker, "adapter");
    if (!(adapter instanceof Adapter)) return null;
    binding.adapter = (Adapter) adapter;
    int choices = (Integer) field(picker, "choices");
    // A negative choices value means all styles are visible; otherwise it is capped at the list
    // size.
    binding.visible = choices < 0 ? binding.styles.size()
        : Math.min(choices, binding.styles.size());
    binding.extraIndex = (Integer) field(picker, "extraIndex");
    binding.skipKeep = (Boolean) field(picker, "skipKeep");
    binding.count = binding.adapter.getCount(); binding.selected = (Integer) field(picker, "selected");
    // One extra adapter item is expected only when extraIndex points at a style beyond the visible
    // ones. With 10 styles, choices 4 and extraIndex 7, visible is 4 and extra is 1, so count must
    // be 6: "Nenhum", four styles and the extra. With extraIndex 2, extra is 0 and count must be
    // 5.
    int extraItem = binding.extraIndex >= binding.visible
        && binding.extraIndex < binding.styles.size() ? 1 : 0;
    if (binding.count != binding.visible + 1 + extraItem
        || binding.selected < 0 || binding.selected >= binding.count
        || !String.valueOf(binding.adapter.getItem(0)).equals("Nenhum")) return null;
    return binding;
  }

  /**
   * The same bounded read-and-hash as verifiedEyeFile's fallback, but with a maximum size instead
   * of an exact length.
   */
  private static boolean fileHasSHA(File file, String expectedSha, int maxSize) throws Exception {
    if (!file.isFile() || file.length() < 1 || file.length() > maxSize) return false;
    try (InputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > maxSize) return false;
        output.write(buffer, 0, read);
      }
      return digest(output.toByteArray()).equals(expectedSha);
    }
  }

  /**
   * Searches the editor's native control lists in order for the control owning this view: female
   * face then body, or male native head then body layers. The first match fixes key, styles,
   * bundle and catalogSha, and its remaining checks mirror legacyBinding. A failing check returns
   * null rather than continuing the search.
   */
  private static Binding overlayBinding(View picker, Binding binding) throws Exception {
    for (String controlField : binding.female
        ? new String[] { "femaleFaceControls", "femaleBodyControls" }
        : new String[] { "nativeHeadControls", "bodyLayerControls" }) {
      for (Object control : (List<?>) field(binding.owner, controlField)) {
        if (field(control, "picker") != picker) continue;
        binding.group = field(control, "group");
        binding.key = (String) field(binding.group, "key");
        binding.styles = (List<?>) field(binding.group, "styles");
        // Female face controls take their catalog hash from HypeFemaleFace's static CATALOG_SHA;
        // all other controls read it from their bundle's catalog.
        if (binding.female && "femaleFaceControls".equals(controlField)) {
          binding.bundle = field(binding.owner, "femaleFacePack");
          if (binding.bundle == null) return null;
          Class<?> faceType = Class.forName("com.zalvator.game.ui.HypeFemaleFace", false,
              picker.getContext().getClassLoader());
          Field shaField = faceType.getDeclaredField("CATALOG_SHA");
          shaField.setAccessible(true);
          binding.catalogSha = (String) shaField.get(null);
        } else {
          binding.bundle = field(binding.owner, "nativeHeadControls".equals(controlField)
              ? "nativeHeadBundle" : binding.female ? "femaleBodyBundle" : "bodyBundle");
          if (binding.bundle == null) return null;
          binding.catalogSha = (String) field(field(binding.bundle, "catalog"), "sha256");
        }
        // A malformed hash is rejected here because overlayRows only attaches photos whose
        // sourceCatalogSHA256 equals it.
        if (!hash(binding.catalogSha)) return null;
        Object adapter = field(picker, "adapter");
        if (!(adapter instanceof Adapter)) return null;
        binding.adapter = (Adapter) adapter; int choices = (Integer) field(picker, "choices");
        binding.visible = choices < 0 ? binding.styles.size()
            : Math.min(choices, binding.styles.size());
        binding.extraIndex = (Integer) field(picker, "extraIndex");
        binding.skipKeep = (Boolean) field(picker, "skipKeep");
        binding.count = binding.adapter.getCount(); binding.selected = (Integer) field(picker, "selected");
        int extra = binding.extraIndex >= binding.visible
            && binding.extraIndex < binding.styles.size() ? 1 : 0;
        if (binding.count != binding.visible + 1 + extra
            || binding.selected < 0 || binding.selected >= binding.count
            || !String.valueOf(binding.adapter.getItem(0)).equals("Nenhum")) return null;
        return binding;
      }
    }
    return null;
  }

  /**
   * Builds one row per adapter position. Unless skipKeep is set, row 0 is "Nenhum", carrying the
   * map's empty-id photo with fixtureIndex 0 if one exists. Positions 1 to visible map to styles 0
   * to visible-1, and any later position maps to extraIndex.
   */
  private static List<Item> overlayRows(View picker, Binding binding, List<Photo> photos)
      throws Exception {
    if (photos.isEmpty()) return Collections.emptyList();
    List<Item> rows = new ArrayList<>();
    // With skipKeep set, the list starts at position 1 and has no "Nenhum" row, although the
    // adapter still holds that item.
    if (!binding.skipKeep) {
      Photo none = null;
      for (Photo photo : photos) {
        // There is no break, so the last matching photo wins, not the first.
        if (photo.id.isEmpty() && photo.fixtureIndex == 0) none = photo;
      }
      rows.add(new Item(0, "__none__", "", "Nenhum", binding.female,
          none, binding.owner, picker));
    }
    for (int position = 1; position < binding.count; position += 1) {
      // With visible 4 and extraIndex 7, positions 1 to 4 use styles 0 to 3 and position 5 uses
      // style 7.
      int styleIndex = position <= binding.visible
          ? position - 1 : binding.extraIndex;
      if (styleIndex < 0 || styleIndex >= binding.styles.size()) return Collections.emptyList();
      String styleId = (String) field(binding.styles.get(styleIndex), "id");
      Photo match = null;
      for (Photo photo : photos) {
        // A photo is attached only if its id, its catalog hash and its runtime style all agree.
        // Otherwise the row keeps the adapter's label but gets no image and an empty partSha.
        if (photo.id.equals(styleId) && photo.catalogSha.equals(binding.catalogSha)
            && runtimeStyleMatches(binding, photo)) { match = photo; break; }
      }
      rows.add(new Item(position, styleId, match == null ? "" : match.partSha,
          String.valueOf(binding.adapter.getItem(position)), binding.female,
          match, binding.owner, picker));
    }
    return Collections.unmodifiableList(rows);
  }

  /**
   * Legacy photos are accepted only when their logical path is the overlay PNG for their id and
   * that PNG in the bundle directory has the recorded size and hash. Native photos are matched to
   * the bundle's style with the same group key and id. Female face styles need only a well-formed
   * partSha; other styles must also agree on nativeStyle and on their asset's sha256.
   */
  private static boolean runtimeStyleMatches(Binding binding, Photo photo) throws Exception {
    if (binding.legacy) {
      if (!photo.logical.equals("face-runtime/overlays/" + photo.id + ".png")
          || !hash(photo.partSha) || photo.sourceBytes <= 0) return false;
      Class<?> texdbType = Class.forName("com.zalvator.game.ui.HypeTexdbAssets", false,
          binding.owner.getClass().getClassLoader());
      return verifiedEyeFile(texdbType, new File((File) binding.bundle,
          photo.id + ".png"), photo.partSha, photo.sourceBytes);
    }
    for (Object group : (List<?>) field(binding.bundle, "groups")) {
      if (binding.key.equals(field(group, "key"))) {
        for (Object style : (List<?>) field(group, "styles")) {
          if (photo.id.equals(field(style, "id"))) {
            if (style.getClass().getName().equals(
                "com.zalvator.game.ui.HypeFemaleFace$Style")) {
              return hash(photo.partSha);
            }
            return ((Integer) field(style, "nativeStyle")) == photo.nativeStyle
                && photo.partSha.equals(field(field(style, "asset"), "sha256"));
          }
        }
      }
    }
    return false;
  }

  /**
   * Finds the variation photo whose id is the skin tone in decimal and returns the first match, or
   * null. The returned Item has no owner or picker.
   */
  public static Item resolveVariation(Context context, boolean female, int skinTone) {
    for (Photo photo : photos(context, female, "variation")) {
      if (photo.id.equals(String.valueOf(skinTone))) {
        return new Item(photo.fixtureIndex, photo.id, photo.partSha,
            photo.label, female, photo, null, null);
      }
    }
    return null;
  }

  /**
   * Parses each variation id as an int, in map order. A non-numeric id makes Integer.parseInt
   * throw to the caller, since nothing here catches it.
   */
  public static int[] variationIds(Context context, boolean female) {
    List<Photo> photos = photos(context, female, "variation");
    int[] ids = new int[photos.size()]; for (int index = 0; index < ids.length; index += 1) {
      ids[index] = Integer.parseInt(photos.get(index).id);
    }
    return ids;
  }

  /**
   * Looks up per-variation metadata inside the first matching skin-tone photo's skinColors object.
   * The swatch is loaded only after checking the path pattern, a 262144-byte cap, the hash, and
   * that the decoded bounds equal the declared width and height within 1 to 256. Returns null as
   * soon as that tone lacks the variation or fails any check.
   */
  public static Bitmap skinSwatch(Context context, boolean female, int skinTone, int variation) {
    String variationId = String.valueOf(skinTone);
    for (Photo photo : photos(context, female, "variation")) {
      if (!photo.id.equals(variationId) || photo.skinColors == null) continue;
      JSONObject metadata = photo.skinColors.optJSONObject(String.valueOf(variation));
      if (metadata == null) return null;
      try {
        String asset = metadata.getString("swatchAsset");
        // The pattern confines swatches to the swatches folder, with a gender, a 2–3 digit number,
        // a 1–2 digit number and a .webp extension, so no other creator asset can be loaded here.
        if (!asset.matches("swatches/(male|female)-[0-9]{2,3}-[0-9]{1,2}\\.webp")) return null;
        byte[] raw = read(context.getAssets(), "hype_novo/creator/" + asset, 256 << 10);
        if (!digest(raw).equals(metadata.getString("swatchSHA256"))) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
        if (options.outWidth != metadata.getInt("swatchWidth")
            || options.outHeight != metadata.getInt("swatchHeight")
            || options.outWidth < 1 || options.outWidth > 256
            || options.outHeight < 1 || options.outHeight > 256) return null;
        return BitmapFactory.decodeByteArray(raw, 0, raw.length);
      } catch (Exception | OutOfMemoryError ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * Returns the argb value of the first matching tone that has this variation. The same fallback
   * constant is used when that entry lacks argb or when no tone has the variation.
   */
  public static int skinColor(Context context, boolean female, int skinTone, int variation) {
    for (Photo photo : photos(context, female, "variation")) {
      if (!photo.id.equals(String.valueOf(skinTone)) || photo.skinColors == null) continue;
      JSONObject metadata = photo.skinColors.optJSONObject(String.valueOf(variation));
      // optLong followed by narrowing keeps the low 32 bits, so an unsigned ARGB value stored as a
      // positive number yields the matching int.
      if (metadata != null) return (int) metadata.optLong("argb", 0xffa88068L);
    }
    return 0xffa88068;
  }

  /**
   * Reads only fields declared on the object's exact class, not inherited ones. A missing field
   * throws NoSuchFieldException, which the public callers treat as a failure.
   */
  private static Object field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true); return field.get(object);
  }

  private static Method declaredMethod(Class<?> type, String name, Class<?>... parameters)
      throws Exception {
    Method method = type.getDeclaredMethod(name, parameters);
    method.setAccessible(true); return method;
  }

  /**
   * Accepts exactly 64 lowercase hex characters, the format digest() produces, so an uppercase
   * hash never compares equal.
   */
  private static boolean hash(String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  /**
   * Hex-encodes each byte high nibble first with Character.forDigit, which gives lowercase output;
   * for example, byte 0xA5 becomes "a5".
   */
  private static String digest(byte[] raw) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw);
    StringBuilder text = new StringBuilder(64);
    for (byte value : hash) {
      text.append(Character.forDigit((value >>> 4) & 15, 16))
          .append(Character.forDigit(value & 15, 16));
    }
    return text.toString();
  }

  /**
   * Reads an asset fully, but refuses paths outside hype_novo/creator/, paths containing "..", and
   * paths with backslashes. It throws once the total would exceed maximum: with a maximum of
   * 524288, 520000 bytes already read and an 8192-byte chunk, 8192 is greater than 4288, so it
   * throws.
   */
  private static byte[] read(AssetManager assets, String asset, int maximum) throws Exception {
    if (!asset.startsWith("hype_novo/creator/") || asset.contains("..")
        || asset.indexOf('\\') >= 0) throw new IllegalArgumentException("Invalid asset path");
    try (InputStream input = assets.open(asset); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) {
        if (read > maximum - output.size()) throw new IllegalArgumentException("Asset too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Parses the whole map on first use for an AssetManager and caches it, then serves lists keyed
   * by gender and group. A bad map returns empty and is not cached, so the next call reads it
   * again. Bad means a wrong hash or schema, a missing gender object, a group that is too large, a
   * photo outside its gender and group folder, or a malformed photo hash.
   */
  private static List<Photo> photos(Context context, boolean female, String group) {
    if (context == null || group == null) return Collections.emptyList();
    AssetManager assets = context.getAssets();
    synchronized (CACHE) {
      Map<String, List<Photo>> byGroup = CACHE.get(assets);
      if (byGroup == null) {
        byGroup = new HashMap<>();
        try {
          byte[] raw = read(assets, MAP_ASSET, 2 << 20);
          if (!MAP_SHA256.equals(digest(raw))) return Collections.emptyList();
          JSONObject map = new JSONObject(new String(raw, StandardCharsets.UTF_8));
          if (!"hype-creator-photo-map-v1".equals(map.optString("schema"))) {
            return Collections.emptyList();
          }
          JSONObject genders = map.getJSONObject("genders");
          for (String genderName : new String[] { "male", "female" }) {
            JSONObject gender = genders.getJSONObject(genderName);
            for (Iterator<String> keys = gender.keys(); keys.hasNext();) {
              String key = keys.next();
              JSONArray array = gender.getJSONArray(key);
              // Each group may hold at most 256 entries; a larger group fails the whole map, not
              // just that group.
              if (array.length() > 256) throw new IllegalArgumentException("Too many photos");
              List<Photo> photos = new ArrayList<>();
              for (int index = 0; index < array.length(); index += 1) {
                Photo photo = new Photo(array.getJSONObject(index));
                // Each photo asset must sit under photos/<gender>/<group>/, which ties the file to
                // the list that declares it.
                if (!photo.asset.startsWith("hype_novo/creator/photos/" + genderName
                    + "/" + key + "/") || photo.asset.contains("..")
                    || !hash(photo.sha)) throw new IllegalArgumentException("Invalid photo metadata");
                photos.add(photo);
              }
              byGroup.put(genderName + ":" + key, Collections.unmodifiableList(photos));
            }
          }
        } catch (Exception ignored) {
          return Collections.emptyList();
        }
        // Stored only after every group of both genders has parsed, so the cache never holds a
        // partial map.
        CACHE.put(assets, byGroup);
      }
      // An unknown group yields an empty list.
      List<Photo> photos = byGroup.get((female ? "female" : "male") + ":" + group);
      return photos == null ? Collections.emptyList() : photos;
    }
  }

  /**
   * Mutable scratch state that binding() and its helpers fill during one call. key defaults to
   * "hair", so the hair path never sets it. selected and count are adapter positions, and visible
   * and extraIndex are style indices.
   */
  private static final class Binding {
    Object owner, catalog, bundle, group; String key = "hair"; String photoKey;
    boolean female, skipKeep, legacy; Adapter adapter; int selected, count, visible, extraIndex;
    String catalogSha = ""; List<?> styles;
  }

  /**
   * Result of colorBinding. It holds the style picker whose selection decides colorability and the
   * color control the view maps to. For native controls it also holds the control object and its
   * collection name, which colorStyleKnown uses.
   */
  private static final class ColorBinding {
    String key, collection; Object owner, controls;
    View picker, color; boolean supported;
  }

  /**
   * Colorable when the mode is "tinted", or when tint is allowed and the tint checkbox is checked.
   * A null mode falls through to the second test.
   */
  private static boolean colorModeAllows(String mode, boolean allowTint, boolean tintDisplayed) {
    return "tinted".equals(mode) || allowTint && tintDisplayed;
  }

  /**
   * Requires full editor readiness, an enabled color control and style picker, a selected style
   * that is not none, and a true supported flag. colorNone runs before supported is read because,
   * for native head styles, colorStyleKnown may overwrite supported.
   */
  public static boolean isColorSupported(View picker) {
    try {
      ColorBinding binding = colorBinding(picker);
      return binding != null && binding.color != null && binding.color.isEnabled()
          && binding.picker.isEnabled() && !colorNone(binding) && binding.supported;
    } catch (Exception | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Alias with an identical result.
   */
  public static boolean canColor(View picker) { return isColorSupported(picker); }

  /**
   * Maps any of a control's views, whether the style picker or one of its color bars, to the style
   * picker that owns them.
   */
  public static View colorOwner(View picker) {
    try {
      ColorBinding binding = colorBinding(picker);
      return binding == null ? null : binding.picker;
    } catch (Exception | LinkageError ignored) {
      return null;
    }
  }

  /**
   * Unbound views and reflection failures count as none selected, so callers default to hiding
   * color options.
   */
  public static boolean pickerSelectedNone(View picker) {
    try {
      ColorBinding binding = colorBinding(picker);
      return binding == null || colorNone(binding);
    } catch (Exception | LinkageError ignored) {
      return true;
    }
  }

  /**
   * True only on the main thread, for an attached view whose editor is open, in session mode 2 and
   * not pending. The editor must also belong to the view's context activity, show its dialog,
   * contain the view in the dialog's overlay hierarchy, and report ready for its gender.
   */
  public static boolean isCreateReady(View context) {
    if (context == null || !context.isAttachedToWindow()
        || Looper.myLooper() != Looper.getMainLooper()) return false;
    try {
      Class<?> editorType = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor",
          false, context.getContext().getClassLoader());
      Field liveField = editorType.getDeclaredField("LIVE");
      liveField.setAccessible(true);
      Object editor = liveField.get(null);
      editor = editor instanceof WeakReference ? ((WeakReference<?>) editor).get() : null;
      if (editor == null || ((AtomicBoolean) field(editor, "closed")).get()
          || ((Integer) field(editor, "sessionMode")) != 2
          || Boolean.TRUE.equals(field(editor, "pending"))) return false;
      Object activity = field(editor, "activityRef");
      if (!(activity instanceof WeakReference)
          || ((WeakReference<?>) activity).get() != context.getContext()) return false;
      Object dialog = field(editor, "dialog");
      if (dialog == null || !Boolean.TRUE.equals(field(dialog, "showing"))) return false;
      Object overlay = field(dialog, "overlay"); View view = context;
      boolean attached = false;
      // Walks up the parents until it reaches one that is not a View, so a view outside the
      // overlay is rejected even if it belongs to the same activity.
      while (view != null) {
        if (view == overlay) { attached = true; break; }
        view = view.getParent() instanceof View ? (View) view.getParent() : null;
      }
      if (!attached) return false;
      boolean female = Boolean.TRUE.equals(field(editor, "femaleMode"));
      return Boolean.TRUE.equals(field(editor, female ? "femaleReady" : "ready"));
    } catch (Exception | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Repeats the editor lookup after isCreateReady because the binding needs the editor object
   * itself. It checks hair first (either the color picker or the style picker), then the male
   * legacy beard and eyebrow controls when there is no native head, then the native and layer
   * control lists; the first match wins.
   */
  private static ColorBinding colorBinding(View context) throws Exception {
    if (!isCreateReady(context)) return null;
    Class<?> editorType = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor",
        false, context.getContext().getClassLoader());
    Field liveField = editorType.getDeclaredField("LIVE");
    liveField.setAccessible(true);
    Object editor = liveField.get(null);
    editor = editor instanceof WeakReference ? ((WeakReference<?>) editor).get() : null;
    if (editor == null || ((AtomicBoolean) field(editor, "closed")).get()
        || ((Integer) field(editor, "sessionMode")) != 2
        || Boolean.TRUE.equals(field(editor, "pending"))) return null;
    ColorBinding binding = new ColorBinding();
    binding.owner = editor;
    boolean female = Boolean.TRUE.equals(field(editor, "femaleMode"));
    View hairColor = (View) field(editor, female ? "femaleHairColorPicker" : "hairBar");
    View hairModel = null;
    if (!female) {
      hairModel = (View) field(editor, "hairModelPicker");
    } else {
      Field slotsField = editorType.getDeclaredField("FEMALE_SLOTS");
      slotsField.setAccessible(true);
      String[] slots = (String[]) slotsField.get(null);
      Object[] pickers = (Object[]) field(editor, "femaleModelPickers");
      // As in binding(), the last in-range "hair" slot wins.
      for (int index = 0; index < slots.length; index += 1) {
        if ("hair".equals(slots[index]) && index < pickers.length) {
          hairModel = (View) pickers[index];
        }
      }
    }
    // Either hair view binds the pair. supported depends only on whether the gender's palette or
    // hair assets exist.
    if (context == hairColor || context == hairModel) {
      binding.key = "hair"; binding.picker = hairModel; binding.color = hairColor;
      binding.supported = (female ? field(editor, "femaleHairPalette")
          : field(editor, "hairAssets")) != null;
      return binding.picker == null ? null : binding;
    }
    if (!female && field(editor, "nativeHead") == null) {
      String[][] legacyColors = {
        { "beard", "beardSpinner", "primaryBar", "secondaryBar" },
        { "eyebrows", "eyebrowSpinner", "eyebrowPrimaryBar", "eyebrowSecondaryBar" }
      };
      for (String[] specification : legacyColors) {
        View spinner = (View) field(editor, specification[1]);
        View primary = (View) field(editor, specification[2]);
        View secondary = (View) field(editor, specification[3]);
        if (context == spinner || context == primary || context == secondary) {
          binding.key = specification[0]; binding.picker = spinner;
          // The primary bar is the color target unless the view is the secondary bar, so the
          // spinner itself maps to primary.
          binding.color = context == secondary ? secondary : primary;
          binding.supported = field(editor, "catalog") != null;
          return binding.picker == null ? null : binding;
        }
      }
    }
    for (String collection : female
        ? new String[] { "femaleFaceControls", "femaleBodyControls" }
        : new String[] { "nativeHeadControls", "layerControls", "bodyLayerControls" }) {
      for (Object control : (List<?>) field(editor, collection)) {
        View spinner = (View) field(control, "picker");
        View primary = (View) field(control, "primary");
        View secondary = (View) field(control, "secondary");
        if (context == spinner || context == primary || context == secondary) {
          Object group = field(control, "group");
          binding.key = (String) field(group, "key"); binding.picker = spinner;
          binding.color = context == secondary ? secondary : primary;
          binding.controls = control;
          binding.collection = collection;
          Object tint = field(control, "tint");
          boolean tintDisplayed = tint instanceof CheckBox && ((CheckBox) tint).isChecked();
          // This is a group-level answer. For native head controls, colorStyleKnown later replaces
          // it with the selected style's own mode.
          binding.supported = colorModeAllows((String) field(group, "mode"),
              Boolean.TRUE.equals(field(group, "allowTint")), tintDisplayed);
          // Female beard and chest hair are never colorable, whatever their mode.
          if (female && ("beard".equals(binding.key)
              || "chestHair".equals(binding.key))) binding.supported = false;
          return binding;
        }
      }
    }
    return null;
  }

  /**
   * Decides whether the picker's selection is effectively no style. Selection 0 or below, an
   * out-of-range selection, a missing adapter or catalog entry, an unknown style, and an empty or
   * "hype_f_hair_bald" id all count as none. Reflection errors propagate to the callers.
   */
  private static boolean colorNone(ColorBinding binding) throws Exception {
    if (binding.picker == null) return true;
    int selected = (Integer) field(binding.picker, "selected");
    if (selected <= 0) return true;
    Object adapterValue = field(binding.picker, "adapter");
    if (!(adapterValue instanceof Adapter)) return true;
    Adapter adapter = (Adapter) adapterValue;
    if (selected >= adapter.getCount()) return true;
    String styleId;
    if ("hair".equals(binding.key)) {
      Object catalog = field(binding.owner,
          Boolean.TRUE.equals(field(binding.owner, "femaleMode"))
              ? "femaleCatalog" : "wardrobeCatalog");
      if (catalog == null) return true;
      int count = (Integer) declaredMethod(catalog.getClass(), "size", String.class)
          .invoke(catalog, "hair");
      // Hair selection s maps to catalog index s-1, matching the leading keep item that rows()
      // adds.
      if (adapter.getCount() != count + 1 || selected > count) return true;
      Object hair = declaredMethod(catalog.getClass(), "at", String.class, int.class)
          .invoke(catalog, "hair", selected - 1);
      if (hair == null) return true;
      styleId = (String) field(hair, "id");
    } else {
      Object group = null; String styleList;
      if (binding.controls != null) { group = field(binding.controls, "group"); styleList = "styles"; }
      else { group = field(binding.owner, "catalog"); if (group == null) return true;
        styleList = "beard".equals(binding.key) ? "beards" : "eyebrows"; }
      List<?> styles = (List<?>) field(group, styleList);
      int choices = (Integer) field(binding.picker, "choices");
      int choiceCount = choices < 0 ? styles.size() : Math.min(choices, styles.size());
      int extra = (Integer) field(binding.picker, "extraIndex");
      // Uses the same position mapping as overlayRows. With choices 4, 10 styles and extra 7,
      // selection 5 maps to index 7, while selection 6 counts as none because it exceeds
      // choiceCount+1.
      int index = selected <= choiceCount ? selected - 1 : extra;
      if (index < 0 || index >= styles.size() || selected > choiceCount + 1
          || selected > choiceCount && (extra < choiceCount || extra >= styles.size())) return true;
      styleId = (String) field(styles.get(index), "id");
      if (!colorStyleKnown(binding, styleId)) return true;
    }
    return styleId == null || styleId.isEmpty() || "hype_f_hair_bald".equals(styleId);
  }

  /**
   * Confirms that the style id exists in the catalog or bundle behind the control's collection.
   * Legacy beard and eyebrow bindings have no controls and are accepted as known. For native head
   * styles it also requires the style to be available with an asset, and it resets
   * binding.supported from that style's own mode.
   */
  private static boolean colorStyleKnown(ColorBinding binding, String styleId)
      throws Exception {
    if (styleId == null || styleId.isEmpty()) return false;
    if (binding.controls == null) return true;
    List<?> groups;
    if ("layerControls".equals(binding.collection)) {
      Object catalog = field(binding.owner, "catalog");
      if (catalog == null) return false;
      groups = (List<?>) field(catalog, "layers");
    } else {
      String bundleField = "nativeHeadControls".equals(binding.collection)
          ? "nativeHeadBundle" : "bodyLayerControls".equals(binding.collection)
              ? "bodyBundle" : "femaleBodyControls".equals(binding.collection)
                  ? "femaleBodyBundle" : "femaleFacePack";
      Object bundle = field(binding.owner, bundleField);
      if (bundle == null) return false;
      groups = (List<?>) field(bundle, "groups");
    }
    for (Object group : groups) {
      if (!binding.key.equals(field(group, "key"))) continue;
      for (Object style : (List<?>) field(group, "styles")) {
        if (!styleId.equals(field(style, "id"))) continue;
        if ("nativeHeadControls".equals(binding.collection)) {
          if (!Boolean.TRUE.equals(field(style, "available")) || field(style, "asset") == null) return false;
          Object tint = field(binding.controls, "tint");
          boolean tintDisplayed = tint instanceof CheckBox && ((CheckBox) tint).isChecked();
          binding.supported = colorModeAllows((String) field(style, "mode"),
              Boolean.TRUE.equals(field(field(binding.controls, "group"), "allowTint")),
              tintDisplayed);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * One parsed map entry. Missing JSON keys default to -1 for indices, 0 for byte counts, empty
   * strings for text and null for skinColors, so the comparisons elsewhere see empty values
   * instead of nulls.
   */
  private static final class Photo {
    final int fixtureIndex; final String id; final String partSha; final String asset; final String sha;
    final String label; final String category;
    final String logical; final long sourceBytes; final String maskSha; final long maskBytes;
    final String catalogSha; final int nativeStyle;
    final JSONObject skinColors;
    Photo(JSONObject json) { fixtureIndex = json.optInt("fixtureIndex", -1); logical = json.optString("originalAssetLogical", ""); sourceBytes = json.optLong("originalAssetBytes", 0); maskSha = json.optString("eyeMaskSHA256", ""); maskBytes = json.optLong("eyeMaskBytes", 0); catalogSha = json.optString("sourceCatalogSHA256", ""); nativeStyle = json.optInt("nativeStyle", -1); skinColors = json.optJSONObject("skinColors"); id = json.optString("sourceId", ""); partSha = json.optString("partSha256", ""); asset = json.optString("photoAsset", ""); sha = json.optString("photoSHA256", ""); label = json.optString("label", ""); category = json.optString("category", ""); }
  }
}
