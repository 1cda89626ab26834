/*
 * Maps legacy face index 46 to a shape/skin byte pair and back, and supplies a verified legacy
 * skin texture for blending. init stores the application AssetManager. png reads and hash-checks
 * the bundled PNG once, and pixels decodes it once to opaque 512×512 ARGB; both results are cached
 * under the class lock. maleBase blends a face base toward that texture by strength and writes the
 * result into mods, reusing an earlier file with the same name. write puts each file in place
 * through a synced temporary file.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class HypeLegacyFace481 {
    /**
     * Values 0 to 45 pass through unchanged; 46 is stored as the pair given by shapeByte and
     * skinByte.
     */
    static final int INDEX = 46;
    static final int FALLBACK_MALE = 20;
    static final int FALLBACK_FEMALE = 45;
    static final int SIZE = 512;
    static final String SKIN_SHA =
            "c42bc062807fa8d8709a44503de569b2c083df30e29d962248d6a768b119f8e2";
    static final String SKIN_ASSET = "hype_legacy_face/legacy-skin.png";

    /**
     * Cached verified PNG bytes and decoded pixels, written only inside the synchronized methods.
     */
    private static byte[] png;
    private static int[] pixels;
    /**
     * Volatile, so png sees a manager stored by init on another thread.
     */
    private static volatile AssetManager assets;

    private HypeLegacyFace481() {
    }

    static void init(Context context) {
        if (context != null && assets == null) {
            assets = context.getApplicationContext().getAssets();
        }
    }

    static boolean valid(int value) {
        return value >= 0 && value <= 46;
    }

    static int fallback(boolean female) {
        return female ? FALLBACK_FEMALE : FALLBACK_MALE;
    }

    static int shapeByte(int value, boolean female) {
        return value == INDEX ? fallback(female) : value;
    }

    static int skinByte(int value, boolean female) {
        // For INDEX, a male face gives 45 − 20 = 25 and a female face gives 45 − 45 = 0.
        return value == INDEX ? 45 - fallback(female) : value;
    }

    static int decode(int shape, int skin, boolean female) {
        // Inverts the pair: a male shape of 20 with a skin of 25 yields 46, and any other pair
        // returns shape. An ordinary male pair of 20 and 25 therefore also decodes as 46.
        return shape == fallback(female) && skin == 45 - shape ? INDEX : shape;
    }

    /**
     * Sums the share of each slot holding INDEX: shape weighs (1−v)(1−u), skin (1−v)u and value v,
     * clamped to [0,1]. Example: only shape set, with u=0.25 and v=0.5, gives 0.5 × 0.75 = 0.375.
     */
    static double weight(int shape, int skin, int value, double u, double v) {
        double result = 0;
        if (shape == INDEX) result += (1 - v) * (1 - u);
        if (skin == INDEX) result += (1 - v) * u;
        if (value == INDEX) result += v;
        return Math.max(0, Math.min(1, result));
    }

    static synchronized byte[] png() throws IOException {
        byte[] cached = png;
        if (cached != null) return cached;
        AssetManager source = assets;
        if (source == null) throw new IOException("Rosto antigo: assets indisponiveis");
        byte[] bytes;
        try (InputStream input = source.open(SKIN_ASSET);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // The size check runs after each write, so reading stops once more than 4 MiB has been
            // buffered.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                if (output.size() > 4 * 1024 * 1024) {
                    throw new IOException("Rosto antigo: textura grande demais");
                }
            }
            bytes = output.toByteArray();
        }
        // Only bytes matching SKIN_SHA are cached. A mismatch throws, and a later call reads the
        // asset again.
        if (!SKIN_SHA.equals(sha256(bytes))) {
            throw new IOException("Rosto antigo: textura alterada");
        }
        png = bytes;
        return bytes;
    }

    static synchronized int[] pixels() throws IOException {
        if (pixels != null) return pixels;
        byte[] source = png();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null || bitmap.getWidth() != SIZE || bitmap.getHeight() != SIZE) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Rosto antigo: textura invalida");
        }
        try {
            int[] result = new int[SIZE * SIZE];
            bitmap.getPixels(result, 0, SIZE, 0, 0, SIZE, SIZE);
            // Forces full alpha so every legacy pixel is opaque.
            for (int i = 0; i < result.length; i++) result[i] |= 0xFF000000;
            pixels = result;
            return result;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Returns sourceBase unchanged for zero or negative strength. Otherwise returns a file in
     * mods, with tenth holding strength in thousandths; for example, 0.375 gives 375.
     */
    static File maleBase(File sourceBase, double strength, File mods) throws IOException {
        if (strength <= 0) return sourceBase;
        if (mods == null) throw new IOException("Rosto antigo: cache privado indisponivel");
        int[] legacy = pixels();
        int tenth = (int) Math.round(strength * 1000);
        // At full strength the legacy PNG is copied unchanged, and an existing file of the same
        // length is reused.
        if (tenth >= 1000) {
            File out = new File(mods, "hype-legacy481-skin-"
                    + SKIN_SHA.substring(0, 12) + ".png");
            byte[] bytes = png();
            if (out.isFile() && out.length() == bytes.length) return out;
            write(out, bytes);
            return out;
        }

        HypeTexdbAssets texdbAssets = HypeTexdbAssets.forFile(sourceBase);
        HypeTexdbAssets.Asset asset = texdbAssets == null ? null
                : texdbAssets.asset(sourceBase);
        int[] bytecode;
        String fingerprint;
        // The fingerprint ties a cached blend to its source: the first 12 hex digits of the texdb
        // source hash, or else the file length and modification time in hex.
        if (asset != null) {
            bytecode = texdbAssets.pixels(sourceBase, asset.sourceSHA, asset.sourceBytes, SIZE, SIZE);
            fingerprint = asset.sourceSHA.substring(0, 12);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap raw = BitmapFactory.decodeFile(sourceBase.getAbsolutePath(), options);
            if (raw == null) throw new IOException("Rosto antigo: base do rosto ilegivel");
            try {
                // Bases that are not 512×512 are scaled to that size so both pixel arrays line up
                // index for index.
                Bitmap base = raw.getWidth() == SIZE && raw.getHeight() == SIZE ? raw
                        : Bitmap.createScaledBitmap(raw, SIZE, SIZE, true);
                bytecode = new int[SIZE * SIZE];
                base.getPixels(bytecode, 0, SIZE, 0, 0, SIZE, SIZE);
                if (base != raw) base.recycle();
            } finally {
                raw.recycle();
            }
            fingerprint = Long.toHexString(sourceBase.length()) + "-"
                    + Long.toHexString(sourceBase.lastModified());
        }

        // Example name: hype-legacy481-<12 hex>-<fingerprint>-0375.png. The %04d field keeps
        // different strengths in separate files.
        File out = new File(mods, String.format(Locale.ROOT,
                "hype-legacy481-%s-%s-%04d.png",
                SKIN_SHA.substring(0, 12), fingerprint, tenth));
        // A non-empty file with this name is returned without blending again.
        if (out.isFile() && out.length() > 0) return out;
        double factor = tenth / 1000d;
        int[] result = new int[SIZE * SIZE];
        for (int i = 0; i < result.length; i++) {
            int a = bytecode[i];
            int b = legacy[i];
            int color = 0xFF000000;
            // Blends the channels at shifts 0, 8 and 16 linearly and keeps alpha at 255. With
            // factor 0.25, values 200 and 100 give 200×0.75 + 100×0.25 = 175.
            for (int shift = 0; shift <= 16; shift += 8) {
                int va = (a >>> shift) & 0xFF;
                int vb = (b >>> shift) & 0xFF;
                color |= (int) Math.round(va * (1 - factor) + vb * factor) << shift;
            }
            result[i] = color;
        }
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        try {
            bitmap.setPixels(result, 0, SIZE, 0, 0, SIZE, SIZE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
                throw new IOException("Rosto antigo: PNG");
            }
            write(out, bytes.toByteArray());
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    private static void write(File out, byte[] bytes) throws IOException {
        // Write to a temporary file first, then rename it into place.
        File temp = new File(out.getPath() + ".tmp481");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            // Syncs the data to disk before the rename, so the file that appears under the final
            // name is complete.
            output.getFD().sync();
        }
        // If the rename fails, the existing target is deleted and the rename is tried once more. A
        // second failure removes the temporary file.
        if (!temp.renameTo(out)) {
            out.delete();
            if (!temp.renameTo(out)) {
                temp.delete();
                throw new IOException("Rosto antigo: gravar " + out.getName());
            }
        }
    }

    /**
     * Produces lowercase hex that compares with SKIN_SHA by string equality.
     */
    static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException("SHA-256 indisponivel", failure);
        }
    }
}
