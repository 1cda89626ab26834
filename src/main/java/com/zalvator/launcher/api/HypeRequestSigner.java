/*
 * Signs a launcher API request: a timestamp (epoch seconds), a random nonce and the hex SHA-256
 * of "METHOD\nPATH\nQUERY\nTIMESTAMP\nNONCE\nSHA256(BODY)", sent as X-Hype-Timestamp,
 * X-Hype-Nonce and X-Hype-Signature with the exact body that was signed.
 */
package com.zalvator.launcher.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

public final class HypeRequestSigner {
    private static final SecureRandom RANDOM = new SecureRandom();

    private HypeRequestSigner() {}

    public static final class Signed {
        public final String timestamp, nonce, signature;

        Signed(String timestamp, String nonce, String signature) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.signature = signature;
        }
    }

    /** Null when the platform has no SHA-256 (the request then goes unsigned). */
    public static Signed sign(String method, String path, String query, String body) {
        try {
            String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
            byte[] random = new byte[16];
            RANDOM.nextBytes(random);
            String nonce = hex(random);
            String canonical = method.toUpperCase(Locale.ROOT) + "\n" + path + "\n"
                    + (query == null ? "" : query) + "\n" + timestamp + "\n" + nonce + "\n"
                    + hex(sha256((body == null ? "" : body).getBytes(StandardCharsets.UTF_8)));
            return new Signed(timestamp, nonce, hex(sha256(canonical.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
