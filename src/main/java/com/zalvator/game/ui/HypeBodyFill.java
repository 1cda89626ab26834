/*
 * Builds the per-outfit body-fill manifest and writes the textures and meshes it names. text reads
 * the triangle and vertex counts of the upper and lower skin parts, then asks line for one record
 * per wanted piece. line decodes the base64 zlib cut bitmaps and push lists from each piece's
 * coverage metadata into run and pair strings. write loads the tone sheets, tints and adjusts
 * them, applies leg tattoos, and stores textures, the glove mesh from handPart and the glove facts
 * through put. put writes each file atomically and reports every change to a Touch first; the
 * manifest is written last, after everything it refers to.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds the body-fill manifest text and writes the skin, leg and glove files it refers to.
final class HypeBodyFill {
    /**
     * Static helpers only; no instance is ever made.
     */
    private HypeBodyFill() {
    }

    /**
     * put calls this once per file it is about to change, and never for a file whose bytes already
     * match; an IOException thrown here stops the write before that file is touched.
     */
    interface Touch {
        // called before `file` is created, replaced or deleted
        void before(File file) throws IOException;
    }

    /**
     * Subdirectory of the output directory that write fills with the texture sheets and part
     * meshes.
     */
    static final String TEX = "body-fill-tex";
    /**
     * Manifest file name inside the output directory; write stores it last.
     */
    static final String TEXT = "body-fill.txt";
    // holds the glove line; deleted when no glove is written
    static final String EXTRA = "body-fill-extra.txt";

    /**
     * 'f' maps to "female"; every other character, including 'm', maps to "male".
     */
    private static String legacyGender(char gender) {
        return gender == 'f' ? "female" : "male";
    }

    /**
     * Returns true, which selects the legacy-body471 paths, the legacy manifest header and the fe
     * variant records throughout.
     */
    private static boolean legacyBody() {
        return true;
    }

    /**
     * Coverage JSON for one catalog entry, requested with the legacy flag; line turns a null
     * result into an empty piece line.
     */
    private static JSONObject metadata(HypeWardrobeCatalog.Entry entry) throws IOException {
        return HypeWardrobeAssembly.coverage(entry, legacyBody());
    }

    /**
     * True only when all three legacy part files exist as regular files in the folder named by
     * legacyGender; text reads the upper and lower ones through counts.
     */
    static boolean available(File assets, char gender) {
        if (legacyBody()) {
            return new File(assets, "legacy-body471/" + legacyGender(gender) + "/uppr.part").isFile()
                    && new File(assets, "legacy-body471/" + legacyGender(gender) + "/lowr.part").isFile()
                    && new File(assets, "legacy-body471/" + legacyGender(gender) + "/feet.part").isFile();
        }
        return new File(assets, "body-fill/" + gender + "/skin-up.part").isFile()
                && new File(assets, "body-fill/" + gender + "/skin-lo.part").isFile();
    }

    // cached {triangles, vertices} of a HAP2 part, keyed by path, size and mtime
    private static final java.util.Map<String, int[]> COUNTS = new java.util.HashMap<>();

    /**
     * Reads only the 32-byte header and returns {triangles, vertices}. The key joins path, byte
     * length and modification time, so a replaced file with a new size or time is read again while
     * repeats come from COUNTS. Synchronized because COUNTS is a plain HashMap shared by all
     * callers. A short read or a wrong magic throws, and nothing is cached then.
     */
    private static synchronized int[] counts(File part) throws IOException {
        String key = part.getPath() + "|" + part.length() + "|" + part.lastModified();
        int[] hit = COUNTS.get(key);
        if (hit != null) return hit;
        byte[] head = new byte[32];
        try (FileInputStream in = new FileInputStream(part)) {
            // a full 32-byte header starting with the "HAP2" magic
            if (in.read(head) != 32 || head[0] != 'H' || head[1] != 'A' || head[2] != 'P' || head[3] != '2')
                throw new IOException("skin part");
        }
        // HAP2 header: vertex count at 8, triangle count at 12
        int[] result = {u32(head, 12), u32(head, 8)};
        COUNTS.put(key, result);
        return result;
    }

    /**
     * Little-endian 32-bit read returned as int; values at or above 2^31 come back negative, which
     * callers test with < 0 or <= 0. Example: bytes 10 00 00 00 give 16.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    // base64 of zlib data, capped at 8 MB inflated
    private static byte[] inflate(String data) throws IOException {
        byte[] enc = Base64.decode(data, Base64.DEFAULT);
        java.util.zip.Inflater inf = new java.util.zip.Inflater();
        inf.setInput(enc);
        // Starts the buffer at four times the compressed size plus 64 bytes; it grows when the
        // data inflates further.
        ByteArrayOutputStream out = new ByteArrayOutputStream(enc.length * 4 + 64);
        byte[] chunk = new byte[16384];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(chunk);
                // A zero-byte step that needs more input means the stream ended before its end
                // marker, and one that needs a dictionary cannot continue either; without this
                // check the loop would never finish.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    throw new IOException("body fill zlib");
                out.write(chunk, 0, n);
                // Checked after each chunk of up to 16 KB, so inflation stops within one chunk
                // past 8 MB (8 << 20 = 8388608 bytes).
                if (out.size() > (8 << 20)) throw new IOException("body fill too large");
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException("body fill zlib", e);
        } finally {
            // Frees the native zlib state on every path, including the throws.
            inf.end();
        }
        return out.toByteArray();
    }

    // a deflated bitmap, one bit per triangle, turned into "start:length" runs of set bits
    private static String runs(String cutUp, int tris) throws IOException {
        byte[] m = inflate(cutUp);
        StringBuilder s = new StringBuilder();
        int start = -1;
        // one virtual clear bit past the end closes a run reaching the tail
        for (int t = 0; t <= tris; t++) {
            // Bit t is bit t % 8 of byte t / 8, least significant first, and bits past the end of
            // the inflated bitmap read as clear. Example: tris 10 with bits 2, 3, 4 and 9 set
            // gives "2:3,9:1", the last run closed by the virtual bit at t = 10.
            boolean on = t < tris && t / 8 < m.length && ((m[t / 8] >> (t % 8)) & 1) != 0;
            if (on && start < 0) start = t;
            if (!on && start >= 0) {
                if (s.length() > 0) s.append(',');
                s.append(start).append(':').append(t - start);
                start = -1;
            }
        }
        // No set bits, or an empty bitmap, gives "-", the same token line writes for no cut.
        return s.length() == 0 ? "-" : s.toString();
    }

    // a deflated push block: u32 count, count u16 vertex indices, count u8 amounts;
    // emitted as "vert:amount" pairs, skipping out-of-range vertices and zero amounts
    private static String pushes(String push, int verts) throws IOException {
        byte[] m = inflate(push);
        if (m.length < 4) throw new IOException("push");
        int count = u32(m, 0);
        // Needs 4 header bytes plus 2 index bytes and 1 amount byte per entry; with count 2 the
        // data must hold at least 10 bytes, indices at 4..7 and amounts at 8..9.
        if (count < 0 || m.length < 4 + count * 3) throw new IOException("push size");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Little-endian u16 vertex index of entry i.
            int vi = (m[4 + 2 * i] & 0xff) | ((m[5 + 2 * i] & 0xff) << 8);
            // Amounts follow all the indices, so entry i's amount sits at 4 + 2 * count + i.
            int mm = m[4 + 2 * count + i] & 0xff;
            if (vi >= verts || mm == 0) continue;
            if (s.length() > 0) s.append(',');
            s.append(vi).append(':').append(mm);
        }
        // "-" when no entry survives the range and zero filters.
        return s.length() == 0 ? "-" : s.toString();
    }

    /**
     * Returns the value only when it is a non-empty string; a missing key, JSON null, a non-string
     * or an empty string all give null, which callers read as absent.
     */
    static String field(JSONObject j, String key) {
        return j != null && j.has(key) && !j.isNull(key)
                && j.opt(key) instanceof String s && !s.isEmpty() ? s : null;
    }

    // "<top|bottom|feet> <case> <r|d> <0|1>", the 0/1 flags a top that also stands in for the bottom
    static String line(String label, JSONObject e, boolean onePiece,
                       int[] up, int[] lo) throws IOException {
        // A piece without metadata still gets a line: the label followed by "-".
        if (e == null)
            return label + " -";
        try {
            // A missing cover throws JSONException, turned into IOException below; skinMode
            // "retone-fe" writes r, any other or absent value writes d.
            StringBuilder out = new StringBuilder(label).append(' ').append(e.getString("cover"))
                    .append(' ').append("retone-fe".equals(e.optString("skinMode")) ? 'r' : 'd')
                    .append(' ').append(onePiece ? '1' : '0');
            JSONArray skin = e.optJSONArray("skin");
            StringBuilder rs = new StringBuilder();
            // Each skin element must be a two-number array, written as first:second; any other
            // shape throws JSONException.
            for (int i = 0; skin != null && i < skin.length(); i++) {
                JSONArray pair = skin.getJSONArray(i);
                if (rs.length() > 0) rs.append(',');
                rs.append(pair.getInt(0)).append(':').append(pair.getInt(1));
            }
            out.append(" skin=").append(rs.length() == 0 ? "-" : rs);
            if (e.optBoolean("mtaExact", false)) out.append(" mta=1");
            // cutup/cutlo are always present; "-" means no cut
            out.append(" cutup=").append(field(e, "cutUp") != null ? runs(field(e, "cutUp"), up[0]) : "-");
            // pushup and pushlo appear only when present, unlike the cut fields.
            if (field(e, "pushUp") != null) out.append(" pushup=").append(pushes(field(e, "pushUp"), up[1]));
            out.append(" cutlo=").append(field(e, "cutLo") != null ? runs(field(e, "cutLo"), lo[0]) : "-");
            if (field(e, "pushLo") != null) out.append(" pushlo=").append(pushes(field(e, "pushLo"), lo[1]));
            // alternate cuts, one @<n> record per triangle count
            variants(out, e, "cutUpV", "pushUpV", "up");
            variants(out, e, "cutLoV", "pushLoV", "lo");
            // Feet variants are written only for the legacy body, tagged fe.
            if (legacyBody()) variants(out, e, "cutFeV", "pushFeV", "fe");
            return out.toString();
        } catch (org.json.JSONException ex) {
            throw new IOException("body fill meta", ex);
        }
    }

    /**
     * Walks the cut object's keys in its iteration order. Each key is a triangle count in decimal
     * and each value a deflated bitmap for that count. A key whose value is not a non-empty string
     * is skipped; a key that is not a number, or lies outside 1..262140 (65535 * 4), fails the
     * whole line with IOException.
     */
    private static void variants(StringBuilder out, JSONObject e, String cutKey, String pushKey,
                                 String tag) throws IOException, org.json.JSONException {
        JSONObject cuts = e.optJSONObject(cutKey);
        if (cuts == null) return;
        JSONObject pushes = e.optJSONObject(pushKey);
        java.util.Iterator<String> it = cuts.keys();
        while (it.hasNext()) {
            String n = it.next();
            if (field(cuts, n) == null) continue;
            int tris;
            try {
                tris = Integer.parseInt(n);
            } catch (NumberFormatException ex) {
                throw new IOException("body fill variant");
            }
            // The upper bound also caps runs at 262141 loop steps for one variant.
            if (tris <= 0 || tris > 65535 * 4) throw new IOException("body fill variant");
            out.append(" cut").append(tag).append('@').append(tris)
                    .append('=').append(runs(field(cuts, n), tris));
            // Variant pushes are matched to cuts by the same key. Integer.MAX_VALUE as the vertex
            // count keeps every nonzero amount, since no part size is known for a variant.
            if (pushes != null && field(pushes, n) != null)
                out.append(" push").append(tag).append('@').append(tris)
                        .append('=').append(pushes(field(pushes, n), Integer.MAX_VALUE));
        }
    }

    // one line per requested piece; the bottom is left out when the top is a one-piece
    static String text(File assets, char gender, HypeWardrobeCatalog.Entry top,
                       boolean wantTop, boolean onePiece,
                       HypeWardrobeCatalog.Entry bottom, boolean wantBottom,
                       HypeWardrobeCatalog.Entry feet, boolean wantFeet) throws IOException {
        // Both part counts are read before any piece is checked, so a missing or damaged part
        // fails the call even when no piece is wanted.
        int[] up = counts(new File(assets, legacyBody() ?
                "legacy-body471/" + legacyGender(gender) + "/uppr.part" : "body-fill/" + gender + "/skin-up.part"));
        int[] lo = counts(new File(assets, legacyBody() ?
                "legacy-body471/" + legacyGender(gender) + "/lowr.part" : "body-fill/" + gender + "/skin-lo.part"));
        // The first line is the format header; each piece line after it ends in a newline.
        StringBuilder out = new StringBuilder(legacyBody() ?
                "HBF2 legacy471 e24db2a417b7b5e0\n" : "HBF2\n");
        // With the legacy body a wanted but null entry is left out rather than written as "top -".
        if (wantTop && (!legacyBody() || top != null))
            out.append(line("top", metadata(top), onePiece, up, lo)).append('\n');
        // A one-piece top already covers the bottom, so the bottom line is dropped and the top
        // line carries flag 1.
        if (wantBottom && !onePiece && (!legacyBody() || bottom != null))
            out.append(line("bottom", metadata(bottom), false, up, lo)).append('\n');
        if (wantFeet && (!legacyBody() || feet != null))
            out.append(line("feet", metadata(feet), false, up, lo)).append('\n');
        return out.toString();
    }

    // small LRU of tinted sheets, keyed by source bytes and target colour
    private static final Map<String, byte[]> TINT_MEMO = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(8, 0.75f, true) {
                // Access order (the true argument) makes this an LRU: a get moves its entry to the
                // end, and after each put the eldest is dropped once more than 8 are held.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > 8;
                }
            });
    // reference skin colour the tint ratios are taken against
    private static final float[] WHI_SKIN = {172.0f, 135.0f, 119.0f};

    /**
     * Copies every pixel, width times height, into one array and hands it to the array version.
     */
    static int[] skinMedian(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return skinMedian(px);
    }

    // per-channel medians over opaque, mid-bright, red-dominant pixels; null under 50 samples
    static int[] skinMedian(int[] px) {
        int[][] hist = new int[3][256];
        int n = 0;
        for (int argb : px) {
            int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
            int avg = (r + g + b) / 3;
            // A pixel counts when alpha is at least 200, the channel average lies strictly between
            // 40 and 230, and red is not below green or blue. Example: 0xFFB08070 has alpha 255,
            // average 138 and red 176 above 128 and 112, so it counts.
            if ((argb >>> 24) >= 200 && avg > 40 && avg < 230 && r >= g && r >= b) {
                hist[0][r]++;
                hist[1][g]++;
                hist[2][b]++;
                n++;
            }
        }
        // Fewer than 50 matching pixels is too few to trust; callers then leave the sheet
        // unchanged.
        if (n < 50) return null;
        int[] median = new int[3];
        for (int c = 0; c < 3; c++) {
            int sum = 0;
            for (int v = 0; v < 256; v++) {
                sum += hist[c][v];
                // The median is the first value at which the running count reaches half the
                // samples; with n = 101 that is the value holding the 51st sample.
                if (sum * 2 >= n) {
                    median[c] = v;
                    break;
                }
            }
        }
        return median;
    }

    // scales each channel so the sheet's own skin median moves onto `target`, clamped to 0.6..1.6
    static byte[] tinted(byte[] png, int[] target) {
        // A null target or null sheet returns png as given.
        if (target != null && png != null) {
            // The key is the content hash plus length and the target, so equal sheets share one
            // entry; a hit returns the cached array itself, the same one every later hit receives.
            String key = Arrays.hashCode(png) + ":" + png.length + "|" + Arrays.toString(target);
            byte[] hit = TINT_MEMO.get(key);
            if (hit != null) return hit;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Mutable ARGB_8888 so the pixels can be read and written back as 32-bit values.
                o.inMutable = true;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length, o);
                if (bmp != null) {
                    int[] own = skinMedian(bmp);
                    // No usable skin median: the source bytes come back and nothing is cached, so
                    // the next call decodes again.
                    if (own == null) {
                        bmp.recycle();
                        return png;
                    }
                    float[] scale = new float[3];
                    for (int c = 0; c < 3; c++)
                        scale[c] = Math.max(0.6f, Math.min(1.6f, own[c] <= 0 ? 1.0f : (float) target[c] / own[c]));
                    int w = bmp.getWidth(), h = bmp.getHeight();
                    int[] px = new int[w * h];
                    bmp.getPixels(px, 0, w, 0, 0, w, h);
                    for (int i = 0; i < px.length; i++) {
                        int argb = px[i];
                        // Alpha is kept while each colour channel is scaled, rounded and capped at
                        // 255; every pixel is scaled, not only the skin-like ones.
                        px[i] = argb & ~0xffffff
                                | Math.min(255, Math.round((argb >> 16 & 0xff) * scale[0])) << 16
                                | Math.min(255, Math.round((argb >> 8 & 0xff) * scale[1])) << 8
                                | Math.min(255, Math.round((argb & 0xff) * scale[2]));
                    }
                    bmp.setPixels(px, 0, w, 0, 0, w, h);
                    ByteArrayOutputStream out = new ByteArrayOutputStream(png.length);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    bmp.recycle();
                    byte[] result = out.toByteArray();
                    TINT_MEMO.put(key, result);
                    return result;
                }
            } catch (RuntimeException | OutOfMemoryError e) {
            }
        }
        // Reached for null input, a failed decode, or a caught runtime error or out-of-memory; the
        // original bytes are returned uncached.
        return png;
    }

    // the three clamped ratios against WHI_SKIN as base-11 digits on top of 100; 0 for none
    static int skinCode(int[] skin) {
        // Each channel ratio is clamped to 0.6..1.6 and mapped to a step 0..10 by (ratio - 0.6) /
        // 0.1, then weighted 121, 11 and 1 for red, green and blue. Example: skin equal to
        // WHI_SKIN gives ratio 1.0 and step 4 in each channel, so 100 + 484 + 44 + 4 = 632. Codes
        // range from 100 to 1430, so a real skin never yields the 0 that write treats as no code.
        if (skin == null) return 0;
        int code = 100;
        int weight = 121;
        for (int c = 0; c < 3; c++) {
            code += Math.max(0,
                    Math.min(10, Math.round((Math.max(0.6f, Math.min(1.6f, skin[c] / WHI_SKIN[c])) - 0.6f) / 0.1f)))
                    * weight;
            weight /= 11;
        }
        return code;
    }

    // tints only pixels whose hue is close to WHI_SKIN, fading out between 0.07 and 0.16
    static byte[] skinTinted(byte[] png, int[] skin) {
        // A null skin or null sheet returns png as given.
        if (skin != null && png != null) {
            // The "skin:" prefix keeps these entries apart from the tinted ones in the shared
            // memo.
            String key = "skin:" + Arrays.hashCode(png) + ":" + png.length + "|" + Arrays.toString(skin);
            byte[] hit = TINT_MEMO.get(key);
            if (hit != null) return hit;
            try {
                float[] scale = new float[3];
                for (int c = 0; c < 3; c++)
                    scale[c] = Math.max(0.6f, Math.min(1.6f, skin[c] / WHI_SKIN[c]));
                float avg = (WHI_SKIN[0] + WHI_SKIN[1] + WHI_SKIN[2]) / 3.0f;
                // Reference chromaticity is WHI_SKIN divided by its own average, so pixels are
                // compared by hue and saturation, not brightness.
                float refR = WHI_SKIN[0] / avg, refG = WHI_SKIN[1] / avg, refB = WHI_SKIN[2] / avg;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inMutable = true;
                // Unpremultiplied decoding keeps each pixel's colour apart from its alpha, so
                // translucent pixels are judged and scaled on their straight colour.
                o.inPremultiplied = false;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length, o);
                if (bmp != null) {
                    int w = bmp.getWidth(), h = bmp.getHeight();
                    int[] px = new int[w * h];
                    bmp.getPixels(px, 0, w, 0, 0, w, h);
                    int changed = 0;
                    for (int i = 0; i < px.length; i++) {
                        int argb = px[i];
                        int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
                        float lum = (r + g + b) / 3.0f;
                        // Very dark or very bright pixels carry too little hue to judge and are
                        // left alone.
                        if (lum < 30.0f || lum > 245.0f) continue;
                        float dr = r / lum - refR, dg = g / lum - refG, db = b / lum - refB;
                        float dist = (float) Math.sqrt(dr * dr + dg * dg + db * db);
                        // Example: dist 0.115 gives weight (0.16 - 0.115) / 0.09 = 0.5, so a scale
                        // of 1.2 becomes a factor of 1 + 0.2 * 0.5 = 1.1 for that pixel.
                        float weight = dist <= 0.07f ? 1.0f : dist >= 0.16f ? 0.0f : (0.16f - dist) / 0.09f;
                        if (weight <= 0.0f) continue;
                        px[i] = Math.min(255, Math.round(r * ((scale[0] - 1.0f) * weight + 1.0f))) << 16
                                | argb & ~0xffffff
                                | Math.min(255, Math.round(g * ((scale[1] - 1.0f) * weight + 1.0f))) << 8
                                | Math.min(255, Math.round(b * ((scale[2] - 1.0f) * weight + 1.0f)));
                        changed++;
                    }
                    // Nothing matched: the source bytes are cached under the key so later calls
                    // skip decoding.
                    if (changed == 0) {
                        bmp.recycle();
                        TINT_MEMO.put(key, png);
                        return png;
                    }
                    bmp.setPixels(px, 0, w, 0, 0, w, h);
                    // Marks the bitmap as having alpha so the encoder is asked to keep an alpha
                    // channel; the colour type check below confirms it.
                    bmp.setHasAlpha(true);
                    ByteArrayOutputStream out = new ByteArrayOutputStream(png.length);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    bmp.recycle();
                    byte[] result = out.toByteArray();
                    // byte 25 is the IHDR colour type, 6 = RGBA
                    if (result.length >= 26 && result[25] == 6) {
                        TINT_MEMO.put(key, result);
                        return result;
                    }
                }
            } catch (RuntimeException | OutOfMemoryError e) {
            }
        }
        // Reached for null input, a failed decode, a caught error or a non-RGBA result; only the
        // unchanged case above caches the source bytes.
        return png;
    }

    // average colour of the opaque pixels, decoded at quarter size
    private static float[] mean(byte[] png) {
        // Returns {r, g, b} averages over pixels with alpha of at least 200, or null when the
        // bytes do not decode or no pixel qualifies.
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // inSampleSize 4 decodes a quarter of the width and height, one sixteenth of the pixels,
        // which is enough for an average.
        o.inSampleSize = 4;
        o.inPremultiplied = false;
        o.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length, o);
        if (bmp == null) return null;
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            double r = 0, g = 0, b = 0;
            int n = 0;
            for (int argb : px) {
                if ((argb >>> 24) < 200) continue;
                r += (argb >> 16) & 0xff;
                g += (argb >> 8) & 0xff;
                b += argb & 0xff;
                n++;
            }
            return n == 0 ? null : new float[]{(float) (r / n), (float) (g / n), (float) (b / n)};
        } finally {
            // Recycled in finally so the bitmap is freed both on return and on an exception.
            bmp.recycle();
        }
    }

    /**
     * Tone names nearestTone tries in this order; on an equal distance the earlier one wins.
     */
    static final String[] TONES = {"whi", "chi", "lat", "ara", "pak", "bla"};
    /**
     * Cache of each sheet's mean, keyed by the gender character plus the tone name and guarded by
     * synchronizing on the map itself.
     */
    private static final java.util.Map<String, float[]> TONE_MEAN = new java.util.HashMap<>();

    // the tone whose upper sheet's mean colour is closest to the given skin
    static String nearestTone(File assets, char gender, byte[] skinPng) {
        // No skin, an undecodable one or a fully transparent one falls back to "whi".
        float[] src = skinPng == null ? null : mean(skinPng);
        if (src == null) return "whi";
        String best = "whi";
        double bestDist = Double.MAX_VALUE;
        for (String tone : TONES) {
            float[] t;
            synchronized (TONE_MEAN) {
                t = TONE_MEAN.get(gender + tone);
                if (t == null) {
                    try {
                        File sheet = new File(assets, "body-fill/" + gender + "/tones/up-" + tone + ".png");
                        // packed sheets first, a plain file otherwise
                        byte[] png = HypeTexdbAssets.sourcePNG(sheet, null);
                        if (png == null) png = java.nio.file.Files.readAllBytes(sheet.toPath());
                        t = mean(png);
                    } catch (Exception e) {
                        // A missing or unreadable sheet is skipped and not cached, so it is tried
                        // again on the next call.
                        t = null;
                    }
                    if (t != null) TONE_MEAN.put(gender + tone, t);
                }
            }
            if (t == null) continue;
            double d = 0;
            // Squared RGB distance; the square root is not needed for comparing.
            for (int i = 0; i < 3; i++) d += (t[i] - src[i]) * (t[i] - src[i]);
            if (d < bestDist) {
                bestDist = d;
                best = tone;
            }
        }
        return best;
    }

    // keeps only the triangles whose three corners are weighted most to the hand or
    // forearm bone, renumbering the vertices they use
    static byte[] handPart(byte[] src, int hand, int forearm) throws IOException {
        // HAP2: 32-byte header plus extra header bytes (u32 at 20), 52-byte vertices,
        // then 8-byte triangles (three u16 corners and two trailing bytes)
        if (src.length < 32 || src[0] != 'H' || src[1] != 'A' || src[2] != 'P' || src[3] != '2')
            throw new IOException("glove part");
        int verts = u32(src, 8), tris = u32(src, 12);
        int extra = u32(src, 20), head = 32 + extra, idxOff = head + verts * 52, idxStride = 8;
        // Rejects non-positive counts, a negative extra length and a triangle block running past
        // the end. Example: extra 0, 100 vertices and 50 triangles need 32 + 5200 + 400 = 5632
        // bytes.
        if (verts <= 0 || tris <= 0 || extra < 0 || idxOff + tris * idxStride > src.length)
            throw new IOException("glove part size");
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(src).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        boolean[] keep = new boolean[verts];
        // The first pass marks each vertex by its dominant bone; the second keeps a triangle only
        // when all three corners are marked.
        for (int i = 0; i < verts; i++) {
            int base = head + i * 52;
            // the vertex's strongest of its four bone weights
            int which = 0;
            float wBest = -1f;
            for (int s = 0; s < 4; s++) {
                // Weights are little-endian floats at vertex bytes 36..51; a tie keeps the earlier
                // slot.
                float w = b.getFloat(base + 36 + s * 4);
                if (w > wBest) { wBest = w; which = s; }
            }
            // Bone indices are one byte per weight slot at vertex bytes 32..35.
            int own = src[base + 32 + which] & 0xff;
            keep[i] = handBone(own, hand) || handBone(own, forearm);
        }
        // remap holds each kept vertex's new index, -1 until first use, so vertices are emitted in
        // first-use order and a vertex shared by several triangles is copied once.
        int[] remap = new int[verts];
        java.util.Arrays.fill(remap, -1);
        java.io.ByteArrayOutputStream idx = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream outVerts = new java.io.ByteArrayOutputStream();
        int outTris = 0, outVertCount = 0;
        for (int t = 0; t < tris; t++) {
            int o = idxOff + t * idxStride;
            int c0 = b.getShort(o) & 0xffff, c1 = b.getShort(o + 2) & 0xffff, c2 = b.getShort(o + 4) & 0xffff;
            // A triangle with a corner past the vertex count is dropped rather than failing the
            // call.
            if (c0 >= verts || c1 >= verts || c2 >= verts) continue;
            if (!keep[c0] || !keep[c1] || !keep[c2]) continue;
            for (int v : new int[]{c0, c1, c2}) {
                if (remap[v] < 0) {
                    remap[v] = outVertCount;
                    outVerts.write(src, head + v * 52, 52);
                    outVertCount++;
                }
                // New corner indices are written as little-endian u16, like the source.
                idx.write(remap[v] & 0xff);
                idx.write(remap[v] >> 8 & 0xff);
            }
            // the triangle's two trailing bytes are kept as they are
            idx.write(src[o + 6]);
            idx.write(src[o + 7]);
            outTris++;
        }
        // No surviving triangle means no face weighted to the hand bones; more than 65535 vertices
        // would not fit the u16 corners.
        if (outTris == 0 || outVertCount > 0xffff)
            throw new IOException("glove without hand");
        // header copied as is, only the vertex and triangle counts change
        byte[] part = new byte[head + outVertCount * 52 + outTris * 8];
        System.arraycopy(src, 0, part, 0, head);
        byte[] v = outVerts.toByteArray(), ix = idx.toByteArray();
        System.arraycopy(v, 0, part, head, v.length);
        System.arraycopy(ix, 0, part, head + v.length, ix.length);
        // New counts are patched into header bytes 8..11 and 12..15, little-endian, the same
        // places u32 reads them from.
        part[8] = (byte) outVertCount;  part[9] = (byte) (outVertCount >> 8);  part[10] = (byte) (outVertCount >> 16);  part[11] = (byte) (outVertCount >> 24);
        part[12] = (byte) outTris;  part[13] = (byte) (outTris >> 8);  part[14] = (byte) (outTris >> 16);  part[15] = (byte) (outTris >> 24);
        return part;
    }

    // true when the file already holds exactly these bytes, or is absent and `now` is null
    private static boolean same(File file, byte[] now) {
        // A missing file matches only a delete request; with data, the length is compared first so
        // a size change skips reading the file.
        if (!file.isFile()) return now == null;
        if (now == null || file.length() != now.length) return false;
        try {
            // A read error counts as different, so put rewrites the file.
            return java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file.toPath()), now);
        } catch (IOException e) {
            return false;
        }
    }

    // writes `data` to `file`, or deletes it for null; unchanged files are left alone
    private static void put(File file, byte[] data, Touch touch) throws IOException {
        // Unchanged content returns before touch is called, so touch sees only real changes.
        if (same(file, data)) return;
        if (touch != null) touch.before(file);
        if (data == null) {
            if (file.exists() && !file.delete()) throw new IOException("delete " + file);
            return;
        }
        File parent = file.getParentFile();
        // Creates missing parent directories; a parent that cannot be made stops the write.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("mkdir " + parent);
        // Data goes to a sibling .tmp file first and is renamed onto the target afterwards.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // synced before the rename so the final name never holds a partial file
            out.getFD().sync();
        }
        // On a failed rename the temp file is removed and the error is reported.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("rename " + file);
        }
    }

    // hand 12 also takes bones 13 and 14, hand 18 also takes 19 and 20
    private static boolean handBone(int bone, int hand) {
        // Example: with hand 12, bones 12, 13 and 14 count; any other value passed as hand, such
        // as a forearm bone, matches only itself.
        return bone == hand
                || (hand == 12 && (bone == 13 || bone == 14))
                || (hand == 18 && (bone == 19 || bone == 20));
    }

    /**
     * Start of an overload chain: this one uses dir for both output and assets, and the ones below
     * fill in no skin median, code 0 and no tattoo selections.
     */
    static void write(File dir, char gender, String text, String tone,
                      byte[] glovePart, byte[] glovePng, int[] gloveFacts,
                      Touch touch) throws IOException {
        write(dir, dir, gender, text, tone, glovePart, glovePng, gloveFacts, touch);
    }

    static void write(File outDir, File assets, char gender, String text, String tone,
                      byte[] glovePart, byte[] glovePng, int[] gloveFacts,
                      Touch touch) throws IOException {
        write(outDir, assets, gender, text, tone, glovePart, glovePng, gloveFacts, touch, null);
    }

    static void write(File outDir, File assets, char gender, String text, String tone,
                      byte[] glovePart, byte[] glovePng, int[] gloveFacts,
                      Touch touch, int[] skinMedian) throws IOException {
        write(outDir, assets, gender, text, tone, glovePart, glovePng, gloveFacts, touch, skinMedian, 0);
    }

    static void write(File outDir, File assets, char gender, String text, String tone,
                      byte[] glovePart, byte[] glovePng, int[] gloveFacts,
                      Touch touch, int[] skinMedian, int code) throws IOException {
        write(outDir, assets, gender, text, tone, glovePart, glovePng, gloveFacts, touch, skinMedian, code, null);
    }

    static void write(File outDir, File assets, char gender, String text, String tone,
                      byte[] glovePart, byte[] glovePng, int[] gloveFacts,
                      Touch touch, int[] skinMedian, int code,
                      List<HypeTattooComposer.Selection> selections) throws IOException {
        File textureDir = new File(outDir, TEX);
        // Texture names start with av_ plus the gender character; glove.part carries no prefix.
        String prefix = "av_" + gender + "_";
        // packed sheets first, a plain file otherwise
        File lo = new File(assets, "body-fill/" + gender + "/tones/lo-" + tone + ".png");
        File fe = new File(assets, "body-fill/" + gender + "/tones/fe-" + tone + ".png");
        byte[] loPng = HypeTexdbAssets.sourcePNG(lo, null);
        byte[] fePng = HypeTexdbAssets.sourcePNG(fe, null);
        // A sheet missing from both the packed store and the disk stays null, and its texture is
        // then neither written nor deleted.
        if (loPng == null && lo.isFile()) loPng = java.nio.file.Files.readAllBytes(lo.toPath());
        if (fePng == null && fe.isFile()) fePng = java.nio.file.Files.readAllBytes(fe.toPath());
        // tinted returns the sheet unchanged for a null median or a null sheet.
        loPng = tinted(loPng, skinMedian);
        fePng = tinted(fePng, skinMedian);
        // the legacy female body matches its ankle sheet to the lower one
        if (gender == 'f'
                && legacyBody()
                && text != null && text.startsWith("HBF2 legacy471 "))
            fePng = HypeLegacyFemaleAnkle.match(loPng, fePng);
        // A nonzero code, as skinCode makes, passes both sheets to HypeRostoBody488; 0 leaves them
        // as they are.
        if (code != 0) {
            loPng = HypeRostoBody488.applyPng(loPng, gender, "skinlo", code);
            fePng = HypeRostoBody488.applyPng(fePng, gender, "skinfe", code);
        }
        // Runs on the lower sheet after tinting and the code step.
        HypeLegTattoos.Result legs = HypeLegTattoos.apply(loPng, assets, gender, selections);
        // With a tattoo result its skin replaces the sheet; otherwise the prepared sheet is
        // written.
        if (loPng != null) put(new File(textureDir, prefix + "skinlo.png"),
                legs != null ? legs.skin : loPng, touch);
        // no tattoo result removes a stale tattoo mesh
        put(new File(textureDir, prefix + "leg-tattoo.part"), legs == null ? null : legs.mesh, touch);
        if (fePng != null) put(new File(textureDir, prefix + "skinfe.png"), fePng, touch);
        // the glove needs its part, its texture and its facts together
        boolean hand = glovePart != null && glovePng != null && gloveFacts != null;
        if (hand) {
            put(new File(textureDir, prefix + "glove.png"), glovePng, touch);
            put(new File(textureDir, "glove.part"), glovePart, touch);
        }
        // The glove line carries the first two facts; without a glove the extra file is deleted.
        put(new File(outDir, "body-fill-extra.txt"), hand
                ? ("glove " + gloveFacts[0] + " " + gloveFacts[1] + "\n").getBytes(StandardCharsets.UTF_8) : null, touch);
        // Without a glove only the mesh is removed here; the glove texture is not deleted.
        if (!hand)
            put(new File(textureDir, "glove.part"), null, touch);
        // the manifest goes last; a null text deletes it
        put(new File(outDir, TEXT), text == null ? null : text.getBytes(StandardCharsets.UTF_8), touch);
    }

}
