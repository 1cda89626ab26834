/*
 * Validates hair descriptors that may carry a fixed 36-byte fit block after their base section,
 * and moves that block between descriptors, a fit table and a hair-fit.bin file in a given
 * directory. extract checks the envelope (magic, version bytes, length sum and a CRC over
 * everything from byte 16) before it reads the block. strip and retain remove or re-insert the
 * block and then recompute the CRC through crc. receiveTable assembles a table from numbered text
 * parts, keyed by gender and a hash of the hairstyle name. previewFit looks up the current
 * selection's hash in that table and writes the matching block to disk, while sameAsSentWithFit
 * compares descriptors while ignoring the block and checks that the file on disk matches it.
 */
package com.zalvator.game.ui;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Handles the per-hairstyle fit extension of hair descriptors and keeps the
 * selected fit as a hair-fit.bin sidecar.
 */
final class HypeHairFit {
    /**
     * MAGIC is the first int of every fit block, both in parsed blocks and in blocks built from
     * table rows.
     */
    static final int MAGIC = 0x31464348;
    /**
     * 36 bytes is a 4-byte magic, a 4-byte hair id and seven 4-byte floats.
     */
    static final int BYTES = 36;

    private static final Object TABLE_LOCK = new Object();
    /**
     * The finished table, replaced only as a whole while TABLE_LOCK is held, so previewFit does
     * one volatile read and never sees a half-filled map.
     */
    private static volatile Map<Long, byte[]> table;
    /**
     * building, partCount and nextPart are read and written only under TABLE_LOCK and track a
     * multi-part upload that is still in progress.
     */
    private static Map<Long, byte[]> building;
    private static int partCount;
    private static int nextPart;

    /**
     * The base section grows by 6 bytes for each unit of the count in byte 162: a count of 3 gives
     * 232 + 18 = 250. Arrays shorter than 249 bytes are rejected before byte 162 is read.
     */
    static int baseLength(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 249) throw new IOException("Short hair fit descriptor");
        return 232 + (bytes[162] & 0xff) * 6;
    }

    /**
     * Reads the hair id stored just past the per-count entries and falls back to the int at offset
     * 128 when that id is zero; the base + 16 length check runs before either read.
     */
    static int hair(byte[] bytes) throws IOException {
        int base = baseLength(bytes);
        int offset = 179 + (bytes[162] & 0xff) * 6;
        if (base + 16 > bytes.length) throw new IOException("Short structured section");
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int selected = b.getInt(offset);
        return selected != 0 ? selected : b.getInt(128);
    }

    /**
     * Returns null when the length advertised at offset 8 equals the base length, returns the
     * 36-byte block when it is present and valid, and throws in every other case.
     */
    static byte[] extract(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 249 || bytes.length > 8192) {
            throw new IOException("Hair fit descriptor length");
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        // The CRC covers every byte after the 16-byte header and is compared with the int at
        // offset 12; the two shorts at 8 and 10, plus 16, must add up to the total length.
        crc.update(bytes, 16, bytes.length - 16);
        if (b.getInt(0) != 0x31444148 || bytes[4] != 1
                || (bytes[5] != 0 && bytes[5] != 1)
                || (b.getShort(8) & 0xffff) + 16 + (b.getShort(10) & 0xffff) != bytes.length
                || b.getInt(12) != (int) crc.getValue()) {
            throw new IOException("Hair fit descriptor envelope");
        }
        int base = baseLength(bytes);
        ByteBuffer e = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int advertised = e.getShort(8) & 0xffff;
        // Nothing follows the base section, so this descriptor has no fit.
        if (advertised == base) return null;
        // The block sits right after the base section, at base + 16 because the base starts after
        // the header, and it must repeat the descriptor's own hair id.
        if (advertised != base + BYTES
                || advertised + 16 > bytes.length
                || e.getInt(base + 16) != MAGIC
                || e.getInt(base + 20) != hair(bytes)) {
            throw new IOException("Invalid hair fit extension");
        }
        // The first three floats must be within ±0.5, the next three within ±180 and the last
        // within 0.25 to 2.5; NaN and infinities always fail. receiveTable applies the same bounds
        // to table rows.
        for (int i = 0; i < 7; i++) {
            float v = e.getFloat(base + 24 + i * 4);
            if (!Float.isFinite(v)
                    || (i < 3 && Math.abs(v) > .5f)
                    || (i >= 3 && i < 6 && Math.abs(v) > 180f)
                    || (i == 6 && (v < .25f || v > 2.5f))) {
                throw new IOException("Hair fit range");
            }
        }
        if (hair(bytes) == 0) throw new IOException("Missing calibrated hair");
        return java.util.Arrays.copyOfRange(bytes, base + 16, base + 16 + BYTES);
    }

    /**
     * Returns the same array when there is no fit. Otherwise it drops the block and shrinks offset
     * 8 back to base: a 300-byte descriptor with base 232 and 16 at offset 10 becomes 264 bytes
     * with 232 at offset 8.
     */
    static byte[] strip(byte[] bytes) throws IOException {
        if (extract(bytes) == null) return bytes;
        int base = baseLength(bytes);
        byte[] out = new byte[bytes.length - BYTES];
        System.arraycopy(bytes, 0, out, 0, base + 16);
        System.arraycopy(bytes, base + 16 + BYTES, out, base + 16,
                bytes.length - 16 - base - BYTES);
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putShort(8, (short) base);
        crc(out);
        return out;
    }

    /**
     * Carries current's fit over to refreshed only when current has a fit and both descriptors
     * agree on byte 5 and on the hair id; otherwise refreshed is returned unchanged. refreshed is
     * stripped first, so any block it already holds is replaced rather than doubled.
     */
    static byte[] retain(byte[] current, byte[] refreshed) throws IOException {
        byte[] fit = extract(current);
        if (fit == null || current[5] != refreshed[5]
                || hair(current) != hair(refreshed)) return refreshed;
        byte[] plain = strip(refreshed);
        int base = baseLength(plain);
        byte[] out = new byte[plain.length + BYTES];
        // This is the same limit extract enforces, so the result stays readable by extract.
        if (out.length > 8192) throw new IOException("Hair fit descriptor limit");
        System.arraycopy(plain, 0, out, 0, base + 16);
        System.arraycopy(fit, 0, out, base + 16, BYTES);
        System.arraycopy(plain, base + 16, out, base + 16 + BYTES,
                plain.length - 16 - base);
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(8, (short) (base + BYTES));
        crc(out);
        return out;
    }

    /**
     * Must run after any change to bytes from offset 16 onward or to the length shorts; without
     * it, extract rejects the descriptor.
     */
    static void crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b, 16, b.length - 16);
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(12, (int) c.getValue());
    }

    /**
     * A null fit deletes hair-fit.bin. Otherwise the data is written and synced to a temporary
     * file, and the rename is the only step that touches hair-fit.bin, so a failed write leaves
     * the previous file in place.
     */
    static void write(File dir, byte[] fit) throws IOException {
        File out = new File(dir, "hair-fit.bin");
        if (fit == null) {
            if (out.exists() && !out.delete()) throw new IOException("Cannot clear hair fit");
            return;
        }
        File tmp = new File(dir, "hair-fit.bin.tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(fit);
            stream.getFD().sync();
        }
        if (!tmp.renameTo(out)) throw new IOException("Cannot commit hair fit");
    }

    /**
     * Takes one part shaped as a "HFT1 part count" header followed by rows of nine integers:
     * gender, hair id and seven float bit patterns. It returns false only for null input, the
     * wrong prefix or text over 16000 chars; malformed parts and parts that arrive out of order
     * are still consumed and return true.
     */
    static boolean receiveTable(String text) {
        if (text == null || !text.startsWith("HFT1 ") || text.length() > 16000) return false;
        String[] lines = text.split("\n");
        String[] head = lines[0].trim().split(" ");
        int part; int count;
        try {
            part = Integer.parseInt(head[1]); count = Integer.parseInt(head[2]);
        } catch (RuntimeException ignored) { return true; }
        // Parts are limited to 1 to 64 per upload, and the part index must fall inside the count.
        if (count < 1 || count > 64 || part < 0 || part >= count) return true;
        synchronized (TABLE_LOCK) {
            // Part 0 always starts a fresh upload and discards any partial one.
            if (part == 0) { building = new HashMap<>(); partCount = count; nextPart = 0; }
            // Parts must arrive as 0, 1, 2 and so on with an unchanged count. A gap drops the
            // partial map, so later parts are ignored until a new part 0 arrives, while the
            // published table is kept.
            if (building == null || count != partCount || part != nextPart) {
                building = null; return true;
            }
            for (int row = 1; row < lines.length; row++) {
                String[] v = lines[row].trim().split(" ");
                if (v.length != 9) continue;
                try {
                    int gender = Integer.parseInt(v[0]), id = Integer.parseInt(v[1]);
                    if ((gender != 0 && gender != 1) || id == 0) continue;
                    ByteBuffer b = ByteBuffer.allocate(BYTES)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(MAGIC).putInt(id);
                    boolean ok = true;
                    for (int i = 0; i < 7; i++) {
                        // Each float arrives as the decimal form of its IEEE bits: 1065353216
                        // gives 1.0f.
                        float f = Float.intBitsToFloat(Integer.parseInt(v[i + 2]));
                        if (!Float.isFinite(f) || (i < 3 && Math.abs(f) > .5f)
                                || (i >= 3 && i < 6 && Math.abs(f) > 180f)
                                || (i == 6 && (f < .25f || f > 2.5f))) {
                            ok = false;
                        }
                        // Out-of-range values are still written to the buffer, but ok = false then
                        // discards the whole row.
                        b.putFloat(f);
                    }
                    // A later row with the same gender and id replaces an earlier one.
                    if (ok) building.put(key(gender, id), b.array());
                } catch (RuntimeException ignored) {}
            }
            // When the last part arrives, the finished map becomes the published table in one
            // assignment.
            if (++nextPart == partCount) {
                table = Collections.unmodifiableMap(building);
                building = null;
                Log.i("HypeHairFit", "HAIRLIST590 tabela " + table.size() + " ajustes");
            }
            return true;
        }
    }

    /**
     * For female, reads the "hair=" value from the selection text up to ':' or the line end;
     * otherwise reads the string value of "wardrobeHair" from the JSON. Returns 0 when the value
     * is missing, empty, over 120 chars, has a char outside letters, digits, '_', '-' and '.', or
     * a read fails.
     */
    static int selectedHash(File root, boolean female) {
        try {
            String hair = null;
            if (female) {
                String s = text(new File(root, "female-local-input/female-clothes-selection.txt"));
                int i = s.indexOf("hair=");
                // Only the first "hair=" is examined, and it must start a line.
                if (i >= 0 && (i == 0 || s.charAt(i - 1) == '\n')) {
                    int e = i + 5;
                    while (e < s.length() && ":\r\n".indexOf(s.charAt(e)) < 0) e++;
                    hair = s.substring(i + 5, e);
                }
            } else {
                String s = text(new File(root, "face-style.json"));
                // 14 is the length of the quoted key, so the search for ':' starts right after it.
                int k = s.indexOf("\"wardrobeHair\""), c = s.indexOf(':', k + 14);
                if (k >= 0 && c >= 0) {
                    int v = c + 1; while (v < s.length() && " \t\r\n".indexOf(s.charAt(v)) >= 0) v++;
                    if (v < s.length() && s.charAt(v) == '"') {
                        int e = s.indexOf('"', v + 1); if (e > 0) hair = s.substring(v + 1, e);
                    }
                }
            }
            if (hair == null || hair.isEmpty() || hair.length() > 120) return 0;
            for (int i = 0; i < hair.length(); i++) {
                char c = hair.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.')) return 0;
            }
            // FNV-1a over the low byte of each character; 0 is reserved for "none".
            int h = 0x811c9dc5;
            for (char c : ("hair:" + hair).toCharArray())
                h = (h ^ (c & 0xff)) * 0x01000193;
            return h != 0 ? h : 1;
        } catch (IOException ignored) { return 0; }
    }

    /**
     * A missing file yields an empty string, which reads as no selection; a file over 64 KiB
     * throws, which selectedHash turns into 0. ISO-8859-1 maps each byte to exactly one char.
     */
    private static String text(File f) throws IOException {
        if (!f.isFile()) return "";
        if (f.length() > 65536) throw new IOException("selection too large");
        return new String(java.nio.file.Files.readAllBytes(f.toPath()),
                java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns true only when it wrote a new file. It returns false when there is no table, no
     * selection or no matching row, when the file already holds the same bytes, or when the write
     * fails.
     */
    static boolean previewFit(File dir, boolean female) {
        Map<Long, byte[]> t = table; if (t == null || dir == null) return false;
        int hash = selectedHash(dir, female); if (hash == 0) return false;
        byte[] fit = t.get(key(female ? 1 : 0, hash)); if (fit == null) return false;
        try {
            File current = new File(dir, "hair-fit.bin");
            if (!current.isFile() || current.length() != BYTES
                    || !java.util.Arrays.equals(
                            java.nio.file.Files.readAllBytes(current.toPath()), fit)) {
                write(dir, fit); Log.i("HypeHairFit", "HAIRLIST590 previa com ajuste hair=" + Integer.toHexString(hash)); return true;
            }
        } catch (IOException ex) { Log.w("HypeHairFit", "HAIRLIST590 previa", ex); }
        return false;
    }

    /**
     * True when sent and candidate are equal apart from any fit block and hair-fit.bin matches
     * candidate's fit, or is absent when candidate has no fit. Any parse failure gives false.
     */
    static boolean sameAsSentWithFit(File dir, byte[] sent, byte[] candidate) {
        try {
            if (sent == null || candidate == null || dir == null
                    || !java.util.Arrays.equals(strip(sent), strip(candidate))) return false;
            byte[] fit = extract(candidate); File f = new File(dir, "hair-fit.bin");
            if (fit == null) return !f.exists();
            return f.isFile() && f.length() == BYTES
                    && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(f.toPath()), fit);
        } catch (IOException | RuntimeException ex) { return false; }
    }

    // Gender flag in the high word, unsigned hair hash in the low word.
    private static long key(int g, int h) { return ((long) g << 32) | Integer.toUnsignedLong(h); }
}
