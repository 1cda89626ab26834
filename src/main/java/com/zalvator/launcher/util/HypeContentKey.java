/*
 * Fetches a 16-byte content key for the signed-in Google account and hands it to native code
 * through install. prepare runs first: it wipes any pending key and takes a new generation ticket.
 * It then makes an authenticated request with a random nonce, validates the reply and keeps the
 * key as pending only if no newer prepare has started. installBeforeEngine consumes the pending
 * key exactly once, installing it only for the same account within a minute of the fetch, and
 * always zeroes and drops it. The shared static fields are guarded by the class lock; installed is
 * volatile so ready can read it without locking.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Busca no servidor a chave dos conteúdos e a mantém somente em memória
 * transitória até entregá-la ao runtime nativo, antes do engine.
 */
public final class HypeContentKey {

    /**
     * pending, owner and fetchedAt describe one fetched key; generation numbers each prepare so a
     * slower, older fetch can tell it has been superseded.
     */
    private static byte[] pending;
    private static volatile boolean installed;
    private static String owner;
    private static long generation;
    private static long fetchedAt;

    public static boolean ready() { return installed; }

    /**
     * Busca a chave e a deixa pendente para installBeforeEngine; não chama o engine.
     */
    public static boolean prepare(Context context) {
        long ticket;
        synchronized (HypeContentKey.class) {
            if (pending != null) Arrays.fill(pending, (byte) 0);
            pending = null;
            owner = null;
            // Incrementing the ticket invalidates any fetch still in flight; its result is
            // discarded at the ticket check below.
            ticket = ++generation;
        }
        String googleId = HypeGoogleAuth.readGoogleId(context);
        String idToken = HypeGoogleAuth.getFreshIdToken(context);
        if (googleId == null || googleId.isEmpty() || idToken == null || idToken.isEmpty())
            return false;
        byte[] key = null;
        HttpURLConnection connection = null;
        try {
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            String nonceValue = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String proof = "hype-content-v2\n" + googleId + "\n"
                    + 205 + "\n" + nonceValue;
            String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
                    proof.getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            connection = (HttpURLConnection) new URL("https://content.example/api/launcher/content-key").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("X-Google-Id-Token", idToken);
            connection.setRequestProperty("X-Hype-Content-Key-Id",
                    Integer.toString(205));
            connection.setRequestProperty("X-Hype-Content-Nonce", nonceValue);
            HypeDeviceAccess.attach(context, connection);
            int status = connection.getResponseCode();
            HypeDeviceAccess.checkStatus(status);
            if (status != HttpURLConnection.HTTP_OK) return false;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The body is capped at 4096 bytes; a larger reply makes prepare return false
                    // instead of buffering it.
                    if (body.size() + read > 4096) return false;
                    body.write(chunk, 0, read);
                }
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            // The account is read again after the network call, so a sign-out or account switch
            // during the request rejects the key.
            if (!googleId.equals(response.optString("googleId"))
                    || !googleId.equals(HypeGoogleAuth.readGoogleId(context))
                    || response.optInt("keyId") != 205)
                return false;
            key = Base64.decode(response.getString("key"), Base64.NO_WRAP);
            // Only a 16-byte key is accepted; any other length is zeroed and rejected.
            if (key.length != 16) {
                Arrays.fill(key, (byte) 0);
                return false;
            }
            synchronized (HypeContentKey.class) {
                // Uma troca de conta ou renovação mais nova venceu: esta chave
                // não deve ser guardada. Apaga a cópia local antes de sair.
                if (ticket != generation) {
                    Arrays.fill(key, (byte) 0);
                    return false;
                }
                pending = key;
                key = null;
                owner = googleId;
                fetchedAt = SystemClock.elapsedRealtime();
            }
            return true;
        } catch (Exception e) {
            // Any exception zeroes a decoded key not yet moved into pending and reports failure;
            // Errors are zeroed too but rethrown.
            if (key != null) Arrays.fill(key, (byte) 0);
            return false;
        } catch (Error e) {
            if (key != null) Arrays.fill(key, (byte) 0);
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static synchronized boolean installBeforeEngine(Context context) {
        if (pending == null) return false;
        try {
            // The 60000 ms window uses elapsedRealtime, which keeps counting during sleep and
            // ignores wall-clock changes; install is not called when either earlier check fails.
            installed = owner != null && owner.equals(HypeGoogleAuth.readGoogleId(context))
                    && SystemClock.elapsedRealtime() - fetchedAt < 60000L
                    && install(205, pending);
            return installed;
        } finally {
            // Runs whether or not install succeeded, so a pending key is usable for one attempt
            // only.
            Arrays.fill(pending, (byte) 0);
            pending = null;
            owner = null;
        }
    }

    private static native boolean install(int keyId, byte[] key);

    private HypeContentKey() {}
}
