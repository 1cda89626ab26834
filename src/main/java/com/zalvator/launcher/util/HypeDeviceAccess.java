/*
 * Obtains and caches a short-lived device session token that the launcher attaches to requests to
 * the portal and file mirror. `ensure` first applies the local device-risk check. It then reuses a
 * cached session while the same Google account is signed in and the deadline has not passed.
 * Otherwise it gets a fresh Google ID token, requests a Play Integrity token bound to a random
 * nonce (skipped on known emulators), and posts both to the portal. The validated session, its
 * owner, its monotonic-clock deadline and the emulator approval flag form shared static state.
 * `ensure`, `emulatorApproved` and `clear` guard that state with the class lock.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class HypeDeviceAccess {
    /**
     * Thrown when the portal answers 403 without a recognised integrity or emulator code, or when
     * `checkStatus` sees a 403.
     */
    public static final class ApprovalRequired extends IOException {
        ApprovalRequired() {
            super("Este aparelho precisa de autorizacao de um administrador no site para baixar arquivos e jogar.");
        }
    }
    public static final class BlockedDevice extends IOException {
        BlockedDevice(String message) {
            super(message);
        }
    }
    /**
     * Thrown on a 401 from the session endpoint; `ensure` has already wiped the cached session by
     * then.
     */
    public static final class ReauthRequired extends IOException {
        ReauthRequired() {
            super("Entre novamente com sua conta Google.");
        }
    }

    /**
     * Google id the cached token was issued for; empty means no valid cache.
     */
    private static String owner = "";
    private static String token = "";
    /**
     * Deadline on the `SystemClock.elapsedRealtime` clock, so changes to the wall clock do not
     * extend or cut short a cached session.
     */
    private static long until;
    private static boolean emulatorApproved;

    private HypeDeviceAccess() {
    }

    /**
     * Returns a device session for the signed-in account. Every failure surfaces as an
     * `IOException` or one of the subclasses above, so callers can show `getMessage()` directly.
     */
    public static synchronized String ensure(Context context) throws IOException {
        HypeDeviceSecurity.Reason deviceRisk = HypeDeviceSecurity.reason(context);
        boolean knownEmulator = HypeDeviceSecurity.isKnownEmulator();
        // Known emulators skip the local risk block here and are judged by the server instead,
        // through the emulator headers and the `emulatorApproved` response flag.
        if (deviceRisk != HypeDeviceSecurity.Reason.NONE && !knownEmulator) {
            clear();
            throw new BlockedDevice(HypeDeviceSecurity.message(context, deviceRisk));
        }
        String googleId = HypeGoogleAuth.readGoogleId(context);
        // Cache hit only when the stored owner still matches the current account; a switched
        // account always forces a new server round trip.
        if (googleId != null && googleId.equals(owner) && !token.isEmpty() && SystemClock.elapsedRealtime() < until) {
            return token;
        }
        // The cache is dropped before any network work, so a failed refresh never leaves an older
        // session usable; `emulatorApproved` is left as is.
        token = "";
        owner = "";
        until = 0L;
        String freshIdToken = HypeGoogleAuth.getFreshIdToken(context);
        if (googleId == null || googleId.isEmpty() || freshIdToken == null || freshIdToken.isEmpty()) {
            throw new IOException("Entre novamente com sua conta Google.");
        }
        HttpURLConnection connection = null;
        try {
            // A 32-byte random nonce is sent in the clear and also hashed into the request hash,
            // so the server can recompute the hash and tie the integrity verdict to this one
            // request.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String nonce = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Request hash binds the integrity token to this account and nonce.
            String contentMac = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(("hype-content-v2\n" + googleId + "\n205\n" + nonce).getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String integrityToken = null;
            if (!knownEmulator) {
                try {
                    // The cloud project number comes from a string resource. If it is absent, no
                    // integrity token is requested and the check below blocks; a non-numeric value
                    // throws inside this try and becomes a `BlockedDevice`.
                    int resourceId = context.getResources().getIdentifier(
                            "gcm_defaultSenderId", "string", context.getPackageName());
                    if (resourceId != 0) {
                        long cloudProjectNumber = Long.parseLong(context.getString(resourceId));
                        StandardIntegrityManager integrity = IntegrityManagerFactory
                                .createStandard(context.getApplicationContext());
                        StandardIntegrityManager.StandardIntegrityTokenProvider provider =
                                Tasks.await(integrity.prepareIntegrityToken(
                                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                                .setCloudProjectNumber(cloudProjectNumber)
                                                .build()), 60, TimeUnit.SECONDS);
                        StandardIntegrityManager.StandardIntegrityToken freshToken =
                                Tasks.await(provider.request(
                                        StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                                .setRequestHash(contentMac)
                                                .build()), 30, TimeUnit.SECONDS);
                        integrityToken = freshToken.token();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Exception e) {
                    // Any Play Integrity failure, including the 60 s prepare or 30 s request
                    // timeouts, becomes a user-facing block message from `integrityFailure`.
                    throw new BlockedDevice(integrityFailure(e));
                }
            }
            if (!knownEmulator && (integrityToken == null || integrityToken.isEmpty())) {
                throw new BlockedDevice("O Google não devolveu a verificação deste aparelho. Atualize a Google Play Store e tente de novo.");
            }
            connection = (HttpURLConnection) new URL("https://game-portal.example/api/launcher/device-session").openConnection();
            connection.setRequestMethod("POST");
            // Redirects are refused so the ID and integrity tokens are only ever sent to this
            // host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("X-Google-Id-Token", freshIdToken);
            connection.setRequestProperty("X-Hype-Content-Nonce", nonce);
            if (knownEmulator) {
                connection.setRequestProperty("X-Hype-Emulator", "1");
                connection.setRequestProperty("X-Hype-Root", HypeDeviceSecurity.emulatorRootFound() ? "1" : "0");
            }
            if (integrityToken != null) connection.setRequestProperty("X-Hype-Integrity-Token", integrityToken);
            int status = connection.getResponseCode();
            // A 401 means the Google ID token was rejected, so the user must sign in again.
            if (status == 401) throw new ReauthRequired();
            if (status == 403) {
                String code = "";
                // Only one `read` of at most 2048 bytes is parsed. An empty, truncated or non-JSON
                // body is ignored, leaving `code` empty and ending in `ApprovalRequired`.
                try (java.io.InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        byte[] body = new byte[2048];
                        int read = error.read(body);
                        if (read > 0) {
                            JSONObject payload = new JSONObject(new String(body, 0, read, StandardCharsets.UTF_8));
                            code = payload.optString("message", "") + " "
                                    + payload.optString("detail", "") + " "
                                    + payload.optString("error", "");
                        }
                    }
                } catch (Exception ignored) {
                }
                // The order of checks matters: `DeviceIntegrityRequired` and
                // `ContentIntegrityNotVerified` both contain `Integrity`, so they must be tested
                // before the generic `Integrity` branch at the end.
                if (code.contains("EmulatorRootDetected")) {
                    throw new BlockedDevice("Este emulador esta com root ativado. Desative o root nas configuracoes do emulador e abra o jogo de novo.");
                }
                if (code.contains("EmulatorApprovalRequired")) {
                    throw new BlockedDevice("Este emulador precisa de autorizacao individual na area administrativa do site.");
                }
                if (code.contains("DeviceIntegrityRequired")) {
                    throw new BlockedDevice("O Google não certificou este aparelho (Play Integrity). "
                            + "Costuma ser bootloader desbloqueado, root, ROM modificada ou aparelho sem certificação Play Protect. "
                            + "Confira em Play Store > Configurações > Sobre > Certificação do Play Protect.");
                }
                if (code.contains("ContentIntegrityNotVerified")) {
                    throw new BlockedDevice("O Google não reconheceu este app como o oficial e atualizado do Hype. "
                            + "Desinstale e instale de novo o app baixado do site game-portal.example.");
                }
                if (code.contains("Integrity") || code.contains("DeviceSessionRequired")) {
                    throw new BlockedDevice("A integridade deste aparelho não foi aprovada. Root ou sistema modificado impede baixar a DATA e jogar.");
                }
                throw new ApprovalRequired();
            }
            if (status != 200) throw new IOException("Nao foi possivel validar este aparelho. Tente novamente.");
            byte[] body;
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                // Reads at most 4097 bytes, one more than the limit, so an oversized body is
                // detected rather than silently cut. For example, after 4096 bytes the next read
                // asks for 1 byte; if it arrives, the size check below rejects the body.
                while (output.size() <= 4096) {
                    int read = input.read(buffer, 0, Math.min(buffer.length, 4097 - output.size()));
                    if (read <= 0) break;
                    output.write(buffer, 0, read);
                }
                body = output.toByteArray();
            }
            if (body.length > 4096) throw new IOException("Resposta de validacao invalida.");
            JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String session = payload.getString("deviceSession");
            // The TTL is in seconds, computed from the server's epoch `expiresAt` and the device
            // wall clock. A skewed device clock shifts it, and the 1 to 86430 range check rejects
            // extreme values.
            long ttl = payload.getLong("expiresAt") - System.currentTimeMillis() / 1000L;
            String resolvedGoogleId = payload.getString("googleId");
            // The account is read again after the round trip, so a sign-in change during the
            // request discards the result. The session must match `hds1.` followed by exactly 64
            // lowercase hex characters.
            if (!googleId.equals(resolvedGoogleId) || !googleId.equals(HypeGoogleAuth.readGoogleId(context))
                    || !session.matches("hds1\\.[a-f0-9]{64}") || ttl < 1 || ttl > 86430) {
                throw new IOException("Resposta de validacao invalida.");
            }
            boolean acceptedEmulator = payload.optBoolean("emulatorApproved", false);
            // An emulator passes only if the server explicitly approved it; a missing flag counts
            // as false.
            if (knownEmulator && !acceptedEmulator) {
                throw new BlockedDevice("Este emulador precisa de autorizacao individual na area administrativa do site.");
            }
            token = session;
            emulatorApproved = acceptedEmulator;
            owner = googleId;
            // Expires 60 s early so a cached session is not sent just as it lapses. For example, a
            // TTL of 3600 gives a deadline now + 3,540,000 ms; a TTL of 30 gives max(1, -30) = 1,
            // so 1000 ms.
            until = SystemClock.elapsedRealtime() + Math.max(1L, ttl - 60L) * 1000L;
            return token;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Nao foi possivel validar este aparelho. Tente novamente.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Allows only HTTPS to the file, download-list and content-key hosts and disables redirects, then adds the session
     * header. It must run before the connection is opened, since `ensure` may itself do network
     * calls and throw.
     */
    public static void attach(Context context, HttpURLConnection connection) throws IOException {
        URL url = connection.getURL();
        String host = url.getHost();
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !(host.equals("game-portal.example") || host.equals("file-mirror.example")
                        || host.equals("downloads.example") || host.equals("content.example"))) {
            throw new IOException("Servidor de arquivos nao autorizado.");
        }
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Hype-Device-Session", ensure(context));
    }

    /**
     * Turns an integrity failure into a user message. It walks at most five links of the cause
     * chain looking for a `StandardIntegrityException`; a `TimeoutException` met first yields the
     * timeout message. For example, an execution wrapper around an integrity exception stops at
     * depth 1 with that exception.
     */
    static String integrityFailure(Throwable exception) {
        Throwable cause = exception;
        for (int depth = 0; depth < 5 && cause != null && !(cause instanceof StandardIntegrityException); depth++) {
            if (cause instanceof java.util.concurrent.TimeoutException) {
                return "A verificação do Google demorou demais para responder. "
                        + "Confira a internet (sem VPN ou DNS bloqueando o Google) e tente de novo.";
            }
            cause = cause.getCause();
        }
        // Neither kind was found within five levels, so only generic advice can be given.
        if (!(cause instanceof StandardIntegrityException)) {
            return "Não foi possível comprovar a integridade do aparelho pelo Google. "
                    + "Atualize a Google Play Store e o Google Play Services e tente de novo.";
        }
        int code = ((StandardIntegrityException) cause).getErrorCode();
        String message;
        switch (code) {
            case -6:
                message = "O Google Play Services não está instalado ou está desativado neste aparelho.";
                break;
            case -2:
                message = "A Google Play Store não está instalada ou está desativada neste aparelho.";
                break;
            case -15:
                message = "O Google Play Services está desatualizado. "
                        + "Atualize pela Google Play Store e tente de novo.";
                break;
            case -14:
                message = "A Google Play Store está desatualizada. Atualize em "
                        + "Play Store > Configurações > Sobre > Atualizar a Play Store.";
                break;
            case -7:
            case -5:
                message = "O Google não encontrou este app instalado corretamente. "
                        + "Desinstale e instale de novo pelo site game-portal.example.";
                break;
            case -12:
            case -3:
                message = "Sem conexão com a verificação do Google. Confira a internet "
                        + "(sem VPN ou DNS bloqueando o Google) e tente de novo.";
                break;
            case -8:
                message = "Muitas verificações seguidas. Espere alguns minutos e tente de novo.";
                break;
            case -17:
            case -16:
                message = "Erro de configuração da verificação do Google no Hype. Avise a equipe.";
                break;
            case -1:
                message = "A verificação do Google não está disponível neste aparelho. "
                        + "Atualize a Google Play Store e tente de novo.";
                break;
            default:
                message = "A Google Play Store não respondeu à verificação. Abra a Play Store "
                        + "uma vez, feche e tente de novo.";
        }
        // The raw error code is appended so support can tell apart codes that share a message, and
        // codes that fall to `default`.
        return message + " (código " + code + ")";
    }

    /**
     * True only while a session is cached, its owner is still the signed-in account, and this
     * device is still seen as a known emulator. It never triggers a refresh.
     */
    public static synchronized boolean emulatorApproved(Context context) {
        return emulatorApproved && HypeDeviceSecurity.isKnownEmulator() && !token.isEmpty()
                && owner.equals(HypeGoogleAuth.readGoogleId(context));
    }

    /**
     * Clears the cache and the approval flag together, so `emulatorApproved` reports false until
     * `ensure` succeeds again.
     */
    public static synchronized void clear() {
        token = "";
        owner = "";
        until = 0L;
        emulatorApproved = false;
    }

    /**
     * For responses from requests that used `attach`: a 403 means the session was refused, so the
     * cache is wiped and the next `ensure` fetches a new one.
     */
    public static void checkStatus(int status) throws IOException {
        if (status == 403) {
            clear();
            throw new ApprovalRequired();
        }
    }
}
