/*
 * Loads and checks a catalog of 46 female skin parent textures, 512x512 PNGs in a
 * 'female-skin-parents' folder, and blends three of them into one new PNG. read() checks
 * catalog.json against fixed schema values and each file's length or texdb provenance, recording
 * the expected hash and size per head. pixels() decodes a head lazily, verifying its bytes against
 * the recorded hash, and keeps up to six decoded heads in an LRU map; index 46 is served from
 * HypeLegacyFace481. blend() mixes three pixel arrays channel by channel and encodes the result as
 * PNG.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verified catalog of 512x512 female skin parent PNGs that can be blended into a new head skin.
 */
final class HypeFemaleSkinParents {
    /**
     * read() requires the catalog's schema, rigFamily and head count to match these constants
     * exactly.
     */
    static final String SCHEMA = "private-female-skin-parents-v1";
    static final String FAMILY = "900a2b14a118dc93";
    /**
     * Catalog heads are ids 0 to 45; head() additionally admits 46.
     */
    static final int HEADS = 46;
    static final String DIR = "female-skin-parents";
    private static final int SIZE = 512;
    private static final int MAX_JSON = 64 * 1024;
    private static final int MAX_IMAGE = 2 * 1024 * 1024;
    private static final long MAX_PACK = 64L * 1024 * 1024;
    private final File bundle;
    /**
     * Expected lowercase hex SHA-256 and byte length per head id, filled by read() and used by
     * verified() and the texdb path.
     */
    private final String[] sha = new String[HEADS];
    private final int[] bytes = new int[HEADS];
    /**
     * Access-ordered map (third constructor argument true), so get() also reorders entries, which
     * is why pixels() is synchronized.
     */
    private final LinkedHashMap<Integer, int[]> decoded =
            new LinkedHashMap<Integer, int[]>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) {
                    // Evicts the least recently used entry once a seventh is added, capping the
                    // cache at six arrays of 262,144 ints, about 1 MiB each.
                    return size() > 6;
                }
            };

    private HypeFemaleSkinParents(File bundle) { this.bundle = bundle; }

    /**
     * Returns null, not an exception, when catalog.json is absent; a catalog that is present but
     * inconsistent throws IOException.
     */
    static HypeFemaleSkinParents read(File installation) throws IOException {
        File bundle = new File(installation.getCanonicalFile(), DIR);
        File index = new File(bundle, "catalog.json");
        if (!index.isFile()) return null;
        HypeFemaleSkinParents result = new HypeFemaleSkinParents(bundle.getCanonicalFile());
        try {
            // The catalog text is read under a 64 KiB cap before parsing.
            JSONObject root = new JSONObject(new String(
                    read(index, MAX_JSON), StandardCharsets.UTF_8));
            if (!SCHEMA.equals(root.getString("schema"))
                    || !"female".equals(root.getString("gender"))
                    || !FAMILY.equals(root.getString("rigFamily"))
                    || root.getInt("size") != SIZE) {
                throw new IOException("Unsupported female skin parents bundle");
            }
            JSONArray heads = root.getJSONArray("heads");
            if (heads.length() != HEADS) throw new IOException("Female skin parents incomplete");
            long total = 0;
            // Entries must be in id order with fixed names, e.g. the entry at index 7 must have id
            // 7 and path 'head-007.png'.
            for (int id = 0; id < HEADS; id++) {
                JSONObject item = heads.getJSONObject(id);
                String path = String.format(Locale.ROOT, "head-%03d.png", id);
                if (item.getInt("id") != id || !path.equals(item.getString("path"))) {
                    throw new IOException("Unexpected female skin asset path or ID");
                }
                String digest = item.getString("sha256");
                int length = item.getInt("bytes");
                // The digest must be 64 lowercase hex characters and the size 1 byte to 2 MiB.
                if (!digest.matches("[0-9a-f]{64}") || length <= 0 || length > MAX_IMAGE) {
                    throw new IOException("Invalid female skin entry " + id);
                }
                File head = result.child(path);
                // Texdb-packed heads are checked by the size and hash recorded for their source;
                // loose files only by existence and exact length here, with their hash checked
                // when first decoded.
                if (HypeTexdbAssets.contains(head)) {
                    HypeTexdbAssets.Asset texdb = HypeTexdbAssets.forFile(head).asset(head);
                    if (texdb.sourceBytes != length || !texdb.sourceSHA.equals(digest)) {
                        throw new IOException("Female texdb parent provenance mismatch");
                    }
                } else if (!head.isFile() || head.length() != length) {
                    throw new IOException("Female skin asset missing or resized: " + path);
                }
                total += length;
                // The running total is capped at 64 MiB and must finally equal retainedBytes.
                if (total > MAX_PACK) throw new IOException("Female skin bundle too large");
                result.sha[id] = digest;
                result.bytes[id] = length;
            }
            if (root.getLong("retainedBytes") != total)
                throw new IOException("Female skin size mismatch");
            return result;
        } catch (JSONException e) {
            throw new IOException("Malformed female skin parents catalog", e);
        }
    }

    /**
     * All three indices must pass head() and both alphas must lie in [0, 1]. firstSecondAlpha
     * mixes first toward second, then firstThirdAlpha mixes that toward third, per colour channel,
     * with output alpha fixed at 255.
     */
    byte[] blend(int first, int second, int third, double firstSecondAlpha,
                 double firstThirdAlpha) throws IOException {
        if (!head(first) || !head(second) || !head(third)
                || !unit(firstSecondAlpha) || !unit(firstThirdAlpha)) {
            throw new IOException("Invalid female skin selection");
        }
        Bitmap out = null;
        try {
            // These are the cached arrays and are only read here.
            int[] a = pixels(first), b = pixels(second), c = pixels(third);
            out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            int[] rowA = new int[SIZE];
            int[] rowB = new int[SIZE];
            int[] rowC = new int[SIZE];
            int[] outRow = new int[SIZE];
            // Rows are copied out and written back one at a time with setPixels.
            for (int y = 0; y < SIZE; y++) {
                int row = y * SIZE;
                System.arraycopy(a, row, rowA, 0, SIZE);
                System.arraycopy(b, row, rowB, 0, SIZE);
                System.arraycopy(c, row, rowC, 0, SIZE);
                for (int x = 0; x < SIZE; x++) {
                    int color = 0xff000000;
                    // Shifts 0, 8 and 16 cover blue, green and red in ARGB; the source alpha byte
                    // is ignored.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        int one = rowA[x] >>> shift & 0xff;
                        int two = rowB[x] >>> shift & 0xff;
                        int three = rowC[x] >>> shift & 0xff;
                        // Exact endpoints take a parent's channel directly, avoiding
                        // floating-point drift.
                        double value = firstSecondAlpha == 0 ? one
                                : firstSecondAlpha == 1 ? two
                                : one * (1 - firstSecondAlpha) + two * firstSecondAlpha;
                        // At full third alpha the third parent's channel is used unchanged.
                        if (firstThirdAlpha != 1) {
                            // With one=100, two=200, three=50 and alphas 0.25 and 0.5, value is
                            // 125 and the channel becomes round(62.5 + 25) = 88.
                            three = firstThirdAlpha == 0
                                    ? (int) Math.round(value)
                                    : (int) Math.round(value * (1 - firstThirdAlpha)
                                    + three * firstThirdAlpha);
                        }
                        color |= three << shift;
                    }
                    outRow[x] = color;
                }
                out.setPixels(outRow, 0, SIZE, 0, y, SIZE, 1);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                throw new IOException("Female skin PNG encoding failed");
            }
            // Encoded output above 4,194,304 bytes (4 MiB) is rejected.
            if (png.size() > 4194304) {
                throw new IOException("Female skin output too large");
            }
            return png.toByteArray();
        } finally {
            // The bitmap is recycled on every path, failures included.
            if (out != null) out.recycle();
        }
    }

    /**
     * Returns the array held in the decoded cache rather than a copy.
     */
    int[] parentPixels(int head) throws IOException {
        if (!head(head)) throw new IOException("Invalid female skin selection");
        return pixels(head);
    }

    /**
     * Cached heads are returned directly; a miss loads through HypeTexdbAssets with the catalog
     * hash and size, or reads and verifies the loose file, then stores the result.
     */
    private synchronized int[] pixels(int head) throws IOException {
        // Index 46 selects the legacy face skin instead of a catalog head.
        if (head == 46) {
            int[] legacy = HypeLegacyFace481.pixels();
            // Only the first twelve characters of the fixed digest string are logged.
            Log.i("HypeFemaleFace", "LEGACY46 skin=hype_legacy_face/legacy-skin.png sha="
                    + "c42bc062807fa8d8709a44503de569b2c083df30e29d962248d6a768b119f8e2".substring(0, 12));
            return legacy;
        }
        int[] cached = decoded.get(head);
        if (cached != null) return cached;
        File file = child(String.format(Locale.ROOT, "head-%03d.png", head));
        HypeTexdbAssets texdb = HypeTexdbAssets.forFile(file);
        if (texdb != null) {
            int[] pixels = texdb.pixels(file, sha[head], bytes[head], SIZE, SIZE);
            decoded.put(head, pixels);
            return pixels;
        }
        // The PNG bytes are hash-checked before decoding, so an altered file never reaches the
        // cache.
        Bitmap image = decode(verified(head));
        try {
            int[] pixels = new int[SIZE * SIZE];
            image.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            decoded.put(head, pixels);
            return pixels;
        } finally {
            image.recycle();
        }
    }

    /**
     * Length and SHA-256 must both equal the catalog entry.
     */
    private byte[] verified(int head) throws IOException {
        byte[] data = read(child(String.format(Locale.ROOT, "head-%03d.png", head)), MAX_IMAGE);
        if (data.length != bytes[head] || !sha[head].equals(sha256(data))) {
            throw new IOException("Unverified female skin asset " + head);
        }
        return data;
    }

    /**
     * Canonicalizes and requires the direct parent to be the bundle, so names with separators, or
     * symlinks pointing elsewhere, are rejected.
     */
    private File child(String name) throws IOException {
        File value = new File(bundle, name).getCanonicalFile();
        if (!bundle.equals(value.getParentFile()))
            throw new IOException("Female skin path escapes");
        return value;
    }

    /**
     * Checks the raw header before decoding: 33 bytes is the signature plus a complete IHDR chunk,
     * bytes 12 to 15 must spell IHDR, byte 24 is bit depth 8 and byte 25 is colour type 6,
     * truecolour with alpha.
     */
    private static Bitmap decode(byte[] data) throws IOException {
        byte[] signature = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
        if (data.length < 33) throw new IOException("Truncated female skin PNG");
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) throw new IOException("Expected female skin PNG");
        }
        if (data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R'
                || data[24] != 8 || data[25] != 6) {
            throw new IOException("Expected 8-bit RGBA female skin PNG");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disables density scaling so the decoded size equals the file's own dimensions.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Anything not exactly 512x512 ARGB_8888 is recycled and rejected.
        if (image == null || image.getWidth() != SIZE || image.getHeight() != SIZE
                || image.getConfig() != Bitmap.Config.ARGB_8888) {
            if (image != null) image.recycle();
            throw new IOException("Expected 512x512 female skin PNG");
        }
        return image;
    }

    /**
     * Rejects by reported length first, then by the bytes actually read, so a file that grows
     * after the length check still fails.
     */
    private static byte[] read(File file, int maximum) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > maximum) {
            throw new IOException("Missing or oversized female skin file");
        }
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Compares against the room left under the maximum before each write.
                if (count > maximum - out.size())
                    throw new IOException("Female skin file grew");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Lowercase hex, 64 characters, the same form as the catalog's sha256 values.
     */
    static String sha256(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder(64);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    /**
     * NaN and infinities are rejected; 0 and 1 are both valid.
     */
    private static boolean unit(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0 && value <= 1;
    }
    private static boolean head(int value) {
        // Accepts 0 through 46; 46 equals HEADS and is handled in pixels() before any per-head
        // array is indexed.
        return value >= 0 && (value < HEADS || value == 46);
    }
}
