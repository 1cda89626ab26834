/*
 * Checks for the app update download: the SHA-256 the download link carries (query or fragment
 * "sha256=<64 hex>", https links only), the file's own SHA-256, that a 206 answer continues
 * exactly at the saved prefix, and one signer set from the two package-manager views.
 */
package com.zalvator.launcher.util;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

public final class ApkDownloadValidation {
    private ApkDownloadValidation() {}

    /** The lowercase hash the link names, or null (no https link or no valid hash). */
    public static String expectedSha(String url) {
        if (url == null) return null;
        try {
            Uri uri = Uri.parse(url.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
            String sha = uri.getQueryParameter("sha256");
            String fragment = uri.getFragment();
            if (sha == null && fragment != null && fragment.startsWith("sha256=")) sha = fragment.substring(7);
            if (sha == null || !sha.matches("[0-9a-fA-F]{64}")) return null;
            return sha.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /**
     * "bytes OFFSET-END/TOTAL" starting at offset; with a known remaining length END is
     * offset+remaining-1, and a given TOTAL is END+1.
     */
    public static boolean validRange(String contentRange, long offset, long remaining) {
        if (contentRange == null) return false;
        String h = contentRange.trim();
        if (!h.regionMatches(true, 0, "bytes ", 0, 6)) return false;
        String spec = h.substring(6).trim();
        int dash = spec.indexOf('-'), slash = spec.indexOf('/');
        if (dash <= 0 || slash < dash) return false;
        try {
            long start = Long.parseLong(spec.substring(0, dash));
            long end = Long.parseLong(spec.substring(dash + 1, slash));
            String total = spec.substring(slash + 1);
            if (start != offset || end < start) return false;
            if (remaining >= 0 && end != offset + remaining - 1) return false;
            return total.equals("*") || Long.parseLong(total) == end + 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The set both views agree on, the one view that answered, or null (none, or they differ). */
    public static Set<String> selectSigners(Set<String> signingInfo, Set<String> legacy) {
        if (signingInfo == null) return legacy;
        if (legacy == null) return signingInfo;
        return signingInfo.equals(legacy) ? signingInfo : null;
    }
}
