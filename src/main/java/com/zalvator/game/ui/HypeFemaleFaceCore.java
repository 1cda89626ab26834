/*
 * Builds 512×512 ARGB face textures through cached intermediate stages and encodes them as PNG.
 * skin blends two base textures toward an overlay and caches the result under a key. compose
 * copies an opaque base into stage 0, then applies each Layer to the previous stage. Stage keys
 * chain all earlier inputs, so only the first changed layer and those after it are redrawn. An
 * optional EyeSource then paints an eye cell into a separate buffer. All cache fields are guarded
 * by the instance lock, release drops them, and lastRecomputedLayers and lastSkinRecomputed report
 * how much work the last call did.
 */
package com.zalvator.game.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class HypeFemaleFaceCore {
    /**
     * STAGES is 11 because stage 0 holds the base and stages 1..10 hold the result after each of
     * at most ten layers, matching the layer-count check in compose.
     */
    static final int SIZE = 512, PIXELS = SIZE * SIZE, STAGES = 11;
    /**
     * Lookup table indexed by (base << 8) | shade that holds detailPixel for every byte pair; the
     * static block below fills it once.
     */
    private static final byte[] DETAIL = new byte[256 * 256];
    static { for (int base = 0; base < 256; base++) for (int shade = 0; shade < 256; shade++) DETAIL[(base << 8) | shade] = (byte) detailPixel(base, shade); }
    /**
     * keys[i] names the inputs that produced stages[i]; a null key marks the stage stale even
     * though its array is kept for reuse.
     */
    private final String[] keys = new String[STAGES]; private final int[][] stages = new int[STAGES][];
    private int[] eyeOut; private String eyeKey;
    private int[] skin; private String skinKey;
    int lastRecomputedLayers, lastSkinRecomputed;

    synchronized void release() { for (int i = 0; i < STAGES; i++) { keys[i] = null; stages[i] = null; } eyeOut = null; eyeKey = null; skin = null; skinKey = null; }

    synchronized int[] skin(String key, int[] baseA, int[] baseB, int[] overlay, double blend, double alpha) {
        // A hit returns the cached array itself, and the next recompute overwrites that same array
        // in place.
        if (key.equals(skinKey) && skin != null) { lastSkinRecomputed = 0; return skin; }
        if (baseA.length != PIXELS || baseB.length != PIXELS || overlay.length != PIXELS) throw new IllegalArgumentException("parents 512");
        int[] out = skin == null ? new int[PIXELS] : skin;
        // The key is cleared before the buffer is rewritten, so a half-written buffer never
        // matches a key.
        skinKey = null;
        blendSkin(baseA, baseB, overlay, blend, alpha, out);
        skin = out;
        skinKey = key;
        lastSkinRecomputed = 1;
        return out;
    }

    /**
     * For blue, green and red (shifts 0, 8, 16) it mixes baseA toward baseB by blend, then toward
     * overlay by alpha; input alpha is ignored and output is always opaque. Example: av 100, bv
     * 200, blend 0.25 gives 125; with cv 0 and alpha 0.5 that gives 62.5, which rounds to 63.
     */
    static void blendSkin(int[] baseA, int[] baseB, int[] overlay, double blend, double alpha, int[] out) {
        for (int i = 0; i < PIXELS; i++) {
            int a = baseA[i], b = baseB[i], c = overlay[i];
            int px = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int av = (a >>> shift) & 255, bv = (b >>> shift) & 255, cv = (c >>> shift) & 255;
                // The exact 0 and 1 cases copy the input byte directly and skip the floating-point
                // mix.
                double value = blend == 0.0 ? av : blend == 1.0 ? bv : av * (1.0 - blend) + bv * blend;
                if (alpha == 1.0) value = cv; else if (alpha != 0.0) value = value * (1.0 - alpha) + cv * alpha;
                px |= (int) Math.round(value) << shift;
            }
            out[i] = px;
        }
    }

    synchronized int[] compose(String used, int[] base, List<Layer> layers, Integer eye, EyeSource source) throws IOException {
        if (base == null || base.length != PIXELS) throw new IOException("base " + SIZE);
        if (layers.size() > 10) throw new IOException("too many layers");
        String key = "B:" + used;
        // Once dirty is set, every later stage is rebuilt, because its input has changed.
        boolean dirty = !key.equals(keys[0]) || stages[0] == null;
        if (dirty) {
            // Opacity is checked only when the base is actually re-copied.
            for (int px : base) if ((px >>> 24) != 255) throw new IOException("Captured base not opaque");
            if (stages[0] == null) stages[0] = new int[PIXELS];
            System.arraycopy(base, 0, stages[0], 0, PIXELS);
            keys[0] = key;
        }
        int work = 0;
        for (int i = 0; i < layers.size(); i++) {
            // The key grows as "B:used|k1|k2...", so a stage key encodes the base and every layer
            // before it.
            Layer layer = layers.get(i); key += "|" + layer.key;
            // A stage is reused only when nothing before it was recomputed and its chained key
            // matches.
            if (!dirty && key.equals(keys[i + 1]) && stages[i + 1] != null) continue;
            if (stages[i + 1] == null) stages[i + 1] = new int[PIXELS];
            // The key is nulled while apply writes, then set, so a stage is never tagged with a
            // key it does not hold.
            keys[i + 1] = null; apply(stages[i], stages[i + 1], layer); keys[i + 1] = key;
            dirty = true; work++;
        }
        // Stages past the current layer count were built on the old prefix, so their keys are
        // dropped.
        if (dirty) for (int i = layers.size() + 1; i < STAGES; i++) keys[i] = null;
        lastRecomputedLayers = work;
        // With no layers this is stages[0]; the caller gets the internal stage array, not a copy.
        int[] out = stages[layers.size()];
        if (eye == null) return out;
        if (source == null) throw new IOException("missing eye buffers");
        String eyekey = key + "|E" + eye + "#" + source.id;
        // A recomputed layer chain forces the eye to be redrawn even when the eye key matches.
        if (!dirty && eyekey.equals(eyeKey) && eyeOut != null) return eyeOut;
        if (eyeOut == null) eyeOut = new int[PIXELS];
        // The eye is painted on a copy, so the layer stage stays reusable for calls without an
        // eye.
        eyeKey = null; System.arraycopy(out, 0, eyeOut, 0, PIXELS); source.apply(eyeOut, eye); eyeKey = eyekey; return eyeOut;
    }

    /**
     * Linear interpolation rounded and clamped to 0..255.
     */
    private static int lerp(int a, int b, float t) { return clampByte(Math.round(a + (b - a) * t)); }
    /**
     * Overlay blend of base l with shade o: a scaled multiply below the midpoint, a screen above
     * it. Example: l 64, o 128 gives 2·64·0.502 ≈ 64; l 200, o 128 gives 255 − 110·0.498 ≈ 200.
     */
    private static int detailPixel(int l, int o) { return clampByte(Math.round(l < 127.5f ? 2 * l * (o / 255f) : 255 - 2 * (255 - l) * (1 - (o / 255f)))); }

    /**
     * Writes out from a by layer.mode; output alpha always comes from a.
     */
    static void apply(int[] a, int[] out, Layer layer) {
        int[] o = layer.overlay; float opacity = layer.opacity;
        if ("detail".equals(layer.mode)) {
            if (opacity <= 0f) { System.arraycopy(a, 0, out, 0, PIXELS); return; }
            // Opacity is folded into a per-call table, lut[(l << 8) | s] = lerp(l, DETAIL,
            // opacity), so the pixel loop only does lookups.
            byte[] lut = new byte[256 * 256];
            for (int l = 0; l < 256; l++) { int base = l << 8; for (int s = 0; s < 256; s++) { int idx = base | s; lut[idx] = (byte) lerp(l, DETAIL[idx] & 255, opacity); } }
            // The base channel is the high byte of the index and the overlay channel the low byte,
            // matching DETAIL's layout.
            for (int i = 0; i < PIXELS; i++) { int oc = o[i], ac = a[i]; out[i] = (ac & 0xff000000) | ((lut[(oc >>> 16 & 255) | ((ac >>> 16 & 255) << 8)] & 255) << 16) | ((lut[(oc >> 8 & 255) | ((ac >>> 8 & 255) << 8)] & 255) << 8) | (lut[(oc & 255) | ((ac & 255) << 8)] & 255); }
        } else if ("authored".equals(layer.mode)) {
            // Coverage is overlay alpha times opacity; zero-coverage pixels copy the base
            // unchanged.
            for (int i = 0; i < PIXELS; i++) { int oc = o[i], ac = a[i]; float al = (oc >>> 24) / 255f * opacity; if (al <= 0f) { out[i] = ac; continue; } out[i] = (ac & 0xff000000) | (lerp(ac >>> 16 & 255, oc >>> 16 & 255, al) << 16) | (lerp(ac >>> 8 & 255, oc >>> 8 & 255, al) << 8) | lerp(ac & 255, oc & 255, al); }
        } else {
            // The palette holds 64-entry rows; primary and secondary pick the rows whose ramps,
            // resampled to 256 steps per channel, become low and high.
            int[] pal = layer.palette; int[][] low = (int[][]) Array.newInstance(int.class, 3, 256), high = (int[][]) Array.newInstance(int.class, 3, 256);
            // Byte x maps to a ramp position with half-texel centring: x 128 gives 128/255·64 −
            // 0.5 ≈ 31.63, so entries 31 and 32 are mixed with f ≈ 0.63; x 255 clamps to 63.
            for (int x = 0; x < 256; x++) { float p = Math.max(0f, Math.min(63f, x / 255f * 64f - .5f)); int a0 = (int) p, b0 = Math.min(63, a0 + 1); float f = p - a0; for (int c = 0; c < 3; c++) { int s = 16 - c * 8; low[c][x] = lerp(pal[layer.primary * 64 + a0] >>> s & 255, pal[layer.primary * 64 + b0] >>> s & 255, f); high[c][x] = lerp(pal[layer.secondary * 64 + a0] >>> s & 255, pal[layer.secondary * 64 + b0] >>> s & 255, f); } }
            // Overlay green picks the ramp step, overlay red blends primary toward secondary, and
            // the tint is then mixed over the base by coverage.
            for (int i = 0; i < PIXELS; i++) { int oc = o[i], ac = a[i]; float al = (oc >>> 24) / 255f * opacity; if (al <= 0f) { out[i] = ac; continue; } int lum = oc >>> 8 & 255; float blend = (oc >>> 16 & 255) / 255f; int r = lerp(low[0][lum], high[0][lum], blend), g = lerp(low[1][lum], high[1][lum], blend), bb = lerp(low[2][lum], high[2][lum], blend); out[i] = (ac & 0xff000000) | (lerp(ac >>> 16 & 255, r, al) << 16) | (lerp(ac >>> 8 & 255, g, al) << 8) | lerp(ac & 255, bb, al); }
        }
    }

    /**
     * Writes 8-bit RGBA with one IDAT chunk; src is read as width·height ARGB ints.
     */
    static byte[] encodePng(int[] src, int width, int height, int level) throws IOException {
        // Every scanline uses PNG filter type 1 (Sub): each byte stores the difference to the pixel on its left.
        int stride = width * 4 + 1; byte[] rows = new byte[stride * height];
        // Each row starts with filter byte 1; the byte casts make the differences wrap modulo 256,
        // as the Sub filter expects, and the previous pixel starts at zero.
        for (int y = 0; y < height; y++) { int row = y * stride; int offset = y * width; rows[row] = 1; int pr = 0, pg = 0, pb = 0, pa = 0; for (int x = 0; x < width; x++) { int px = src[offset + x], r = (px >>> 16) & 255, g = (px >>> 8) & 255, b = px & 255, a = px >>> 24, out = row + 1 + x * 4; rows[out] = (byte) (r - pr); rows[out + 1] = (byte) (g - pg); rows[out + 2] = (byte) (b - pb); rows[out + 3] = (byte) (a - pa); pr = r; pg = g; pb = b; pa = a; } }
        // Deflater's default zlib wrapping is the stream format IDAT requires.
        Deflater deflater = new Deflater(level); ByteArrayOutputStream zip = new ByteArrayOutputStream(rows.length / 2 + 1024);
        // end in finally frees the Deflater's native memory even if writing fails.
        try { deflater.setInput(rows); deflater.finish(); byte[] buf = new byte[1 << 16]; while (!deflater.finished()) { int n = deflater.deflate(buf); zip.write(buf, 0, n); } } finally { deflater.end(); }
        ByteArrayOutputStream png = new ByteArrayOutputStream(zip.size() + 64);
        png.write(new byte[]{-119,80,78,71,13,10,26,10});
        // Bit depth 8, colour type 6 (RGBA); the zeroed remaining bytes select standard
        // compression and filtering, with no interlace.
        byte[] ihdr = new byte[13]; putInt(ihdr, 0, width); putInt(ihdr, 4, height); ihdr[8] = 8; ihdr[9] = 6;
        chunk(png, "IHDR", ihdr, 13); byte[] idat = zip.toByteArray(); chunk(png, "IDAT", idat, idat.length); chunk(png, "IEND", new byte[0], 0);
        return png.toByteArray();
    }

    /**
     * Big-endian, as PNG requires for lengths and CRCs.
     */
    private static void putInt(byte[] b, int o, int v) { b[o] = (byte) (v >>> 24); b[o + 1] = (byte) (v >>> 16); b[o + 2] = (byte) (v >>> 8); b[o + 3] = (byte) v; }
    /**
     * The CRC covers the type and data but not the length field.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int length) { byte[] h = new byte[8]; putInt(h, 0, length); byte[] kind = type.getBytes(StandardCharsets.US_ASCII); System.arraycopy(kind, 0, h, 4, 4); out.write(h, 0, 8); out.write(data, 0, length); CRC32 crc = new CRC32(); crc.update(kind, 0, 4); crc.update(data, 0, length); byte[] end = new byte[4]; putInt(end, 0, (int) crc.getValue()); out.write(end, 0, 4); }
    private static int clampByte(int value) { return value < 0 ? 0 : value > 255 ? 255 : value; }

    /**
     * The key is built from the caller's overlay and palette keys, not the array contents, so
     * changed contents need new keys to miss the compose cache.
     */
    static final class Layer {
        final int[] overlay, palette; final int primary, secondary; final float opacity; final String mode, key;
        Layer(String overlayKey, int[] overlay, String paletteKey, int[] palette, int primary, int secondary, float opacity, String mode) {
            if (overlay == null || overlay.length != PIXELS) throw new IllegalArgumentException("overlay 512");
            if ("tinted".equals(mode) && (palette == null || palette.length != 4096)) throw new IllegalArgumentException("tinted palette 64");
            if (!"tinted".equals(mode) && !"authored".equals(mode) && !"detail".equals(mode)) throw new IllegalArgumentException("mode " + mode);
            this.overlay = overlay; this.palette = palette; this.primary = primary; this.secondary = secondary; this.opacity = opacity; this.mode = mode;
            // floatToIntBits gives distinct opacities distinct keys without decimal formatting.
            key = overlayKey + "#" + paletteKey + "#" + primary + "#" + secondary + "#" + Float.floatToIntBits(opacity) + "#" + mode;
        }
    }

    /**
     * The atlas is 32 cells of 64×64 laid out eight across in a 512-wide image. A cell is
     * resampled to 101×101 and composited at (X0, Y0) wherever the mask is set.
     */
    static final class EyeSource {
        static final int X0 = 400, Y0 = 403, W = 101, H = 101;
        final String id; private final int[] atlas; private final boolean[] support;
        /**
         * Filled lazily per cell by prepare, then reused.
         */
        private final double[][] alphaByCell = new double[32][];
        private final double[][] premulByCell = new double[32][];
        EyeSource(String id, int[] atlas, byte[] mask) throws IOException {
            if (atlas.length != 64 * 64 * 32 || mask.length != PIXELS) throw new IOException("eye buffer dimensions");
            this.id = id; this.atlas = atlas; support = new boolean[W * H];
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                // Mask texels must be 0 or 255, and nonzero only inside the W×H window.
                int m = mask[y * SIZE + x] & 255; if (m == 0) continue; if (m != 255 || x < X0 || x >= X0 + W || y < Y0 || y >= Y0 + H) throw new IOException("invalid eye support texel"); support[(y - Y0) * W + x - X0] = true;
            }
        }
        /**
         * Bilinear sample: c 0..2 returns colour premultiplied by alpha in 0..255, and c 3 returns
         * alpha in 0..1.
         */
        private double channel(int left, int top, int x0, int x1, int oy0, int oy1, double tx, double ty, int c) {
            int r0 = (top + oy0) * SIZE + left, r1 = (top + oy1) * SIZE + left;
            double a00 = atlas[r0 + x0] >>> 24, a10 = atlas[r0 + x1] >>> 24, a01 = atlas[r1 + x0] >>> 24, a11 = atlas[r1 + x1] >>> 24;
            double c00, c10, c01, c11;
            if (c < 3) {
                int shift = 16 - c * 8;
                c00 = (atlas[r0 + x0] >>> shift & 255) * a00 / 255; c10 = (atlas[r0 + x1] >>> shift & 255) * a10 / 255;
                c01 = (atlas[r1 + x0] >>> shift & 255) * a01 / 255; c11 = (atlas[r1 + x1] >>> shift & 255) * a11 / 255;
            } else { c00 = a00 / 255; c10 = a10 / 255; c01 = a01 / 255; c11 = a11 / 255; }
            return mix(mix(c00, c10, tx), mix(c01, c11, tx), ty);
        }
        private synchronized void prepare(int i) {
            if (alphaByCell[i] != null) return;
            // Cell i sits at column i % 8, row i / 8; for example i 13 gives left 320, top 64.
            int left = i % 8 * 64, top = i / 8 * 64;
            double[] alpha = new double[W * H], premul = new double[W * H * 3];
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                int out = y * W + x; if (!support[out]) continue;
                // Centre-aligned scaling of 101 texels onto 64: x 0 gives about −0.18, clamped to
                // 0; x 100 gives about 63.18.
                double sx = Math.max(0, Math.min(63, (x + .5) * 64 / W - .5)), sy = Math.max(0, Math.min(63, (y + .5) * 64 / H - .5));
                int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy), x1 = Math.min(63, x0 + 1), y1 = Math.min(63, y0 + 1);
                double tx = sx - x0, ty = sy - y0;
                alpha[out] = channel(left, top, x0, x1, y0, y1, tx, ty, 3);
                for (int c = 0; c < 3; c++) premul[out * 3 + c] = channel(left, top, x0, x1, y0, y1, tx, ty, c);
            }
            // alpha is stored last because prepare checks it to decide the cell is done.
            premulByCell[i] = premul; alphaByCell[i] = alpha;
        }
        void apply(int[] target, int idx) throws IOException {
            if (idx < 0 || idx >= 32) throw new IOException("sourceCellIndex outside0..31"); prepare(idx);
            double[] alpha = alphaByCell[idx], premul = premulByCell[idx];
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                int glass = y * W + x; if (!support[glass]) continue; int o = (y + Y0) * SIZE + X0 + x, base = target[o];
                double coverage = alpha[glass]; int px = base & 0xff000000;
                // Premultiplied over: base·(1 − coverage) + premul, rounded half up and clamped;
                // target alpha is kept.
                for (int c = 0; c < 3; c++) { int s = 16 - c * 8; px |= clampByte((int) Math.floor((base >>> s & 255) * (1 - coverage) + premul[glass * 3 + c] + .5)) << s; }
                target[o] = px;
            }
        }
        private static double mix(double a, double b, double f) { return a + (b - a) * f; }
    }
}
