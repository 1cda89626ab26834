/*
 * Downloads a photo from one fixed HTTPS host, accepts it only on HTTP 200, and reads the body
 * into memory up to MAX_BYTES. The URL is checked by allowed first, and the size limit is enforced
 * by readBounded on the actual stream. The image format is never checked here.
 */
package com.zalvator.game.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/** Bounded, MIME-independent image ingestion. */
final class HypePhonePhotoDownload {
    /** Upper bound for a downloaded photo, in bytes. */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    private HypePhonePhotoDownload() {}

    /**
     * Returns false for any string that URI cannot parse. Otherwise it requires https, the fixed
     * host (case-insensitive), no user info, default port or 443, no fragment, and a path longer
     * than "/".
     */
    static boolean allowed(String src) {
        try {
            URI link = new URI(src);
            return "https".equals(link.getScheme())
                    && "r2.fivemanage.com".equalsIgnoreCase(link.getHost())
                    && link.getUserInfo() == null
                    && (link.getPort() == -1 || link.getPort() == 443)
                    && link.getFragment() == null
                    && link.getRawPath() != null && link.getRawPath().length() > 1;
        } catch (Exception ignored) { return false; }
    }

    /** Reads the whole stream, rejecting empty input or more than MAX_BYTES
     * bytes. A reported length is advisory; the stream remains authoritative. */
    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // The loop only stops at end of stream (-1); zero-byte reads are skipped instead of ending
        // it.
        while ((read = input.read(chunk)) >= 0) {
            // Never let an accepted chunk push the retained buffer past
            // MAX_BYTES.
            if (read == 0) continue;
            // Comparing the read count against the remaining room avoids adding to size. For
            // example, with 4,190,000 of 4,194,304 bytes buffered, only 4,304 bytes remain, so a
            // full 8,192-byte chunk throws.
            if (read > MAX_BYTES - buffer.size()) {
                throw new IOException("Photo too large");
            }
            buffer.write(chunk, 0, read);
        }
        if (buffer.size() == 0) throw new IOException("Empty photo");
        return buffer.toByteArray();
    }

    static byte[] fetch(String src) throws IOException {
        // The host check runs before any connection is opened.
        if (!allowed(src)) throw new IOException("Photo host rejected");
        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so a 3xx cannot lead to a host that allowed would reject; it
        // then fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Photo unavailable");
            }
            // An unknown length is reported as -1 and passes here; readBounded still enforces the
            // limit.
            if (connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("Photo too large");
            }
            try (InputStream body = connection.getInputStream()) {
                return readBounded(body);
            }
        } finally { connection.disconnect(); }
    }
}
