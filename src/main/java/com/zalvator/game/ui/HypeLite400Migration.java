/*
 * Migrates saved wardrobe choices into per-gender renderer files, then prunes assets the current
 * catalogs no longer use. It runs at most once for each combination of catalogs, texture manifest
 * and profile gender. migrate reads the male and female selections from their files and from
 * face-style.json, and resolves each one against HypeWardrobeCatalog, using fallbacks where
 * needed. Every output is collected in one in-memory map before anything is written. All paths
 * pass through child, which confines them to the canonical root, and put commits each write by
 * renaming a synced temporary file. The signature file is written last, so an interrupted run
 * starts over on the next call.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** One-shot migration of pre-400 wardrobe state, bound to the current catalogs. */
final class HypeLite400Migration {
    /**
     * Part of the completion signature; changing this string makes the migration run again even
     * when the catalogs are unchanged.
     */
    private static final String VERSION = "lite400-authored-v2";
    /**
     * Only these names are accepted on the left of a saved selection line; any other name makes
     * selections throw.
     */
    private static final String[] SLOTS =
            { "jbib", "lowr", "feet", "hair", "uppr", "accs", "berd",
              "task", "hand", "p_head", "p_eyes", "p_ears",
              "p_lwrist", "p_rwrist", "teef", "decl" };

    private static byte[] bytes(final File f, final int max)
            throws IOException {
        // The size is checked up front so an oversized file is rejected before any read; max is
        // inclusive, so a file of exactly max bytes passes.
        if (!f.isFile() || f.length() > max) {
            throw new IOException("Migration input bounds");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            final byte[] b = new byte[32768];
            for (int n; (n = in.read(b)) != -1;) {
                // Checked again per chunk because the file may grow after the length check; the
                // total is never allowed past max.
                if (out.size() + n > max) {
                    throw new IOException("Migration input grew");
                }
                out.write(b, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String hash(final byte[] data) throws Exception {
        final StringBuilder s = new StringBuilder();
        // Masking with 255 turns the signed byte into 0..255, so each byte prints as exactly two
        // lowercase hex digits, giving a 64-character string.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            s.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return s.toString();
    }

    private static String text(final File f, final int max)
            throws IOException {
        // A missing file yields an empty string rather than an error, and callers treat that as no
        // saved data; an existing file is still bounded by max and trimmed.
        return f.isFile()
                ? new String(bytes(f, max), StandardCharsets.UTF_8).trim()
                : "";
    }

    private static File child(final File root, final String rel)
            throws IOException {
        // Lexical screen: absolute paths, any "..", backslashes and colons are refused before the
        // File is built.
        if (rel.startsWith("/") || rel.contains("..")
                || rel.contains("\\") || rel.contains(":")) {
            throw new IOException("Migration path rejected");
        }
        final File out = new File(root, rel);
        // The canonical form must equal the absolute form, so a path whose resolution changes it,
        // for example through a symbolic link, is refused. The prefix check with a trailing
        // separator keeps the result strictly below root and rejects root itself; callers pass an
        // already canonical root so the comparison holds.
        if (!out.getCanonicalPath().equals(out.getAbsolutePath())
                || !out.getPath().startsWith(root.getPath()
                        + File.separator)) {
            throw new IOException("Migration path escapes root");
        }
        return out;
    }

    private static void put(final File root, final String rel,
            final byte[] data) throws IOException {
        final File target = child(root, rel);
        final File parent = target.getParentFile();
        // Missing parent directories are created; an existing directory is accepted without
        // calling mkdirs.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Migration mkdir");
        }
        // The temporary name also goes through child, so it gets the same confinement checks as
        // the target.
        final File tmp = child(root, rel + ".lite400tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // Syncing before the rename puts the data on disk before the target name can point at
            // it; if the rename fails, the temporary file is deleted and the old target is left as
            // it was.
            out.getFD().sync();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Migration commit");
        }
    }

    private static void remove(final File root, final File target)
            throws IOException {
        // Called only to validate: the part after root and its separator is checked again by
        // child, so removal throws for anything outside root. target must lie under root's path.
        child(root, target.getPath().substring(root.getPath().length() + 1));
        // Directories are emptied depth first, since delete fails on a non-empty directory.
        if (target.isDirectory()) {
            final File[] list = target.listFiles();
            if (list == null) {
                throw new IOException("Migration list");
            }
            for (File c : list) {
                remove(root, c);
            }
        }
        // A path that has already vanished is not an error; only a failed delete of an existing
        // path throws.
        if (target.exists() && !target.delete()) {
            throw new IOException("Migration obsolete asset removal");
        }
    }

    private static Map<String, String[]> selections(final String text)
            throws IOException {
        // Insertion order is kept, so entries are produced in the order their lines appear.
        final Map<String, String[]> out = new LinkedHashMap<>();
        // One "slot=id" or "slot=id:letter" per line; blank lines and lines starting with # are
        // skipped, so empty input gives an empty map. Example: "jbib=classic_m_camisa1_001:b" maps
        // jbib to {classic_m_camisa1_001, b}, and "hair=x" maps hair to {x, a}.
        for (String line : text.split("\n")) {
            final String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "jbib=" fails the id pattern and
            // "jbib=x=y" fails the length check, instead of either being trimmed.
            final String[] v = t.split("=", -1);
            if (v.length != 2 || !Arrays.asList(SLOTS).contains(v[0])) {
                throw new IOException("Invalid saved clothing slot");
            }
            final String[] p = v[1].split(":", -1);
            // The id must be 1 to 48 characters from a-z, 0-9 or underscore, and a letter must be
            // one lowercase character. At most one colon is allowed and each slot may appear only
            // once; any violation rejects the whole text.
            if (p.length > 2
                    || !p[0].matches("[a-z0-9_]{1,48}")
                    || (p.length == 2 && !p[1].matches("[a-z]"))
                    || out.containsKey(v[0])) {
                throw new IOException("Invalid saved clothing choice");
            }
            out.put(v[0], new String[] { p[0], p.length == 2 ? p[1]
                    : "a" });
        }
        return out;
    }

    private static JSONObject pin(final String file, final byte[] data)
            throws Exception {
        // Builds {file, bytes, sha256} so each cached file can be checked by name, length and
        // digest.
        return new JSONObject().put("file", file).put("bytes", data.length)
                .put("sha256", hash(data));
    }

    private static HypeWardrobeCatalog.Entry fallback(
            final HypeWardrobeCatalog c, final boolean female,
            final String slot) {
        final String id;
        // Only jbib, lowr and feet have defaults; every other slot returns null, which makes
        // migrate skip it.
        if ("jbib".equals(slot)) {
            id = female ? "classic_f_blusa1_001"
                    : "classic_m_camisa1_001";
        } else if ("lowr".equals(slot)) {
            id = female ? "classic_f_short1_001"
                    : "classic_m_calcao1_001";
        } else if ("feet".equals(slot)) {
            id = female ? "classic_f_sapato1_037"
                    : "classic_m_sapato1_001";
        } else {
            return null;
        }
        final HypeWardrobeCatalog.Entry e =
                c.at(slot, c.indexOf(slot, id));
        // If the default id does not resolve, the slot's entry at index 0 is used; that may also
        // be null, with the same skip effect.
        return e != null ? e : c.at(slot, 0);
    }

    /**
     * synchronized, so concurrent callers run one after another; the later caller then normally
     * returns at the signature check.
     */
    static synchronized void migrate(final File root0) throws Exception {
        // Canonicalized once, so child's prefix comparison runs against a resolved root.
        final File root = root0.getCanonicalFile();
        final File runtime = child(root, "face-runtime");
        final File sourceMan = child(root, "gpu-textures.txt");
        // Without the texture manifest nothing is migrated and no signature is written.
        if (!sourceMan.isFile()) return;   // pristine no-op
        HypeWardrobeCatalog.bindPinnedIndex(root);
        // Each catalog file is read with a 16 << 20 = 16,777,216 byte limit, and the same value is
        // passed to decode.
        final byte[] maleCatalog = HypeCompressedBinary.decode(bytes(
                child(root, "face-runtime/wardrobe/catalog/catalog.json"),
                16 << 20), 16 << 20);
        final byte[] femaleCatalog = HypeCompressedBinary.decode(bytes(
                child(root, "face-runtime/wardrobe/catalog-female/catalog.json"),
                16 << 20), 16 << 20);
        // The signature changes whenever VERSION, either decoded catalog, the texture manifest
        // (read under a 512 KiB cap) or the profile gender text changes. A match means the
        // migration already ran for exactly these inputs.
        final String signature = VERSION + " " + hash(maleCatalog)
                + " " + hash(femaleCatalog)
                + " " + hash(bytes(sourceMan, 512 << 10))
                + " " + text(child(root, "profile-gender.txt"), 32);
        final File bound = child(root, "lite400-state-bound.txt");
        if (signature.trim().equals(text(bound, 256))) return;

        // Outputs are only gathered here and are written after both genders resolve, so a failure
        // during resolution writes nothing; a later put with the same key replaces earlier bytes.
        final Map<String, byte[]> files = new LinkedHashMap<>();
        // A missing or empty style file is treated as an empty object, so every opt lookup falls
        // back to its default.
        final JSONObject style = new JSONObject(
                text(child(root, "face-style.json"), 16384).isEmpty()
                ? "{}" : text(child(root, "face-style.json"), 16384));
        // Male runs first, then female; each pass builds its own entries, cache directory and
        // cache.json.
        for (boolean female : new boolean[] { false, true }) {
            final HypeWardrobeCatalog catalog =
                    HypeWardrobeCatalog.read(runtime, female);
            if (catalog == null) {
                throw new IOException("Migration catalog missing");
            }
            final Map<String, String[]> selected = female
                    ? selections(text(child(root,
                            "female-local-input/female-clothes-selection.txt"),
                            4096))
                    : selections(text(child(root,
                            "wardrobe-extras-selection.txt"), 4096));
            // For male, a wardrobeExtras object in the style replaces the extras file entirely;
            // each key and value is checked again through selections by forming a "slot=value"
            // line.
            if (!female) {
                final JSONObject extras =
                        style.optJSONObject("wardrobeExtras");
                if (extras != null) {
                    selected.clear();
                    for (Iterator<String> it = extras.keys(); it.hasNext();) {
                        final String key = it.next();
                        selected.putAll(selections(key + "=" + extras.getString(key)));
                    }
                }
                // Style keys then override single slots: slot jbib reads wardrobeJbib, with its
                // letter from wardrobeJbibTexture defaulting to "a". These ids skip the selections
                // pattern and are checked only by the catalog lookup; an empty id or the literal
                // "null" keeps the earlier choice.
                for (String slot : new String[] { "jbib", "lowr", "feet",
                        "hair", "uppr" }) {
                    final String key = "wardrobe"
                            + Character.toUpperCase(slot.charAt(0)) + slot
                                    .substring(1);
                    final String id = style.optString(key, "");
                    if (!id.isEmpty() && !"null".equals(id)) {
                        selected.put(slot, new String[] { id,
                                style.optString(key + "Texture", "a") });
                    }
                }
            }

            final JSONArray entries = new JSONArray();
            final Map<String, HypeWardrobeCatalog.Entry> used =
                    new HashMap<>();
            // Male uses the style's hairPrimary; female replaces it with one or two digits read
            // from its own file, or 0.
            int hairRow = style.optInt("hairPrimary", 0);
            if (female) {
                final String rawHair = text(child(root,
                        "female-local-input/female-hair-color.txt"), 32);
                hairRow = rawHair.matches("[0-9]{1,2}")
                        ? Integer.parseInt(rawHair) : 0;
            }
            // Example: a female file holding "7" gives row 7; "99" parses but this range check
            // resets it to 0; "-1" or other text fails the pattern and also gives 0.
            if (hairRow < 0 || hairRow > 63) hairRow = 0;
            final int[] preparedSkin;
            File prepared;
            Bitmap src;
            // Only the female pass decodes the prepared head and keeps its median skin color for
            // tinting; the bitmap is recycled right after sampling. If the file is absent or fails
            // to decode, no tint or skin code is produced.
            if (female && (prepared = child(root,
                    "female-local-input/female-head-prepared.png")).isFile()
                    && (src = BitmapFactory.decodeFile(prepared.getPath())) != null) {
                preparedSkin = HypeBodyFill.skinMedian(src);
                src.recycle();
            } else {
                preparedSkin = null;
            }
            final String cacheDir = "face-runtime/wardrobe/catalog-"
                    + (female ? "female" : "male") + "-cache/";
            for (Map.Entry<String, String[]> entry
                    : selected.entrySet()) {
                final String slot = entry.getKey();
                final String requestedId = entry.getValue()[0];
                final String requestedLetter = entry.getValue()[1];
                // A saved id missing from the catalog is replaced by the gender default with
                // letter a, while the cache entry below is still named after the saved id and
                // letter.
                final int cataloguedIndex =
                        catalog.indexOf(slot, requestedId);
                final HypeWardrobeCatalog.Entry catalogued =
                        catalog.at(slot, cataloguedIndex);
                final HypeWardrobeCatalog.Entry restored;
                String letter;
                if (catalogued != null) {
                    restored = catalogued;
                    letter = requestedLetter;
                } else {
                    restored = fallback(catalog, female, slot);
                    letter = "a";
                    if (restored == null) {
                        // Neither the saved part nor a fallback exists in
                        // the catalog: the slot is skipped.
                        Log.w("HypeLite400",
                                "BIGS541 peca removida ignorada: "
                                        + slot + " " + requestedId);
                        continue;
                    }
                }
                // If the chosen letter has no texture, letter a is tried; if a is missing too, the
                // slot is skipped with a warning instead of failing the run.
                if (restored.texture(letter) == null) {
                    if (restored.texture("a") == null) {
                        Log.w("HypeLite400",
                                "BIGS541 cor removida ignorada: "
                                        + slot + " " + requestedId);
                        continue;
                    }
                    letter = "a";
                }
                // Records the entry that will actually render; jbib, lowr and feet are read back
                // later to build the body-fill text.
                used.put(slot, restored);
                final byte[] part = catalog.loadPart(restored);
                final boolean uppr = "uppr".equals(slot);
                // uppr uses a PNG instead of a texdb name; every other slot must resolve a texdb
                // or the whole migration fails.
                final String texdb = uppr ? null
                        : HypeWardrobeCatalog.texdbName(restored, letter);
                if (!uppr && texdb == null) {
                    throw new IOException("Migration GPU texture missing");
                }
                // The five main male slots go to fixed-name files instead of the cache: the part
                // plus a marker image. For uppr the marker is the loaded PNG; the others use
                // texdbMarker, with the hair row for hair and -1 otherwise. These slots get no
                // cache.json item.
                if (!female && Arrays.asList("jbib", "lowr", "feet",
                        "hair", "uppr").contains(slot)) {
                    final byte[] marker = uppr
                            ? catalog.load(restored, letter)[1]
                            : HypeWardrobeCatalog.texdbMarker(texdb,
                                    "hair".equals(slot) ? hairRow : -1);
                    files.put("mobile-parts/" + slot + ".part", part);
                    files.put("avatar/av_m_" + slot + ".png", marker);
                    continue;
                }
                // Cache files are named after the requested id, not the substitute, so the saved
                // choice keeps a stable file name while renderSource and renderLetter record what
                // is drawn.
                final String part400 = requestedId + ".part";
                files.put(cacheDir + part400, part);
                final JSONObject item = new JSONObject()
                        .put("slot", slot).put("id", requestedId)
                        .put("letter", requestedLetter)
                        .put("part", pin(part400, part));
                // Record the part and letter actually rendered when they
                // differ from the saved choice.
                if (!requestedId.equals(restored.id)
                        || !requestedLetter.equals(letter)) {
                    item.put("renderSource", restored.id)
                            .put("renderLetter", letter);
                }
                if (restored.drawable >= 0) {
                    item.put("drawable", restored.drawable);
                }
                if (uppr) {
                    byte[] png = catalog.load(restored, letter)[1];
                    if (female && preparedSkin != null) {
                        png = HypeBodyFill.skinTinted(png, preparedSkin);
                    }
                    // Example: id "x" with letter "a" gives x.png, and with letter "b" gives
                    // x__b.png; the name follows the requested letter even when the content came
                    // from letter a.
                    final String png400 = requestedId
                            + ("a".equals(requestedLetter) ? ""
                            : "__" + requestedLetter) + ".png";
                    files.put(cacheDir + png400, png);
                    item.put("png", pin(png400, png));
                } else {
                    item.put("texdb", texdb);
                    if ("hair".equals(slot)) {
                        item.put("hairRow", hairRow);
                    }
                    // Only jbib, lowr and feet items receive the skin code here, because uppr
                    // takes the other branch and is tinted in its PNG instead.
                    if (female && preparedSkin != null
                            && Arrays.asList("jbib", "uppr", "lowr", "feet")
                                    .contains(slot)) {
                        item.put("skinCode",
                                HypeBodyFill.skinCode(preparedSkin));
                    }
                }
                entries.put(item);
            }
            // rigFamily is a fixed value per gender, copied as-is into the cache descriptor.
            final JSONObject cache = new JSONObject()
                    .put("schema", "private-wardrobe-"
                            + (female ? "female" : "male") + "-cache-v1")
                    .put("gender", female ? "female" : "male")
                    .put("rigFamily", female
                            ? "900a2b14a118dc93" : "7cf3323c7caae4e9")
                    .put("items", entries);
            files.put(cacheDir + "cache.json", cache.toString()
                    .getBytes(StandardCharsets.UTF_8));
            final HypeWardrobeCatalog.Entry currentJbib = used.get("jbib");
            final HypeWardrobeCatalog.Entry currentLowr = used.get("lowr");
            final HypeWardrobeCatalog.Entry currentFeet = used.get("feet");
            // Only one pass writes body-fill.txt: the female pass when the profile text is exactly
            // "1 f", otherwise the male pass, including when the file is missing. It also needs at
            // least one of jbib, lowr or feet to have resolved.
            if (female == text(child(root, "profile-gender.txt"), 32)
                    .equals("1 f") && (currentJbib != null
                    || currentLowr != null || currentFeet != null)) {
                files.put("body-fill.txt", HypeBodyFill.text(root,
                        female ? 'f' : 'm', currentJbib,
                        currentJbib != null, currentJbib != null
                        && currentJbib.dress, currentLowr,
                        currentLowr != null, currentFeet,
                        currentFeet != null).getBytes(StandardCharsets.US_ASCII));
            }
        }
        // With no wardrobeHair in the style, the natural hair image replaces any av_m_hair.png
        // marker queued above, because a put on the same map key overwrites it.
        if (style.optString("wardrobeHair", "").isEmpty()
                || style.isNull("wardrobeHair")) {
            files.put("avatar/av_m_hair.png", HypeRemoteAppearance
                    .naturalHair(root, style.optInt("hairPrimary", 0)));
        }

        // Files are written in map insertion order; a failure here leaves the earlier files
        // written and no signature, so the next call repeats the run.
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            put(root, entry.getKey(), entry.getValue());
        }
        for (boolean female : new boolean[] { false, true }) {
            final String catalogDir = "face-runtime/wardrobe/"
                    + (female ? "catalog-female" : "catalog");
            // Pruning uses the same decoded bytes that went into the signature.
            final JSONObject catalog = new JSONObject(new String(
                    female ? femaleCatalog : maleCatalog,
                    StandardCharsets.UTF_8));
            final Set<String> retain = new HashSet<>();
            // Kept: catalog.json and every directory named by an entry's family; everything else
            // in the catalog directory is removed recursively.
            retain.add("catalog.json");
            final JSONArray families = catalog.getJSONArray("entries");
            for (int i = 0; i < families.length(); i++) {
                retain.add(families.getJSONObject(i).getString("family"));
            }
            final File[] children = child(root, catalogDir).listFiles();
            if (children == null) {
                throw new IOException("Migration catalog list");
            }
            for (File f : children) {
                if (!retain.contains(f.getName())) {
                    remove(root, f);
                }
            }
        }
        for (String dir : new String[] { "catalog-uniform",
                "catalog-uniform-female" }) {
            // The uniform catalog directories are removed entirely when present.
            final File target = child(root, "face-runtime/wardrobe/" + dir);
            if (target.exists()) remove(root, target);
        }
        // Remove texdb files that the native source cache no longer
        // references.
        final JSONObject nativeCache = new JSONObject(text(
                child(root, "native-source-cache.json"), 128 << 10));
        final Set<String> nativeNeeded = new HashSet<>();
        // Both this file and composition-texdb.json must exist and parse: empty text makes the
        // JSONObject constructor throw, which aborts before the signature is written, so the next
        // call retries.
        final JSONArray nativeEntries = nativeCache.getJSONArray("entries");
        for (int i = 0; i < nativeEntries.length(); i++) {
            nativeNeeded.add(nativeEntries.getJSONObject(i)
                    .getString("logical"));
        }
        final JSONObject texdb = new JSONObject(text(
                child(root, "composition-texdb.json"), 4096 << 10));
        final JSONArray texdbEntries = texdb.getJSONArray("entries");
        for (int i = 0; i < texdbEntries.length(); i++) {
            final String logical = texdbEntries.getJSONObject(i)
                    .getString("logical");
            // Logical paths also go through child, so an entry pointing outside root aborts the
            // migration instead of deleting anything.
            if (!nativeNeeded.contains(logical)) {
                final File orphan = child(root, logical);
                if (orphan.isFile()) remove(root, orphan);
            }
        }
        // Remove stale body-fill metadata and the old body atlas chart.
        for (String dir : new String[] { "m", "f" }) {
            final File parent = child(root, "body-fill/" + dir);
            final File[] metas = parent.listFiles();
            // A missing body-fill gender directory is skipped.
            if (metas == null) continue;
            for (File meta : metas) {
                if (meta.getName().startsWith("meta-")
                        && meta.getName().endsWith(".json")) {
                    remove(root, meta);
                }
            }
        }
        final File obsoleteAtlas = child(root, "body-atlas/body-chart.htat");
        if (obsoleteAtlas.isFile()) remove(root, obsoleteAtlas);
        // Written last: a matching value here is what makes later calls return early.
        put(root, "lite400-state-bound.txt",
                signature.getBytes(StandardCharsets.US_ASCII));
        Log.i("HypeLite400", "MIGRATION_OK rendererFiles="
                + files.size());
    }
}
