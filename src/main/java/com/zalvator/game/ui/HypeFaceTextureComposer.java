/*
 * Blends a base texture with ordered overlay layers on the CPU, can draw one eye-atlas cell, and
 * writes the result as a PNG; a second path recolors a hair texture from one palette row.
 * composeInternal checks every input up front through readSpec, then decodes each one through
 * decode, which shares a static, size-bounded cache guarded by locking DECODED. Layers are folded
 * one at a time into a single ARGB int array taken from the base. Every bitmap decoded or created
 * during a call is tracked and recycled before the call returns. Output is encoded in memory,
 * committed through AtomicFile, and then read back and compared byte for byte.
 */
package com.zalvator.game.ui;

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
 * CPU compositor for face, body and hair textures, written out as ordinary PNG files.
 *
 * <p>The immutable base is only read; outputs may never overwrite any of the inputs.
 */
public final class HypeFaceTextureComposer {

    /**
     * Describes one overlay, which is validated only in composeInternal and not here. mode must be
     * "tinted", "authored" or "detail"; primary and secondary are palette row indices, used only
     * by tinted layers; paletteOrNull is required only for tinted layers.
     */
    public static final class Layer {
        public final File texture;
        public final File paletteOrNull;
        public final int primary;
        public final int secondary;
        public final float opacity;
        public final String mode;

        public Layer(File texture, File paletteOrNull, int primary, int secondary,
                     float opacity, String mode) {
            this.texture = texture;
            this.paletteOrNull = paletteOrNull;
            this.primary = primary;
            this.secondary = secondary;
            this.opacity = opacity;
            this.mode = mode;
        }
    }

    private static final int MAX_DIMENSION = 2048;
    /**
     * This equals 2048 × 2048, so a square image at MAX_DIMENSION sits exactly on the pixel limit,
     * and any other shape is held by both bounds.
     */
    private static final long MAX_PIXELS = 4L * 1024L * 1024L;
    /**
     * The eye atlas is cut into 64×64 cells, and at most 32 of them are allowed, which matches the
     * eyeColor range of [-1, 31].
     */
    private static final int MAX_EYE_COLORS = 32;
    private static final int EYE_CELL_SIZE = 64;
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /**
     * Measured with getByteCount, so at 4 bytes per ARGB_8888 pixel the cache holds three
     * 2048×2048 copies (16 MiB each); adding a fourth triggers eviction.
     */
    private static final long DECODE_CACHE_MAX_BYTES = 48L * 1024L * 1024L;
    /** Access-ordered decode cache, keyed by path, length, modification time and mode. */
    private static final LinkedHashMap<String, Bitmap> DECODED =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Running total of getByteCount over the cached bitmaps; it is changed only while holding the
     * DECODED lock.
     */
    private static long decodedBytes;

    private HypeFaceTextureComposer() {
    }

    /**
     * Uses the default premultiplied decode and does not require an opaque base; passing eyeColor
     * -1 skips the eye atlas.
     */
    public static void compose(File baseAlbedo, List<Layer> layers, File eyeRgba,
                               int eyeColor, File outputPng) throws IOException {
        composeInternal(baseAlbedo, layers, eyeRgba, eyeColor, outputPng, false);
    }

    /** Composites onto an opaque base decoded without premultiplication, keeping its alpha. */
    public static void composePreservingRGBA(File baseAlbedo, List<Layer> layers,
                                             File outputPng) throws IOException {
        composeInternal(baseAlbedo, layers, null, -1, outputPng, true);
    }

    /** Like {@link #composePreservingRGBA}, additionally drawing one eye atlas cell. */
    public static void composeHeadPreservingRGBA(File baseAlbedo, List<Layer> layers,
                                                 File eyeRgba, int eyeColor,
                                                 File outputPng) throws IOException {
        composeInternal(baseAlbedo, layers, eyeRgba, eyeColor, outputPng, true);
    }

    /**
     * Every check and every readSpec call runs before any pixels are decoded, so a bad argument or
     * file fails without allocating bitmaps.
     */
    private static void composeInternal(File baseAlbedo, List<Layer> layers, File eyeRgba,
                                        int eyeColor, File outputPng,
                                        boolean preserveRgba) throws IOException {
        if (baseAlbedo == null || layers == null || outputPng == null ||
                layers.size() > 13) {
            throw new IllegalArgumentException(
                    "base, layers, and output are required");
        }
        // -1 means no eye cell is drawn; 0 to 31 selects a cell, and is also checked later against
        // the atlas's real cell count.
        if (eyeColor < -1 || eyeColor >= MAX_EYE_COLORS) {
            throw new IllegalArgumentException("eyeIndex must be in [-1, 31]");
        }
        // Paths are compared in canonical form, so relative paths or ".." segments that point at
        // an input still count as overwriting it.
        File canonicalOutput = outputPng.getCanonicalFile();
        if (canonicalOutput.equals(baseAlbedo.getCanonicalFile())) {
            throw new IOException("Output must not overwrite the immutable base");
        }
        for (Layer layer : layers) {
            if (layer != null && ((layer.texture != null &&
                            canonicalOutput.equals(layer.texture.getCanonicalFile())) ||
                    (layer.paletteOrNull != null &&
                            canonicalOutput.equals(layer.paletteOrNull.getCanonicalFile())))) {
                throw new IOException("Output must not overwrite a composition asset");
            }
        }
        if (eyeRgba != null && canonicalOutput.equals(eyeRgba.getCanonicalFile())) {
            throw new IOException("Output must not overwrite the eye atlas");
        }
        // specs is ordered as the base, then for each layer its texture followed by its palette
        // when tinted, then the eye atlas; the decode loop reads them back with specIndex in
        // exactly this order.
        List<ImageSpec> specs = new ArrayList<>();
        specs.add(readSpec(baseAlbedo));
        for (Layer layer : layers) {
            if (layer == null || layer.texture == null) {
                throw new IllegalArgumentException("layer and layer.texture are required");
            }
            validateColor(layer.primary, "primary");
            validateColor(layer.secondary, "secondary");
            // isFinite rejects NaN, which would otherwise pass both range comparisons.
            if (!isFinite(layer.opacity) || layer.opacity < 0f
                    || layer.opacity > 1f) {
                throw new IllegalArgumentException(
                        "opacity must be finite and in [0, 1]");
            }
            if (!"tinted".equals(layer.mode) && !"authored".equals(layer.mode)
                    && !"detail".equals(layer.mode)) {
                throw new IllegalArgumentException("unsupported layer mode: " + layer.mode);
            }
            if ("tinted".equals(layer.mode) && layer.paletteOrNull == null) {
                throw new IllegalArgumentException("tinted layers require a palette");
            }
            specs.add(readSpec(layer.texture));
            if ("tinted".equals(layer.mode)) specs.add(readSpec(layer.paletteOrNull));
        }
        if (eyeColor >= 0) {
            if (eyeRgba == null) {
                throw new IllegalArgumentException(
                        "eyeAtlas is required when eyeIndex is nonnegative");
            }
            specs.add(readSpec(eyeRgba));
        }

        // Holds each bitmap created during this call so the finally block can recycle whatever was
        // not already released.
        Set<Bitmap> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        Bitmap output = null;
        try {
            Bitmap base = decode(specs.get(0), preserveRgba);
            owned.add(base);
            int width = base.getWidth();
            int height = base.getHeight();
            int pixelCount = width * height;
            int[] baseArgb = new int[pixelCount];
            base.getPixels(baseArgb, 0, width, 0, 0, width, height);
            // In the RGBA-preserving modes a single pixel with alpha below 255 rejects the whole
            // base.
            if (preserveRgba) {
                for (int i = 0; i < pixelCount; i++) {
                    if ((baseArgb[i] >>> 24) != 255) {
                        throw new IOException("Body composition requires an opaque base");
                    }
                }
            }
            // Index 0 is the base, so layer specs start at 1.
            int specIndex = 1;
            for (Layer layer : layers) {
                Bitmap texture = decode(specs.get(specIndex++), preserveRgba);
                owned.add(texture);
                Bitmap palette = null;
                if ("tinted".equals(layer.mode)) {
                    palette = decode(specs.get(specIndex++), preserveRgba);
                    owned.add(palette);
                }
                // The RGBA-preserving modes forbid resampling; otherwise scaleTo stretches the
                // overlay to the base size with filtering.
                if (preserveRgba
                        && (texture.getWidth() != width
                        || texture.getHeight() != height)) {
                    throw new IOException("Exact body overlays must match base dimensions");
                }
                Bitmap scaled = scaleTo(texture, width, height, owned);

                int[] layerArgb = new int[pixelCount];
                scaled.getPixels(layerArgb, 0, width, 0, 0, width, height);
                int paletteWidth = 0;
                int[] paletteArgb = null;
                if (palette != null) {
                    paletteWidth = palette.getWidth();
                    int paletteHeight = palette.getHeight();
                    // validateColor already ensured both rows are nonnegative, so this check
                    // completes the row bound against the palette's height.
                    if (layer.primary >= paletteHeight ||
                            layer.secondary >= paletteHeight) {
                        throw new IllegalArgumentException("Palette row out of range");
                    }
                    paletteArgb = new int[paletteWidth * paletteHeight];
                    palette.getPixels(paletteArgb, 0, paletteWidth, 0, 0,
                            paletteWidth, paletteHeight);
                }
                for (int pixel = 0; pixel < pixelCount; pixel++) {
                    int overlay = layerArgb[pixel];
                    float source;
                    // Detail layers ignore overlay alpha. Other modes scale opacity by it, so
                    // opacity 0.5 with alpha 128 gives a weight of about 0.251.
                    if ("detail".equals(layer.mode)) {
                        source = layer.opacity;
                    } else {
                        int overlayAlpha = (overlay >>> 24) & 0xFF;
                        source = layer.opacity * (overlayAlpha / 255f);
                    }
                    // A zero weight leaves the base pixel untouched and skips the color work.
                    if (source <= 0f) continue;
                    int or;
                    int og;
                    int ob;
                    if ("tinted".equals(layer.mode)) {
                        // Green selects a sample position along the palette row. With paletteWidth
                        // 64 and green 128, x is about 31.63, so x0 = 31, x1 = 32 and t is about
                        // 0.63. Green 0 clamps x to 0, and green 255 gives 63.5, which clamps to
                        // 63.
                        float x = (((overlay >>> 8) & 0xFF) / 255f)
                                * paletteWidth - 0.5f;
                        if (x < 0f) x = 0f;
                        else if (x > paletteWidth - 1) x = paletteWidth - 1;
                        int x0 = (int) x;
                        int x1 = Math.min(x0 + 1, paletteWidth - 1);
                        float t = x - x0;
                        // Red blends between the two ramps: 0 yields the primary row's color and
                        // 255 the secondary row's.
                        float strength = ((overlay >>> 16) & 0xFF) / 255f;
                        if (layer.primary >= palette.getHeight() ||
                                layer.secondary >= palette.getHeight()) {
                            throw new IllegalArgumentException("Palette row out of range");
                        }
                        or = lerp(rampChannel(paletteArgb, paletteWidth, layer.primary,
                                x0, x1, t, 16), rampChannel(paletteArgb,
                                paletteWidth, layer.secondary, x0, x1, t, 16),
                                strength);
                        og = lerp(rampChannel(paletteArgb, paletteWidth, layer.primary,
                                x0, x1, t, 8), rampChannel(paletteArgb,
                                paletteWidth, layer.secondary, x0, x1, t, 8),
                                strength);
                        ob = lerp(rampChannel(paletteArgb, paletteWidth, layer.primary,
                                x0, x1, t, 0), rampChannel(paletteArgb,
                                paletteWidth, layer.secondary, x0, x1, t, 0), strength);
                    } else if ("authored".equals(layer.mode)) {
                        or = (overlay >>> 16) & 0xFF;
                        og = (overlay >>> 8) & 0xFF;
                        ob = overlay & 0xFF;
                    } else {
                        int base32 = baseArgb[pixel];
                        or = applyDetail((base32 >>> 16) & 0xFF, (overlay >>> 16) & 0xFF);
                        og = applyDetail((base32 >>> 8) & 0xFF, (overlay >>> 8) & 0xFF);
                        ob = applyDetail(base32 & 0xFF, overlay & 0xFF);
                    }

                    // Moves the base toward the chosen color by the weight, keeping the base
                    // alpha. For example, base red 200, target 100 and weight 0.25 give 175. Later
                    // layers read this updated value.
                    int base32 = baseArgb[pixel];
                    int br = lerp((base32 >>> 16) & 0xFF, or, source);
                    int bg = lerp((base32 >>> 8) & 0xFF, og, source);
                    int bb = lerp(base32 & 0xFF, ob, source);
                    baseArgb[pixel] = (base32 & 0xFF000000) | (br << 16)
                            | (bg << 8) | bb;
                }
                // Frees this layer's bitmaps before decoding the next layer. When scaleTo returned
                // the texture itself, it appears twice here, but the second remove returns false,
                // so it is recycled only once.
                for (Bitmap owned32 : new Bitmap[]{scaled, texture, palette}) {
                    if (owned32 != null && owned.remove(owned32)
                            && !owned32.isRecycled()) owned32.recycle();
                }
            }

            // output is not added to owned; the finally block recycles it separately.
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(baseArgb, 0, width, 0, 0, width, height);
            if (eyeColor >= 0) {
                // The eye atlas always uses the premultiplied decode, whatever preserveRgba is.
                Bitmap eye = decode(specs.get(specIndex));
                owned.add(eye);
                validateEyeAtlas(eye);
                // Cells are numbered row by row. A 256×128 atlas has 4 columns and 2 rows, so
                // eyeColor 5 takes the cell at x = 64, y = 64.
                int columns = eye.getWidth() / EYE_CELL_SIZE;
                int rows = eye.getHeight() / EYE_CELL_SIZE;
                if (eyeColor >= (long) columns * rows) {
                    throw new IllegalArgumentException("eyeIndex is outside the atlas");
                }
                // createBitmap returns a 64×64 cell that is tracked for recycling like every other
                // bitmap in this call.
                Bitmap cell = Bitmap.createBitmap(eye,
                        (eyeColor % columns) * EYE_CELL_SIZE,
                        (eyeColor / columns) * EYE_CELL_SIZE,
                        EYE_CELL_SIZE, EYE_CELL_SIZE);
                owned.add(cell);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The cell is scaled with filtering into a fixed fractional rectangle; for a width
                // of 1024 it spans x from 800 to about 1002.
                canvas.drawBitmap(cell, new Rect(0, 0, cell.getWidth(), cell.getHeight()),
                        new RectF(width * 0.78125f, height * 0.78711f,
                                width * 0.97852f, height * 0.98437f), paint);
                paint.setAlpha(255);
            }
            // Reads back the drawn pixels so that only RGB changes from the eye drawing are kept.
            int[] outputArgb = new int[pixelCount];
            output.getPixels(outputArgb, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixelCount; i++) {
                // Eye compositing must not flatten the body payload's explicit alpha.
                outputArgb[i] = (baseArgb[i] & 0xFF000000) | (outputArgb[i] & 0x00FFFFFF);
            }
            output.setPixels(outputArgb, 0, width, 0, 0, width, height);
            writePngAtomically(output, outputPng);
        } finally {
            // Runs on success and failure alike, so no bitmap created in this call outlives it.
            if (output != null && !output.isRecycled()) output.recycle();
            for (Bitmap bitmap : owned) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        }
    }

    /** Checks that the hair texture is readable and the palette is 64x64. */
    public static void validateHairPrimary(File hair, File palette) throws IOException {
        // readSpec throws if the hair image is missing, empty, too large or has out-of-range
        // dimensions; its result is not otherwise used here.
        readSpec(hair);
        ImageSpec paletteSpec = readSpec(palette);
        if (paletteSpec.width != 64 || paletteSpec.height != 64) {
            throw new IOException("Expected the verified 64x64 hair palette");
        }
    }

    /** Recolors the hair texture from one palette row, indexed by each pixel's brightest channel. */
    public static void composeHairPrimary(File hair, File palette, int row,
                                          File outputPng) throws IOException {
        // The row must fall within the 64-row palette that validateHairPrimary requires.
        if (row < 0 || row > 63) throw new IllegalArgumentException("Hair row");
        File canonicalOutput = outputPng.getCanonicalFile();
        if (canonicalOutput.equals(hair.getCanonicalFile())
                || canonicalOutput.equals(palette.getCanonicalFile())) {
            throw new IOException("Hair output must not overwrite its source assets");
        }
        // validateHairPrimary runs only after the overwrite check, so output aliasing is rejected
        // before any file is read.
        validateHairPrimary(hair, palette);
        Bitmap hairBitmap = null;
        Bitmap paletteBitmap = null;
        Bitmap output = null;
        try {
            // Specs are read fresh so that decodeHair can compare the decoded size against them.
            hairBitmap = decodeHair(readSpec(hair));
            paletteBitmap = decodeHair(readSpec(palette));
            int width = hairBitmap.getWidth();
            int height = hairBitmap.getHeight();
            int[] hairArgb = new int[width * height];
            int[] paletteArgb = new int[64];
            hairBitmap.getPixels(hairArgb, 0, width, 0, 0, width, height);
            // Only the chosen row is copied, so rampChannel below indexes it as row 0 of a 64-wide
            // array.
            paletteBitmap.getPixels(paletteArgb, 0, 64, 0, row, 64, 1);
            for (int i = 0; i < hairArgb.length; i++) {
                int value = hairArgb[i];
                // The brightest channel is mapped onto 0 to 63. A pixel of (200, 50, 10) gives
                // about 49.41, so x0 = 49, x1 = 50 and t is about 0.41. Channel 255 gives exactly
                // 63, and x1 stays at 63.
                float lum = Math.max(((value >>> 16) & 0xFF),
                        Math.max(((value >>> 8) & 0xFF), value & 0xFF)) * (63f / 255f);
                lum = Math.max(0f, Math.min(63f, lum));
                int x0 = (int) lum;
                int x1 = Math.min(x0 + 1, 63);
                float t = lum - x0;
                int r = rampChannel(paletteArgb, 64, 0, x0, x1, t, 16);
                int g = rampChannel(paletteArgb, 64, 0, x0, x1, t, 8);
                int b = rampChannel(paletteArgb, 64, 0, x0, x1, t, 0);
                // Each hair pixel keeps its own alpha; only RGB comes from the palette.
                hairArgb[i] = (value & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Marked unpremultiplied before setPixels, so the recolored RGB is stored as written
            // next to its alpha instead of being scaled by it.
            output.setPremultiplied(false);
            output.setPixels(hairArgb, 0, width, 0, 0, width, height);
            writePngAtomically(output, outputPng);
        } finally {
            for (Bitmap bitmap : new Bitmap[]{hairBitmap, paletteBitmap, output}) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        }
    }

    /**
     * Unlike decode, this bypasses the cache and rejects any config other than ARGB_8888 instead
     * of converting it. A bitmap from HypeTexdbAssets.sourceBitmap is returned without the size
     * check.
     */
    private static Bitmap decodeHair(ImageSpec spec) throws IOException {
        Bitmap sourceBackedHair = HypeTexdbAssets.sourceBitmap(spec.file, false);
        if (sourceBackedHair != null) return sourceBackedHair;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(spec.file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("Could not decode hair asset");
        if (bitmap.getWidth() != spec.width || bitmap.getHeight() != spec.height
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap.recycle();
            throw new IOException("Hair image changed or has unsupported config");
        }
        return bitmap;
    }

    /**
     * Files that HypeTexdbAssets recognizes take their dimensions from the asset record and skip
     * the file checks below. Other files must be 1 byte to 8 MiB, with each side at most 2048 and
     * at most 4,194,304 pixels; for example, 2048×2048 passes and 2048×2049 fails.
     */
    private static ImageSpec readSpec(File file) throws IOException {
        HypeTexdbAssets level = file == null ? null : HypeTexdbAssets.forFile(file);
        HypeTexdbAssets.Asset asset = level == null ? null : level.asset(file);
        if (asset != null) {
            return new ImageSpec(file, asset.sourceWidth, asset.sourceHeight);
        }
        if (file == null || !file.isFile()) {
            throw new IOException("image file is missing");
        }
        long len = file.length();
        if (len <= 0L || len > MAX_FILE_BYTES) {
            throw new IOException("image file must be between 1 byte and 8 MiB");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
        // non-positive results are rejected as unreadable.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0
                || options.outWidth > MAX_DIMENSION
                || options.outHeight > MAX_DIMENSION
                || (long) options.outWidth * options.outHeight > MAX_PIXELS) {
            throw new IOException("image dimensions exceed compositor limits");
        }
        return new ImageSpec(file, options.outWidth, options.outHeight);
    }

    /**
     * Dimensions recorded when inputs are checked; the decoders compare against them to catch a
     * file that changed before it was decoded.
     */
    private static final class ImageSpec {
        final File file;
        final int width;
        final int height;

        ImageSpec(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }
    }

    /** Cache hits return an owned mutable copy so callers cannot mutate the cache. */
    private static Bitmap decode(ImageSpec spec) throws IOException {
        // Premultiplied default, used for the eye atlas.
        return decode(spec, false);
    }

    /**
     * The key includes length and modification time, so a rewritten file misses the cache, and it
     * includes the mode, so premultiplied and unpremultiplied decodes never share an entry. On a
     * miss the caller receives the freshly decoded bitmap and owns it, while a separate copy goes
     * into the cache. Cached bitmaps are never handed out directly.
     */
    private static Bitmap decode(ImageSpec spec, boolean preserveRgba) throws IOException {
        String key = spec.file.getPath() + "|" + spec.file.length() + "|"
                + spec.file.lastModified() + "|" + preserveRgba;
        synchronized (DECODED) {
            Bitmap cached = DECODED.get(key);
            if (cached != null && !cached.isRecycled()) {
                Bitmap copy = cached.copy(Bitmap.Config.ARGB_8888, true);
                if (copy != null) {
                    try {
                        copy.setPremultiplied(cached.isPremultiplied());
                    } catch (RuntimeException ignored) {
                        // Some bitmaps reject this; the copy is used as is.
                    }
                    return copy;
                }
            }
        }
        // Decoding happens outside the lock, so a slow decode does not block cache hits on other
        // threads.
        Bitmap decoded = decodeUncached(spec, preserveRgba);
        Bitmap immutable = decoded.copy(Bitmap.Config.ARGB_8888, true);
        if (immutable != null) {
            synchronized (DECODED) {
                // Keep the cached copy's premultiplication state in line with the decode.
                try {
                    immutable.setPremultiplied(decoded.isPremultiplied());
                } catch (RuntimeException ignored) {
                    // Some bitmaps reject this; the copy is cached as is.
                }
                Bitmap previous = DECODED.put(key, immutable);
                if (previous != null) decodedBytes -= previous.getByteCount();
                decodedBytes += immutable.getByteCount();
                // DECODED is access-ordered, so iteration starts at the least recently used entry.
                // Entries are dropped from that end until the total is back within 48 MiB.
                Iterator<Map.Entry<String, Bitmap>> eldest = DECODED.entrySet().iterator();
                while (decodedBytes > DECODE_CACHE_MAX_BYTES && eldest.hasNext()) {
                    Map.Entry<String, Bitmap> evicted = eldest.next();
                    decodedBytes -= evicted.getValue().getByteCount();
                    eldest.remove();
                }
            }
        }
        return decoded;
    }

    private static Bitmap decodeUncached(ImageSpec spec,
                                         boolean preserveRgba) throws IOException {
        // The second argument is true for premultiplied decodes. A non-null result is used as is,
        // without the size or config checks below.
        Bitmap level = HypeTexdbAssets.sourceBitmap(spec.file, !preserveRgba);
        if (level != null) return level;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Turning off density scaling keeps the decoded size equal to the file's pixel size, which
        // the dimension check depends on.
        o.inScaled = false;
        // In the RGBA-preserving modes, RGB is kept unpremultiplied so that later blending sees
        // the stored color values.
        if (preserveRgba) o.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(spec.file.getAbsolutePath(), o);
        if (bitmap == null) {
            throw new IOException("could not decode image: " + spec.file.getName());
        }
        if (bitmap.getWidth() != spec.width || bitmap.getHeight() != spec.height) {
            bitmap.recycle();
            throw new IOException("image dimensions changed while composing");
        }
        // Any other decoded config is copied to ARGB_8888, because the blending code reads 8-bit
        // ARGB ints.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
            if (converted == null) {
                throw new IOException("could not convert image to ARGB_8888");
            }
            return converted;
        }
        return bitmap;
    }

    private static Bitmap scaleTo(Bitmap source, int width, int height,
                                  Set<Bitmap> owned) {
        if (source.getWidth() == width && source.getHeight() == height) return source;
        // Filtering is enabled, so overlays are resampled smoothly rather than by nearest
        // neighbour. The identity check keeps owned from holding the source twice.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) owned.add(scaled);
        return scaled;
    }

    /**
     * Checks only the lower bound; the upper bound depends on the palette height, which is checked
     * once the palette is decoded.
     */
    private static void validateColor(int color, String name) {
        if (color < 0) {
            throw new IllegalArgumentException(name + " must be a nonnegative palette row");
        }
    }

    /**
     * Both sides must be nonzero multiples of 64 and the grid must hold at most 32 cells. For
     * example, 512×256 (8×4 = 32) passes and 512×320 (8×5 = 40) fails.
     */
    private static void validateEyeAtlas(Bitmap atlas) throws IOException {
        int width = atlas.getWidth();
        int height = atlas.getHeight();
        if (width < EYE_CELL_SIZE || height < EYE_CELL_SIZE
                || width % EYE_CELL_SIZE != 0 || height % EYE_CELL_SIZE != 0) {
            throw new IOException("eye atlas dimensions must be multiples of "
                    + EYE_CELL_SIZE);
        }
        if ((long) (width / EYE_CELL_SIZE) * (height / EYE_CELL_SIZE)
                > MAX_EYE_COLORS) {
            throw new IOException("eye atlas may contain at most 32 cells");
        }
    }

    /**
     * The PNG is fully encoded in memory under an 8 MiB cap, committed with AtomicFile, then read
     * back and compared, so any mismatch is reported as an IOException.
     */
    private static void writePngAtomically(Bitmap bitmap, File output) throws IOException {
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("output directory is unavailable");
        }
        final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        OutputStream capped = new OutputStream() {
            @Override public void write(int value) throws IOException {
                // The single-byte path rejects the first byte beyond the cap; the array path
                // rejects a whole write that would cross it. For example, 100 bytes below the cap,
                // a 200-byte write fails.
                if (encoded.size() >= MAX_FILE_BYTES) {
                    throw new IOException("PNG exceeds 8 MiB");
                }
                encoded.write(value);
            }
            @Override public void write(byte[] buffer, int offset, int length)
                    throws IOException {
                if (length > MAX_FILE_BYTES - encoded.size()) {
                    throw new IOException("PNG exceeds 8 MiB");
                }
                encoded.write(buffer, offset, length);
            }
        };
        // PNG is lossless, so the quality value of 100 has no effect.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, capped)) {
            throw new IOException("PNG compression failed");
        }
        byte[] bytes = encoded.toByteArray();
        if (bytes.length == 0) throw new IOException("Empty PNG");
        // The encoded PNG is capped at 8 MiB above, before it is committed.
        AtomicFile atomic = new AtomicFile(output);
        FileOutputStream out = null;
        try {
            // The data is synced to disk before finishWrite commits it. On any failure failWrite
            // discards the partial write, and the throwable is rethrown unchanged.
            out = atomic.startWrite();
            out.write(bytes);
            out.getFD().sync();
            atomic.finishWrite(out);
        } catch (Throwable t) {
            if (out != null) atomic.failWrite(out);
            throw t;
        }
        File backup = new File(output.getPath() + ".bak");
        File replacement = new File(output.getPath() + ".new");
        // Leftover .bak or .new siblings, or a size that differs from the encoded bytes, mean the
        // commit cannot be confirmed.
        if (backup.exists() || replacement.exists() || output.length() != bytes.length) {
            throw new IOException("PNG commit could not be verified");
        }
        try (FileInputStream verifier = new FileInputStream(output)) {
            byte[] buffer = new byte[8192];
            int offset = 0;
            // Reads in 8 KiB chunks. A chunk longer than the remaining expected bytes means the
            // file grew; otherwise every byte must match the encoded PNG.
            for (int count; (count = verifier.read(buffer)) != -1; offset += count) {
                if (count > bytes.length - offset) {
                    throw new IOException("PNG changed during verification");
                }
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != bytes[offset + i]) {
                        throw new IOException("PNG commit differs from composition");
                    }
                }
            }
            // Catches a file that ended before all encoded bytes were seen.
            if (offset != bytes.length) throw new IOException("Truncated PNG commit");
        }
    }

    private static boolean isFinite(float value) {
        // Returns false for NaN and for both infinities.
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static int lerp(int a, int b, float t) {
        // Rounds to the nearest integer and clamps to a byte. For example, lerp(10, 20, 0.25) =
        // 12.5, which rounds to 13.
        return clampByte(Math.round(a + (b - a) * t));
    }

    private static int rampChannel(int[] palette, int width, int row, int x0,
                                   int x1, float t, int shift) {
        // The palette is a flat row-major array, and shift 16, 8 or 0 picks red, green or blue.
        // For example, width 64, row 2 and x0 31 read index 159.
        int base = row * width;
        return lerp((palette[base + x0] >>> shift) & 0xFF,
                (palette[base + x1] >>> shift) & 0xFF, t);
    }

    private static int multiply255(int a, int b) {
        return (a * b + 127) / 255;
    }

    /**
     * An overlay-style blend: a dark base is multiplied and a bright base is screened. With base
     * 100 and t = 128, the result stays 100, so mid gray leaves the base almost unchanged; with
     * base 200 and t = 255, it gives 255.
     */
    private static int applyDetail(int b, int t) {
        float texture = t / 255f;
        float result;
        if (b < 127.5f) result = 2f * b * texture;
        else result = 255f - 2f * (255f - b) * (1f - texture);
        return clampByte(Math.round(result));
    }

    private static int clampByte(int value) {
        // Limits rounded blend results to the 0 to 255 channel range before they are packed back
        // into ARGB.
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
