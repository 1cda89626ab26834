/*
 * Loads a checksum-pinned texture bank from a directory and serves its images by logical PNG path.
 * The constructor accepts the JSON index only if it matches one of the fixed SHA-256 digests. It
 * then pins the data, table-of-contents and name files by size and digest, builds the record spans
 * (plus packed spans when records are zlib-compressed), and maps each logical path to an Asset.
 * One cached instance per canonical root is shared through at(), and the static helpers reach it
 * through forFile(), which climbs to the nearest "appearance-test" ancestor. pixels() reads one
 * record, inflates it if needed, checks its digests, expands the run-length RGBA data and scales
 * it to ARGB ints, and every bitmap, PNG and verification helper builds on that result.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decodes the pinned RGBA composition-texture bank in process. */
public final class HypeTexdbAssets {
    /**
     * Accepted SHA-256 digests of the index file; the index is admitted when its digest equals any
     * one of these three.
     */
    private static final String INDEX_SHA =
            "dfb561e9e6eee309f80a29b31a176b47757ccac7adca9d1d04e87eb6fabc7bdd";
    private static final String INDEX_SHA_540 =
            "9f5df8129889945bc8a90ac185cf934e23327fcbea2259702af454fa2d9832b8";
    private static final String INDEX_SHA_480007 =
            "bf957192480d39a20ee451f70f478e7fac058ea0ead2637a796bd6c5a9cb6aef";

    /**
     * Canonical directory; asset() uses its path plus a separator as the required prefix of every
     * requested file.
     */
    private final File root;
    private final File dat;
    /**
     * Keyed by logical path relative to root with '/' separators, for example "a/b.png".
     */
    private final Map<String, Asset> assets = new HashMap<>();
    /**
     * Record name to {start, end} offsets in the decoded bank, with end exclusive.
     */
    private final Map<String, long[]> records = new HashMap<>();
    /**
     * Record name to {offset, size} inside the .dat file; filled only when records are compressed.
     */
    private final Map<String, long[]> packedRecords = new HashMap<>();
    /**
     * Length and modification time are captured after pinning, and later reads refuse to run if
     * either differs.
     */
    private final long datLength;
    private final long datModified;
    private final boolean compressed;
    /**
     * The last loaded bank, replaced whenever a different root is requested; it is only written
     * inside the synchronized at().
     */
    private static HypeTexdbAssets current;

    /**
     * Metadata for one logical image, validated as it is parsed so that later code can rely on the
     * bounds.
     */
    public static final class Asset {
        public final String sourceSHA, rgbaSHA, recordSHA, name;
        public final long sourceBytes;
        public final int width, height, sourceWidth, sourceHeight;

        Asset(JSONObject object) throws Exception {
            sourceSHA = object.getString("sourceSHA256");
            rgbaSHA = object.getString("rgbaSHA256");
            recordSHA = object.getString("recordSHA256");
            name = object.getString("name");
            sourceBytes = object.getLong("sourceBytes");
            width = object.getInt("width");
            height = object.getInt("height");
            sourceWidth = object.getJSONArray("sourceSize").getInt(0);
            sourceHeight = object.getJSONArray("sourceSize").getInt(1);
            // The name must be "ac" plus the first 14 hex digits of rgbaSHA, which ties each
            // record name to its pixel digest. The pixel count is capped at 0x100000 (1,048,576),
            // so 1024x1024 passes but 2048x1024 fails, even though each side alone is within 2048.
            if (!sourceSHA.matches("[0-9a-f]{64}") ||
                    !rgbaSHA.matches("[0-9a-f]{64}") ||
                    !recordSHA.matches("[0-9a-f]{64}") ||
                    !name.equals("ac" + rgbaSHA.substring(0, 14)) ||
                    width < 1 || height < 1 || width > 2048 || height > 2048 ||
                    (long) width * height > 0x100000L || sourceWidth < 1 ||
                    sourceHeight < 1 || sourceWidth > 4096 || sourceHeight > 4096 ||
                    sourceBytes <= 0 || sourceBytes > 16777216L)
                throw new IOException("Invalid texdb composition asset");
        }
    }

    private HypeTexdbAssets(File directory) throws Exception {
        root = directory.getCanonicalFile();
        File indexFile = new File(root, "composition-texdb.json");
        // The index may be at most 4 MiB (4 << 20 bytes).
        byte[] indexBytes = read(indexFile, 4 << 20);
        String indexSHA = sha(indexBytes);
        if (!INDEX_SHA.equals(indexSHA) && !INDEX_SHA_480007.equals(indexSHA) &&
                !INDEX_SHA_540.equals(indexSHA))
            throw new IOException("Composition index checksum mismatch");
        JSONObject index = new JSONObject(new String(indexBytes, StandardCharsets.UTF_8));
        if (!"hype-composition-texdb-v1".equals(index.getString("schema")) ||
                !"hypeac".equals(index.getString("bank")) ||
                !"etc".equals(index.getString("format")))
            throw new IOException("Unsupported composition bank");

        File bank = new File(root, "texdb/hypeac");
        dat = new File(bank, "hypeac.etc.dat");
        JSONObject files = index.getJSONObject("files");
        // All three bank files must match the byte counts and digests listed under the index's
        // "files" object; each is hashed in full.
        for (String name : new String[]{"hypeac.etc.dat", "hypeac.etc.toc", "hypeac.txt"})
            pinFile(new File(bank, name), files.getJSONObject(name));
        datLength = dat.length();
        datModified = dat.lastModified();
        if (datLength > 500_000_000L) throw new IOException("Composition bank budget exceeded");
        // A missing compression key means the records are stored raw. Only "zlib-records-v1" is
        // recognised, and in that case the decoded size comes from the index instead of the file
        // length.
        String codec = index.optString("compression", "");
        compressed = "zlib-records-v1".equals(codec);
        if (!compressed && !codec.isEmpty()) throw new IOException("Unknown composition compression");
        long decodedLength = compressed ? index.getLong("decodedBankBytes") : datLength;
        if (decodedLength < 1 || decodedLength > 500_000_000L)
            throw new IOException("Decoded composition bank budget exceeded");

        // The limit 32772 equals 4 + 8192 * 4: one length word plus at most 8192 record offsets,
        // which matches the 8192-name cap below.
        byte[] toc = read(new File(bank, "hypeac.etc.toc"), 32772);
        ByteBuffer source = ByteBuffer.wrap(toc).order(ByteOrder.LITTLE_ENDIAN);
        // The first little-endian word must equal the decoded bank length; each remaining word is
        // a record start offset, so the record count is toc.length / 4 - 1.
        if (toc.length % 4 != 0 || toc.length < 8 ||
                Integer.toUnsignedLong(source.getInt()) != decodedLength)
            throw new IOException("Invalid composition texdb TOC");
        JSONObject spans = compressed ? index.getJSONObject("compressedRecords") : null;
        if (compressed) {
            // A compressed bank starts with a 16-byte header: a magic word, version 1, the record
            // count and the decoded length. The first packed record therefore begins at offset 16.
            byte[] header = new byte[16];
            try (RandomAccessFile dataFile = new RandomAccessFile(dat, "r")) {
                dataFile.readFully(header);
            }
            ByteBuffer bridge = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (bridge.getInt() != 0x5a434148 || bridge.getInt() != 1 ||
                    bridge.getInt() != toc.length / 4 - 1 ||
                    Integer.toUnsignedLong(bridge.getInt()) != decodedLength)
                throw new IOException("Invalid compressed texdb header");
        }
        List<String> names = new ArrayList<>();
        // Only lines that start with a double quote carry a name, taken up to the next quote; all
        // other lines are skipped. The file is capped at 2 MiB.
        for (String line : new String(read(new File(bank, "hypeac.txt"), 2 << 20),
                StandardCharsets.US_ASCII).split("\n")) {
            if (!line.startsWith("\"")) continue;
            int close = line.indexOf('"', 1);
            if (close < 0) throw new IOException("Invalid texdb name");
            names.add(line.substring(1, close));
            if (!names.get(names.size() - 1).matches("ac[0-9a-f]{14}"))
                throw new IOException("Invalid texdb name");
        }
        // Names and TOC offsets pair up by position, so their counts must agree.
        if (names.size() != toc.length / 4 - 1 || names.size() > 8192)
            throw new IOException("Composition texdb count mismatch");
        // previous starts at -1 so that the first record may start at offset 0.
        long previous = -1, packedCursor = 16;
        for (int i = 0; i < names.size(); i++) {
            long start = Integer.toUnsignedLong(source.getInt(i * 4 + 4));
            // Record i ends where record i + 1 starts, and the last record ends at the decoded
            // length. With starts 0 and 100 and a decoded length of 250, the spans are [0, 100)
            // and [100, 250).
            long end = i + 1 < names.size() ? Integer.toUnsignedLong(source.getInt(i * 4 + 8)) : decodedLength;
            // Starts must strictly increase, and each record must be non-empty, in bounds and at
            // most 8 MiB. A non-null result from put means the name is a duplicate.
            if (start <= previous || end <= start || end > decodedLength || end - start > 8 << 20 ||
                    records.put(names.get(i), new long[]{start, end}) != null)
                throw new IOException("Invalid texdb record bounds");
            if (compressed) {
                JSONArray span = spans.getJSONArray(names.get(i));
                if (span.length() != 3) throw new IOException("Invalid compressed texdb span");
                long packedOffset = span.getLong(0);
                long packedSize = span.getLong(1);
                long recordSize = span.getLong(2);
                // Packed records must follow each other with no gaps in TOC order, starting at 16.
                // Each must be at least 2 bytes and at most 8 MiB + 1024, which matches the
                // inflater's cap, and its declared size must equal the decoded span. The
                // subtraction form of the end check avoids overflowing offset + size.
                if (packedOffset != packedCursor || packedSize < 2 ||
                        packedSize > (8 << 20) + 1024L || recordSize != end - start ||
                        packedOffset > datLength - packedSize)
                    throw new IOException("Compressed texdb record outside bounds");
                packedRecords.put(names.get(i), new long[]{packedOffset, packedSize});
                packedCursor += packedSize;
            }
            previous = start;
        }
        // The cursor must land exactly on the end of the file, and the spans object may hold no
        // names beyond the TOC's.
        if (compressed && (spans.length() != names.size() || packedCursor != datLength))
            throw new IOException("Compressed texdb count or length mismatch");

        JSONArray entries = index.getJSONArray("entries");
        if (entries.length() > 8192) throw new IOException("Too many composition assets");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String logical = entry.getString("logical");
            // Logical paths must be relative .png paths containing no backslash, colon or "..".
            if (logical.startsWith("/") || logical.contains("\\") || logical.contains(":") ||
                    logical.contains("..") || !logical.endsWith(".png"))
                throw new IOException("Invalid composition logical path");
            Asset asset = new Asset(entry);
            // Every asset must name a record present in the TOC, and no logical path may appear
            // twice.
            if (!records.containsKey(asset.name) || assets.put(logical, asset) != null)
                throw new IOException("Missing or duplicate composition asset");
        }
    }

    /**
     * Rejects missing, empty or oversized files up front. It checks the limit again while reading,
     * in case the file grows after its length was read.
     */
    private static byte[] read(File file, int limit) throws IOException {
        if (!file.isFile() || file.length() < 1 || file.length() > limit)
            throw new IOException("Composition bank file outside bounds: " + file.getName());
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int n;
            while ((n = input.read(buffer)) != -1) {
                if (output.size() + n > limit) throw new IOException("Composition input grew");
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns lowercase hex, always 64 characters; any failure is wrapped as an IOException.
     */
    private static String sha(byte[] bytes) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder text = new StringBuilder(64);
            for (byte value : digest)
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return text.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Checks the size first, then compares a streamed SHA-256 against the expected lowercase hex
     * digest.
     */
    private static void pinFile(File file, JSONObject expected) throws Exception {
        if (file.length() != expected.getLong("bytes"))
            throw new IOException("Composition bank size changed");
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = input.read(buffer)) != -1) digest.update(buffer, 0, n);
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest())
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.toString().equals(expected.getString("sha256")))
                throw new IOException("Composition bank checksum mismatch");
        }
    }

    /**
     * Returns null when the directory has no index, and reuses the cached instance for the same
     * canonical root. Otherwise it loads a new bank; if loading fails, the earlier cached instance
     * stays in place.
     */
    public static synchronized HypeTexdbAssets at(File directory) throws IOException {
        File root = directory.getCanonicalFile();
        if (!new File(root, "composition-texdb.json").isFile()) return null;
        if (current != null && current.root.equals(root)) return current;
        try {
            current = new HypeTexdbAssets(root);
        } catch (Exception e) {
            throw new IOException("Texdb composition bank rejected", e);
        }
        return current;
    }

    /**
     * Starts at the file's parent and walks upward to the nearest directory named
     * "appearance-test"; returns null when no such directory exists.
     */
    public static HypeTexdbAssets forFile(File file) throws IOException {
        File candidate = file.getCanonicalFile().getParentFile();
        while (candidate != null && !candidate.getName().equals("appearance-test"))
            candidate = candidate.getParentFile();
        return candidate == null ? null : at(candidate);
    }

    /**
     * Example: with root /x/appearance-test, the file /x/appearance-test/a/b.png looks up
     * "a/b.png". Returns null for files under root that are not in the bank.
     */
    public Asset asset(File file) throws IOException {
        String rootPath = root.getPath() + File.separator;
        String path = file.getCanonicalPath();
        if (!path.startsWith(rootPath)) throw new IOException("Composition path escapes root");
        return assets.get(path.substring(rootPath.length()).replace(File.separatorChar, '/'));
    }

    public static boolean contains(File file) throws IOException {
        HypeTexdbAssets assets = forFile(file);
        return assets != null && assets.asset(file) != null;
    }

    /**
     * The caller must supply the asset's source digest; an expectedBytes of zero or less skips the
     * size check.
     */
    public int[] pixels(File file, String expectedSHA, long expectedBytes,
                 int outWidth, int outHeight) throws IOException {
        Asset asset = asset(file);
        if (asset == null || !asset.sourceSHA.equals(expectedSHA) ||
                (expectedBytes > 0 && asset.sourceBytes != expectedBytes))
            throw new IOException("Composition asset provenance mismatch");
        if (outWidth < 1 || outHeight < 1 || outWidth > 2048 || outHeight > 2048 ||
                (long) outWidth * outHeight > 0x100000L)
            throw new IOException("Composition output dimensions");
        if (dat.length() != datLength || dat.lastModified() != datModified)
            throw new IOException("Composition bank replaced during session");
        long[] span = records.get(asset.name);
        long[] packed = compressed ? packedRecords.get(asset.name) : null;
        // Sized to the packed length when compressed and to the decoded span otherwise; both are
        // bounded near 8 MiB by the constructor, so the int cast fits.
        byte[] record = new byte[(int) (compressed ? packed[1] : span[1] - span[0])];
        try (RandomAccessFile dataFile = new RandomAccessFile(dat, "r")) {
            dataFile.seek(compressed ? packed[0] : span[0]);
            dataFile.readFully(record);
        }
        // Inflates to exactly the decoded span length, so the digest below covers the same bytes
        // in both storage modes.
        if (compressed) record = HypeTexdbCompression.inflate(record,
                (int) (span[1] - span[0]));
        if (!sha(record).equals(asset.recordSHA))
            throw new IOException("Composition record checksum changed");
        // The header holds a 16-bit name hash, format, width and height, then a 32-bit data length
        // and the run marker byte. A marker of 0 disables runs.
        ByteBuffer meta = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
        int nameHash = meta.getShort() & 0xffff, format = meta.getShort() & 0xffff;
        int texWidth = meta.getShort() & 0xffff, texHeight = meta.getShort() & 0xffff;
        long dataLength = Integer.toUnsignedLong(meta.getInt());
        long rleName = Integer.toUnsignedLong(meta.getInt());
        // The data length must equal the record length minus 12, and the marker must fit in one
        // byte.
        if (nameHash != textureHash(asset.name) || format != 0x1401 ||
                texWidth != asset.width || texHeight != asset.height ||
                dataLength != record.length - 12 || rleName > 255)
            throw new IOException("Invalid composition texdb record");

        // This cannot overflow, because width * height is at most 0x100000, giving at most 4 MiB.
        int rgbaLength = texWidth * texHeight * 4, out = 0;
        byte[] rgba = new byte[rgbaLength];
        while (meta.hasRemaining()) {
            int red = meta.get() & 0xff, repetitions = 1;
            // A marker byte starts a run: repeat count, then the pixel to repeat.
            if (rleName != 0 && red == rleName) {
                // A run needs five more bytes: the count, red, green, blue and alpha. A literal
                // pixel whose red equals the marker is always read as a run start, so it can only
                // be stored as a run of 1.
                if (meta.remaining() < 5) throw new IOException("Truncated composition RLE");
                repetitions = meta.get() & 0xff;
                if (repetitions == 0) throw new IOException("Invalid composition run");
                red = meta.get() & 0xff;
            }
            // Example: with marker 0x80, the bytes 80 03 10 20 30 FF write three identical pixels,
            // advancing out by 12. A run that would pass the end of the buffer is rejected.
            if (meta.remaining() < 3 || out + repetitions * 4L > rgbaLength)
                throw new IOException("Composition pixel overflow");
            byte g = meta.get(), b = meta.get(), a = meta.get();
            for (int i = 0; i < repetitions; i++) {
                rgba[out++] = (byte) red; rgba[out++] = g;
                rgba[out++] = b; rgba[out++] = a;
            }
        }
        // Every byte of the buffer must have been written, and the expanded pixels must match the
        // asset's RGBA digest.
        if (out != rgbaLength || !sha(rgba).equals(asset.rgbaSHA))
            throw new IOException("Composition pixel checksum mismatch");
        int[] target = new int[outWidth * outHeight];
        // Nearest-neighbour sampling uses floor(x * texWidth / outWidth). With texWidth 4 and
        // outWidth 2, x = 0 reads column 0 and x = 1 reads column 2. The products stay below 2048
        // * 2048, so they fit in an int.
        for (int y = 0; y < outHeight; y++) for (int x = 0; x < outWidth; x++) {
            int sourceX = x * texWidth / outWidth, sourceY = y * texHeight / outHeight;
            int i = (sourceY * texWidth + sourceX) * 4;
            // Rearranges the bytes from R, G, B, A order into an ARGB int with alpha in the top
            // byte.
            target[y * outWidth + x] = (rgba[i + 3] & 0xff) << 24 |
                    (rgba[i] & 0xff) << 16 | (rgba[i + 1] & 0xff) << 8 | (rgba[i + 2] & 0xff);
        }
        return target;
    }

    /**
     * Multiplies by 33 and adds each character, letting int arithmetic wrap. It then adds hash >>>
     * 5 and keeps the low 16 bits, which must equal the record's first header field.
     */
    private static int textureHash(String value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++) hash = hash * 33 + value.charAt(i);
        return (hash + (hash >>> 5)) & 0xffff;
    }

    public Bitmap bitmap(File file, String expectedSHA, long expectedBytes,
                  int width, int height) throws IOException {
        // Defaults to a non-premultiplied bitmap.
        return bitmap(file, expectedSHA, expectedBytes, width, height, false);
    }

    public Bitmap bitmap(File file, String expectedSHA, long expectedBytes,
                  int width, int height, boolean premultiplied) throws IOException {
        int[] pixels = pixels(file, expectedSHA, expectedBytes, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The premultiplied flag is set before setPixels, so the ARGB values are stored under the
        // chosen alpha mode.
        bitmap.setPremultiplied(premultiplied);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns false for files outside any bank and true only when the digest, size and unchanged
     * data file all agree; otherwise it throws. It reads no pixel data.
     */
    public static boolean verifyLogical(File file, String expectedSHA, long expectedBytes)
            throws IOException {
        HypeTexdbAssets assets = forFile(file);
        Asset asset = assets == null ? null : assets.asset(file);
        if (asset == null) return false;
        if (!asset.sourceSHA.equals(expectedSHA) || asset.sourceBytes != expectedBytes)
            throw new IOException("Texdb input provenance changed");
        if (assets.dat.length() != assets.datLength ||
                assets.dat.lastModified() != assets.datModified)
            throw new IOException("Texdb input bank changed");
        return true;
    }

    /**
     * Returns false when the file is not a bank asset and throws when the given size differs from
     * the recorded source size.
     */
    public static boolean dimensions(File file, int width, int height) throws IOException {
        HypeTexdbAssets assets = forFile(file);
        Asset asset = assets == null ? null : assets.asset(file);
        if (asset == null) return false;
        if (asset.sourceWidth != width || asset.sourceHeight != height)
            throw new IOException("Texdb source dimension mismatch");
        return true;
    }

    /**
     * Decodes at the asset's own source size using its own recorded digest and byte count, so the
     * provenance check inside pixels() always passes.
     */
    public static Bitmap sourceBitmap(File file, boolean premultiplied) throws IOException {
        HypeTexdbAssets assets = forFile(file);
        Asset asset = assets == null ? null : assets.asset(file);
        return asset == null ? null : assets.bitmap(file, asset.sourceSHA, asset.sourceBytes,
                asset.sourceWidth, asset.sourceHeight, premultiplied);
    }

    /**
     * Returns false when the file is not a bank asset. PNG is lossless, so the quality argument
     * has no effect.
     */
    public static boolean writeSource(File file, File output) throws IOException {
        Bitmap bitmap = sourceBitmap(file, false);
        if (bitmap == null) return false;
        try (FileOutputStream target = new FileOutputStream(output)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, target))
                throw new IOException("Texdb composition bridge encoding failed");
            // Forces the encoded bytes to storage before the stream closes; the bitmap is recycled
            // even when encoding fails.
            target.getFD().sync();
        } finally {
            bitmap.recycle();
        }
        return true;
    }

    /** Encodes the pinned logical source as a canonical PNG. */
    public static byte[] sourcePNG(File file, String expectedSHA) throws IOException {
        HypeTexdbAssets assets = forFile(file);
        Asset asset = assets == null ? null : assets.asset(file);
        if (asset == null) return null;
        // A null expectedSHA skips the caller's digest check, but the asset's own digest still
        // guards the pixel read.
        if (expectedSHA != null && !asset.sourceSHA.equals(expectedSHA))
            throw new IOException("Texdb PNG bridge provenance mismatch");
        return HypeFemaleFaceCore.encodePng(assets.pixels(file, asset.sourceSHA, asset.sourceBytes,
                asset.sourceWidth, asset.sourceHeight), asset.sourceWidth, asset.sourceHeight, java.util.zip.Deflater.BEST_COMPRESSION);
    }

    /** Compares a prepared PNG copy with the logical bank pixels. */
    public static void verifyPreparedCopy(File file, File prepared) throws IOException {
        HypeTexdbAssets assets = forFile(file);
        Asset asset = assets == null ? null : assets.asset(file);
        if (asset == null) throw new IOException("Expected logical texdb source");
        // Decodes without density scaling or premultiplication, so the ints are directly
        // comparable with the ARGB values from pixels().
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(prepared.getPath(), options);
        if (bitmap == null) throw new IOException("Cannot verify prepared texdb composition");
        try {
            if (bitmap.getWidth() != asset.sourceWidth ||
                    bitmap.getHeight() != asset.sourceHeight)
                throw new IOException("Prepared texdb composition dimensions changed");
            int[] written = new int[asset.sourceWidth * asset.sourceHeight];
            bitmap.getPixels(written, 0, asset.sourceWidth, 0, 0,
                    asset.sourceWidth, asset.sourceHeight);
            // Every pixel must match exactly; any difference in colour or alpha rejects the copy.
            if (!Arrays.equals(written, assets.pixels(file, asset.sourceSHA,
                    asset.sourceBytes, asset.sourceWidth, asset.sourceHeight)))
                throw new IOException("Prepared texdb composition pixels changed");
        } finally {
            bitmap.recycle();
        }
    }
}
