/*
 * Stores an RGB hair colour in a small binary blob and in per-profile files, and recolours a hair
 * texture with it. Colours travel in two forms: raw 24-bit RGB, and an int tagged with 0xFE in its
 * top byte. encodedFromFiles and trailer yield raw RGB, append writes raw RGB into a blob, and
 * reconcile turns a raw trailer back into the tagged form inside a file map. compose resolves its
 * source through decodeSource, which either follows an HTDB reference to a pinned asset checked
 * against SHA-256 digests in the shared GPU table or decodes an ordinary image, then shades every
 * pixel and writes a PNG. The GPU table is filled once during class initialisation and only read
 * afterwards.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** RGB hair colour descriptor and pinned CPU pixel sources for hair textures */
final class HypeHairFree {
    /**
     * Written by append just before the colour, and matched by trailer against the last eight
     * bytes of a blob.
     */
    static final int MAGIC = 0x31475248; // "HRG1" little-endian.

    /**
     * Caps both the decoded pixel count (1024 × 1024) and the byte size of a pinned PNG read by
     * decodeSource.
     */
    static final int MAX_PIXELS = 1_048_576;

    /**
     * Tests only the top byte, so any value with 0xFE there counts as a tagged colour whatever its
     * low 24 bits are; opaque ARGB (top byte 0xFF) and small ids fail.
     */
    static boolean isRGB(int value) {
        return (value & 0xFF000000) == 0xFE000000;
    }

    /**
     * Drops everything above the low 24 bits before tagging, e.g. 0x12336699 becomes 0xFE336699;
     * the result is always a negative int.
     */
    static int encode(int rgb) {
        return 0xFE000000 | (rgb & 0xFFFFFF);
    }

    /**
     * Uses the same masking as encode but sets a fully opaque alpha byte, giving a colour Android
     * can draw directly.
     */
    static int argb(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * Accepts either a tagged colour or a value from -1 to 63 and returns it unchanged. The isRGB
     * test must come first: tagged values are negative (0xFE000000 is -33554432), so the range
     * check alone would reject them.
     */
    static int color(int value) throws java.io.IOException {
        if (!isRGB(value) && (value < -1 || value > 63)) throw new java.io.IOException("Invalid hair colour");
        return value;
    }

    /**
     * Returns the int in the last four bytes when the four bytes before them equal MAGIC, else -1;
     * null and blobs under 24 bytes also give -1. Both reads are little-endian to match append.
     */
    static int trailer(byte[] input) {
        if (input == null || input.length < 24) return -1;
        ByteBuffer source = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        return source.getInt(input.length - 8) == MAGIC ? source.getInt(input.length - 4) : -1;
    }

    /**
     * Adds an eight-byte MAGIC-plus-colour tail to a copy of the blob and refreshes two header
     * fields, leaving the input array untouched. A negative colour means there is nothing to add,
     * and the same array is returned.
     */
    static byte[] append(byte[] input, int encoded) throws java.io.IOException {
        if (encoded < 0) return input;
        // Only raw 24-bit RGB fits here, not a tagged value (tagged values are negative and
        // already returned above), and the grown blob may not exceed 8192 bytes.
        if (encoded > 0xFFFFFF || input.length + 8 > 8192) throw new java.io.IOException("Invalid RGB descriptor");
        byte[] output = java.util.Arrays.copyOf(input, input.length + 8);
        ByteBuffer target = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
        // The unsigned 16-bit little-endian field at offset 10 grows by the eight appended bytes,
        // e.g. 0x0040 becomes 0x0048.
        target.putShort(10, (short) ((target.getShort(10) & 0xFFFF) + 8));
        target.putInt(input.length, MAGIC);
        target.putInt(input.length + 4, encoded);
        java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
        // The CRC32 covers bytes 16 to the end, which now include the new tail, so it must be
        // computed after the tail is written. Offsets 10 to 15, holding the size field and this
        // checksum, lie outside the covered range.
        checksum.update(target.array(), 16, target.capacity() - 16);
        target.putInt(12, (int) checksum.getValue());
        return target.array();
    }

    /**
     * Reads the saved colour. A female profile keeps a decimal int in a text file; otherwise the
     * hairPrimary key of a JSON file is used, defaulting to -1. A missing file gives -1, while
     * unparsable text or malformed JSON raises an exception.
     */
    static int encodedFromFiles(java.io.File directory, boolean female) throws Exception {
        java.io.File selection = new java.io.File(directory, female
                ? "female-local-input/female-hair-color.txt" : "face-style.json");
        if (!selection.isFile()) return -1;
        String text = new String(Files.readAllBytes(selection.toPath()), StandardCharsets.UTF_8);
        int value = female ? Integer.parseInt(text.trim()) : new org.json.JSONObject(text).optInt("hairPrimary", -1);
        // Only tagged values count, and the tag is stripped so the result is raw RGB ready for
        // append; ids such as 5 or -1 give -1.
        return isRGB(value) ? value & 0xFFFFFF : -1;
    }

    /**
     * Writes a raw RGB trailer back into a profile's file map as a tagged value, the reverse of
     * encodedFromFiles. A trailer of -1 leaves the map untouched.
     */
    static void reconcile(java.util.Map<Integer, byte[]> files, boolean female, int trailer) throws Exception {
        if (trailer < 0) return;
        if (trailer > 0xFFFFFF) throw new java.io.IOException("Invalid RGB trailer");
        int encoded = encode(trailer);
        if (female) {
            // Key 24 holds the decimal text plus a newline. Because the tagged value is negative,
            // the text begins with a minus sign, which Integer.parseInt reads back after trim.
            files.put(24, (encoded + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        // Existing JSON under key 4 is parsed and only hairPrimary is replaced, so other keys
        // survive; with no entry, a new object holds just this key.
        org.json.JSONObject json = files.containsKey(4) ? new org.json.JSONObject(new String(files.get(4),
                StandardCharsets.UTF_8)) : new org.json.JSONObject();
        json.put("hairPrimary", encoded);
        files.put(4, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds the expected facts about one pinned texture: the asset file name under
     * assets/hype_hair_cpu/, the SHA-256 hex of the PNG bytes, the SHA-256 hex of the decoded
     * pixels in RGBA byte order, and the exact width and height.
     */
    private static final class PixelSource {
        final String asset;
        final String pngSHA;
        /**
         * Compared against rgbaDigest output, so a match depends on the unpremultiplied decode
         * that options() requests.
         */
        final String rgbaSHA;
        final int width;
        final int height;

        PixelSource(String asset, String pngSHA, String rgbaSHA, int width, int height) {
            this.asset = asset;
            this.pngSHA = pngSHA;
            this.rgbaSHA = rgbaSHA;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Pairs a decoded bitmap with the PixelSource it came from. The source is null for ordinary
     * images, which tells compose to skip the pixel digest check.
     */
    private static final class PixelImage {
        final Bitmap bitmap;
        final PixelSource source;

        PixelImage(Bitmap bitmap, PixelSource source) {
            this.bitmap = bitmap;
            this.source = source;
        }
    }

    /**
     * Maps each 16-character id (av plus 14 hex digits) to its pinned source; decodeSource looks
     * up ids cut out of an HTDB reference.
     */
    private static final java.util.Map<String, PixelSource> GPU = new java.util.HashMap<>();

    static {
        // Several ids register identical entries, so they resolve to the same asset and digests;
        // each id may appear only once, or class loading fails.
        pin("avd126dcf86c6c60", "8ce3aae5e39390a5c3b4d3176ba4057849336515570b5cc62822494b753cbc75.png", "6d9807dda9767942799b53886fa141b93211daef7c9996e4239a1e1784dc4baa", "8ce3aae5e39390a5c3b4d3176ba4057849336515570b5cc62822494b753cbc75", 512, 512);
        pin("av47844da05acd8a","32daa5ec795c3c953c62c63d88027b26afeba7f4f09e45e351b49c65dc423000.png","85fabe07c12e7ffc0dbb79dfceee43e8a3797ceaded354e609877e615fa94a22","32daa5ec795c3c953c62c63d88027b26afeba7f4f09e45e351b49c65dc423000",512,512);
        pin("ava8757abbbdedaf","3ab559e8ae7b09a5157ec90aba12bd30b4b30e31f0b9b55f9a977b830144c24e.png","7a48297dc9f08e787cc357f086a07b992145b95205b9feec371946387bfe5e12","3ab559e8ae7b09a5157ec90aba12bd30b4b30e31f0b9b55f9a977b830144c24e",512,512);
        pin("avdd32b63ac970ed","32daa5ec795c3c953c62c63d88027b26afeba7f4f09e45e351b49c65dc423000.png","85fabe07c12e7ffc0dbb79dfceee43e8a3797ceaded354e609877e615fa94a22","32daa5ec795c3c953c62c63d88027b26afeba7f4f09e45e351b49c65dc423000",512,512);
        pin("avb4436a4b1cafc8","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avf6d0d537d85520","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av1a37feae9ecd01","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avbb4810606abfea","66807916a7a5b91ed466535f14902b2c51fc8eb7abbef7647c3d3390b9ab66e0.png","a6abc182f1b01fbb286809afcc30be6a4abfa8fd8a09ae81c8769c70c841bd89","66807916a7a5b91ed466535f14902b2c51fc8eb7abbef7647c3d3390b9ab66e0",256,256);
        pin("av9018abb37aacda","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avf4c192ace4dcf3","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av22065758e6be8d","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av99c2c4115aec03","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av012c405e363798","c7d28a46d2ead7cb2d8ee2042931bc54d8a997591e8630ea34029b8aef455fd8.png","58e0f04d7f6ab72a86264b0813ee5dd46491417e7ac5473c69ef032d4147cad9","c7d28a46d2ead7cb2d8ee2042931bc54d8a997591e8630ea34029b8aef455fd8",256,256);
        pin("av077b6fec99e70b","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avf193a38f22d1d4","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avadc7ed6ba5eb86","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av1d53ef612fefc5","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av4fdd5f4009fa10","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av2b0380dccec8f8","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avecbac9a6b77884","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av00badd55e73f8b","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avf8c383f00e6f97","604781e17db2f92725a7d43bb8d3b915b7e5054eeb19bad3989ad7ba48408cbc.png","e6702ff645b2740aab5d3d132381699b4249f8230026d0eb01de45a117afd0a1","604781e17db2f92725a7d43bb8d3b915b7e5054eeb19bad3989ad7ba48408cbc",256,256);
        pin("avcf6e98bb7799b3","c7d28a46d2ead7cb2d8ee2042931bc54d8a997591e8630ea34029b8aef455fd8.png","58e0f04d7f6ab72a86264b0813ee5dd46491417e7ac5473c69ef032d4147cad9","c7d28a46d2ead7cb2d8ee2042931bc54d8a997591e8630ea34029b8aef455fd8",256,256);
        pin("avb54bd244563b09","b4c46c05baf717f17fa45f908fdc13c6817b97e3b34f89c0b12599c3e38ada68.png","e7d48891bcca9eea7f1b8fcb85a1b39ed46b0c2a5bd844256caec0f27ca5d628","b4c46c05baf717f17fa45f908fdc13c6817b97e3b34f89c0b12599c3e38ada68",256,256);
        pin("av5cfd1ac549844d","b4c46c05baf717f17fa45f908fdc13c6817b97e3b34f89c0b12599c3e38ada68.png","e7d48891bcca9eea7f1b8fcb85a1b39ed46b0c2a5bd844256caec0f27ca5d628","b4c46c05baf717f17fa45f908fdc13c6817b97e3b34f89c0b12599c3e38ada68",256,256);
        pin("av3c98404b911981","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av7de63e86997fa3","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avd42b0000cdd0bb","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avcf439c4c141c4f","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av78fab6cef699da","b57b759996aeaba010d6c8b00bc6fd8b5d0c330b2b991a1dc7f383d5d177281b.png","7c21d338b519ab3a90ec9a879f2a605ddfaef3dc3e5c19d67ff546d0ecee9639","b57b759996aeaba010d6c8b00bc6fd8b5d0c330b2b991a1dc7f383d5d177281b",512,512);
        pin("av11f3e425ef3602","b52c14a04072592ecd9bac31555b6b7d387c2cf83f00a428b8e3e90cad3b563a.png","83c26bec6842abc0cb418910fb75f9c88036d8c661b20c86f231a0ac292746ee","b52c14a04072592ecd9bac31555b6b7d387c2cf83f00a428b8e3e90cad3b563a",512,512);
        pin("av6af973724f0d5d","e21ed810257adfac631f7923eaaa3dfe1d328b3ecf2c639a4294e52216b520c5.png","d84ad8d285c48a7e2c71c29f6c2beda2a2e6091e0ca04ea3c55d03a2dc7b63ec","e21ed810257adfac631f7923eaaa3dfe1d328b3ecf2c639a4294e52216b520c5",512,512);
        pin("av5763dcfe3514fc","0225756d7472c2369200eac2e283d17a2fbee0280d4ac2c3ce84e516b498d69e.png","2b17ac137eddc7eb9e24ec928c2ca12896ab10337089cf127ef61a269a3239d9","0225756d7472c2369200eac2e283d17a2fbee0280d4ac2c3ce84e516b498d69e",512,512);
        pin("aveaae983769291d","fd83c62b6f6b143ead3b134bd7e7e3e2f46a39712e626e28d84e1e5dca7a4c01.png","9565bbf129469a30d65cb5b6f138399595df91d35148109f21305c98d580b214","fd83c62b6f6b143ead3b134bd7e7e3e2f46a39712e626e28d84e1e5dca7a4c01",512,512);
        pin("av090ca0ff04e435","6493cfb7ff767218cbfa0aef6a0a84e2b3b8a98f6b7382f8009c9ce5db126f6e.png","1ccb5e5b4b851cfe29a16198a7de41ee5884661c898713823c8ff29f92057bf5","6493cfb7ff767218cbfa0aef6a0a84e2b3b8a98f6b7382f8009c9ce5db126f6e",256,256);
        pin("av927b520a5a067d","fe23c404600a0d04c4c00918b56a1735a001b1738b0ca3d1716cd00dc60cf750.png","05ea679d8efa3354cf05563cd4cbe875b090b05442dc2fd9c7d95cd8af4f64e5","fe23c404600a0d04c4c00918b56a1735a001b1738b0ca3d1716cd00dc60cf750",256,256);
        pin("ava46a68a6e14bc8","0b4f93205b86008ff783ea0fe56cd75e5507d0d3157d5dd415736a0643d01a13.png","57ca0e63f00e63d3b3cc83149cf0321283710a6d013145be389e24405a705406","0b4f93205b86008ff783ea0fe56cd75e5507d0d3157d5dd415736a0643d01a13",256,256);
        pin("avaa18bb07578cb6","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av48cb10659d71b4","9b8c5d9e0803ea130a3bad754b4976db3c488836cd48877b69618d92f0d9f274.png","d0f3a552d3761224d2094f013a9be7ef5fc7fb39c5bb55774658b73262b1e2a0","9b8c5d9e0803ea130a3bad754b4976db3c488836cd48877b69618d92f0d9f274",256,256);
        pin("av8b51df7576b9f1","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av8842051ac6048f","8aa39232cff2918432ef1e20cdf2b898e50812f7264933739ed31fde270b5835.png","a6669575a5a5f787c2fb5ad20b5620646f73ffc72c8c69177bffa57449bf649f","8aa39232cff2918432ef1e20cdf2b898e50812f7264933739ed31fde270b5835",256,256);
        pin("avdb783622380f91","cb8c9c01c523141fda2ed6147ad3b6dac024cc47fb4437da4422f31ca4d89f5e.png","0a40000ea3bddef434eadc5611e5423fdc22b984b2c40103b1c82091732514e9","cb8c9c01c523141fda2ed6147ad3b6dac024cc47fb4437da4422f31ca4d89f5e",256,256);
        pin("avc460c4e2096791","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av4d5f3762459836","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av842df838cb98fc","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av7c45632e5a51f4","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av92b99213092885","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avabf059ff0fc869","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av7dafca582aa56f","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av83288245b2e922","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av9d036e5920abd6","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av247497cdd343d1","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av687ff47a5c292d","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avc10fe15a52affc","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av2279e1c3c7f956","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av3b2e33d62b6cdb","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("avc5eeb784aeb5c3","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av8ffedc7f76ce7c","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
        pin("av6a55b6659ec035","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26.png","41b8e768879285779cd80daac56a18c11c16d4bbeed1a3fda69cb5cab0efed97","ed5065d7075a739e8600da357e1ffab85c48fbc04f257d29a1fe6d90913efe26",256,256);
    }

    /**
     * Registers one entry. HashMap.put returns the previous value, so a non-null result means a
     * repeated id and aborts class initialisation.
     */
    private static void pin(String id, String asset, String pngSHA, String rgbaSHA,
            int width, int height) {
        if (GPU.put(id, new PixelSource(asset, pngSHA, rgbaSHA, width, height)) != null) {
            throw new ExceptionInInitializerError("Duplicate hair GPU source");
        }
    }

    /**
     * Reads the whole stream into memory and always closes it, even on failure. The check is
     * written as size > limit - read so the sum is never formed: with limit 40, 36 bytes held and
     * 8 more read, 36 > 32 throws, while a total of exactly 40 passes.
     */
    private static byte[] bounded(InputStream input, int limit) throws java.io.IOException {
        try (InputStream closing = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int read;
            while ((read = closing.read(data)) != -1) {
                if (output.size() > limit - read) throw new java.io.IOException("Hair pixel source exceeds bounds");
                output.write(data, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the bytes, 64 characters, which is the form
     * pngSHA is stored in; Locale.ROOT keeps the digits ASCII.
     */
    private static String digest(byte[] input) throws java.io.IOException {
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder result = new StringBuilder(64);
            for (byte part : value) result.append(String.format(java.util.Locale.ROOT, "%02x", part & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new java.io.IOException("Hair source digest unavailable", failure);
        }
    }

    /**
     * Feeds the digest in 4096-byte batches rather than four bytes per pixel; a 512 × 512 texture
     * therefore takes 256 full batches.
     */
    private static String rgbaDigest(int[] input) throws java.io.IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[4096];
            int filled = 0;
            // Hashes the pixels as RGBA bytes, not as Android's ARGB ints.
            for (int pixel : input) {
                buffer[filled++] = (byte) (pixel >>> 16);
                buffer[filled++] = (byte) (pixel >>> 8);
                buffer[filled++] = (byte) pixel;
                buffer[filled++] = (byte) (pixel >>> 24);
                // Because 4096 is a multiple of four, the buffer only fills between pixels, and
                // this equality test fires exactly when it is full.
                if (filled == buffer.length) {
                    digest.update(buffer);
                    filled = 0;
                }
            }
            // Flushes the last partial batch; 256 × 256 pixels never need it, since 262144 bytes
            // make exactly 64 full batches.
            if (filled > 0) digest.update(buffer, 0, filled);
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest()) result.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new java.io.IOException("Hair pixel digest unavailable", failure);
        }
    }

    /**
     * inScaled false keeps the decoded size equal to the file's size regardless of screen density.
     * inPremultiplied false leaves colour channels unscaled by alpha, so shade and the RGBA digest
     * see the stored channel values.
     */
    private static BitmapFactory.Options options() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        return options;
    }

    /**
     * Each side must be 1 to 2048 and the area at most MAX_PIXELS: 2048 × 512 passes exactly,
     * while 2048 × 1024 fails. The long product avoids int overflow, and the sizes of 0 or -1
     * reported for unreadable images also fail.
     */
    private static void dimensions(int width, int height) throws java.io.IOException {
        if (width < 1 || height < 1 || width > 2048 || height > 2048
                || (long) width * height > MAX_PIXELS) throw new java.io.IOException("Hair pixel dimensions rejected");
    }

    /**
     * Turns a path into pixels in three tiers. A small HTDB reference file resolves to a pinned,
     * digest-checked asset; any other file the platform decoder can read is decoded directly;
     * anything else, including a path that is not a file, goes to HypeTexdbAssets.sourceBitmap.
     */
    private static PixelImage decodeSource(File source) throws java.io.IOException {
        if (source.isFile()) {
            byte[] magic = new byte[4];
            int read;
            try (InputStream input = new FileInputStream(source)) {
                // A single read may return fewer than four bytes; a short file then skips the
                // reference path and is treated as an image.
                read = input.read(magic);
            }
            if (read == magic.length && magic[0] == 'H' && magic[1] == 'T'
                    && magic[2] == 'D' && magic[3] == 'B') {
                // A valid reference is 24 or 25 characters: HTDB, av and 14 hex digits, a colon, a
                // value such as 7, then :0 makes 24. The 40-byte limit bounds the read that
                // follows.
                if (source.length() < 24 || source.length() > 40) throw new java.io.IOException("Invalid hair GPU reference length");
                byte[] reference = bounded(new FileInputStream(source), 40);
                // High-bit and zero bytes are refused before the string is built, so US-ASCII
                // decoding cannot substitute characters and the regex sees the exact bytes.
                for (byte value : reference) if ((value & 0x80) != 0 || value == 0)
                    throw new java.io.IOException("Non ASCII hair GPU reference");
                String value = new String(reference, java.nio.charset.StandardCharsets.US_ASCII);
                // The middle field must be -1 or 0 to 63, the same range color accepts, and the
                // last field must be 0. matches() requires the whole string to match, so a
                // trailing newline is rejected.
                if (!value.matches("HTDBav[0-9a-f]{14}:(?:-1|[0-9]|[1-5][0-9]|6[0-3]):0"))
                    throw new java.io.IOException("Invalid hair GPU reference");
                // Characters 4 to 19 are the av id, which is the key format of GPU.
                PixelSource sourced = GPU.get(value.substring(4, 20));
                if (sourced == null) throw new java.io.IOException("Unregistered hair GPU source");
                InputStream available = HypeHairFree.class.getClassLoader()
                        .getResourceAsStream("assets/hype_hair_cpu/" + sourced.asset);
                if (available == null) throw new java.io.IOException("Pinned hair CPU source missing");
                // The raw PNG is limited to MAX_PIXELS bytes and must hash to pngSHA before any
                // decoding happens.
                byte[] rawPNG = bounded(available, MAX_PIXELS);
                if (!digest(rawPNG).equals(sourced.pngSHA)) throw new java.io.IOException("Hair CPU source checksum mismatch");
                BitmapFactory.Options dimension = options();
                // A bounds-only decode reads the header without allocating pixels, so oversized or
                // mismatched images are refused cheaply.
                dimension.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(rawPNG, 0, rawPNG.length, dimension);
                dimensions(dimension.outWidth, dimension.outHeight);
                if (dimension.outWidth != sourced.width || dimension.outHeight != sourced.height)
                    throw new java.io.IOException("Hair CPU source dimensions mismatch");
                // The full decode uses a fresh options object because the previous one has
                // inJustDecodeBounds set.
                Bitmap decoded = BitmapFactory.decodeByteArray(
                        rawPNG, 0, rawPNG.length, options());
                if (decoded == null) throw new java.io.IOException("Hair CPU source decode failed");
                return new PixelImage(decoded, sourced);
            }
            // Non-reference files over 4 MiB are refused outright instead of falling through to
            // the last tier.
            if (source.length() > 4 * 1024 * 1024) throw new java.io.IOException("Hair image source exceeds bounds");
            BitmapFactory.Options dimension = options();
            dimension.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), dimension);
            // Zero sizes mean the platform decoder could not read the file, so control falls to
            // the HypeTexdbAssets path; a full decode returning null does the same.
            if (dimension.outWidth > 0 && dimension.outHeight > 0) {
                dimensions(dimension.outWidth, dimension.outHeight);
                Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), options());
                if (decoded != null) return new PixelImage(decoded, null);
            }
        }
        // Reached for paths that are not files and for files the platform decoder rejects; a null
        // result is an error.
        Bitmap decoded = HypeTexdbAssets.sourceBitmap(source, false);
        if (decoded == null) throw new java.io.IOException("Missing hair pixels");
        return new PixelImage(decoded, null);
    }

    /**
     * Recolours the source with a tagged colour and writes a PNG to output. Pixels are copied out
     * and the decoded bitmap is recycled in finally, so its memory is freed even if the size check
     * throws; pinned sources must then also match rgbaSHA before shading.
     */
    static void compose(File source, int encoded, File output) throws java.io.IOException {
        if (!isRGB(encoded)) throw new java.io.IOException("Invalid free hair colour");
        PixelImage sourced = decodeSource(source);
        Bitmap decoded = sourced.bitmap;
        int width;
        int height;
        int pixelCount;
        int[] pixels;
        try {
            width = decoded.getWidth();
            height = decoded.getHeight();
            dimensions(width, height);
            // This cannot overflow, because dimensions has already bounded width × height to
            // MAX_PIXELS.
            pixelCount = width * height;
            pixels = new int[pixelCount];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
        } finally {
            decoded.recycle();
        }
        // Runs after the decoded bitmap is recycled because it uses only the copied array;
        // ordinary images have no source and skip it.
        if (sourced.source != null && !rgbaDigest(pixels).equals(sourced.source.rgbaSHA))
            throw new java.io.IOException("Decoded hair pixels checksum mismatch");
        for (int index = 0; index < pixelCount; index++) pixels[index] = shade(pixels[index], encoded);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Marks the new bitmap as holding unpremultiplied channels, matching the decode set up in
        // options().
        result.setPremultiplied(false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // A false return from compress becomes an IOException. sync forces the bytes to storage
        // before the stream closes, and the result bitmap is recycled whichever way the block
        // exits.
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new java.io.IOException("RGB hair encoding failed");
            stream.getFD().sync();
        } finally {
            result.recycle();
        }
    }

    /** Tints the colour by the pixel's red channel used as luminance, keeping the pixel's alpha. */
    static int shade(int pixel, int encoded) {
        // Only the red channel is read; the source's green and blue are ignored.
        int luminance = pixel >>> 16 & 255;
        // Each colour channel is scaled by luminance/255 with integer division. For pixel
        // 0xC0804020 and colour 0xFE3366FF, luminance is 128 and the channels are 51·128/255=25,
        // 102·128/255=51 and 255·128/255=128, giving 0xC0193380. The tag byte of encoded never
        // reaches the result.
        return (pixel & 0xFF000000) | ((encoded >>> 16 & 255) * luminance / 255) << 16
                | ((encoded >>> 8 & 255) * luminance / 255) << 8
                | (encoded & 255) * luminance / 255;
    }
}
