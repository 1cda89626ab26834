/*
 * Stand-in for the game's online services: one small HTTPS server on this machine that answers
 * every fixed *.example host the app calls. Requests arrive with their original Host header and
 * are routed by (host, method, path) through one registry, so each part of the app adds its own
 * handlers with route(). The app's JVM reaches it through a JVM hosts file and trusts it through
 * a trust store, both written into the data dir (see jvmFlags). The certificate is made with the
 * JDK's keytool on first start. Shipped data files (stubs/server/data) are copied into the
 * runtime data dir when missing there; accounts, preferences and uploads are written there.
 */
package stubs.services;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServices {
    /** Every fixed host the app's code names; each gets a hosts line and a certificate name. */
    public static final List<String> HOSTS = List.of(
            "launcher.example", "game-portal.example", "games-portal.example", "downloads.example",
            "content.example", "file-mirror.example", "game-server.example", "sync.example",
            "promo.example", "reports.example", "diagnostics.example", "api.example",
            "game-store.example", "music-cloud.example", "game.example", "www.game.example",
            "game-api.example", "docs.example", "discord.example",
            PhoneAppsServices.AUDIUS, PhoneAppsServices.THUMBS, PhoneAppsServices.STREAMS, PhoneServices.MEDIA);
    /** Password of the key store and of the exported trust store. */
    public static final String STORE_PASSWORD = "changeit";
    /** System property naming the shipped data dir; default stubs/server/data under user.dir. */
    public static final String SEED_PROPERTY = "stubs.services.seed";

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** One request: the host without port, the decoded query, the headers and the whole body. */
    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The first value of a header, or "" when absent. */
        public String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value.trim();
        }

        public String param(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; a malformed body throws BadRequest (answered 400). */
        public Map<String, Object> json() {
            try {
                return Json.object(text());
            } catch (IllegalArgumentException e) {
                throw new BadRequest("InvalidJson", e.getMessage());
            }
        }
    }

    /** Thrown by a handler to answer with an error status and {error, message}. */
    public static class Failure extends RuntimeException {
        final int status;
        final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static final class BadRequest extends Failure {
        public BadRequest(String code, String message) {
            super(400, code, message);
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final File file;
        final long offset, length;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Response(int status, String type, byte[] body, File file, long offset, long length) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.file = file;
            this.offset = offset;
            this.length = length;
        }

        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8), null, 0, 0);
        }

        public static Response error(int status, String code, String message) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", code);
            body.put("message", message);
            return json(status, body);
        }

        /**
         * Serves a file whole (200) or one "bytes=a-b" / "bytes=a-" range of it (206 with
         * Content-Range); a range starting at or past the end gets 416.
         */
        public static Response file(File file, String range) {
            long size = file.length();
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] bounds = range.substring(6).trim().split("-", -1);
                try {
                    long start, end;
                    if (bounds[0].isEmpty()) {
                        start = Math.max(0, size - Long.parseLong(bounds[1]));
                        end = size - 1;
                    } else {
                        start = Long.parseLong(bounds[0]);
                        end = bounds[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(bounds[1]));
                    }
                    if (start >= size || end < start) {
                        Response refused = new Response(416, "text/plain", new byte[0], null, 0, 0);
                        refused.headers.put("Content-Range", "bytes */" + size);
                        return refused;
                    }
                    Response part = new Response(206, "application/octet-stream", null, file, start, end - start + 1);
                    part.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
                    part.headers.put("Accept-Ranges", "bytes");
                    return part;
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                    // An unreadable range is ignored, as HTTP allows: the whole file follows.
                }
            }
            Response whole = new Response(200, "application/octet-stream", null, file, 0, size);
            whole.headers.put("Accept-Ranges", "bytes");
            return whole;
        }
    }

    private final File dataDir;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    private GameServices(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Registers handler for method and host on path; a path ending in "/*" takes every path under
     * that prefix.
     */
    /** A path two modules serve (the phone's state/action/media) goes to the later one first, then to
     *  the earlier one when the later doesn't know the request's kind or op. */
    public void route(String host, String method, String path, Handler handler) {
        String key = method.toUpperCase(Locale.ROOT) + " " + host.toLowerCase(Locale.ROOT) + path;
        Handler earlier = routes.get(key);
        routes.put(key, earlier == null ? handler : r -> {
            try {
                return handler.handle(r);
            } catch (BadRequest e) {
                return earlier.handle(r);
            }
        });
    }

    public File dataDir() {
        return dataDir;
    }

    /** The loopback address the services listen on and the hosts file names (several can run side by side). */
    public static final String ADDRESS = System.getProperty("stubs.services.address", "127.0.0.1");

    public int port() {
        return server.getAddress().getPort();
    }

    /** Starts the services on ADDRESS:port (0 = any free port) with dataDir as runtime data. */
    public static GameServices start(File dataDir, int port) throws IOException {
        dataDir = dataDir.getAbsoluteFile();
        dataDir.mkdirs();
        File seed = new File(System.getProperty(SEED_PROPERTY,
                new File(System.getProperty("user.dir"), "stubs/server/data").getPath()));
        if (seed.isDirectory()) copyMissing(seed, dataDir);
        writeHostsFile(dataDir);
        GameServices services = new GameServices(dataDir);
        new LauncherServices(services).register();
        PhoneServices phone = new PhoneServices(services);
        phone.register();
        new PhoneAppsServices(services, phone).register();
        new StoreServices(services).register();
        new DiscordServices(services).register();
        services.listen(port);
        return services;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The flags the app's JVM needs to reach and trust these services. */
    public static List<String> jvmFlags(File dataDir) {
        File dir = dataDir.getAbsoluteFile();
        return Arrays.asList(
                "-Djdk.net.hosts.file=" + new File(dir, "hosts"),
                "-Djavax.net.ssl.trustStore=" + new File(dir, "tls/truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
                "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-D" + IdTokens.DATA_PROPERTY + "=" + dir);
    }

    /** Usage: GameServices [--data DIR] [--port N]; prints the client's JVM flags, then serves. */
    public static void main(String[] args) throws Exception {
        File data = new File("target/services");
        int port = 443;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) data = new File(args[i + 1]);
            else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        GameServices services = start(data, port);
        System.out.println("game services on " + ADDRESS + ":" + services.port() + ", data " + services.dataDir());
        if (services.port() != 443) System.out.println("note: the app calls https on port 443 only");
        System.out.println("client JVM flags: " + String.join(" ", jvmFlags(services.dataDir())));
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(services::stop));
        Thread.currentThread().join();
    }

    private void listen(int port) throws IOException {
        SSLContext tls = tls(new File(dataDir, "tls"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "game-services");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            byte[] body;
            try (InputStream input = exchange.getRequestBody()) {
                body = input.readAllBytes();
            }
            Request request = new Request(method, host, path, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), body);
            Handler handler = find(method, host, path);
            if (handler != null) {
                response = handler.handle(request);
            } else if (find("GET", host, path) != null || find("POST", host, path) != null) {
                response = Response.error(405, "MethodNotAllowed", method + " is not served here");
            } else {
                response = Response.error(404, "NotFound", "No service at " + host + path);
            }
        } catch (Failure failure) {
            response = Response.error(failure.status, failure.code, failure.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, "InternalError", String.valueOf(e));
        }
        System.err.println("[services] " + method + " " + host + path + " -> " + response.status);
        try {
            response.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.getResponseHeaders().set("Content-Type", response.type);
            if (response.file == null) {
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                if (response.body.length > 0) {
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(response.body);
                    }
                }
            } else {
                exchange.sendResponseHeaders(response.status, response.length == 0 ? -1 : response.length);
                try (RandomAccessFile input = new RandomAccessFile(response.file, "r");
                     OutputStream output = exchange.getResponseBody()) {
                    input.seek(response.offset);
                    byte[] buffer = new byte[64 * 1024];
                    long left = response.length;
                    while (left > 0) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) break;
                        output.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Handler find(String method, String host, String path) {
        String key = method + " " + host;
        Handler exact = routes.get(key + path);
        if (exact != null) return exact;
        for (int slash = path.lastIndexOf('/'); slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
            Handler prefix = routes.get(key + path.substring(0, slash) + "/*");
            if (prefix != null) return prefix;
            if (slash == 0) break;
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(name, value);
        }
        return out;
    }

    // ── Data files ────────────────────────────────────────────────────────

    /** Reads a JSON data file from the data dir; a missing file gives fallback. */
    public synchronized Object read(String name, Object fallback) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) return fallback;
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes a JSON data file atomically (temp file, then rename). */
    public synchronized void write(String name, Object value) throws IOException {
        File file = new File(dataDir, name);
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), Json.write(value).getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void copyMissing(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) return;
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                target.mkdirs();
                copyMissing(child, target);
            } else if (!target.exists()) {
                Files.copy(child.toPath(), target.toPath());
            }
        }
    }

    private static void writeHostsFile(File dataDir) throws IOException {
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) hosts.append(ADDRESS).append(' ').append(host).append('\n');
        Files.write(new File(dataDir, "hosts").toPath(), hosts.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ── TLS ───────────────────────────────────────────────────────────────

    /**
     * Loads tls/server.p12, first making it with keytool (a self-signed certificate naming every
     * host) and exporting its certificate into tls/truststore.p12 for the app.
     */
    private static SSLContext tls(File dir) throws IOException {
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        // a certificate made for another host list is made again
        StringBuilder names = new StringBuilder("SAN=dns:*.example");
        for (String host : HOSTS) names.append(",dns:").append(host);
        names.append(",dns:localhost,ip:127.0.0.1");
        File named = new File(dir, "names.txt");
        try {
            if (!keys.isFile() || !trust.isFile() || !named.isFile()
                    || !new String(Files.readAllBytes(named.toPath()), StandardCharsets.UTF_8).equals(names.toString())) {
                dir.mkdirs();
                keys.delete();
                trust.delete();
                keytool("-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=game services stand-in", "-ext", names.toString(),
                        "-storetype", "PKCS12", "-keystore", keys.getPath(),
                        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
                File cer = new File(dir, "server.cer");
                keytool("-exportcert", "-alias", "services", "-keystore", keys.getPath(),
                        "-storepass", STORE_PASSWORD, "-file", cer.getPath());
                keytool("-importcert", "-noprompt", "-alias", "services", "-file", cer.getPath(),
                        "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", STORE_PASSWORD);
                Files.write(named.toPath(), names.toString().getBytes(StandardCharsets.UTF_8));
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(keys)) {
                store.load(input, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }
}
