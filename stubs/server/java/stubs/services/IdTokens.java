/*
 * Stand-in for the game's online services: the ID tokens that the sign-in stand-in hands to the
 * app in place of Google ID tokens, and that the services stand-in accepts. A token reads
 * "stub.<base64url(JSON {sub,email,name,exp})>.<hex HMAC-SHA256 of "stub.<payload>">", keyed by
 * the secret in <data dir>/token-secret (made on first use). sub is the Google account id, exp
 * is in epoch seconds.
 */
package stubs.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdTokens {
    /** System property naming the data dir, for callers that only have the JVM flags. */
    public static final String DATA_PROPERTY = "stubs.services.data";
    private static final long LIFETIME_SECONDS = 3600L;

    private IdTokens() {}

    /** Mints a token valid for one hour, keyed by the data dir named in -Dstubs.services.data. */
    public static String mint(String googleId, String email, String name) throws IOException {
        String dir = System.getProperty(DATA_PROPERTY, "");
        if (dir.isEmpty()) throw new IOException("-D" + DATA_PROPERTY + " is not set");
        return mint(new File(dir), googleId, email, name);
    }

    /** Mints a token valid for one hour for the account googleId, keyed by dataDir's secret. */
    public static String mint(File dataDir, String googleId, String email, String name) throws IOException {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", googleId);
        claims.put("email", email == null ? "" : email);
        claims.put("name", name == null ? "" : name);
        claims.put("exp", System.currentTimeMillis() / 1000L + LIFETIME_SECONDS);
        String payload = "stub." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        return payload + "." + hmac(secret(dataDir), payload);
    }

    /** Returns the claims of a well-signed, unexpired token with a sub, else null. */
    static Map<String, Object> verify(File dataDir, String token) {
        try {
            if (token == null) return null;
            int dot = token.lastIndexOf('.');
            if (!token.startsWith("stub.") || dot <= 5) return null;
            String payload = token.substring(0, dot);
            byte[] expected = hmac(secret(dataDir), payload).getBytes(StandardCharsets.US_ASCII);
            byte[] given = token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII);
            if (!MessageDigest.isEqual(expected, given)) return null;
            Map<String, Object> claims = Json.object(new String(
                    Base64.getUrlDecoder().decode(payload.substring(5)), StandardCharsets.UTF_8));
            Object sub = claims.get("sub");
            Object exp = claims.get("exp");
            if (!(sub instanceof String) || ((String) sub).isEmpty() || !(exp instanceof Number)) return null;
            if (((Number) exp).longValue() <= System.currentTimeMillis() / 1000L) return null;
            return claims;
        } catch (Exception malformed) {
            return null;
        }
    }

    private static synchronized byte[] secret(File dataDir) throws IOException {
        File file = new File(dataDir, "token-secret");
        if (!file.isFile()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            dataDir.mkdirs();
            File temp = new File(dataDir, "token-secret.tmp");
            Files.write(temp.toPath(), hex(random).getBytes(StandardCharsets.US_ASCII));
            if (!temp.renameTo(file) && !file.isFile()) throw new IOException("cannot write " + file);
        }
        return Files.readAllBytes(file.toPath());
    }

    private static String hmac(byte[] key, String payload) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
