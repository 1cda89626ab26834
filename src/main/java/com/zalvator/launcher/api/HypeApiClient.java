/*
 * Blocking JSON POST client for the launcher account endpoints: check, create and connect build a
 * body from Google id, server id, device serial and an optional ID token, send it through
 * postJsonRaw and map the reply to small immutable result objects. Every request is signed over
 * its method, path and exact body string by HypeRequestSigner, with the signature sent in headers.
 * Failures are reported differently per call: check returns null on transport or parse failure,
 * create and connect return an unsuccessful result with a message, and registerFcmToken swallows
 * everything.
 */
package com.zalvator.launcher.api;

import com.zalvator.launcher.util.logging.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client para a API do launcher.
 * Todas as operações são HTTP síncronas — devem ser chamadas em thread background.
 *
 * Endpoints:
 *   POST /api/launcher/check          → { exists, account }
 *   POST /api/launcher/create         → { success, account }
 *   POST /api/launcher/connect        → { success, token, serverIp, serverPort, nick }
 *   POST /api/launcher/register-token
 */
public final class HypeApiClient {

    private static final String TAG = "HypeApi";

    /** URL base do backend. */
    private static final String BASE_URL = "https://game-portal.example/api/launcher";
    /**
     * Applied to both connect and read, so a stalled request can hold the calling thread for up to
     * 15 seconds at each stage.
     */
    private static final int TIMEOUT_MS = 15_000;

    private HypeApiClient() {}

    // ── Modelos ───────────────────────────────────────────────────────────────

    public static class AccountPreview {
        /**
         * Filled by parseAccount; fields missing from the JSON take its defaults.
         */
        public final String nick;
        public final int uuid;
        public final int skin;
        public final int level;
        public final int coins;
        public final int viplevel;
        public final int money;
        public final int bank;

        public AccountPreview(String nick, int uuid, int skin, int level,
                              int coins, int viplevel, int money, int bank) {
            this.nick = nick;
            this.uuid = uuid;
            this.skin = skin;
            this.level = level;
            this.coins = coins;
            this.viplevel = viplevel;
            this.money = money;
            this.bank = bank;
        }
    }

    public static class CheckResult {
        /**
         * exists false with authError false means there is really no account.
         */
        public final boolean exists;
        /** Null quando não há conta. */
        public final AccountPreview account;
        /**
         * true quando a resposta não traz "exists" (erro de autenticação/acesso).
         * Não significa "sem conta".
         */
        public final boolean authError;

        /**
         * Shorthand for a normal reply, with authError false.
         */
        public CheckResult(boolean exists, AccountPreview account) {
            this(exists, account, false);
        }

        public CheckResult(boolean exists, AccountPreview account, boolean authError) {
            this.exists = exists;
            this.account = account;
            this.authError = authError;
        }
    }

    public static class CreateResult {
        public final boolean success;
        public final AccountPreview account;
        /**
         * Null on success; on failure it holds the server's message, a default text, or the
         * exception message.
         */
        public final String error;

        public CreateResult(boolean success, AccountPreview account, String error) {
            this.success = success;
            this.account = account;
            this.error = error;
        }
    }

    public static class ConnectResult {
        /**
         * On a missing reply or an exception, token, IP and nick are null and the port is 0; a
         * reply with success false still fills them from the JSON or their defaults.
         */
        public final boolean success;
        public final String token;
        public final String serverIp;
        public final int serverPort;
        public final String nick;
        public final String error;

        public ConnectResult(boolean success, String token, String serverIp,
                             int serverPort, String nick, String error) {
            this.success = success;
            this.token = token;
            this.serverIp = serverIp;
            this.serverPort = serverPort;
            this.nick = nick;
            this.error = error;
        }
    }

    // ── API Pública ───────────────────────────────────────────────────────────

    public static CheckResult check(String googleId, String serverId, String serial, String idToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("googleId", googleId);
            body.put("serverId", serverId);
            body.put("serial", serial);
            // idToken is only sent when non-empty, so the key is absent rather than blank.
            if (idToken != null && !idToken.isEmpty()) body.put("idToken", idToken);

            JSONObject response = postJson("/check", body);
            // null here means no reply or an unparsable body, which callers can tell apart from an
            // authError result.
            if (response == null) return null;

            // Resposta sem "exists" é erro de autenticação/acesso, não "sem conta".
            if (!response.has("exists")) {
                Log.w(TAG, "check: resposta sem 'exists' (erro/auth): " + response.toString());
                return new CheckResult(false, null, true);
            }

            boolean exists = response.optBoolean("exists", false);
            AccountPreview account = null;
            // The account is parsed only when exists is true and the field is not JSON null; a
            // non-object value throws and check returns null.
            if (exists && response.has("account") && !response.isNull("account")) {
                account = parseAccount(response.getJSONObject("account"));
            }
            return new CheckResult(exists, account, false);
        } catch (Exception e) {
            Log.e(TAG, "check failed", e);
            return null;
        }
    }

    public static CreateResult create(String googleId, String serverId, String serial,
                                      String nick, String password, int sexo, int local,
                                      String idToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("googleId", googleId);
            body.put("serverId", serverId);
            body.put("serial", serial);
            body.put("nick", nick);
            body.put("password", password);
            body.put("sexo", sexo);
            body.put("local", local);
            if (idToken != null && !idToken.isEmpty()) body.put("idToken", idToken);

            // A non-JSON reply makes the JSONObject constructor throw, and the catch turns that
            // into a failed result.
            String jsonStr = postJsonRaw("/create", body);
            if (jsonStr == null) return new CreateResult(false, null, "Sem resposta do servidor");

            JSONObject response = new JSONObject(jsonStr);

            if (response.optBoolean("success", false)) {
                AccountPreview account = null;
                if (response.has("account") && !response.isNull("account")) {
                    account = parseAccount(response.getJSONObject("account"));
                }
                return new CreateResult(true, account, null);
            } else {
                // message is preferred, then error, then the default text.
                String err = response.optString("message",
                        response.optString("error", "Erro ao criar conta"));
                return new CreateResult(false, null, err);
            }
        } catch (Exception e) {
            Log.e(TAG, "create failed", e);
            // getMessage can be null, so error may be null even though success is false.
            return new CreateResult(false, null, e.getMessage());
        }
    }

    // ── Sessão de jogo ────────────────────────────────────────────────────────

    /**
     * Troca o id_token Google + serverId + serial por um token de sessão, junto com
     * IP/porta do servidor e nick devolvidos pelo backend.
     */
    public static ConnectResult connect(String googleId, String serverId, String serial,
                                        String idToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("googleId", googleId);
            body.put("serverId", serverId);
            body.put("serial", serial);
            if (idToken != null && !idToken.isEmpty()) body.put("idToken", idToken);

            JSONObject response = postJson("/connect", body);
            if (response == null) {
                return new ConnectResult(false, null, null, 0, null, "Sem resposta");
            }
            // The fields are read even when success is false; only error depends on ok.
            boolean ok = response.optBoolean("success", false);
            return new ConnectResult(ok,
                    response.optString("token", ""),
                    response.optString("serverIp", ""),
                    response.optInt("serverPort", 7777),
                    response.optString("nick", ""),
                    ok ? null : response.optString("message", "Erro ao conectar"));
        } catch (Exception e) {
            Log.e(TAG, "connect failed", e);
            return new ConnectResult(false, null, null, 0, null, e.getMessage());
        }
    }

    /**
     * Missing fields default to skin 23, level 1, and 0 for uuid and the currency fields.
     */
    private static AccountPreview parseAccount(JSONObject a) {
        return new AccountPreview(
                a.optString("nick", ""),
                a.optInt("uuid", 0),
                a.optInt("skin", 23),
                a.optInt("level", 1),
                a.optInt("coins", 0),
                a.optInt("viplevel", 0),
                a.optInt("money", 0),
                a.optInt("bank", 0)
        );
    }

    /**
     * Registra o FCM device token no backend para receber push notifications.
     * Chamada em background — não lança exceção.
     */
    public static void registerFcmToken(String fcmToken, String idToken, String serialOnly) {
        // Without a token nothing is sent.
        if (fcmToken == null || fcmToken.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("fcmToken", fcmToken);
            if (idToken != null) body.put("idToken", idToken);
            if (serialOnly != null) body.put("deviceId", serialOnly);
            // The reply is ignored; only the request matters.
            postJson("/register-token", body);
        } catch (Exception ignored) {}
    }

    // ── HTTP Util ─────────────────────────────────────────────────────────────

    private static JSONObject postJson(String path, JSONObject body) {
        String raw = postJsonRaw(path, body);
        // Both a failed request and an unparsable body give null.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the response body for any HTTP status, or null when the connection or reading
     * throws.
     */
    private static String postJsonRaw(String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BASE_URL + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);

            // Assina com query string vazia; o body enviado deve ser exatamente a string assinada.
            String bodyStr = body.toString();
            // The signed path must match the request path: BASE_URL already ends in /api/launcher,
            // so "/check" is signed as "/api/launcher/check".
            HypeRequestSigner.Signed signed = HypeRequestSigner.sign(
                    "POST", "/api/launcher" + path, "", bodyStr);
            // If the signer returns null the request is still sent, just without the signature
            // headers.
            if (signed != null) {
                conn.setRequestProperty("X-Hype-Timestamp", signed.timestamp);
                conn.setRequestProperty("X-Hype-Nonce", signed.nonce);
                conn.setRequestProperty("X-Hype-Signature", signed.signature);
            }

            // The bytes written come from the same bodyStr that was signed.
            byte[] input = bodyStr.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(input);
            }

            int code = conn.getResponseCode();
            Log.d(TAG, "POST " + path + " -> HTTP " + code);

            BufferedReader br;
            // For non-2xx codes the error stream is read, falling back to the input stream when it
            // is null; getInputStream throws for error codes, which ends in the catch and returns
            // null.
            if (code >= 200 && code < 300) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                // Mesmo em erro, tentar ler o body para mensagem de erro
                br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream()));
            }

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            // Só o tamanho: a resposta pode trazer token de sessão
            Log.d(TAG, "POST " + path + " body: " + sb.length() + " chars");
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "postJson " + path + " failed", e);
            return null;
        } finally {
            // The connection is released on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
    }
}
