/*
 * Builds character textures on Android by alpha-blending overlay layers onto a base image and
 * saving the result as a PNG. The file-based path first checks every input's length and header
 * dimensions. It then decodes the base, overlays, palettes and an optional eye atlas in that same
 * order and blends them per pixel in an int ARGB array. Next it draws an eye cell onto the
 * resulting Bitmap, restores the base alpha, and commits through AtomicFile with a read-back
 * check. A parallel in-memory path blends fixed-size captured PNG byte arrays into RGBA bytes, and
 * a hair path recolors an image from one palette row, while two static LRU caches, each guarded by
 * its own lock, reuse decoded pixels across calls.
 */
package com.zalvator.game.ui.female;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composes face and body textures from palette-tinted, authored and detail layers,
 * optionally stamping an eye cell from an eye atlas, and writes the result as a PNG.
 */
public final class HypeFaceTextureComposer {
    /**
     * Upper bound on an input file's length and on the encoded output PNG; a file of exactly 8 MiB
     * passes readSpec, one byte more fails.
     */
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_DIMENSION = 2048;
    /**
     * Checked in readSpec with long arithmetic; 2048x2048 equals this value and is accepted.
     */
    private static final long MAX_PIXELS = 4_194_304L;
    /**
     * Bounds both eyeFrame, whose valid range is -1 to 31, and the number of 64x64 cells an eye
     * atlas may hold.
     */
    private static final int MAX_EYE_COLORS = 32;
    private static final int EYE_CELL_SIZE = 64;
    /**
     * Running total of getByteCount over bitmaps put into DECODED, read and updated only while
     * holding the DECODED lock.
     */
    private static long decodedBytes;
    /**
     * Access-ordered map of decoded captured pixel arrays keyed by content digest, byte length and
     * expected dimension; it stores its own copies and hands out clones, so edits on either side
     * never reach the other.
     */
    private static final LinkedHashMap<String, int[]> CAPTURED =
            new LinkedHashMap<String, int[]>(32, 0.75f, true) {
        // Evicts the least recently accessed entry as soon as a put grows the map past 24 entries.
        @Override protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > 24;
        }
    };
    /** Decoded bitmaps keyed by path, length and modification time; the least recently used
     * entries are dropped once the cached bitmaps exceed this byte budget. */
    private static final long MAX_CACHED_DECODED_ARGB_BYTES = 48L * 1024L * 1024L;
    /**
     * Access-ordered, so iteration starts at the least recently used entry; its monitor also
     * guards decodedBytes.
     */
    private static final LinkedHashMap<String, Bitmap> DECODED = new LinkedHashMap<>(64, .75f, true);

    /**
     * Looks up or decodes a captured PNG as a dimension-by-dimension ARGB array. The lock is
     * released while decoding, so two threads may decode the same bytes at once; the later put
     * simply replaces the earlier entry.
     */
    private static int[] capturedPixels(byte[] png, int dimension) throws IOException {
        long digest = 0xcbf29ce484222325L;
        // FNV-1a style 64-bit hash over every byte; the whole array is hashed on each call, even
        // when the cache then hits.
        for (byte value : png) digest = (digest ^ (value & 0xffL)) * 0x100000001b3L;
        // Length and dimension are part of the key, so the same bytes requested at 512 and at 64
        // get separate entries.
        String key = digest + "|" + png.length + "|" + dimension;
        synchronized (CAPTURED) {
            int[] cached = CAPTURED.get(key);
            if (cached != null) return cached.clone();
        }
        int[] pixels = capturedPixelsUncached(png, dimension);
        synchronized (CAPTURED) {
            // Stores a clone and returns the original, so composeCapturedRgba can write into its
            // base array without corrupting the cache.
            CAPTURED.put(key, pixels.clone());
            return pixels;
        }
    }

    /**
     * Decodes without density scaling or premultiplication so the ints carry straight RGB values,
     * and rejects any size other than exactly dimension by dimension. The bitmap is recycled on
     * every path, including the dimension failure.
     */
    private static int[] capturedPixelsUncached(byte[] png, int dimension) throws IOException {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length, options);
        if (bitmap == null) throw new IOException("Captured PNG decode");
        try {
            if (bitmap.getWidth() != dimension || bitmap.getHeight() != dimension)
                throw new IOException("Captured PNG dimensions");
            int[] pixels = new int[dimension * dimension];
            bitmap.getPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
            return pixels;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Input for composeCapturedRgba. The constructor clones both byte arrays so later changes to
     * the caller's arrays cannot affect a composition; palette may be null, and primary and
     * secondary are row numbers into the 64-wide palette.
     */
    static final class CapturedLayer {
        final byte[] overlay;
        final byte[] palette;
        final int primary;
        final int secondary;
        final float opacity;
        final String mode;

        CapturedLayer(byte[] overlay, byte[] palette, int primary, int secondary,
                      float opacity, String mode) {
            this.overlay = overlay.clone();
            this.palette = palette == null ? null : palette.clone();
            this.primary = primary;
            this.secondary = secondary;
            this.opacity = opacity;
            this.mode = mode;
        }
    }

    /**
     * Composes 512x512 captured PNG layers over an opaque 512x512 base and returns the
     * result as RGBA bytes.
     */
    static byte[] composeCapturedRgba(byte[] basePng, List<CapturedLayer> layers)
            throws IOException {
        // The base array is a fresh copy from capturedPixels and serves as the accumulator for
        // every layer.
        int[] pixels = capturedPixels(basePng, 512);
        // The blend below keeps the destination alpha, so an opaque base means every output pixel
        // has alpha 255.
        for (int pixel : pixels) if ((pixel >>> 24) != 255) throw new IOException("Captured base not opaque");
        for (CapturedLayer layer : layers) {
            int[] overlay = capturedPixels(layer.overlay, 512);
            // Palettes are read at 64x64; the ramp arithmetic below hard-codes that width.
            int[] palette = layer.palette == null ? null : capturedPixels(layer.palette, 64);
            for (int index = 0; index < pixels.length; ++index) {
                int source = overlay[index];
                int dest = pixels[index];
                // Detail layers apply their opacity everywhere, ignoring overlay alpha; other
                // modes scale opacity by overlay alpha, so source alpha 128 at opacity 0.5 gives
                // about 0.25.
                float alpha = "detail".equals(layer.mode)
                        ? layer.opacity : (source >>> 24) / 255f * layer.opacity;
                // A zero contribution leaves the destination pixel untouched.
                if (alpha <= 0f) continue;
                int r, g, b;
                if ("tinted".equals(layer.mode)) {
                    // Green picks the ramp position: green 128 gives 128/255*64-0.5 ≈ 31.63, so
                    // low 31, high 32 and blend about 0.63.
                    float indexValue = (source >>> 8 & 255) / 255f * 64f - .5f;
                    indexValue = Math.max(0f, Math.min(63f, indexValue));
                    int low = (int) indexValue, high = Math.min(63, low + 1);
                    float blend = indexValue - low;
                    // Red weights the primary row against the secondary row, 0 giving pure primary
                    // and 255 pure secondary.
                    float t = (source >>> 16 & 255) / 255f;
                    r = lerp(rampChannel(palette, 64, layer.primary, low, high, blend, 16),
                            rampChannel(palette, 64, layer.secondary, low, high, blend, 16), t);
                    g = lerp(rampChannel(palette, 64, layer.primary, low, high, blend, 8),
                            rampChannel(palette, 64, layer.secondary, low, high, blend, 8), t);
                    b = lerp(rampChannel(palette, 64, layer.primary, low, high, blend, 0),
                            rampChannel(palette, 64, layer.secondary, low, high, blend, 0), t);
                } else if ("authored".equals(layer.mode)) {
                    r = source >>> 16 & 255; g = source >>> 8 & 255; b = source & 255;
                } else {
                    // Detail combines base and decal per channel through applyDetail before the
                    // opacity blend below.
                    r = applyDetail(dest >>> 16 & 255, source >>> 16 & 255);
                    g = applyDetail(dest >>> 8 & 255, source >>> 8 & 255);
                    b = applyDetail(dest & 255, source & 255);
                }
                // Mixes the layer color into the destination by alpha and keeps the destination
                // alpha byte unchanged.
                pixels[index] = (dest & 0xff000000)
                        | (lerp(dest >>> 16 & 255, r, alpha) << 16)
                        | (lerp(dest >>> 8 & 255, g, alpha) << 8)
                        | lerp(dest & 255, b, alpha);
            }
        }
        // Unpacks ARGB ints into R, G, B, A byte order, four bytes per pixel; a 512x512 result is
        // 1,048,576 bytes.
        byte[] rgba = new byte[pixels.length * 4];
        for (int index = 0; index < pixels.length; ++index) {
            int o = index * 4, pixel = pixels[index];
            rgba[o] = (byte) (pixel >>> 16);
            rgba[o + 1] = (byte) (pixel >>> 8);
            rgba[o + 2] = (byte) pixel;
            rgba[o + 3] = (byte) (pixel >>> 24);
        }
        return rgba;
    }

    private HypeFaceTextureComposer() {}

    /**
     * File-based layer description for compose and its variants. Nothing is checked here;
     * composeInternal checks mode, opacity, nonnegative rows and that tinted layers carry a
     * palette.
     */
    public static final class Layer {
        public final File texture;
        public final File paletteOrNull;
        public final int primary;
        public final int secondary;
        public final float opacity;
        public final String mode;

        public Layer(File texture, File palette, int primary, int secondary,
                     float opacity, String mode) {
            this.texture = texture;
            this.paletteOrNull = palette;
            this.primary = primary;
            this.secondary = secondary;
            this.opacity = opacity;
            this.mode = mode;
        }
    }

    /**
     * Header facts read by readSpec; width and height are compared again after the full decode to
     * detect a file that changed in between.
     */
    private static final class ImageSpec {
        final File file;
        final int width;
        final int height;
        ImageSpec(File file, int width, int height) {
            this.file = file; this.width = width; this.height = height;
        }
    }

    /**
     * Premultiplied decode path: overlays of other sizes are scaled to the base, the base need not
     * be opaque, and eyeFrame -1 skips the eye cell.
     */
    public static void compose(File base, List<Layer> layers, File eyeSpritePalette,
                               int eyeFrame, File output) throws IOException {
        composeInternal(base, layers, eyeSpritePalette, eyeFrame, output, false);
    }

    /**
     * Like {@link #compose} without an eye cell, but decodes without premultiplication,
     * requires an opaque base and overlays that match the base dimensions exactly.
     */
    public static void composePreservingRGBA(File base, List<Layer> layers, File output)
            throws IOException {
        composeInternal(base, layers, null, -1, output, true);
    }

    /**
     * Exact-RGBA variant that also stamps an eye cell when eyeFrame is 0 or more.
     */
    public static void composeHeadPreservingRGBA(File base, List<Layer> layers,
                                                 File eyeSpritePalette, int eyeFrame,
                                                 File output) throws IOException {
        composeInternal(base, layers, eyeSpritePalette, eyeFrame, output, true);
    }

    /**
     * Runs in three phases: argument and alias checks, header validation of every input into
     * specs, then decoding and blending. The order of specs (base, each layer's texture followed
     * by its palette when tinted, then the eye atlas) must match the order in which the blend loop
     * advances specIndex.
     */
    private static void composeInternal(File base, List<Layer> layers, File eyeSpritePalette,
                                        int eyeFrame, File output,
                                        boolean preserveRgba) throws IOException {
        if (base == null || layers == null || output == null || layers.size() > 13)
            throw new IllegalArgumentException("base, layers, and output are required");
        if (eyeFrame < -1 || eyeFrame >= MAX_EYE_COLORS)
            throw new IllegalArgumentException("eyeIndex must be in [-1, 31]");
        // Reject an output that aliases any input before reading anything.
        File canonicalOutput = output.getCanonicalFile();
        if (canonicalOutput.equals(base.getCanonicalFile()))
            throw new IOException("Output must not overwrite the immutable base");
        // Null layers are passed over here and rejected in the next loop with their own message.
        for (Layer layer : layers) {
            if (layer == null) continue;
            if (layer.texture != null
                    && canonicalOutput.equals(layer.texture.getCanonicalFile()))
                throw new IOException("Output must not overwrite a composition asset");
            if (layer.paletteOrNull != null && canonicalOutput.equals(
                    layer.paletteOrNull.getCanonicalFile()))
                throw new IOException("Output must not overwrite a composition asset");
        }
        if (eyeSpritePalette != null && canonicalOutput.equals(
                eyeSpritePalette.getCanonicalFile())) {
            throw new IOException("Output must not overwrite the eye atlas");
        }

        // Reading every header before any decode means an oversized or unreadable input fails
        // before pixel memory is allocated.
        List<ImageSpec> specs = new ArrayList<ImageSpec>();
        specs.add(readSpec(base));
        for (Layer layer : layers) {
            if (layer == null || layer.texture == null) throw new IllegalArgumentException(
                    "layer and layer.texture are required");
            validateColor(layer.primary, "primary");
            validateColor(layer.secondary, "secondary");
            // NaN fails every ordered comparison, so it is rejected explicitly through isFinite.
            if (!isFinite(layer.opacity) || layer.opacity < 0f || layer.opacity > 1f)
                throw new IllegalArgumentException("opacity must be finite and in [0, 1]");
            if (!"tinted".equals(layer.mode)
                    && !"authored".equals(layer.mode)
                    && !"detail".equals(layer.mode))
                throw new IllegalArgumentException("unsupported layer mode: " + layer.mode);
            if ("tinted".equals(layer.mode)
                    && layer.paletteOrNull == null)
                throw new IllegalArgumentException("tinted layers require a palette");
            specs.add(readSpec(layer.texture));
            // Only tinted layers add a palette spec; a palette set on an authored or detail layer
            // is never read.
            if ("tinted".equals(layer.mode))
                specs.add(readSpec(layer.paletteOrNull));
        }
        if (eyeFrame >= 0) {
            if (eyeSpritePalette == null) throw new IllegalArgumentException(
                    "eyeAtlas is required when eyeIndex is nonnegative");
            specs.add(readSpec(eyeSpritePalette));
        }

        // Identity-based so each bitmap object is tracked on its own; everything added here is
        // recycled in the finally block even if a later step throws.
        Set<Bitmap> resources = Collections.newSetFromMap(new IdentityHashMap<Bitmap,Boolean>());
        Bitmap basePixels = null;
        Bitmap result = null;
        try {
            basePixels = decode(specs.get(0), preserveRgba);
            resources.add(basePixels);
            int width = basePixels.getWidth();
            int height = basePixels.getHeight();
            // Cannot overflow an int because readSpec caps the pixel count at 4,194,304.
            int pixelCount = width * height;
            int[] pixels = new int[pixelCount];
            basePixels.getPixels(pixels, 0, width, 0, 0, width, height);
            if (preserveRgba) {
                // Exact compositions require a fully opaque base.
                boolean opaque = true;
                for (int pixel : pixels) opaque &= (pixel >>> 24) == 255;
                if (!opaque) throw new IOException("Body composition requires an opaque base");
            }

            int specIndex = 1;
            for (Layer layer : layers) {
                Bitmap overlay = decode(specs.get(specIndex++), preserveRgba); resources.add(overlay);
                Bitmap palette = null;
                if ("tinted".equals(layer.mode)) {
                    palette = decode(specs.get(specIndex++), preserveRgba); resources.add(palette);
                }
                if (preserveRgba && (overlay.getWidth() != width
                        || overlay.getHeight() != height))
                    throw new IOException("Exact body overlays must match base dimensions");
                // Returns the overlay itself when sizes already match, which always holds in
                // preserveRgba mode after the check above; otherwise the scaled copy is registered
                // for cleanup.
                Bitmap scaledOverlay = scaleTo(overlay, width, height, resources);
                int[] overlayPixels = new int[pixelCount];
                scaledOverlay.getPixels(overlayPixels, 0, width, 0, 0, width, height);
                int paletteWidth = 0, paletteHeight = 0; int[] paletteColors = null;
                if (palette != null) {
                    paletteWidth = palette.getWidth(); paletteHeight = palette.getHeight();
                    // Rows were only checked for being nonnegative; here they are checked against
                    // this palette's actual height.
                    if (layer.primary >= paletteHeight || layer.secondary >= paletteHeight)
                        throw new IllegalArgumentException("Palette row out of range");
                    paletteColors = new int[paletteWidth * paletteHeight];
                    palette.getPixels(paletteColors, 0, paletteWidth, 0, 0,
                            paletteWidth, paletteHeight);
                }

                for (int index = 0; index < pixelCount; ++index) {
                    int source = overlayPixels[index];
                    float alpha = "detail".equals(layer.mode)
                            ? layer.opacity
                            : (((source >>> 24) & 255) / 255.0f) * layer.opacity;
                    if (alpha <= 0f) continue;
                    int outRed, outGreen, outBlue;
                    if ("tinted".equals(layer.mode)) {
                        // Green selects the position along the ramp, red blends primary to secondary.
                        float red = ((source >>> 8) & 255) / 255.0f;
                        // The ramp width comes from the palette here: for a 32-wide palette and
                        // green 255 the sample is 31.5, clamped to 31.
                        float sample = red * paletteWidth - 0.5f;
                        if (sample < 0f) sample = 0f;
                        else if (sample > paletteWidth - 1) sample = paletteWidth - 1;
                        int left = (int) sample;
                        int right = Math.min(left + 1, paletteWidth - 1);
                        float sampleAlpha = sample - left;
                        if (layer.primary >= paletteHeight || layer.secondary >= paletteHeight)
                            throw new IllegalArgumentException("Palette row out of range");
                        float blue = ((source >>> 16) & 255) / 255.0f;
                        outRed = lerp(rampChannel(paletteColors, paletteWidth, layer.primary,
                                left, right, sampleAlpha, 16),
                                rampChannel(paletteColors, paletteWidth, layer.secondary,
                                        left, right, sampleAlpha, 16), blue);
                        outGreen = lerp(rampChannel(paletteColors, paletteWidth, layer.primary,
                                left, right, sampleAlpha, 8),
                                rampChannel(paletteColors, paletteWidth, layer.secondary,
                                        left, right, sampleAlpha, 8), blue);
                        outBlue = lerp(rampChannel(paletteColors, paletteWidth, layer.primary,
                                left, right, sampleAlpha, 0),
                                rampChannel(paletteColors, paletteWidth, layer.secondary,
                                        left, right, sampleAlpha, 0), blue);
                    } else if ("authored".equals(layer.mode)) {
                        // Authored overlays keep their own colors.
                        outRed = (source >>> 16) & 255;
                        outGreen = (source >>> 8) & 255;
                        outBlue = source & 255;
                    } else {
                        // Reads the accumulated color, so a detail layer modulates whatever the
                        // earlier layers produced.
                        int baseColor = pixels[index];
                        outRed = applyDetail((baseColor >>> 16) & 255,
                                (source >>> 16) & 255);
                        outGreen = applyDetail((baseColor >>> 8) & 255,
                                (source >>> 8) & 255);
                        outBlue = applyDetail(baseColor & 255, source & 255);
                    }
                    int existing = pixels[index];
                    int red = lerp((existing >>> 16) & 255, outRed, alpha);
                    int green = lerp((existing >>> 8) & 255, outGreen, alpha);
                    int blue = lerp(existing & 255, outBlue, alpha);
                    pixels[index] = (existing & 0xff000000) | (red << 16)
                            | (green << 8) | blue;
                }
                // Releasing per layer keeps at most one layer's bitmaps alive. When scaleTo
                // returned the overlay itself, the first call recycles it and the second finds it
                // already gone from resources and does nothing.
                release(scaledOverlay, resources);
                release(overlay, resources);
                release(palette, resources);
            }

            // The blended ints go into a new bitmap so the eye cell can be drawn onto it with a
            // Canvas.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);

            if (eyeFrame >= 0) {
                // Draw the selected 64x64 atlas cell into the fixed eye region of the texture.
                Bitmap eyeAtlas = decode(specs.get(specIndex++)); resources.add(eyeAtlas);
                validateEyeAtlas(eyeAtlas);
                int columns = eyeAtlas.getWidth() / EYE_CELL_SIZE;
                int rows = eyeAtlas.getHeight() / EYE_CELL_SIZE;
                // A 512x256 atlas has 8 columns and 4 rows, so frames 0 to 31 are valid; frame 10
                // lies in column 2, row 1, at pixel offset (128, 64).
                if (eyeFrame >= columns * rows)
                    throw new IllegalArgumentException("eyeIndex is outside the atlas");
                Bitmap eyeCell = Bitmap.createBitmap(eyeAtlas, eyeFrame % columns
                        * EYE_CELL_SIZE, eyeFrame / columns * EYE_CELL_SIZE,
                        EYE_CELL_SIZE, EYE_CELL_SIZE);
                resources.add(eyeCell);
                Canvas canvas = new Canvas(result);
                Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The target rectangle scales with the output: on a 512x512 texture it spans
                // roughly x 400 to 501 and y 403 to 504, so the cell is enlarged with bitmap
                // filtering.
                canvas.drawBitmap(eyeCell, new Rect(0, 0, eyeCell.getWidth(),
                        eyeCell.getHeight()), new RectF(width * 0.78125f, height * 0.78711f,
                        width * 0.97852f, height * 0.98437f), painter);
                painter.setAlpha(255);
            }
            // Restore the composed alpha, which drawing on the canvas may have altered.
            int[] finalPixels = new int[pixelCount];
            result.getPixels(finalPixels, 0, width, 0, 0, width, height);
            for (int index = 0; index < pixelCount; ++index) {
                // Combines the drawn RGB with the alpha computed before drawing, so output alpha
                // always equals the base image's alpha.
                finalPixels[index] = (finalPixels[index] & 0x00ffffff)
                        | (pixels[index] & 0xff000000);
            }
            result.setPixels(finalPixels, 0, width, 0, 0, width, height);
            writePngAtomically(result, output);
        } finally {
            // result is never added to resources, so it is recycled separately.
            if (result != null && !result.isRecycled()) result.recycle();
            for (Bitmap bitmap : resources) if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    /** Checks that the hair base is a readable image and the palette is 64x64. */
    public static void validateHairPrimary(File base, File palette) throws IOException {
        // Only the palette size is checked strictly; the base just has to pass the general file
        // and dimension limits.
        readSpec(base);
        ImageSpec paletteSpec = readSpec(palette);
        if (paletteSpec.width != 64 || paletteSpec.height != 64)
            throw new IOException("Expected the verified 64x64 hair palette");
    }

    /** Recolors hair by mapping each pixel's brightest channel onto the chosen palette row. */
    public static void composeHairPrimary(File base, File palette, int primary, File output)
            throws IOException {
        // Rows above 63 are rejected here, matching the 64-row palette that validateHairPrimary
        // enforces.
        if (primary < 0 || primary > 63) throw new IllegalArgumentException("Hair row");
        File canonicalOutput = output.getCanonicalFile();
        if (canonicalOutput.equals(base.getCanonicalFile())
                || canonicalOutput.equals(palette.getCanonicalFile()))
            throw new IOException("Hair output must not overwrite its source assets");
        // Runs after the alias check and before any decode; decodeHair later compares each decoded
        // size with a fresh header read.
        validateHairPrimary(base, palette);
        Bitmap source = null, rampBitmap = null, result = null;
        try {
            source = decodeHair(readSpec(base)); rampBitmap = decodeHair(readSpec(palette));
            int width = source.getWidth(), height = source.getHeight();
            int[] pixels = new int[width * height]; int[] ramp = new int[64];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            // Copies only the chosen row, which is why the ramp is indexed as row 0 below.
            rampBitmap.getPixels(ramp, 0, 64, 0, primary, 64, 1);
            // Maps 0..255 onto the 0..63 ramp.
            final float rangeScale = 0.24705882f;
            for (int i = 0; i < pixels.length; i++) {
                int rgb = pixels[i];
                // Brightness is the largest channel: 255 maps to 63.0, and 128 maps to about
                // 31.62, blending ramp entries 31 and 32 by 0.62.
                int value = Math.max(rgb >>> 16 & 255, Math.max(rgb >>> 8 & 255, rgb & 255));
                float range = Math.max(0f, Math.min(63f, value * rangeScale));
                int left = (int) range, right = Math.min(left + 1, 63); float blend = range - left;
                int red = rampChannel(ramp, 64, 0, left, right, blend, 16);
                int green = rampChannel(ramp, 64, 0, left, right, blend, 8);
                int blue = rampChannel(ramp, 64, 0, left, right, blend, 0);
                // Source alpha is carried over unchanged.
                pixels[i] = (rgb & 0xff000000) | (red << 16) | (green << 8) | blue;
            }
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Marked not premultiplied so the straight ARGB ints written next are stored as given.
            result.setPremultiplied(false);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            writePngAtomically(result, output);
        } finally {
            if (result != null && !result.isRecycled()) result.recycle();
            if (rampBitmap != null && !rampBitmap.isRecycled()) rampBitmap.recycle();
            if (source != null && !source.isRecycled()) source.recycle();
        }
    }

    /**
     * Decodes a hair asset without scaling or premultiplication. A size differing from the header,
     * or a config other than ARGB_8888, recycles the bitmap and fails instead of converting.
     */
    private static Bitmap decodeHair(ImageSpec spec) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false; options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(spec.file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("Could not decode hair asset");
        if (bitmap.getWidth() != spec.width || bitmap.getHeight() != spec.height
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap.recycle(); throw new IOException("Hair image changed or has unsupported config");
        }
        return bitmap;
    }

    /**
     * Checks a file by length and header only: inJustDecodeBounds fills outWidth and outHeight
     * without allocating pixels, and an unrecognised format leaves them nonpositive, so it is
     * rejected below.
     */
    private static ImageSpec readSpec(File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("image file is missing");
        long length = file.length();
        if (length <= 0L || length > MAX_FILE_BYTES)
            throw new IOException("image file must be between 1 byte and 8 MiB");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The product is computed as long so width times height cannot overflow.
        if (options.outWidth <= 0 || options.outHeight <= 0
                || options.outWidth > MAX_DIMENSION || options.outHeight > MAX_DIMENSION
                || (long) options.outWidth * options.outHeight > MAX_PIXELS)
            throw new IOException("image dimensions exceed compositor limits");
        return new ImageSpec(file, options.outWidth, options.outHeight);
    }

    private static Bitmap decode(ImageSpec spec) throws IOException { return decode(spec, false); }

    /**
     * Cache keyed by path, length, modification time and decode mode, so a rewritten file with a
     * new size or timestamp misses, and premultiplied and straight decodes of one file stay apart.
     */
    private static Bitmap decode(ImageSpec spec, boolean preserveRgba) throws IOException {
        // Callers always receive a mutable copy; the cached bitmap itself is never handed out.
        String key = spec.file.getPath() + "|" + spec.file.length() + "|"
                + spec.file.lastModified() + "|" + preserveRgba;
        synchronized (DECODED) {
            Bitmap cached = DECODED.get(key);
            if (cached != null && !cached.isRecycled()) {
                // Copying under the lock keeps the cached bitmap from being evicted mid-copy; if
                // the copy fails, control falls through to a fresh decode.
                Bitmap copy = cached.copy(Bitmap.Config.ARGB_8888, true);
                if (copy != null) {
                    // Carries the cached premultiplication state onto the copy; a runtime failure
                    // here is ignored and the copy is returned as is.
                    try { copy.setPremultiplied(cached.isPremultiplied()); }
                    catch (RuntimeException ignored) {}
                    return copy;
                }
            }
        }
        Bitmap decoded = decodeUncached(spec, preserveRgba);
        // On a miss the cache keeps its own mutable copy and the caller gets the fresh decode, so
        // recycling by the caller never touches a cached entry.
        Bitmap cached = decoded.copy(Bitmap.Config.ARGB_8888, true);
        if (cached != null) synchronized (DECODED) {
            try { cached.setPremultiplied(decoded.isPremultiplied()); }
            catch (RuntimeException ignored) {}
            Bitmap previous = DECODED.put(key, cached);
            decodedBytes += cached.getByteCount() - (previous == null ? 0 : previous.getByteCount());
            // Removes least recently used entries until the byte total is back within 48 MiB;
            // readSpec limits one bitmap to 2048x2048x4 bytes, 16 MiB, well under that budget.
            Iterator<Map.Entry<String, Bitmap>> iterator = DECODED.entrySet().iterator();
            while (decodedBytes > MAX_CACHED_DECODED_ARGB_BYTES && iterator.hasNext()) {
                Map.Entry<String, Bitmap> eldest = iterator.next();
                decodedBytes -= eldest.getValue().getByteCount(); iterator.remove();
            }
        }
        return decoded;
    }

    /**
     * Decodes to ARGB_8888 without density scaling and compares the size with the earlier header
     * read, so a file replaced in between is detected.
     */
    private static Bitmap decodeUncached(ImageSpec spec, boolean preserveRgba)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        // Keep straight (unpremultiplied) alpha when the exact RGBA values are needed.
        if (preserveRgba) options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(spec.file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("could not decode image: " + spec.file.getName());
        if (bitmap.getWidth() != spec.width || bitmap.getHeight() != spec.height) {
            bitmap.recycle(); throw new IOException("image dimensions changed while composing");
        }
        // The composer reads pixels as ARGB_8888, so convert any other decoded config.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // Other configs are converted to an immutable ARGB_8888 copy; the composer only reads
            // its pixels or copies it.
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
            if (copy == null) throw new IOException("could not convert image to ARGB_8888");
            return copy;
        }
        return bitmap;
    }

    /**
     * Bitmap.createScaledBitmap may return the source itself, so only a distinct result is added
     * to resources.
     */
    private static Bitmap scaleTo(Bitmap source, int width, int height, Set<Bitmap> resources) {
        if (source.getWidth() == width && source.getHeight() == height) return source;
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) resources.add(scaled);
        return scaled;
    }

    /**
     * Recycles only a bitmap still tracked in resources, so releasing null or releasing the same
     * bitmap twice does nothing.
     */
    private static void release(Bitmap bitmap, Set<Bitmap> resources) {
        if (bitmap != null && resources.remove(bitmap) && !bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * Needs whole 64-pixel multiples, at least one cell each way and at most 32 cells: 512x256
     * gives 32 and passes, 512x512 gives 64 and fails.
     */
    private static void validateEyeAtlas(Bitmap atlas) throws IOException {
        int width = atlas.getWidth(), height = atlas.getHeight();
        if (width < EYE_CELL_SIZE || height < EYE_CELL_SIZE
                || width % EYE_CELL_SIZE != 0 || height % EYE_CELL_SIZE != 0)
            throw new IOException("eye atlas dimensions must be multiples of 64");
        if ((long) (width / EYE_CELL_SIZE) * (height / EYE_CELL_SIZE) > MAX_EYE_COLORS)
            throw new IOException("eye atlas may contain at most 32 cells");
    }

    /**
     * Commits through AtomicFile, then checks that no .bak or .new sibling remains, that the
     * length matches, and that the bytes read back are identical; a mismatch throws after the
     * output has already been replaced.
     */
    private static void writePngAtomically(Bitmap bitmap, File output) throws IOException {
        File parent = output.getAbsoluteFile().getParentFile();
        // Creates missing parent directories and fails if the parent is not a directory and cannot
        // be made one.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("output directory is unavailable");

        /* Encode into memory, bounded to 8 MiB, so the bytes written through AtomicFile can be
         * compared against the committed file afterwards. */
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        OutputStream bounded = new OutputStream() {
            // Single-byte writes stop once 8 MiB are buffered.
            @Override public void write(int value) throws IOException {
                if (encoded.size() >= MAX_FILE_BYTES) throw new IOException("PNG exceeds 8 MiB");
                encoded.write(value);
            }
            @Override public void write(byte[] buffer, int offset, int count) throws IOException {
                // Compares count with the room left instead of adding, so a large count cannot
                // overflow the sum.
                if (count > MAX_FILE_BYTES - encoded.size())
                    throw new IOException("PNG exceeds 8 MiB");
                encoded.write(buffer, offset, count);
            }
        };
        // A compression failure, an overflow from the bounded stream, or an empty result all abort
        // before the output file is touched.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bounded))
            throw new IOException("PNG compression failed");
        byte[] bytes = encoded.toByteArray();
        if (bytes.length == 0) throw new IOException("Empty PNG");

        AtomicFile atomic = new AtomicFile(output);
        FileOutputStream stream = null;
        boolean started = false;
        try {
            // started stays true until finishWrite returns, so an exception from writing or
            // syncing makes the finally block call failWrite and keep the previous output.
            stream = atomic.startWrite();
            started = true;
            stream.write(bytes);
            // Syncs the descriptor so the bytes reach storage before finishWrite commits them.
            stream.getFD().sync();
            atomic.finishWrite(stream);
            started = false;
        } finally {
            if (started && stream != null) atomic.failWrite(stream);
        }
        if (new File(output.getPath() + ".bak").exists()
                || new File(output.getPath() + ".new").exists()
                || output.length() != bytes.length)
            throw new IOException("PNG commit could not be verified");
        try (FileInputStream verified = new FileInputStream(output)) {
            byte[] buffer = new byte[8192];
            int total = 0, read;
            while ((read = verified.read(buffer)) != -1) {
                // Bounds the comparison index, so a file longer than the encoded bytes fails
                // before bytes is indexed past its end.
                if (read > bytes.length - total) throw new IOException("PNG changed during verification");
                for (int i = 0; i < read; i++) if (buffer[i] != bytes[total + i])
                    throw new IOException("PNG commit differs from composition");
                total += read;
            }
            // Catches a shorter file whose bytes matched so far.
            if (total != bytes.length) throw new IOException("Truncated PNG commit");
        }
    }

    /**
     * Only negative rows are rejected; the upper bound depends on the palette height and is
     * checked once the palette is decoded.
     */
    private static void validateColor(int color, String field) {
        if (color < 0) throw new IllegalArgumentException(field
                + " must be a nonnegative palette row");
    }

    /**
     * True for every value except NaN and the two infinities.
     */
    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Linear interpolation, rounded and clamped to 0..255: dest 100, source 200 and alpha 0.5 give
     * 150; alpha 0 returns dest and alpha 1 returns source.
     */
    private static int lerp(int dest, int source, float alpha) {
        return clampByte(Math.round(dest + (source - dest) * alpha));
    }

    /**
     * Interpolates one channel, chosen by shift 16, 8 or 0, between two ramp entries of a row; row
     * 3 of a 64-wide palette starts at index 192.
     */
    private static int rampChannel(int[] palette, int paletteWidth, int row, int left,
                                   int right, float alpha, int shift) {
        int rowOffset = row * paletteWidth;
        return lerp(palette[rowOffset + left] >>> shift & 255,
                palette[rowOffset + right] >>> shift & 255, alpha);
    }

    private static int multiply255(int a, int b) { return (a * b + 127) / 255; }

    /**
     * A base channel below 127.5 is scaled by twice the decal, a brighter one is screened. Decal
     * 128 leaves the base nearly unchanged (base 100 stays 100); base 200 with decal 64 gives
     * 255-55*2*0.749 ≈ 173.
     */
    private static int applyDetail(int baseChannel, int decalChannel) {
        float decal = decalChannel / 255.0f;
        if (baseChannel < 127.5f)
            return clampByte(Math.round(baseChannel * 2.0f * decal));
        return clampByte(Math.round(255.0f - (255 - baseChannel)
                * 2.0f * (1.0f - decal)));
    }

    /**
     * Clamps a rounded channel value into the byte range 0..255.
     */
    private static int clampByte(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }
}
