/*
 * Checks a fixed-size HAP head record and pinned base, atlas and mask images against SHA-256
 * digests, then paints one 64x64 atlas cell into a 101x101 region of a 512x512 opaque base and
 * writes the result as a new PNG. The file entry points read bounded inputs, pin the raw PNG
 * bytes, and decode them to straight RGBA or one-byte mask buffers. composeRgba then pins the
 * decoded buffers before applyVerifiedStage blends them. Output goes to a synced temporary file in
 * the target directory, is decoded again to confirm the pixels survived encoding, and is published
 * with a hard link that fails if the target exists.
 */
package com.zalvator.game.ui.female;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Verifies pinned female eye inputs and commits the composed eye-source PNG. */
public final class HypeFemaleEyeSourcePilot {

    /**
     * Each pin is the lowercase hex SHA-256 of an exact byte sequence, compared by string equality
     * in pin(). The PNG pins cover the encoded file bytes, while the RGBA and L pins cover the
     * decoded buffers, so both the container and the pixels must match.
     */
    private static final String HEAD_PROTECTED =
            "daefa62cb64085f7989d61da1edace3ae8cbf29efbca0b5fe02dda28de4da83d";
    private static final String BASE_PNG =
            "70167e82e71c40cd25f68f889d6f985331bf068bc9b2a7da894b6b236b411ce7";
    private static final String BASE_RGBA =
            "bf69458e1ab5835ff2c4525f26cd947c0a9a7a193bede2c06416c235ae380950";
    private static final String ATLAS_PNG =
            "0713592a4d6fa2392381a3a681f8cf5ab3a5d480c1fd035c118b2d98351a6a86";
    private static final String ATLAS_RGBA =
            "64660159b3e2ab819626c15c6b8236e90cc622fc962dad53678621e2d9b5d1a9";
    private static final String MASK_PNG =
            "1179586f6394c60d45a30e606ffdfc6f0b2c18d9f7e5303f9bd0792cce31c674";
    private static final String MASK_L =
            "bb465cb0cb22c56eb889b0f2dadf929bc66f23bc7f0d31bbb9f5fa4baf8abbde";

    /**
     * Test hook run with the final target path after the candidate is written and verified but
     * before the link; an exception here aborts the commit and the temporary file is still
     * deleted.
     */
    interface BeforeCommit {
        void run(File candidate) throws IOException;
    }

    private HypeFemaleEyeSourcePilot() {
    }

    private static void require(boolean ok, String d) throws IOException {
        if (!ok) throw new IOException(d);
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so the checked exception is turned
     * into an AssertionError instead of being declared.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Locale.ROOT keeps the digits ASCII regardless of device locale, and %02x gives lowercase
     * two-digit output to match the pin constants, e.g. byte -1 becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    private static void pin(byte[] bytes, String expected, String name)
            throws IOException {
        require(expected.equals(hex(digest().digest(bytes))), name + " pin mismatch");
    }

    private static void cell(int idx) throws IOException {
        // 32 cells matches the atlas layout used in applyVerifiedStage: a 512x256 atlas holds 8
        // columns by 4 rows of 64x64 cells.
        require(idx >= 0 && idx < 32, "sourceCellIndex outside0..31");
    }

    private static void head(byte[] bytes) throws IOException {
        // Null is rejected here too, which is how composeRgba's null head ends up as an
        // IOException.
        require(bytes != null && bytes.length == 98840, "head HAP length");
        // The header fields are read little-endian; bytes 0..3 must spell HAP2, and the ints at
        // offsets 4..20 plus the long at 24 must equal fixed values.
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        require(bytes[0] == 'H' && bytes[1] == 'A' && bytes[2] == 'P'
                        && bytes[3] == '2' && b.getInt(4) == 1
                        && b.getInt(8) == 1482 && b.getInt(12) == 2700
                        && b.getInt(16) == 1 && b.getInt(20) == 144
                        && b.getLong(24) == -8067588414878720877L,
                "female head HAP family/layout");
        // Only parts of the record are hashed: the first 176 bytes, the first 28 bytes of each of
        // 1482 records of 52 bytes starting at offset 200, and everything from offset 77240 to the
        // end. Bytes outside these ranges may differ without failing the check.
        MessageDigest d = digest();
        d.update(bytes, 0, 176);
        for (int i = 0; i < 1482; i++) d.update(bytes, 200 + i * 52, 28);
        d.update(bytes, 77240, bytes.length - 77240);
        require(HEAD_PROTECTED.equals(hex(d.digest())),
                "female head protected UV/material/skin");
    }

    /**
     * Bilinear sample of one 64x64 atlas cell at (cx, cy): each texel's byte offset is ((cy + y) *
     * 512 + cx + x) * 4. Channel 3 returns alpha scaled to 0..1, and channels 0..2 return colour
     * premultiplied by that texel's alpha on a 0..255 scale. Mixing premultiplied values keeps
     * transparent texels from bleeding colour.
     */
    private static double sample(byte[] a, int cx, int cy, int x0, int x1, int y0,
                                 int y1, double dx, double dy, int channel) {
        int r0 = (cy + y0) * 512 + cx, r1 = (cy + y1) * 512 + cx;
        int i00 = (r0 + x0) * 4, i01 = (r0 + x1) * 4;
        int i10 = (r1 + x0) * 4, i11 = (r1 + x1) * 4;
        double a00 = a[i00 + 3] & 255, a01 = a[i01 + 3] & 255;
        double a10 = a[i10 + 3] & 255, a11 = a[i11 + 3] & 255;
        double c00, c01, c10, c11;
        if (channel < 3) {
            c00 = (a[i00 + channel] & 255) * a00 / 255.0;
            c01 = (a[i01 + channel] & 255) * a01 / 255.0;
            c10 = (a[i10 + channel] & 255) * a10 / 255.0;
            c11 = (a[i11 + channel] & 255) * a11 / 255.0;
        } else {
            c00 = a00 / 255.0;
            c01 = a01 / 255.0;
            c10 = a10 / 255.0;
            c11 = a11 / 255.0;
        }
        // Blends horizontally by dx on both rows first, then vertically by dy.
        return mix(mix(c00, c01, dx), mix(c10, c11, dx), dy);
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Composes the atlas eye cell onto a copy of the pinned base RGBA. */
    public static byte[] composeRgba(byte[] head, byte[] baseRgba, byte[] atlasRgba,
                                     byte[] maskL, int idx) throws IOException {
        cell(idx);
        require(baseRgba != null && atlasRgba != null && maskL != null,
                "missing eye buffers");
        // Working on copies means a caller changing its arrays after the pins pass cannot alter
        // what gets composed.
        head = head == null ? null : head.clone();
        baseRgba = baseRgba.clone();
        atlasRgba = atlasRgba.clone();
        maskL = maskL.clone();
        head(head);
        // The lengths are 512*512*4 for the base, 512*256*4 for the atlas and 512*512 single bytes
        // for the mask.
        require(baseRgba.length == 1048576 && atlasRgba.length == 524288
                        && maskL.length == 262144,
                "eye buffer dimensions");
        pin(baseRgba, BASE_RGBA, "base RGBA");
        pin(atlasRgba, ATLAS_RGBA, "Guardian atlas RGBA");
        pin(maskL, MASK_L, "eye support mask");
        return applyVerifiedStage(baseRgba, atlasRgba, maskL, idx);
    }

    /**
     * The base comes from the stage and is not pinned; only its length is checked here, and
     * applyVerifiedStage still demands that every base pixel be opaque.
     */
    static byte[] composeTypedStage(byte[] head,
                                            HypeNativeHeadOverlayPack.FemaleCapture stage,
                                            byte[] atlasRgba, byte[] maskL, int idx)
            throws IOException {
        cell(idx); head(head);
        require(stage != null, "Missing typed female capture");
        atlasRgba = atlasRgba.clone(); maskL = maskL.clone();
        pin(atlasRgba, ATLAS_RGBA, "Guardian atlas RGBA");
        pin(maskL, MASK_L, "eye support mask");
        byte[] base = stage.composeRgba();
        require(base.length == 1048576, "Typed stage dimensions");
        return applyVerifiedStage(base, atlasRgba, maskL, idx);
    }

    private static byte[] applyVerifiedStage(byte[] baseRgba, byte[] atlasRgba,
                                             byte[] maskL, int idx) throws IOException {
        byte[] out = baseRgba.clone();
        // Cell origin in atlas pixels, e.g. idx 10 gives cx = 2*64 = 128 and cy = 1*64 = 64.
        int cx = (idx % 8) * 64, cy = (idx / 8) * 64;
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) {
            int p = y * 512 + x, o = p * 4;
            // Opacity is checked for every pixel, including unmasked ones, so the output alpha
            // copied from the base is always 255.
            require((baseRgba[o + 3] & 255) == 255, "opaque female base required");
            int mask = maskL[p] & 255;
            if (mask == 0) continue;
            // Mask texels outside the eye source rectangle are rejected,
            // never silently skipped.
            require(mask == 255 && x >= 400 && x < 501 && y >= 403 && y < 504,
                    "invalid eye support texel");
            // Maps the 101-pixel span onto 64 texels using pixel centres: x = 450 gives
            // (50.5*64)/101 - 0.5 = 31.5, so x0 = 31, x1 = 32 and dx = 0.5. Near the edges the
            // value is clamped, so x = 400 becomes 0 and x = 500 becomes 63.
            double u = Math.max(0, Math.min(63, ((x - 400 + .5) * 64.0)
                    / 101.0 - .5));
            double v = Math.max(0, Math.min(63, ((y - 403 + .5) * 64.0)
                    / 101.0 - .5));
            int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
            // x1 and y1 are clamped so the last texel samples itself instead of reading into the
            // next cell.
            int x1 = Math.min(63, x0 + 1), y1 = Math.min(63, y0 + 1);
            double dx = u - x0, dy = v - y0;
            double alpha = sample(atlasRgba, cx, cy, x0, x1, y0, y1, dx, dy, 3);
            for (int c = 0; c < 3; c++) {
                double s = sample(atlasRgba, cx, cy, x0, x1, y0, y1, dx, dy, c);
                // Source-over blend with premultiplied atlas colour: base * (1 - alpha) + sample,
                // rounded half up and clamped to 0..255.
                out[o + c] = (byte) Math.max(0, Math.min(255,
                        (int) Math.floor((baseRgba[o + c] & 255) * (1 - alpha)
                                + s + .5)));
            }
        }
        return out;
    }

    private static byte[] read(File file, int max) throws IOException {
        // The size is checked from the file length first and again while reading, so a file that
        // grows mid-read is rejected instead of exceeding max. Empty files are refused.
        require(file != null && file.isFile() && file.length() > 0
                        && file.length() <= max,
                "bounded eye input required");
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) {
                require(out.size() + n <= max, "eye input grew");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] decode(byte[] bytes, int w, int h, boolean mask)
            throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inPremultiplied false keeps straight alpha in getPixels, matching the straight RGBA that
        // the pins and sample() expect.
        opt.inScaled = false; opt.inPremultiplied = false;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        require(image != null, "eye PNG decode rejected");
        try {
            require(image.getWidth() == w && image.getHeight() == h,
                    "eye PNG dimensions");
            int[] px = new int[w * h]; image.getPixels(px, 0, w, 0, 0, w, h);
            byte[] rgba = new byte[px.length * (mask ? 1 : 4)];
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                if (mask) {
                    // Mask pixels must be opaque, with equal red, green and blue, and either 0 or
                    // 255; only that one gray byte is kept per pixel.
                    int l = c >>> 16 & 255;
                    require(c >>> 24 == 255 && (c >>> 8 & 255) == l
                                    && (c & 255) == l && (l == 0 || l == 255),
                            "eye mask not opaque binary gray");
                    rgba[i] = (byte) l;
                } else {
                    // Reorders packed ARGB ints into R, G, B, A bytes.
                    rgba[i * 4] = (byte) (c >>> 16); rgba[i * 4 + 1] = (byte) (c >>> 8);
                    rgba[i * 4 + 2] = (byte) c; rgba[i * 4 + 3] = (byte) (c >>> 24);
                }
            }
            return rgba;
        } finally { image.recycle(); }
    }

    /** Writes the composed eye source to a new output file; inputs are not modified. */
    public static void composeFiles(File head, File base, File atlas, File mask,
                                    int idx, File output) throws IOException {
        composeFilesForTest(head, base, atlas, mask, idx, output, null);
    }

    static void composeFilesForTest(File head, File base, File atlas, File mask,
                                            int idx, File output, BeforeCommit beforeCommit)
            throws IOException {
        // Out-of-memory and argument errors from bitmap decoding and allocation are rewrapped, so
        // callers only have to handle IOException.
        try {
            composeFilesChecked(head, base, atlas, mask, idx, output, beforeCommit);
        } catch (OutOfMemoryError memory) {
            throw new IOException("eye pilot memory exhausted", memory);
        } catch (IllegalArgumentException rejected) {
            throw new IOException("eye PNG operation rejected", rejected);
        }
    }

    private static void composeFilesChecked(File head, File base, File atlas, File mask,
                                            int idx, File output, BeforeCommit beforeCommit)
            throws IOException {
        cell(idx);
        // The head is read with its exact size as the bound and checked before the larger image
        // files are read.
        byte[] hap = read(head, 98840); head(hap);
        byte[] basePng = read(base, 4 * 1024 * 1024);
        byte[] atlasPng = read(atlas, 1024 * 1024);
        byte[] maskPng = read(mask, 128 * 1024);
        // The encoded PNG bytes are pinned before any decoding, so only the expected files ever
        // reach BitmapFactory.
        pin(basePng, BASE_PNG, "base PNG");
        pin(atlasPng, ATLAS_PNG, "Guardian atlas PNG");
        pin(maskPng, MASK_PNG, "support mask PNG");
        require(output != null, "new eye output required");
        // Canonical paths catch aliases through symlinks or relative paths, so the output can
        // never overwrite one of its inputs.
        File target = output.getCanonicalFile();
        for (File in : new File[] {head, base, atlas, mask}) {
            require(!target.equals(in.getCanonicalFile()),
                    "eye output aliases input");
        }
        require(!target.exists() && target.getParentFile() != null
                        && target.getParentFile().isDirectory(),
                "new eye output required");
        byte[] rgba = composeRgba(hap, decode(basePng, 512, 512, false),
                decode(atlasPng, 512, 256, false), decode(maskPng, 512, 512, true), idx);
        File temporary = null; Bitmap bitmap = null;
        try {
            // Packs the composed RGBA back into ARGB ints for setPixels, the reverse of decode().
            int[] px = new int[262144];
            for (int i = 0; i < px.length; i++) {
                int o = i * 4;
                px[i] = (rgba[o + 3] & 255) << 24 | (rgba[o] & 255) << 16
                        | (rgba[o + 1] & 255) << 8 | (rgba[o + 2] & 255);
            }
            bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(px, 0, 512, 0, 0, 512, 512);
            // The temporary file is created in the target's own directory because Os.link makes a
            // hard link, which needs both names on the same filesystem.
            temporary = File.createTempFile(".female-eye-source-", ".png",
                    target.getParentFile());
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out),
                        "eye PNG encode");
                // Syncing before the link means the published name never points at unflushed data.
                out.getFD().sync();
            }
            // Re-reading and decoding the written file confirms the PNG encoder reproduced every
            // byte of the composed RGBA.
            require(Arrays.equals(rgba, decode(read(temporary, 4 * 1024 * 1024),
                    512, 512, false)), "eye PNG roundtrip changed pixels");
            if (beforeCommit != null) {
                beforeCommit.run(target);
            }
            try {
                // The hard link fails if the target already exists, so a file appearing after the
                // existence check is never overwritten, and readers see either no file or a
                // complete one.
                Os.link(temporary.getPath(), target.getPath());
            } catch (ErrnoException exposing) {
                throw new IOException("eye candidate atomic link commit failed",
                        exposing);
            }
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (temporary != null) {
                // Deleting the temporary name leaves a committed target intact through its hard
                // link; on failure it removes the only name.
                temporary.delete();
            }
        }
    }

    static void validateCapturedHead(byte[] head) throws IOException {
        head(head);
    }

    /**
     * The PNG bytes are pinned before decoding, the same order the file path uses.
     */
    static byte[] capturedGuardian(byte[] png) throws IOException {
        pin(png, ATLAS_PNG, "Guardian atlas PNG");
        return decode(png, 512, 256, false);
    }

    static byte[] capturedSupport(byte[] png) throws IOException {
        pin(png, MASK_PNG, "support mask PNG");
        return decode(png, 512, 512, true);
    }

    /**
     * Commits either the pinned base PNG bytes unchanged or the composed
     * opaque RGBA re-encoded as PNG.
     */
    static void commitCaptured(byte[] composedRgba, byte[] noneBasePng,
                               File output, BeforeCommit before) throws IOException {
        require(output != null && !output.exists() && output.getParentFile() != null
                        && output.getParentFile().isDirectory(),
                "new combined output required");
        File temporary = null; Bitmap bitmap = null;
        try {
            temporary = File.createTempFile(".female-combined-", ".png",
                    output.getParentFile());
            // The unchanged base is accepted only if its bytes match the base PNG pin; it is then
            // written verbatim without being decoded.
            if (noneBasePng != null) {
                pin(noneBasePng, BASE_PNG, "none base PNG");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(noneBasePng); out.getFD().sync();
                }
            } else {
                require(composedRgba != null && composedRgba.length == 1048576,
                        "combined RGBA dimensions");
                int[] px = new int[262144];
                for (int i = 0; i < px.length; i++) {
                    int o = i * 4;
                    // Every composed pixel must still be opaque, and alpha is forced to 255 when
                    // packing.
                    require((composedRgba[o + 3] & 255) == 255,
                            "combined alpha changed");
                    px[i] = 255 << 24 | (composedRgba[o] & 255) << 16
                            | (composedRgba[o + 1] & 255) << 8
                            | (composedRgba[o + 2] & 255);
                }
                bitmap = Bitmap.createBitmap(512, 512,
                        Bitmap.Config.ARGB_8888);
                bitmap.setPixels(px, 0, 512, 0, 0, 512, 512);
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out),
                            "combined encode");
                    out.getFD().sync();
                }
                require(Arrays.equals(composedRgba,
                        decode(read(temporary, 4 * 1024 * 1024), 512, 512,
                                false)), "combined PNG roundtrip");
            }
            // The hook receives the final output path, matching the file path's ordering after
            // verification and before the link.
            if (before != null) before.run(output);
            try {
                Os.link(temporary.getPath(), output.getPath());
            } catch (ErrnoException exposing) {
                throw new IOException("combined atomic link commit failed", exposing);
            }
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (temporary != null) temporary.delete();
        }
    }
}
