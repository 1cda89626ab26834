/*
 * Stand-in for the game's phone service (https://api.example/api/phone/… and the call relay on
 * game-server.example): phone calls between characters (start, accept, add, video, end, polled
 * state), the call audio/video relay, voicemail, media uploads, posts/comments/market ads
 * (state + action). Every request needs a valid ID token; each character is known by its
 * X-Character-UUID (else its Google id) and gets
 * an account number and a phone number ("55" + 5 digits) on first sight. Calls and relay buffers
 * live in memory; characters, voicemail, posts and media files are kept in the data dir (phone/).
 * WebRTC is not offered (rtcEnabled false), so the app uses the relay.
 */
package stubs.services;

import stubs.services.GameServices.Failure;
import stubs.services.GameServices.Request;
import stubs.services.GameServices.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PhoneServices {
    private static final String API = "api.example";
    private static final String RELAY = "game-server.example";
    private static final String BASE = "/api/phone/";
    /** The media host the app plays and shows remote files from (voicemail, photos). */
    static final String MEDIA = "r2.fivemanage.com";
    private static final long RING_MS = 30_000;

    private final GameServices services;
    private final File media;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, ArrayDeque<byte[]>> audio = new ConcurrentHashMap<>();
    private final Map<String, byte[]> frames = new ConcurrentHashMap<>();

    /** One call: the host, everyone rung (members) and who has answered (joined). */
    private static final class Call {
        final String id = UUID.randomUUID().toString();
        final int host;
        final List<Integer> members = new ArrayList<>();
        final List<Integer> joined = new ArrayList<>();
        final long created = System.currentTimeMillis();
        boolean video;

        Call(int host) { this.host = host; members.add(host); joined.add(host); }
    }

    PhoneServices(GameServices services) {
        this.services = services;
        this.media = new File(services.dataDir(), "phone/media");
    }

    void register() {
        services.route(API, "GET", BASE + "call", r -> Response.json(200, callState(account(r))));
        services.route(API, "POST", BASE + "call", this::callAction);
        services.route(API, "POST", BASE + "call/rtc", r -> { account(r); throw new Failure(503, "RtcUnavailable", "WebRTC indisponível"); });
        services.route(RELAY, "POST", BASE + "call/audio", this::audioIn);
        services.route(RELAY, "GET", BASE + "call/audio", this::audioOut);
        services.route(RELAY, "POST", BASE + "call/video", this::videoIn);
        services.route(RELAY, "GET", BASE + "call/video", this::videoOut);
        services.route(API, "GET", BASE + "voicemail", this::voicemailList);
        services.route(API, "POST", BASE + "voicemail", this::voicemailAction);
        services.route(API, "POST", BASE + "media", this::mediaUpload);
        services.route(API, "GET", BASE + "media/*", this::mediaFile);
        services.route(MEDIA, "GET", BASE + "media/*", this::mediaFile);
        services.route(API, "GET", BASE + "state", this::state);
        services.route(API, "POST", BASE + "action", this::action);
    }

    // ── Characters ─────────────────────────────────────────────────────────

    private Map<String, Object> characters() throws IOException {
        return map(services.read("phone/characters.json", new LinkedHashMap<>()));
    }

    /** The caller's account number (an ad's owner too); a new character is given the next one. */
    synchronized int account(Request r) throws IOException {
        Map<String, Object> claims = IdTokens.verify(services.dataDir(), r.header("X-Google-Id-Token"));
        if (claims == null) throw new Failure(401, "InvalidIdToken", "Entre novamente com sua conta Google.");
        String key = r.header("X-Character-UUID");
        if (key.isEmpty()) key = "google:" + claims.get("sub");
        Map<String, Object> all = characters();
        Object known = all.get(key);
        if (known instanceof Map) return ((Number) ((Map<?, ?>) known).get("acc")).intValue();
        int acc = all.size() + 1;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("acc", acc);
        row.put("phone", phoneOf(acc));
        all.put(key, row);
        services.write("phone/characters.json", all);
        return acc;
    }

    static String phoneOf(int acc) {
        return "55" + String.format("%05d", acc);
    }

    /** The account behind a 9-digit number, or 0. */
    private int accountOf(String phone) throws IOException {
        for (Object row : characters().values()) {
            Map<?, ?> m = (Map<?, ?>) row;
            if (phone.equals(m.get("phone"))) return ((Number) m.get("acc")).intValue();
        }
        return 0;
    }

    // ── Calls ──────────────────────────────────────────────────────────────

    private Call callOf(int acc) {
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            // An unanswered call stops ringing after RING_MS.
            if (c.joined.size() < 2 && now - c.created > RING_MS) { end(c); continue; }
            if (c.members.contains(acc)) return c;
        }
        return null;
    }

    private Map<String, Object> callState(int acc) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        Call c = callOf(acc);
        String state = c == null ? "idle" : !c.joined.contains(acc) ? "incoming" : c.joined.size() >= 2 ? "active" : "calling";
        out.put("state", state);
        out.put("vm", unheard(acc));
        if (c == null) return out;
        out.put("id", c.id);
        out.put("peer", acc == c.host ? c.members.stream().filter(m -> m != acc).findFirst().orElse(0) : c.host);
        out.put("video", c.video);
        out.put("rtcEnabled", false);
        out.put("rtc", List.of());
        out.put("joined", c.joined.stream().filter(m -> m != acc).collect(java.util.stream.Collectors.toList())); // the others who answered
        out.put("members", new ArrayList<>(c.members));
        Map<String, Object> numbers = new LinkedHashMap<>();
        for (int m : c.members) numbers.put(String.valueOf(m), phoneOf(m));
        out.put("numbers", numbers);
        return out;
    }

    private Response callAction(Request r) throws IOException {
        int acc = account(r);
        Map<String, Object> body = r.json();
        String op = String.valueOf(body.get("op"));
        Call c = calls.get(String.valueOf(body.get("id")));
        switch (op) {
            case "start": {
                int peer = accountOf(digits(body.get("phone")));
                if (peer == 0 || peer == acc) throw new Failure(404, "PhoneOffline", "fora de área");
                if (callOf(acc) != null) throw new Failure(409, "PhoneBusy", "ocupado");
                if (callOf(peer) != null) throw new Failure(409, "PhoneBusy", "ocupado");
                if (blocked(peer).contains(phoneOf(acc))) throw new Failure(403, "ContactBlocked", "bloqueado");
                Call call = new Call(acc);
                call.members.add(peer);
                call.video = Boolean.TRUE.equals(body.get("video"));
                calls.put(call.id, call);
                break;
            }
            case "accept":
                if (c == null || !c.members.contains(acc)) throw new Failure(404, "CallEnded", "A chamada terminou.");
                if (!c.joined.contains(acc)) c.joined.add(acc);
                break;
            case "add": {
                if (c == null || !c.joined.contains(acc)) throw new Failure(404, "CallEnded", "A chamada terminou.");
                if (c.host != acc) throw new Failure(403, "HostOnly", "Só quem ligou pode adicionar.");
                if (c.members.size() >= 4) throw new Failure(409, "CallFull", "Chamada cheia.");
                int peer = accountOf(digits(body.get("phone")));
                if (peer == 0) throw new Failure(404, "PhoneOffline", "fora de área");
                if (callOf(peer) != null) throw new Failure(409, "PhoneBusy", "ocupado");
                c.members.add(peer);
                break;
            }
            case "video":
                if (c == null || !c.members.contains(acc)) throw new Failure(404, "CallEnded", "A chamada terminou.");
                c.video = !c.video;
                break;
            case "end":
                if (c != null && c.members.contains(acc)) {
                    c.members.remove((Integer) acc);
                    c.joined.remove((Integer) acc);
                    // The call ends when fewer than two are left, or when the caller hangs up before anyone answered.
                    if (c.members.size() < 2 || (c.joined.size() < 2 && acc == c.host)) end(c);
                }
                break;
            default:
                throw new GameServices.BadRequest("UnknownOp", op);
        }
        return Response.json(200, callState(acc));
    }

    private void end(Call c) {
        calls.remove(c.id);
        audio.keySet().removeIf(k -> k.startsWith(c.id + ":"));
        frames.keySet().removeIf(k -> k.startsWith(c.id + ":"));
    }

    // ── Relay: PCM chunks for everyone else in the call, latest JPEG per sender ──

    private Call joinedCall(Request r, int acc) {
        Call c = calls.get(r.param("id"));
        if (c == null || !c.joined.contains(acc)) throw new Failure(404, "CallEnded", "A chamada terminou.");
        return c;
    }

    private Response audioIn(Request r) throws IOException {
        int acc = account(r);
        Call c = joinedCall(r, acc);
        for (int m : c.joined) {
            if (m == acc) continue;
            ArrayDeque<byte[]> q = audio.computeIfAbsent(c.id + ":" + m, k -> new ArrayDeque<>());
            synchronized (q) { q.add(r.body); while (q.size() > 8) q.poll(); }
        }
        return Response.json(200, Map.of("ok", true));
    }

    private Response audioOut(Request r) throws IOException {
        int acc = account(r);
        Call c = joinedCall(r, acc);
        ArrayDeque<byte[]> q = audio.get(c.id + ":" + acc);
        byte[] chunk = null;
        if (q != null) synchronized (q) { chunk = q.poll(); }
        return bytes(c.id + "_" + acc + "_audio", chunk == null ? new byte[0] : chunk);
    }

    private Response videoIn(Request r) throws IOException {
        int acc = account(r);
        Call c = joinedCall(r, acc);
        frames.put(c.id + ":" + acc, r.body);
        return Response.json(200, Map.of("ok", true));
    }

    private Response videoOut(Request r) throws IOException {
        int acc = account(r);
        Call c = joinedCall(r, acc);
        int from = r.param("from").isEmpty() ? c.joined.stream().filter(m -> m != acc).findFirst().orElse(0) : Integer.parseInt(r.param("from"));
        byte[] frame = frames.get(c.id + ":" + from);
        return bytes(c.id + "_" + acc + "_video", frame == null ? new byte[0] : frame);
    }

    // ── Voicemail ──────────────────────────────────────────────────────────

    private List<Object> voicemails() throws IOException {
        return list(services.read("phone/voicemail.json", new ArrayList<>()));
    }

    private int unheard(int acc) throws IOException {
        int n = 0;
        for (Object o : voicemails()) { Map<?, ?> m = (Map<?, ?>) o; if (num(m.get("to")) == acc && !Boolean.TRUE.equals(m.get("heard"))) n++; }
        return n;
    }

    private Response voicemailList(Request r) throws IOException {
        int acc = account(r);
        long before = r.param("before").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.param("before"));
        List<Object> items = new ArrayList<>();
        List<Object> all = voicemails();
        for (int i = all.size() - 1; i >= 0 && items.size() < 20; i--) {
            Map<?, ?> m = (Map<?, ?>) all.get(i);
            if (num(m.get("to")) != acc || num(m.get("id")) >= before) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", m.get("id"));
            item.put("phone", phoneOf((int) num(m.get("from"))));
            item.put("heard", m.get("heard"));
            item.put("created", m.get("created"));
            item.put("duration", m.get("duration"));
            String name = mediaName(num(m.get("media")));
            item.put("url", "https://" + MEDIA + BASE + "media/" + (name == null ? m.get("media") : name));
            items.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("unread", unheard(acc));
        return Response.json(200, out);
    }

    private synchronized Response voicemailAction(Request r) throws IOException {
        int acc = account(r);
        Map<String, Object> body = r.json();
        String op = String.valueOf(body.get("op"));
        List<Object> all = voicemails();
        if (op.equals("leave")) {
            int to = accountOf(digits(body.get("phone")));
            if (to == 0) throw new Failure(404, "PhoneOffline", "fora de área");
            long mediaId = num(body.get("media"));
            if (mediaId <= 0 || mediaName(mediaId) == null) throw new GameServices.BadRequest("MediaMissing", "Áudio não encontrado.");
            int count = 0;
            for (Object o : all) if (num(((Map<?, ?>) o).get("to")) == to) count++;
            if (count >= 50) throw new Failure(409, "VoicemailFull", "Caixa postal cheia.");
            Map<String, Object> vm = new LinkedHashMap<>();
            long id = all.isEmpty() ? 1 : num(((Map<?, ?>) all.get(all.size() - 1)).get("id")) + 1;
            vm.put("id", id);
            vm.put("from", acc);
            vm.put("to", to);
            vm.put("media", mediaId);
            vm.put("duration", Math.max(1, Math.min(30, num(body.get("seconds")))));
            vm.put("created", System.currentTimeMillis() / 1000);
            vm.put("heard", false);
            all.add(vm);
        } else {
            long id = num(body.get("id"));
            boolean found = false;
            for (int i = 0; i < all.size(); i++) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) all.get(i);
                if (num(m.get("id")) != id || num(m.get("to")) != acc) continue;
                found = true;
                if (op.equals("heard")) m.put("heard", true);
                else if (op.equals("delete")) all.remove(i);
                else throw new GameServices.BadRequest("UnknownOp", op);
                break;
            }
            if (!found) throw new Failure(404, "NotFound", "Recado não encontrado.");
        }
        services.write("phone/voicemail.json", all);
        return Response.json(200, Map.of("success", true));
    }

    /** The uploaded file's name under media/, or null: the upload path is shared with PhoneAppsServices, which keeps audio as phone-media/ID.m4a. */
    private String mediaName(long id) {
        if (new File(services.dataDir(), "phone-media/" + id + ".m4a").isFile()) return id + ".m4a";
        return new File(media, String.valueOf(id)).isFile() ? String.valueOf(id) : null;
    }

    // ── Media ──────────────────────────────────────────────────────────────

    private synchronized Response mediaUpload(Request r) throws IOException {
        account(r);
        String type = r.header("Content-Type");
        int limit = type.startsWith("video/") ? 8 : type.startsWith("audio/") ? 2 : 4;
        if (!(type.startsWith("image/jpeg") || type.startsWith("audio/mp4") || type.startsWith("video/mp4"))) throw new Failure(415, "UnsupportedMedia", type);
        if (r.body.length == 0 || r.body.length > limit * 1024 * 1024) throw new Failure(413, "TooLarge", "Arquivo muito grande.");
        media.mkdirs();
        String[] names = media.list();
        long id = (names == null ? 0 : names.length) + 1;
        while (new File(media, String.valueOf(id)).exists()) id++;
        Files.write(new File(media, String.valueOf(id)).toPath(), r.body);
        Files.write(new File(media, id + ".type").toPath(), type.getBytes());
        return Response.json(200, Map.of("id", id));
    }

    private Response mediaFile(Request r) throws IOException {
        String id = r.path.substring((BASE + "media/").length());
        File f = new File(media, id);
        if (!id.matches("[0-9]+") || !f.isFile()) throw new Failure(404, "NotFound", "Arquivo não encontrado.");
        return Response.file(f, r.header("Range").isEmpty() ? null : r.header("Range"));
    }

    // ── Posts, comments and market ads (state + action) ───────────────────

    private List<Object> posts() throws IOException {
        return list(services.read("phone/posts.json", new ArrayList<>()));
    }

    private Response state(Request r) throws IOException {
        int acc = account(r);
        String kind = r.param("kind");
        long before = r.param("before").isEmpty() || r.param("before").equals("0") ? Long.MAX_VALUE : Long.parseLong(r.param("before"));
        List<Object> items = new ArrayList<>();
        List<Object> all = posts();
        for (int i = all.size() - 1; i >= 0 && items.size() < 20; i--) {
            Map<?, ?> p = (Map<?, ?>) all.get(i);
            if (num(p.get("id")) >= before) continue;
            boolean take;
            switch (kind) {
                case "gallery": take = "post".equals(p.get("kind")); break;
                case "comments": take = "comment".equals(p.get("kind")) && String.valueOf(num(p.get("post"))).equals(r.param("post")); break;
                case "market": take = "ad".equals(p.get("kind")) && !Boolean.TRUE.equals(p.get("deleted")) && p.get("sold_at") == null; break;
                case "marketMine": take = "ad".equals(p.get("kind")) && !Boolean.TRUE.equals(p.get("deleted")) && num(p.get("owner")) == acc; break;
                default: throw new GameServices.BadRequest("UnknownKind", kind);
            }
            if (take) items.add(p);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("next", items.size() == 20 ? num(((Map<?, ?>) items.get(19)).get("id")) : 0);
        return Response.json(200, out);
    }

    private synchronized Response action(Request r) throws IOException {
        int acc = account(r);
        Map<String, Object> body = r.json();
        String op = String.valueOf(body.get("op"));
        List<Object> all = posts();
        // A repeated request id gets the first answer again.
        Object request = body.get("request");
        if (request != null) for (Object o : all) if (request.equals(((Map<?, ?>) o).get("request"))) return Response.json(200, Map.of("success", true, "id", ((Map<?, ?>) o).get("id")));
        long id = all.isEmpty() ? 1 : num(((Map<?, ?>) all.get(all.size() - 1)).get("id")) + 1;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("owner", acc);
        p.put("phone", phoneOf(acc));
        p.put("created", System.currentTimeMillis() / 1000);
        if (request != null) p.put("request", request);
        switch (op) {
            case "post":
                p.put("kind", "post");
                p.put("caption", String.valueOf(body.getOrDefault("caption", "")));
                p.put("url", mediaUrl(body.get("media")));
                break;
            case "comment": {
                String text = String.valueOf(body.getOrDefault("body", "")).trim();
                if (text.isEmpty() || text.length() > 300) throw new GameServices.BadRequest("InvalidComment", "Comentário inválido.");
                p.put("kind", "comment");
                p.put("post", num(body.get("post")));
                p.put("body", text);
                break;
            }
            case "advertise": {
                String title = String.valueOf(body.getOrDefault("title", "")).trim();
                long price = num(body.get("price"));
                if (title.isEmpty() || price < 1 || price > 2_000_000_000L) throw new GameServices.BadRequest("InvalidAd", "Preencha título e preço válido");
                p.put("kind", "ad");
                p.put("title", title);
                p.put("price", price);
                p.put("body", String.valueOf(body.getOrDefault("body", "")));
                p.put("category", body.getOrDefault("category", ""));
                List<Object> urls = new ArrayList<>();
                Object m = body.get("media");
                if (m instanceof List) for (Object one : (List<?>) m) urls.add(mediaUrl(one)); else if (m != null) urls.add(mediaUrl(m));
                p.put("urls", urls);
                p.put("url", urls.isEmpty() ? "" : urls.get(0));
                p.put("expires_at", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
                break;
            }
            case "deleteAd": case "sellAd": case "renewAd": {
                long ad = num(body.get("ad"));
                for (Object o : all) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                    if (num(m.get("id")) != ad || !"ad".equals(m.get("kind"))) continue;
                    if (num(m.get("owner")) != acc) throw new Failure(403, "NotOwner", "O anúncio não é seu.");
                    if (op.equals("deleteAd")) m.put("deleted", true);
                    else if (op.equals("sellAd")) m.put("sold_at", System.currentTimeMillis() / 1000);
                    else m.put("expires_at", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
                    services.write("phone/posts.json", all);
                    return Response.json(200, Map.of("success", true));
                }
                throw new Failure(404, "NotFound", "Anúncio não encontrado.");
            }
            default:
                throw new GameServices.BadRequest("UnknownOp", op);
        }
        all.add(p);
        services.write("phone/posts.json", all);
        return Response.json(200, Map.of("success", true, "id", id));
    }

    private String mediaUrl(Object id) {
        return id == null ? "" : "https://" + MEDIA + BASE + "media/" + num(id);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private List<String> blocked(int acc) throws IOException {
        Object all = map(services.read("phone/blocked.json", new LinkedHashMap<>())).get(String.valueOf(acc));
        List<String> out = new ArrayList<>();
        if (all instanceof List) for (Object o : (List<?>) all) out.add(String.valueOf(o));
        return out;
    }

    private static String digits(Object value) {
        return value == null ? "" : String.valueOf(value).replaceAll("[^0-9]", "");
    }

    private static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try { return value == null ? 0 : Long.parseLong(String.valueOf(value)); } catch (NumberFormatException e) { return 0; }
    }

    /** Raw bytes go out as a file (one per reader, rewritten on each poll); empty means nothing new. */
    private Response bytes(String key, byte[] body) throws IOException {
        File dir = new File(services.dataDir(), "phone/relay");
        dir.mkdirs();
        File f = new File(dir, key + ".bin");
        Files.write(f.toPath(), body);
        return Response.file(f, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? new ArrayList<>((List<Object>) value) : new ArrayList<>();
    }
}
