/*
 * Rules for continuing a partial game-data download: which files may resume, whether a saved
 * ".part" belongs to the catalogue's current hash, and whether a 206 answer covers exactly the
 * bytes asked for ("Content-Range: bytes START-END/TOTAL").
 */
package com.zalvator.launcher.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

final class RangeResume {
    private RangeResume() {}

    /** A part that may not be continued: it is deleted and the file downloaded again. */
    static final class CorruptPart extends IOException {
        CorruptPart(String message) {
            super(message);
        }
    }

    /** Only a file with a known size and a SHA-256 to check the joined result. */
    static boolean eligible(long size, String sha256) {
        return size > 0 && sha256 != null && sha256.matches("[0-9a-fA-F]{64}");
    }

    static boolean markerMatches(String marker, String sha256) {
        return marker != null && sha256 != null && marker.trim().equalsIgnoreCase(sha256);
    }

    /** "bytes OFFSET-(SIZE-1)/SIZE". */
    static boolean contentRangeMatches(String header, long offset, long size) {
        return chunkRangeMatches(header, offset, size - 1, size);
    }

    /** "bytes START-END/SIZE", exactly. */
    static boolean chunkRangeMatches(String header, long start, long end, long size) {
        if (header == null || start < 0 || end < start || end >= size) return false;
        String h = header.trim();
        if (!h.regionMatches(true, 0, "bytes ", 0, 6)) return false;
        return h.substring(6).trim().equals(start + "-" + end + "/" + size);
    }

    /** Feeds the first offset bytes of part into digest; a shorter part is corrupt. */
    static void digestPrefix(MessageDigest digest, File part, long offset) throws IOException {
        byte[] buf = new byte[65536];
        long left = offset;
        try (InputStream in = new FileInputStream(part)) {
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) throw new CorruptPart("parte menor que o esperado: " + part.getName());
                digest.update(buf, 0, n);
                left -= n;
            }
        }
    }
}
