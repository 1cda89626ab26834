/*
 * Checks files under a root directory before six optional extra component slots are enabled. First
 * a capability file must describe this exact process. Then the catalog is compared against a fixed
 * SHA-256 before it is parsed, and each of its six entries must match a fixed bit, slot and part
 * order, with two files verified by size, hash and header. Bundle is an empty token returned only
 * when every check passes. Separately, parseMask and packet convert between ASCII decimal text and
 * a mask from 0 to 63, one bit per entry.
 */
package com.zalvator.game.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates the six-slot extra-components catalog and encodes/decodes the extra mask packets. */
final class HypeExtraComponents {
    private static final String CATALOG_SHA = "5d9a05c13651582535acfb8610d76cf86597571624ab8519d715693db35b6745";
    /**
     * SLOTS and PARTS run in parallel by entry index i, and entry i owns mask bit 1 << i.
     */
    private static final int[] SLOTS = {1, 9, 5, 7, 8, 10};
    private static final String[] PARTS = {"berd", "task", "hand", "teef", "accs", "decl"};

    /**
     * 63 is all six entry bits set. MAX_MASK_BYTES caps the length of the text payload, not the
     * value.
     */
    static final int MAX_MASK = 63;
    static final int MAX_MASK_BYTES = 64;

    /**
     * Carries no data, and its private constructor means only read(File) creates one.
     */
    static final class Bundle {
        private Bundle() {
        }
    }

    static String[] labels() {
        // Returns a new array on every call, so callers may change it without affecting others.
        return new String[]{"Máscara", "Colete", "Bolsa", "Corrente", "Camiseta interna", "Detalhe extra"};
    }

    private HypeExtraComponents() {
    }

    /**
     * Requires a JSON Number with an integral value in [min, max]: 2.0 passes as 2, while 2.5 and
     * the string "2" are rejected. A missing key throws from o.get. Callers pass min == max to
     * demand one exact value.
     */
    static int integer(JSONObject o, String k, int min, int max) throws Exception {
        Object v = o.get(k);
        if (!(v instanceof Number)) throw new IOException("Expected integer " + k);
        double numeric = ((Number) v).doubleValue();
        if (Double.isNaN(numeric) || Double.isInfinite(numeric)
                || numeric != Math.rint(numeric) || numeric < min || numeric > max) {
            throw new IOException("Invalid integer " + k);
        }
        return (int) numeric;
    }

    private static File child(File parent, String name) throws IOException {
        File base = parent.getCanonicalFile();
        // Both paths are canonicalized, and the file's parent must equal base, so names that climb
        // out of the directory, resolve through links elsewhere, or point into a subdirectory are
        // all rejected.
        File file = new File(base, name).getCanonicalFile();
        if (!base.equals(file.getParentFile())) throw new IOException("Extra component path escapes root");
        return file;
    }

    private static byte[] read(File file, int maxBytes) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // Rejects a chunk that would push the total past maxBytes. A file of exactly
                // maxBytes passes, but 5000 bytes against a limit of 4096 fails on the second
                // chunk.
                if (read > maxBytes - out.size()) throw new IOException("Extra file too large");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Produces 64 lowercase hex characters, which are compared as strings against stored
            // digests.
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    static void requireCapability(File root) throws Exception {
        JSONObject c = new JSONObject(new String(read(child(root, "native-capabilities.json"), 4096),
                StandardCharsets.UTF_8));
        if (integer(c, "schema", 1, 1) != 1
                || integer(c, "pid", android.os.Process.myPid(), android.os.Process.myPid()) != android.os.Process.myPid()
                || !"optional-six-slot-pilot-v2".equals(c.get("extraSlots"))
                || !Boolean.TRUE.equals(c.get("extraSlotsCompiled"))
                || !Boolean.TRUE.equals(c.get("extraSlotsRequiresFlag"))
                || integer(c, "extraSlotsMaskMax", 63, 63) != 63) {
            throw new IOException("Six extra components unavailable in this process");
        }
    }

    static Bundle read(File root) throws Exception {
        requireCapability(root);
        File catalog = child(root, "extra-slots");
        // The catalog is hashed from its raw bytes and parsed as JSON only after the digest
        // matches.
        byte[] catalogBytes = read(child(catalog, "catalog-v2.json"), 65536);
        if (!CATALOG_SHA.equals(sha(catalogBytes))) throw new IOException("Unverified extra component catalog");
        JSONObject meta = new JSONObject(new String(catalogBytes, StandardCharsets.UTF_8));
        if (!"private-six-extra-components-v2".equals(meta.get("schema"))
                || !"male".equals(meta.get("gender"))
                || !"7cf3323c7caae4e9".equals(meta.get("rigFamily"))
                || integer(meta, "maskMax", 63, 63) != 63) {
            throw new IOException("Unsupported extra component catalog");
        }
        JSONArray entries = meta.getJSONArray("entries");
        if (entries.length() != 6) throw new IOException("Expected six extra fixtures");
        for (int i = 0; i < 6; i++) {
            JSONObject e = entries.getJSONObject(i);
            // Entry 0 must have bit 1 and entry 5 must have bit 32, so the mask bits follow array
            // order.
            int bit = 1 << i;
            if (integer(e, "bit", bit, bit) != bit
                    || integer(e, "slot", SLOTS[i], SLOTS[i]) != SLOTS[i]
                    || !PARTS[i].equals(e.get("part"))) {
                throw new IOException("Extra slot order mismatch");
            }
            JSONObject files = e.getJSONObject("files");
            // Exactly two files are allowed, named "<part>.part" and "av_m_<part>.png".
            if (files.length() != 2) throw new IOException("Unexpected extra files");
            for (String name : new String[]{PARTS[i] + ".part", "av_m_" + PARTS[i] + ".png"}) {
                JSONObject meta2 = files.getJSONObject(name);
                // Declared sizes must lie between 32 and 8 MiB (8 << 20 = 8388608). The 32-byte
                // floor keeps the header reads at indexes 0 to 31 in range.
                int bytes = integer(meta2, "bytes", 32, 8 << 20);
                File file = child(catalog, name);
                // If HypeTexdbAssets.verifyLogical accepts the PNG, the byte-level checks below
                // are skipped; otherwise the file is read and checked directly.
                if (name.endsWith(".png")
                        && HypeTexdbAssets.verifyLogical(file, meta2.getString("sha256"), bytes)) {
                    continue;
                }
                // Using the declared size as the read limit plus an equality check means the file
                // must be exactly that long.
                byte[] data = read(file, bytes);
                if (data.length != bytes || !sha(data).equals(meta2.get("sha256"))) {
                    throw new IOException("Unverified extra component asset");
                }
                if (name.endsWith(".part")) {
                    byte[] rig = {(byte) 0xe9, (byte) 0xe4, (byte) 0xaa, 0x7c,
                            0x3c, 0x32, (byte) 0xf3, 0x7c};
                    // A .part file must start with "HAP2", have zeros in bytes 4 to 7, and carry
                    // the rig bytes at offsets 24 to 31.
                    if (data[0] != 'H' || data[1] != 'A' || data[2] != 'P' || data[3] != '2') {
                        throw new IOException("Expected HAP2 extra");
                    }
                    for (int j = 4; j < 8; j++) if (data[j] != 0) {
                        throw new IOException("Extra gender mismatch");
                    }
                    for (int j = 0; j < 8; j++) if (data[24 + j] != rig[j]) {
                        throw new IOException("Extra rig mismatch");
                    }
                } else {
                    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
                    if (data.length < 33 || !Arrays.equals(png, Arrays.copyOf(data, 8))) {
                        throw new IOException("Expected extra PNG");
                    }
                }
            }
        }
        return new Bundle();
    }

    /**
     * Accepts optional ASCII whitespace, unsigned decimal digits, then optional whitespace; signs
     * and embedded spaces are rejected, while leading zeros such as "0063" are allowed.
     */
    static int parseMask(byte[] payload) throws IOException {
        if (payload == null || payload.length == 0 || payload.length > MAX_MASK_BYTES) {
            throw new IOException("Invalid extra mask size");
        }
        int start = 0;
        while (start < payload.length && space(payload[start])) start++;
        if (start == payload.length || payload[start] < '0' || payload[start] > '9') {
            throw new IOException("Expected unsigned extra mask");
        }
        int value = 0;
        while (start < payload.length && payload[start] >= '0' && payload[start] <= '9') {
            int digit = payload[start++] - '0';
            // Rejects a value before it can exceed 63: for "64", 6 > (63 - 4) / 10 = 5 fails,
            // while for "63", 6 > (63 - 3) / 10 = 6 is false, so 63 is accepted.
            if (value > (MAX_MASK - digit) / 10) throw new IOException("Extra mask out of range");
            value = value * 10 + digit;
        }
        while (start < payload.length && space(payload[start])) start++;
        if (start != payload.length) throw new IOException("Invalid extra mask trailing bytes");
        return value;
    }

    static byte[] packet(int mask) throws IOException {
        if (mask < 0 || mask > MAX_MASK) throw new IOException("Extra mask out of range");
        // Produces the text that parseMask reads back; for example, 5 becomes "5\n", whose newline
        // is skipped as trailing whitespace.
        return (Integer.toString(mask) + '\n').getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean space(byte b) {
        // Treats space, tab, newline, carriage return, form feed and vertical tab (0x0b) as
        // whitespace.
        return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '\f' || b == 0x0b;
    }
}
