/*
 * Loads and checks a bundle of 512x512 head and upper-body skin textures, then blends them into
 * new PNGs. read validates the catalog, each asset's size and SHA-256, and a default upper-body
 * texture. It keeps each asset either as verified PNG bytes or as a reference into a
 * HypeTexdbAssets pack that is decoded on demand. Callers pass a Selection of three head indices
 * and a mix weight: writeHead blends heads, and upper maps each head to one of six body tones
 * before blending bodies. Both run through the same per-channel blend, and the instance is
 * immutable once built.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HypeSkinBlend {
    /**
     * Width and height that every source and output texture must have; blend, decode and
     * headPixels size their row and pixel buffers from it.
     */
    private static final int SIZE = 512;
    /**
     * MAX_JSON caps the catalog file; MAX_IMAGE caps any single asset and also any blended output
     * PNG.
     */
    private static final int MAX_JSON = 64 * 1024, MAX_IMAGE = 2 * 1024 * 1024;
    /**
     * MAX_PACK caps the summed catalog byte counts of all 52 assets; MAX_DEFAULT caps the raw
     * default upper texture file.
     */
    private static final int MAX_PACK = 32 * 1024 * 1024, MAX_DEFAULT = 8 * 1024 * 1024;
    /**
     * The catalog must quote this digest, and the loaded default upper texture must match it.
     */
    private static final String DEFAULT_SHA = "473521942602e1418df42ba5306b6a39908f533ae442670a44494fa6fb3d3559";
    /**
     * The catalog must declare this digest, and canonicalUpper compares a file's digest against
     * it.
     */
    private static final String UPPER_SHA = "458ac946e5c9340de79280ab7da8d6b6807d0ff0ec4e373db06d0a2610f207c9";
    private final Source[] heads, bodies;
    /**
     * Tone index 0..5 for each of the 46 heads, taken from maleBodyToneByHead; upper uses it to
     * turn head choices into body choices.
     */
    private final int[] bodyByHead;
    /**
     * Verified default upper PNG bytes, handed out only as copies.
     */
    private final byte[] defaultBody;

    private HypeSkinBlend(Source[] h, Source[] b, int[] map, byte[] f) {
        heads = h;
        bodies = b;
        bodyByHead = map;
        defaultBody = f;
    }

    /**
     * Returns null when skin-blend/catalog.json is absent, so a missing bundle is not an error; a
     * bundle that is present but malformed throws instead.
     */
    static HypeSkinBlend read(File vice) throws IOException, JSONException {
        File dir = child(vice, "skin-blend"), catalog = child(dir, "catalog.json");
        if (!catalog.exists()) return null;
        JSONObject c = new JSONObject(new String(read(catalog, MAX_JSON), StandardCharsets.UTF_8));
        // The catalog must describe exactly this bundle: schema 1, male, the expected mode and
        // both fixed digests. integer throws for a non-numeric or out-of-range schema before the
        // comparisons run.
        if (integer(c.get("schema"), 1, 1) != 1 || !"male".equals(c.get("gender"))
                || !"APPROX_STORED_BYTES".equals(c.get("mode"))
                || !UPPER_SHA.equals(c.get("requiredUpperPartSha256"))
                || !DEFAULT_SHA.equals(c.get("defaultBodySha256"))) {
            throw new IOException("Unsupported skin bundle");
        }
        JSONArray hs = c.getJSONArray("heads"), bs = c.getJSONArray("upperBodies"),
                tone = c.getJSONArray("maleBodyToneByHead");
        // The counts are fixed at 46 heads and 6 bodies, and every head needs a tone entry.
        if (hs.length() != 46 || bs.length() != 6 || tone.length() != 46) {
            throw new IOException("Incomplete skin bundle");
        }
        int[] tones = new int[46];
        // Each tone must be a whole number from 0 to 5, so the bodyByHead lookups in upper stay
        // inside bodies.
        for (int i = 0; i < 46; ++i) tones[i] = integer(tone.get(i), 0, 5);
        Source[] hp = new Source[46], bp = new Source[6];
        long total = 0;
        // Pass g=0 fills the 46 heads and pass g=1 the 6 bodies with the same checks; the running
        // total spans both passes.
        for (int g = 0; g < 2; ++g) {
            JSONArray list = g == 0 ? hs : bs;
            Source[] out = g == 0 ? hp : bp;
            for (int i = 0; i < out.length; ++i) {
                JSONObject e = list.getJSONObject(i);
                // Expected names are head-000.png through head-045.png and body-up-0.png through
                // body-up-5.png; each entry's id must equal its position.
                String path = g == 0 ? String.format(java.util.Locale.ROOT, "head-%03d.png", i)
                        : "body-up-" + i + ".png";
                if (integer(e.get("id"), 0, out.length - 1) != i || !path.equals(e.get("path"))) {
                    throw new IOException("Unexpected skin asset path or ID");
                }
                int bytes = integer(e.get("bytes"), 1, MAX_IMAGE);
                total += bytes;
                // Checked after every addition, so an oversized bundle fails at the first asset
                // that pushes the total past 32 MiB.
                if (total > MAX_PACK) throw new IOException("Skin bundle too large");
                // The digest must be 64 lowercase hex characters, the same form hex produces, so
                // plain string equality against hash works.
                if (!(e.get("sha256") instanceof String) || !((String) e.get("sha256")).matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid skin digest");
                }
                File file = child(dir, path);
                // Assets held in a texdb pack are checked there and kept as references; they are
                // decoded only when blend or headPixels needs them.
                if (HypeTexdbAssets.contains(file)) {
                    HypeTexdbAssets.verifyLogical(file, (String) e.get("sha256"), (long) bytes);
                    out[i] = new Source(file, (String) e.get("sha256"), bytes);
                    continue;
                }
                byte[] image = read(file, MAX_IMAGE);
                // Loose files must match both the declared byte count and the declared digest
                // exactly.
                if (image.length != bytes || !e.get("sha256").equals(hash(image))) {
                    throw new IOException("Unverified skin asset");
                }
                // Decoding here applies the PNG format, size and opacity rules at load time; the
                // bitmap is discarded and only the bytes are kept.
                Bitmap source = decode(image);
                if (source != null) source.recycle();
                out[i] = new Source(image);
            }
        }
        // The catalog's retainedBytes must equal the sum of all per-asset byte counts.
        if (integer(c.get("retainedBytes"), 1, MAX_PACK) != total) throw new IOException("Skin bundle size mismatch");
        // The default upper texture lives in the sibling wardrobe directory, outside skin-blend.
        // It passes through the same name checks as the bundle assets.
        File default_ = child(child(vice, "wardrobe"), "full-uppr.png");
        byte[] fallback;
        HypeTexdbAssets pack = HypeTexdbAssets.forFile(default_);
        // From a pack, the texture is rendered at 512x512 and re-encoded as PNG, so defaultBody
        // holds PNG bytes whichever source supplied it.
        if (pack != null && pack.asset(default_) != null) {
            HypeTexdbAssets.Asset a = pack.asset(default_);
            HypeTexdbAssets.verifyLogical(default_, DEFAULT_SHA, a.sourceBytes);
            Bitmap source = pack.bitmap(default_, DEFAULT_SHA, a.sourceBytes, SIZE, SIZE);
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (!source.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                    throw new IOException("Texdb skin composition encoding failed");
                }
                fallback = png.toByteArray();
            } finally {
                source.recycle();
            }
        } else {
            // Without a pack, the raw file bytes are used as they are, once their digest matches
            // DEFAULT_SHA.
            fallback = read(default_, MAX_DEFAULT);
            if (!DEFAULT_SHA.equals(hash(fallback))) throw new IOException("Unverified default upper texture");
        }
        return new HypeSkinBlend(hp, bp, tones, fallback);
    }

    /**
     * Streams the file through SHA-256 and reports whether it is exactly the required upper part.
     * A file longer than limit throws rather than returning false. Comparing r against limit -
     * total avoids int overflow in total + r.
     */
    boolean canonicalUpper(File file, int limit) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[8192];
        int total = 0;
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            for (int r; (r = in.read(buffer)) != -1; ) {
                if (r > limit - total) throw new IOException("Upper part too large");
                total += r;
                digest.update(buffer, 0, r);
            }
        }
        return UPPER_SHA.equals(hex(digest.digest()));
    }

    /**
     * Turns a non-matching upper into BodyMismatch, while oversize and read failures keep their
     * own IOException.
     */
    void requireCanonicalUpper(File path, int limit) throws IOException {
        if (!canonicalUpper(path, limit)) throw new BodyMismatch();
    }

    /**
     * Returns a fresh copy on each call, so callers cannot alter the stored bytes.
     */
    byte[] defaultBody() { return defaultBody.clone(); }

    void writeHead(Selection s, double tint, File out) throws IOException {
        byte[] png = blend(heads, s.first, s.second, s.third, s.mix, tint);
        // The output file is truncated and overwritten, and sync forces the PNG to storage before
        // the method returns.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
            fos.write(png);
            fos.getFD().sync();
        }
    }

    /**
     * Head choices are mapped through bodyByHead before blending. For example, if heads 3 and 7
     * have tones 2 and 5, then first=3 and second=7 blend bodies 2 and 5. Two heads with the same
     * tone yield the same body.
     */
    byte[] upper(Selection s, double tint) throws IOException {
        return blend(bodies, bodyByHead[s.first], bodyByHead[s.second], bodyByHead[s.third], s.mix, tint);
    }

    /**
     * Returns the head texture as 512*512 ARGB ints in row-major order, at index y*512+x; the
     * bitmap is recycled before return.
     */
    int[] headPixels(int id) throws IOException {
        if (id < 0 || id >= heads.length) throw new IOException("Invalid skin parent");
        Bitmap b = heads[id].decodeSource();
        try {
            if (b.getWidth() != SIZE || b.getHeight() != SIZE) throw new IOException("Invalid skin parent size");
            int[] px = new int[SIZE * SIZE];
            b.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE);
            return px;
        } finally {
            b.recycle();
        }
    }

    byte[] upperTone(int id) throws IOException {
        if (id < 0 || id >= bodies.length) throw new IOException("Invalid body tone");
        // With mix 0 and tone weight 0, every channel becomes round(pa), so the result is body id
        // re-encoded unchanged.
        return blend(bodies, id, id, id, 0, 0);
    }

    /**
     * Blends a and b by weight k, then moves the result toward t by weight tip. It works one row
     * at a time, so only four 512-int buffers are live beside the bitmaps. Every bitmap is
     * recycled in finally, on failure too.
     */
    private static byte[] blend(Source[] sources, int a, int b, int t, double k, double tip) throws IOException {
        if (!unit(k) || !unit(tip)) throw new IOException("Invalid skin weights");
        // sa is decoded outside the try, so if it fails nothing else is allocated yet; the others
        // start null so that finally recycles only what exists.
        Bitmap sa = sources[a].decodeSource(), sb = null, st = null, out = null;
        try {
            sb = sources[b].decodeSource();
            st = sources[t].decodeSource();
            out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            int[] ra = new int[SIZE], rb = new int[SIZE], rt = new int[SIZE], dest = new int[SIZE];
            for (int y = 0; y < SIZE; ++y) {
                sa.getPixels(ra, 0, SIZE, 0, y, SIZE, 1);
                sb.getPixels(rb, 0, SIZE, 0, y, SIZE, 1);
                st.getPixels(rt, 0, SIZE, 0, y, SIZE, 1);
                for (int x = 0; x < SIZE; ++x) {
                    // Alpha is always 255; only shifts 0, 8 and 16 (blue, green and red in ARGB)
                    // are blended.
                    int pixel = 0xff000000;
                    for (int shift = 0; shift <= 16; shift += 8) {
                        int pa = (ra[x] >>> shift) & 255, pb = (rb[x] >>> shift) & 255, pt = (rt[x] >>> shift) & 255;
                        // Exact weights 0 and 1 copy a channel without arithmetic. Example:
                        // pa=100, pb=200 and k=0.25 give 100*0.75 + 200*0.25 = 125.
                        double topology = k == 0 ? pa : k == 1 ? pb : pa * (1 - k) + pb * k;
                        // A full tone weight keeps the tone source's channel as is
                        if (tip != 1) {
                            // Continuing the example with pt=50 and tip=0.5: 125*0.5 + 50*0.5 =
                            // 87.5, which is stored as 88.
                            if (tip != 0) topology = topology * (1 - tip) + pt * tip;
                            pt = (int) Math.round(topology);
                        }
                        pixel |= pt << shift;
                    }
                    dest[x] = pixel;
                }
                out.setPixels(dest, 0, SIZE, 0, y, SIZE, 1);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("Skin PNG encoding failed");
            // Blended output must fit the same cap as an input image.
            if (png.size() > MAX_IMAGE) throw new IOException("Skin output too large");
            return png.toByteArray();
        } finally {
            if (out != null) out.recycle();
            if (st != null) st.recycle();
            if (sb != null) sb.recycle();
            sa.recycle();
        }
    }

    /**
     * Validates raw PNG bytes before and after decoding and returns an ARGB_8888 bitmap that the
     * caller must recycle. Any failure throws and frees the bitmap.
     */
    private static Bitmap decode(byte[] bytes) throws IOException {
        final byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        // Only opaque 512x512 8-bit RGBA PNGs are accepted.
        if (bytes.length < 33) throw new IOException("Truncated skin PNG");
        // Offsets follow the PNG layout: 33 bytes is the signature plus one full IHDR chunk, and
        // bytes 12-15 hold the first chunk's type. IHDR bit depth and color type sit at 24 and 25,
        // and color type 6 means RGBA.
        for (int i = 0; i < 8; ++i) if (bytes[i] != sig[i]) throw new IOException("Expected skin PNG");
        if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R'
                || bytes[24] != 8 || bytes[25] != 6) {
            throw new IOException("Expected 8-bit RGBA skin PNG");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only pass reads the header without allocating pixels, so a wrong size is
        // rejected cheaply.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (!"image/png".equals(bounds.outMimeType) || bounds.outWidth != SIZE || bounds.outHeight != SIZE) {
            throw new IOException("Expected 512x512 skin PNG");
        }
        BitmapFactory.Options load = new BitmapFactory.Options();
        // inScaled false keeps the decoded size at 512x512 whatever the screen density.
        load.inScaled = false;
        load.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, load);
        try {
            if (decoded == null || decoded.getWidth() != SIZE || decoded.getHeight() != SIZE
                    || decoded.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IOException("Invalid decoded skin texture");
            }
            int[] row = new int[SIZE];
            for (int y = 0; y < SIZE; ++y) {
                decoded.getPixels(row, 0, SIZE, 0, y, SIZE, 1);
                // Every pixel's alpha must be 255; any transparency rejects the whole texture.
                for (int x = 0; x < SIZE; ++x) if ((row[x] >>> 24) != 255) {
                    throw new IOException("Skin texture is not opaque");
                }
            }
            return decoded;
        } catch (Throwable error) {
            if (decoded != null) decoded.recycle();
            throw error;
        }
    }

    /**
     * Resolves a single lowercase name under root. The pattern excludes slashes and a leading dot.
     * Comparing the plain join with its canonical form rejects a name that resolves elsewhere, for
     * example through a symbolic link.
     */
    private static File child(File root, String path) throws IOException {
        if (!path.matches("[a-z0-9][a-z0-9.-]*")) throw new IOException("Invalid skin path");
        File parent = root.getCanonicalFile(), child = new File(parent, path).getCanonicalFile();
        if (!new File(parent, path).equals(child) || !parent.equals(child.getParentFile())) {
            throw new IOException("Skin path escapes its directory");
        }
        return child;
    }

    private static byte[] read(File file, int limit) throws IOException {
        // The length check avoids opening oversized files, and the loop checks again while reading
        // in case the file grew meanwhile.
        if (!file.isFile() || file.length() <= 0 || file.length() > limit) {
            throw new IOException("Missing or oversized skin asset");
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int r; (r = in.read(buffer)) != -1; ) {
                if (r > limit - out.size()) throw new IOException("Asset too large");
                out.write(buffer, 0, r);
            }
            return out.toByteArray();
        }
    }

    /**
     * Accepts only JSON numbers that hold a whole value within [low, high]: 3 or 3.0 pass, while
     * 3.5, the string "3" or NaN throw.
     */
    private static int integer(Object value, int low, int high) throws IOException {
        if (!(value instanceof Number)) throw new IOException("Expected integer");
        double n = ((Number) value).doubleValue();
        if (Double.isNaN(n) || Double.isInfinite(n) || n != Math.rint(n) || n < low || n > high) {
            throw new IOException("Integer out of bounds");
        }
        return (int) n;
    }

    /**
     * True for finite values in [0, 1]; it guards the blend weights and Selection.mix.
     */
    private static boolean unit(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= 0 && v <= 1;
    }

    private static MessageDigest sha256() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IOException("SHA-256 unavailable", error); }
    }

    private static String hash(byte[] bytes) throws IOException { return hex(sha256().digest(bytes)); }

    /**
     * Writes two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest, the
     * form the catalog must use.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(64);
        for (byte b : bytes) out.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * requireCanonicalUpper throws this; its message is user-facing text.
     */
    static final class BodyMismatch extends IOException {
        BodyMismatch() { super("Para personalizar o tom de pele, selecione uma roupa que use o corpo completo."); }
    }

    /**
     * first and second are blended by mix, and third is the head whose texture tint pulls toward.
     * Indices outside 0..45 or a mix outside [0, 1] make the constructor throw
     * IllegalArgumentException.
     */
    static final class Selection {
        final int first, second, third;
        final double mix;

        Selection(int first, int second, int third, double mix) {
            if (first < 0 || first > 45 || second < 0 || second > 45 || third < 0 || third > 45 || !unit(mix)) {
                throw new IllegalArgumentException("Invalid skin selection");
            }
            this.first = first;
            this.second = second;
            this.third = third;
            this.mix = mix;
        }

        /**
         * Requires an object with exactly four keys; a wrong key count throws IOException, and a
         * missing expected key surfaces from get as JSONException.
         */
        static Selection parse(Object value) throws JSONException, IOException {
            if (!(value instanceof JSONObject)) {
                throw new IOException("Expected skinBlend object");
            }
            if (((JSONObject) value).length() != 4) {
                throw new IOException("Invalid skinBlend fields");
            }
            JSONObject o = (JSONObject) value;
            Object mix = o.get("mix");
            if (!(mix instanceof Number) || !unit(((Number) mix).doubleValue())) {
                throw new IOException("Invalid skin mix");
            }
            return new Selection(integer(o.get("first"), 0, 45), integer(o.get("second"), 0, 45),
                    integer(o.get("third"), 0, 45), ((Number) mix).doubleValue());
        }

        /**
         * Produces the four-key object that parse accepts.
         */
        JSONObject encode() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("first", first);
            o.put("second", second);
            o.put("third", third);
            o.put("mix", mix);
            return o;
        }
    }

    /**
     * Holds either verified PNG bytes or a pack reference made of file, digest and size; each
     * constructor sets exactly one form.
     */
    private static final class Source {
        final File file;
        final String sha;
        final int bytes;
        final byte[] png;

        Source(byte[] png) { this.png = png; file = null; sha = null; bytes = 0; }
        Source(File file, String sha, int bytes) {
            this.file = file;
            this.sha = sha;
            this.bytes = bytes;
            png = null;
        }
        /**
         * Every call decodes anew and returns a bitmap that the caller must recycle. A pack
         * reference is looked up again each time and throws if the pack is gone.
         */
        Bitmap decodeSource() throws IOException {
            if (png != null) return decode(png);
            HypeTexdbAssets pack = HypeTexdbAssets.forFile(file);
            if (pack == null) throw new IOException("Male texdb skin bank missing");
            return pack.bitmap(file, sha, bytes, SIZE, SIZE);
        }
    }
}
