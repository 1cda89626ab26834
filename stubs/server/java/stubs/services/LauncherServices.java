/*
 * Stand-in for the game's online services: the launcher's endpoints. Version check, legal terms,
 * accounts (check / create / connect / push token), download access, the device check, the
 * content key, the game-data list and files, server list, news, home content, settings backup,
 * promo banner and diagnostic uploads. Lists and texts come from the data files; accounts,
 * settings, push tokens and uploads are written into the data dir.
 *
 * The device check stays in force: Play Integrity always refuses, so device-session never issues
 * a session, and everything behind one (content key, game-data list and files) is refused.
 */
package stubs.services;

import stubs.services.GameServices.Failure;
import stubs.services.GameServices.Request;
import stubs.services.GameServices.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class LauncherServices {
    private static final String PORTAL = "game-portal.example";
    /** Largest settings blob the app's codec makes. */
    private static final int MAX_SETTINGS = 256 * 1024;
    /** Largest diagnostic report the app sends. */
    private static final int MAX_REPORT = 8 * 1024 * 1024;
    private static final long REPORT_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final long LIVE_WINDOW_MS = 5L * 60 * 1000;
    private static final long GAME_TICKET_MS = 10L * 60 * 1000;

    private final GameServices services;
    private final File data;
    private final SecureRandom random = new SecureRandom();

    LauncherServices(GameServices services) {
        this.services = services;
        this.data = services.dataDir();
    }

    void register() {
        services.route("launcher.example", "GET", "/api/launcher/check", r -> Response.json(200, services.read("version.json", Map.of())));
        services.route("launcher.example", "GET", "/api/legal/documents/terms", r -> localizedFile("terms.json", r));
        services.route(PORTAL, "POST", "/api/launcher/check", this::accountCheck);
        services.route(PORTAL, "POST", "/api/launcher/create", this::accountCreate);
        services.route(PORTAL, "POST", "/api/launcher/connect", this::connect);
        services.route(PORTAL, "POST", "/api/launcher/register-token", this::registerPushToken);
        services.route(PORTAL, "GET", "/api/launcher/download-access", this::downloadAccess);
        services.route(PORTAL, "POST", "/api/launcher/device-session", this::deviceSession);
        services.route(PORTAL, "GET", "/api/launcher/servers", r -> Response.json(200, services.read("servers.json", List.of())));
        services.route(PORTAL, "GET", "/api/launcher/news", r -> localizedFile("news.json", r));
        services.route(PORTAL, "GET", "/api/server/home-content", this::homeContent);
        services.route("game-server.example", "GET", "/api/server/home-content", this::homeContent);
        services.route("content.example", "GET", "/api/launcher/content-key", this::contentKey);
        services.route("downloads.example", "GET", "/api/launcher/downloads", this::downloadList);
        services.route("file-mirror.example", "GET", "/files/*", this::downloadFile);
        services.route("launcher.example", "GET", "/api/launcher/apk/*", this::appUpdateFile);
        services.route("sync.example", "GET", "/api/launcher/preferences", this::preferencesGet);
        services.route("sync.example", "POST", "/api/launcher/preferences", this::preferencesPost);
        services.route("promo.example", "GET", "/api/launcher/banner", this::banner);
        services.route("reports.example", "POST", "/api/launcher/diagnostics", this::diagnostics);
        services.route("diagnostics.example", "POST", "/api/launcher/diagnostics", this::diagnostics);
    }

    // ── Identity ──────────────────────────────────────────────────────────

    /** The claims of a valid ID token, else 401. */
    private Map<String, Object> identity(Object token) {
        Map<String, Object> claims = token instanceof String ? IdTokens.verify(data, (String) token) : null;
        if (claims == null) throw new Failure(401, "InvalidIdToken", "Entre novamente com sua conta Google.");
        return claims;
    }

    /**
     * The account endpoints are signed by the app over method, path, query and body; the scheme's
     * key is not in the app's code, so the stand-in requires the three headers to be present.
     */
    private static void requireSignature(Request r) {
        if (r.header("X-Hype-Timestamp").isEmpty() || r.header("X-Hype-Nonce").isEmpty()
                || r.header("X-Hype-Signature").isEmpty()) {
            throw new Failure(401, "SignatureRequired", "Pedido sem assinatura.");
        }
    }

    /** The signed body of an account call whose idToken belongs to its googleId. */
    private Map<String, Object> signedAccountBody(Request r) {
        requireSignature(r);
        Map<String, Object> body = r.json();
        String googleId = text(body, "googleId");
        if (googleId.isEmpty()) throw new GameServices.BadRequest("GoogleIdRequired", "Conta Google ausente.");
        if (!googleId.equals(identity(body.get("idToken")).get("sub"))) {
            throw new Failure(401, "InvalidIdToken", "Entre novamente com sua conta Google.");
        }
        return body;
    }

    /**
     * Requires a device session. Sessions come only from device-session, which issues none
     * because Play Integrity always refuses, so this always refuses.
     */
    private static void requireDeviceSession(Request r) {
        throw new Failure(403, "DeviceSessionRequired", r.header("X-Hype-Device-Session").isEmpty()
                ? "Sessão de aparelho ausente." : "Sessão de aparelho desconhecida ou expirada.");
    }

    // ── Accounts ──────────────────────────────────────────────────────────

    private Response accountCheck(Request r) throws IOException {
        Map<String, Object> body = signedAccountBody(r);
        server(text(body, "serverId"));
        synchronized (this) {
            Map<String, Object> account = findAccount(accounts(), text(body, "googleId"), text(body, "serverId"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("exists", account != null);
            out.put("account", account == null ? null : preview(account));
            return Response.json(200, out);
        }
    }

    @SuppressWarnings("unchecked")
    private Response accountCreate(Request r) throws IOException {
        Map<String, Object> body = signedAccountBody(r);
        String googleId = text(body, "googleId"), serverId = text(body, "serverId");
        server(serverId);
        String nick = text(body, "nick"), password = text(body, "password");
        long sexo = number(body, "sexo", 0), local = number(body, "local", -1);
        if (!nick.matches("[A-Za-z]{2,}_[A-Za-z]{2,}") || nick.length() > 24) {
            return refused(400, "InvalidNick", "Nome inválido: use Nome_Sobrenome, só letras, até 24 caracteres.");
        }
        if (password.length() < 8 || password.length() > 16 || !password.matches(".*\\p{Lu}.*")
                || !password.matches(".*\\p{Ll}.*") || !password.matches(".*\\d.*")) {
            return refused(400, "WeakPassword", "Senha fraca: 8 a 16 caracteres com maiúscula, minúscula e número.");
        }
        if (sexo != 1 && sexo != 2) return refused(400, "InvalidGender", "Escolha o sexo do personagem.");
        if (local < 0 || local > 2) return refused(400, "InvalidCity", "Escolha a cidade inicial.");
        synchronized (this) {
            Map<String, Object> store = accounts();
            if (findAccount(store, googleId, serverId) != null) {
                return refused(409, "AccountExists", "Esta conta Google já tem um personagem neste servidor.");
            }
            for (Map<String, Object> other : list(store.get("accounts"))) {
                if (serverId.equals(other.get("serverId")) && nick.equalsIgnoreCase(String.valueOf(other.get("nick")))) {
                    return refused(409, "NickTaken", "Este nome já está em uso.");
                }
            }
            long uuid = number(store, "nextUuid", 1);
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("googleId", googleId);
            account.put("serverId", serverId);
            account.put("uuid", uuid);
            account.put("nick", nick);
            account.put("salt", IdTokens.hex(salt));
            account.put("passwordHash", passwordHash(password, salt));
            account.put("sexo", sexo);
            account.put("local", local);
            // Skin 23 is the app's own default; female characters start as skin 12.
            account.put("skin", sexo == 2 ? 12 : 23);
            account.put("level", 1);
            account.put("coins", 0);
            account.put("viplevel", 0);
            account.put("money", 0);
            account.put("bank", 0);
            account.put("serial", text(body, "serial"));
            account.put("createdAt", System.currentTimeMillis());
            ((List<Object>) store.get("accounts")).add(account);
            store.put("nextUuid", uuid + 1);
            services.write("accounts.json", store);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", true);
            out.put("account", preview(account));
            return Response.json(201, out);
        }
    }

    private Response connect(Request r) throws IOException {
        Map<String, Object> body = signedAccountBody(r);
        String serverId = text(body, "serverId");
        Map<String, Object> server = server(serverId);
        if (!Boolean.TRUE.equals(server.get("online"))) return refused(503, "ServerOffline", "Servidor offline.");
        String address = String.valueOf(server.get("ip"));
        int colon = address.lastIndexOf(':');
        synchronized (this) {
            Map<String, Object> store = accounts();
            Map<String, Object> account = findAccount(store, text(body, "googleId"), serverId);
            if (account == null) return refused(404, "NoAccount", "Nenhum personagem nesta conta.");
            byte[] ticket = new byte[32];
            random.nextBytes(ticket);
            account.put("gameToken", IdTokens.hex(ticket));
            account.put("gameTokenExpiresAt", System.currentTimeMillis() + GAME_TICKET_MS);
            account.put("serial", text(body, "serial"));
            services.write("accounts.json", store);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", true);
            out.put("token", account.get("gameToken"));
            out.put("serverIp", colon < 0 ? address : address.substring(0, colon));
            out.put("serverPort", colon < 0 ? 7777 : Integer.parseInt(address.substring(colon + 1)));
            out.put("nick", account.get("nick"));
            return Response.json(200, out);
        }
    }

    private Response registerPushToken(Request r) throws IOException {
        requireSignature(r);
        Map<String, Object> body = r.json();
        String fcmToken = text(body, "fcmToken");
        if (fcmToken.isEmpty()) return refused(400, "TokenRequired", "Token ausente.");
        String googleId = (String) identity(body.get("idToken")).get("sub");
        synchronized (this) {
            Map<String, Object> tokens = map(services.read("push-tokens.json", new LinkedHashMap<>()));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fcmToken", fcmToken);
            row.put("deviceId", text(body, "deviceId"));
            row.put("updatedAt", System.currentTimeMillis());
            tokens.put(googleId, row);
            services.write("push-tokens.json", tokens);
        }
        return Response.json(200, Map.of("success", true));
    }

    private Map<String, Object> accounts() throws IOException {
        Map<String, Object> store = map(services.read("accounts.json", new LinkedHashMap<>()));
        if (!(store.get("accounts") instanceof List)) store.put("accounts", new ArrayList<>());
        return store;
    }

    private static Map<String, Object> findAccount(Map<String, Object> store, String googleId, String serverId) {
        for (Map<String, Object> account : list(store.get("accounts"))) {
            if (googleId.equals(account.get("googleId")) && serverId.equals(account.get("serverId"))) return account;
        }
        return null;
    }

    private static Map<String, Object> preview(Map<String, Object> account) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] {"nick", "uuid", "skin", "level", "coins", "viplevel", "money", "bank"}) {
            out.put(key, account.get(key));
        }
        return out;
    }

    private static String passwordHash(String password, byte[] salt) throws IOException {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 100_000, 256);
            return IdTokens.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The server row with this id from servers.json, else 400. */
    private Map<String, Object> server(String serverId) throws IOException {
        for (Map<String, Object> row : list(services.read("servers.json", List.of()))) {
            if (serverId.equals(row.get("id"))) return row;
        }
        throw new GameServices.BadRequest("UnknownServer", "Servidor desconhecido.");
    }

    // ── Device check, content key, game data ──────────────────────────────

    private Response downloadAccess(Request r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("googleId", identity(r.header("X-Google-Id-Token")).get("sub"));
        out.put("allowed", true);
        out.put("restricted", false);
        return Response.json(200, out);
    }

    /**
     * The device check. An emulator is refused (rooted, or not approved: no approval exists), and
     * a phone needs a Play Integrity verdict, which never comes: Play Integrity always refuses.
     */
    private Response deviceSession(Request r) {
        identity(r.header("X-Google-Id-Token"));
        if (r.header("X-Hype-Content-Nonce").isEmpty()) {
            throw new GameServices.BadRequest("NonceRequired", "Pedido sem nonce.");
        }
        if ("1".equals(r.header("X-Hype-Emulator"))) {
            if ("1".equals(r.header("X-Hype-Root"))) {
                return deviceRefused("EmulatorRootDetected", "Emulador com root.");
            }
            return deviceRefused("EmulatorApprovalRequired", "Emulador sem autorização.");
        }
        return deviceRefused("DeviceIntegrityRequired", r.header("X-Hype-Integrity-Token").isEmpty()
                ? "Sem veredito do Play Integrity." : "O veredito do Play Integrity não foi confirmado.");
    }

    private static Response deviceRefused(String code, String detail) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", "Aparelho não verificado.");
        out.put("detail", detail);
        out.put("error", code);
        return Response.json(403, out);
    }

    private Response contentKey(Request r) {
        identity(r.header("X-Google-Id-Token"));
        if (!"205".equals(r.header("X-Hype-Content-Key-Id"))) {
            throw new GameServices.BadRequest("UnknownKey", "Chave desconhecida.");
        }
        if (r.header("X-Hype-Content-Nonce").isEmpty()) {
            throw new GameServices.BadRequest("NonceRequired", "Pedido sem nonce.");
        }
        requireDeviceSession(r);
        // No content key is kept here: nothing passes the device check above.
        return Response.error(403, "DeviceSessionRequired", "Sessão de aparelho ausente.");
    }

    /** Every file under downloads/ with its size, SHA-256 and mirror URL. */
    private Response downloadList(Request r) throws Exception {
        requireDeviceSession(r);
        File root = new File(data, "downloads");
        List<Object> rows = new ArrayList<>();
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File file : files) {
            String name = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", name);
            row.put("url", "https://file-mirror.example/files/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
            row.put("size", file.length());
            row.put("version", file.lastModified() / 1000L);
            row.put("sha256", sha256(file));
            row.put("gpuType", null);
            row.put("active", true);
            rows.add(row);
        }
        return Response.json(200, rows);
    }

    private Response downloadFile(Request r) throws IOException {
        requireDeviceSession(r);
        File root = new File(data, "downloads").getCanonicalFile();
        File file = new File(root, r.path.substring("/files/".length())).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return Response.error(404, "NotFound", "Arquivo não encontrado.");
        }
        return Response.file(file, r.headers.getFirst("Range"));
    }

    /** An app update package from apk/ (the link version.json would give), with Range resume. */
    private Response appUpdateFile(Request r) throws IOException {
        File root = new File(data, "apk").getCanonicalFile();
        File file = new File(root, r.path.substring("/api/launcher/apk/".length())).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return Response.error(404, "NotFound", "Arquivo não encontrado.");
        }
        return Response.file(file, r.headers.getFirst("Range"));
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) collect(child, out);
            else if (child.isFile()) out.add(child);
        }
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        return IdTokens.hex(digest.digest());
    }

    // ── Lobby content ─────────────────────────────────────────────────────

    /** home-content.json in the asked language, each live stream stamped as checked just now. */
    private Response homeContent(Request r) throws IOException {
        Map<String, Object> content = new LinkedHashMap<>(map(localized(services.read("home-content.json", Map.of()), r)));
        long now = System.currentTimeMillis();
        List<Object> streams = new ArrayList<>();
        for (Map<String, Object> row : list(content.get("liveStreams"))) {
            Map<String, Object> stamped = new LinkedHashMap<>(row);
            stamped.put("checkedAt", now);
            stamped.put("expiresAt", now + LIVE_WINDOW_MS);
            streams.add(stamped);
        }
        content.put("liveStreams", streams);
        return Response.json(200, content);
    }

    /** banner.json, inactive once its expiresAt has passed. */
    private Response banner(Request r) throws IOException {
        Map<String, Object> banner = new LinkedHashMap<>(map(services.read("banner.json", Map.of("active", false))));
        String expiresAt = banner.get("expiresAt") instanceof String ? (String) banner.get("expiresAt") : "";
        if (!expiresAt.isEmpty()) {
            long expires;
            try {
                expires = expiresAt.length() == 10
                        ? LocalDate.parse(expiresAt).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                        : Instant.parse(expiresAt).toEpochMilli();
            } catch (RuntimeException unreadable) {
                expires = 0;
            }
            if (System.currentTimeMillis() >= expires) banner.put("active", false);
        }
        return Response.json(200, banner);
    }

    private Response localizedFile(String name, Request r) throws IOException {
        return Response.json(200, localized(services.read(name, Map.of()), r));
    }

    /** A file keyed by language (pt/es/en) gives the asked one, else pt; other files are as is. */
    private static Object localized(Object content, Request r) {
        if (!(content instanceof Map) || !((Map<?, ?>) content).containsKey("pt")) return content;
        String lang = r.param("lang").toLowerCase(Locale.ROOT);
        Map<?, ?> byLang = (Map<?, ?>) content;
        return byLang.containsKey(lang) ? byLang.get(lang) : byLang.get("pt");
    }

    // ── Settings backup ───────────────────────────────────────────────────

    private Response preferencesGet(Request r) throws IOException {
        String googleId = (String) identity(r.header("X-Google-Id-Token")).get("sub");
        synchronized (this) {
            Map<String, Object> saved = map(map(services.read("preferences.json", new LinkedHashMap<>())).get(googleId));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("revision", number(saved, "revision", 0));
            out.put("customConfig", saved.get("customConfig") instanceof String ? saved.get("customConfig") : null);
            return Response.json(200, out);
        }
    }

    /** Saves the settings when the posted revision is the stored one, else 409. */
    private Response preferencesPost(Request r) throws IOException {
        String googleId = (String) identity(r.header("X-Google-Id-Token")).get("sub");
        Map<String, Object> body = r.json();
        if (!googleId.equals(body.get("googleId"))) return Response.error(403, "AccountMismatch", "Conta diferente.");
        if (!(body.get("revision") instanceof Long)) throw new GameServices.BadRequest("RevisionRequired", "Revisão ausente.");
        Object config = body.get("customConfig");
        if (config != null && !(config instanceof String)) throw new GameServices.BadRequest("InvalidConfig", "Configuração inválida.");
        if (config != null && ((String) config).getBytes(StandardCharsets.UTF_8).length > MAX_SETTINGS) {
            return Response.error(413, "TooLarge", "Configuração grande demais.");
        }
        synchronized (this) {
            Map<String, Object> all = map(services.read("preferences.json", new LinkedHashMap<>()));
            long current = number(map(all.get(googleId)), "revision", 0);
            if ((Long) body.get("revision") != current) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("error", "RevisionConflict");
                out.put("revision", current);
                return Response.json(409, out);
            }
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("revision", current + 1);
            saved.put("customConfig", config);
            saved.put("updatedAt", System.currentTimeMillis());
            all.put(googleId, saved);
            services.write("preferences.json", all);
            return Response.json(200, Map.of("revision", current + 1));
        }
    }

    // ── Diagnostic uploads ────────────────────────────────────────────────

    /** Stores a report under uploads/<code>.txt and answers 201 with its receipt. */
    private Response diagnostics(Request r) throws Exception {
        String googleId = (String) identity(r.header("X-Google-Id-Token")).get("sub");
        if (r.body.length == 0) throw new GameServices.BadRequest("EmptyReport", "Relatório vazio.");
        if (r.body.length > MAX_REPORT) return Response.error(413, "TooLarge", "Relatório grande demais.");
        byte[] id = new byte[16];
        random.nextBytes(id);
        String code = IdTokens.hex(id).toUpperCase(Locale.ROOT);
        String sha = IdTokens.hex(MessageDigest.getInstance("SHA-256").digest(r.body));
        long now = System.currentTimeMillis();
        File dir = new File(data, "uploads");
        dir.mkdirs();
        Files.write(new File(dir, code + ".txt").toPath(), r.body);
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("code", code);
        receipt.put("sha256", sha);
        receipt.put("expiresAt", now + REPORT_LIFETIME_MS);
        Map<String, Object> meta = new LinkedHashMap<>(receipt);
        meta.put("host", r.host);
        meta.put("googleId", googleId);
        meta.put("size", r.body.length);
        meta.put("receivedAt", now);
        services.write("uploads/" + code + ".json", meta);
        return Response.json(201, receipt);
    }

    // ── Small helpers ─────────────────────────────────────────────────────

    private static Response refused(int status, String code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", false);
        out.put("error", code);
        out.put("message", message);
        return Response.json(status, out);
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static long number(Map<String, Object> map, String key, long fallback) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** The objects of a JSON array (a copy; other items and non-arrays are skipped). */
    private static List<Map<String, Object>> list(Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List) for (Object item : (List<?>) value) if (item instanceof Map) out.add(map(item));
        return out;
    }
}
