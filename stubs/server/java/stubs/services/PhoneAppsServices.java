/*
 * Stand-in for the online services of the phone's apps: the phone API's Instagram (account,
 * feed, reels, places, profiles, people, suggestions, activity, likes, follows, comments, posts),
 * marketplace ads, public playlists, photo uploads, the music search over the shipped track
 * catalogue (music-catalog.json), artists for the taste picker and music/resolve; the public music
 * catalogue's search and streams, the video thumbnails and streams, and the music cloud. Accounts
 * are keyed by the ID token's subject (and the character UUID when sent); an Instagram account's id
 * is the character's phone account (as an ad's owner is), so posts carry it as owner; everything the apps
 * write is kept in phone-apps.json and phone-media/ in the data dir. Audio and thumbnails are
 * generated (silence, one solid colour per id). The music cloud's "want" needs a device session,
 * which the device check never issues, so it is always refused.
 */
package stubs.services;

import stubs.services.GameServices.BadRequest;
import stubs.services.GameServices.Failure;
import stubs.services.GameServices.Request;
import stubs.services.GameServices.Response;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Routes the fake hosts' requests to handlers that share one map, which is loaded lazily from the
 * data dir and written back after each change; the handlers that touch it are synchronized on this
 * object. Reads and lists are paged newest first by id.
 */
final class PhoneAppsServices {
    private static final String API = "api.example";
    private static final String PHONE = "/api/phone/";
    static final String AUDIUS = "api.audius.co";
    static final String THUMBS = "i.ytimg.com";
    static final String STREAMS = "stream.googlevideo.com";
    private static final String CLOUD = "music-cloud.example";
    private static final int PAGE = 10;
    private static final java.util.regex.Pattern USERNAME = java.util.regex.Pattern.compile("[a-z0-9._]{3,24}");

    private final GameServices services;
    private final PhoneServices phone;
    private final File data;
    private Map<String, Object> state;

    PhoneAppsServices(GameServices services, PhoneServices phone) {
        this.services = services;
        this.phone = phone;
        this.data = services.dataDir();
    }

    void register() {
        services.route(API, "GET", PHONE + "state", this::state);
        services.route(API, "POST", PHONE + "action", this::action);
        services.route(API, "POST", PHONE + "media", this::upload);
        services.route(API, "GET", PHONE + "media/*", r -> mediaFile(r.path.substring(r.path.lastIndexOf('/') + 1)));
        services.route(PhoneServices.MEDIA, "GET", PHONE + "media/*", r -> mediaFile(r.path.substring(r.path.lastIndexOf('/') + 1)));
        services.route(API, "GET", PHONE + "music/resolve", this::resolve);
        services.route(AUDIUS, "GET", "/v1/tracks/search", this::audiusSearch);
        // Every path under /v1/tracks besides the search gets audio here. The public Audius API
        // answers /v1/tracks/{id} with the track's JSON, and only /stream with the recording's
        // real audio.
        services.route(AUDIUS, "GET", "/v1/tracks/*", r -> silence(r.path.split("/")[3], r.header("Range")));
        // The file name after the id is ignored, so every size gets the same 320x180 image, while
        // the real thumbnail host serves a different size for each name (hqdefault at 480x360, for
        // example).
        services.route(THUMBS, "GET", "/vi/*", r -> thumb(r.path.split("/")[2]));
        services.route(STREAMS, "GET", "/videoplayback", r -> silence(r.param("id"), r.header("Range")));
        services.route(CLOUD, "HEAD", "/v1/*", r -> Response.error(404, "NotCached", "Not in the cloud"));
        services.route(CLOUD, "POST", "/v1/want/*", r -> { throw new Failure(401, "DeviceSessionRequired", "Device session required"); });
    }

    // ---- storage and identity ----
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> db() throws IOException {
        if (state == null) state = new LinkedHashMap<>((Map<String, Object>) services.read("phone-apps.json", new LinkedHashMap<>()));
        return state;
    }

    private synchronized void save() throws IOException { services.write("phone-apps.json", state); }

    @SuppressWarnings("unchecked")
    private <T> T table(String name, T empty) throws IOException {
        return (T) db().computeIfAbsent(name, k -> empty);
    }

    private synchronized long nextId() throws IOException {
        long id = num(db().getOrDefault("nextId", 1L)) + 1;
        db().put("nextId", id);
        return id;
    }

    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0L; }
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /** The caller's key: the ID token's subject, plus the character when one is chosen. */
    private String caller(Request r) {
        Map<String, Object> claims = IdTokens.verify(data, r.header("X-Google-Id-Token"));
        if (claims == null) throw new Failure(401, "InvalidIdToken", "InvalidIdToken");
        String character = r.header("X-Character-UUID");
        return claims.get("sub") + (character.isEmpty() ? "" : "/" + character);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> me(Request r, boolean required) throws IOException {
        Map<String, Object> accounts = table("insta", new LinkedHashMap<String, Object>());
        Map<String, Object> account = (Map<String, Object>) accounts.get(caller(r));
        if (account == null && required) throw new Failure(404, "InstaAccountRequired", "InstaAccountRequired");
        return account;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> user(long id) throws IOException {
        for (Object o : table("insta", new LinkedHashMap<String, Object>()).values())
            if (num(((Map<String, Object>) o).get("id")) == id) return (Map<String, Object>) o;
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(Map<String, Object> map, String key) {
        return (List<Object>) map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    // ---- GET state ----
    @SuppressWarnings("unchecked")
    private synchronized Response state(Request r) throws IOException {
        String kind = r.param("kind");
        long before = r.param("before").isEmpty() ? 0L : Long.parseLong(r.param("before"));
        switch (kind) {
            case "music": return Response.json(200, obj("items", searchTracks(r.param("q"))));
            case "artists": return Response.json(200, obj("items", artists(r)));
            case "playlists": return Response.json(200, obj("items", table("playlists", new ArrayList<>())));
            case "market": return ads(before, ad -> num(ad.get("sold_at")) == 0L);
            case "marketMine": { String me = caller(r); return ads(before, ad -> me.equals(ad.get("key"))); }
            case "instaMe": case "feed": case "reels": case "place": case "people": case "suggest": case "profile": case "activity": case "comments": break;
            // another module's kind (the phone's gallery) goes to it before an Instagram account is asked for
            default: throw new BadRequest("UnknownKind", kind);
        }
        Map<String, Object> me = me(r, true);
        long myId = num(me.get("id"));
        Map<String, Object> follows = table("follows", new LinkedHashMap<String, Object>());
        List<Object> mine = list(follows, String.valueOf(myId));
        switch (kind) {
            case "instaMe": return Response.json(200, obj("account", me));
            case "feed": {
                Map<String, Object> page = posts(before, p -> true, myId, mine);
                if (before == 0L) page.put("suggestions", people(u -> num(u.get("id")) != myId && !mine.contains(num(u.get("id"))), 0L, myId, mine).get("items"));
                return Response.json(200, page);
            }
            case "reels": return Response.json(200, posts(before, p -> "video".equals(p.get("kind")), myId, mine));
            case "place": return Response.json(200, posts(before, p -> r.param("place").equalsIgnoreCase(str(p.get("place"))), myId, mine));
            case "people": {
                String q = r.param("q").toLowerCase(Locale.ROOT);
                return Response.json(200, people(u -> str(u.get("username")).contains(q) || str(u.get("name")).toLowerCase(Locale.ROOT).contains(q), before, myId, mine));
            }
            case "suggest": return Response.json(200, people(u -> num(u.get("id")) != myId && !mine.contains(num(u.get("id"))), before, myId, mine));
            case "profile": {
                Map<String, Object> u = user(Long.parseLong(r.param("user")));
                if (u == null) throw new Failure(404, "InstaAccountNotFound", "InstaAccountNotFound");
                long id = num(u.get("id"));
                Map<String, Object> out = posts(0L, p -> num(p.get("owner")) == id, myId, mine);
                out.putAll(decorateUser(u, mine));
                int followers = 0;
                for (Object f : follows.values()) if (((List<Object>) f).contains(id)) followers++;
                out.put("posts", count(p -> num(p.get("owner")) == id));
                out.put("followers", followers);
                out.put("followingCount", list(follows, String.valueOf(id)).size());
                return Response.json(200, out);
            }
            case "activity": return Response.json(200, page(table("events", new ArrayList<>()), before, e -> num(((Map<String, Object>) e).get("target")) == myId, e -> e));
            case "comments": {
                long post = Long.parseLong(r.param("post"));
                List<Object> items = new ArrayList<>();
                for (Object o : table("comments", new ArrayList<>())) if (num(((Map<String, Object>) o).get("post")) == post) items.add(o);
                return Response.json(200, obj("items", items, "next", 0L));
            }
            default: throw new BadRequest("UnknownKind", kind);
        }
    }

    /** Newest first, PAGE at a time; "next" is the last id of the page, 0 at the end. */
    private Map<String, Object> page(List<Object> all, long before, Predicate<Object> keep, java.util.function.Function<Object, Object> view) {
        List<Object> items = new ArrayList<>();
        boolean more = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            Object o = all.get(i);
            @SuppressWarnings("unchecked") long id = num(((Map<String, Object>) o).get("id"));
            if ((before > 0L && id >= before) || !keep.test(o)) continue;
            if (items.size() == PAGE) { more = true; break; }
            items.add(view.apply(o));
        }
        @SuppressWarnings("unchecked") long next = more ? num(((Map<String, Object>) items.get(items.size() - 1)).get("id")) : 0L;
        return obj("items", items, "next", next);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> posts(long before, Predicate<Map<String, Object>> keep, long myId, List<Object> mine) throws IOException {
        Map<String, Object> likes = table("likes", new LinkedHashMap<String, Object>());
        List<Object> comments = table("comments", new ArrayList<>());
        return page(table("posts", new ArrayList<>()), before, o -> keep.test((Map<String, Object>) o), o -> {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            try {
                Map<String, Object> owner = user(num(p.get("owner")));
                if (owner != null) { p.put("username", owner.get("username")); p.put("name", owner.get("name")); }
            } catch (IOException e) { throw new IllegalStateException(e); }
            List<Object> liked = list(likes, str(p.get("id")));
            p.put("likes", liked.size());
            p.put("liked", liked.contains(myId));
            long n = 0;
            for (Object c : comments) if (num(((Map<String, Object>) c).get("post")) == num(p.get("id"))) n++;
            p.put("comments", n);
            p.put("following", mine.contains(num(p.get("owner"))) ? 1 : 0);
            return p;
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> people(Predicate<Map<String, Object>> keep, long before, long myId, List<Object> mine) throws IOException {
        List<Object> all = new ArrayList<>(table("insta", new LinkedHashMap<String, Object>()).values());
        all.sort((a, b) -> Long.compare(num(((Map<String, Object>) a).get("id")), num(((Map<String, Object>) b).get("id"))));
        return page(all, before, o -> keep.test((Map<String, Object>) o), o -> decorateUser((Map<String, Object>) o, mine));
    }

    private static Map<String, Object> decorateUser(Map<String, Object> u, List<Object> mine) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        out.remove("key");
        out.put("following", mine.contains(num(u.get("id"))) ? 1 : 0);
        return out;
    }

    @SuppressWarnings("unchecked")
    private long count(Predicate<Map<String, Object>> keep) throws IOException {
        long n = 0;
        for (Object o : table("posts", new ArrayList<>())) if (keep.test((Map<String, Object>) o)) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    private Response ads(long before, Predicate<Map<String, Object>> keep) throws IOException {
        long now = System.currentTimeMillis() / 1000L;
        return Response.json(200, page(table("ads", new ArrayList<>()), before, o -> keep.test((Map<String, Object>) o), o -> {
            Map<String, Object> ad = new LinkedHashMap<>((Map<String, Object>) o);
            ad.remove("key");
            ad.put("expired", num(ad.get("expires_at")) < now);
            return ad;
        }));
    }

    // ---- POST action ----
    @SuppressWarnings("unchecked")
    private synchronized Response action(Request r) throws IOException {
        Map<String, Object> body = r.json();
        String op = str(body.get("op"));
        String key = caller(r);
        Map<String, Object> out;
        switch (op) {
            case "instaSignup": case "profile": out = profile(r, body, op.equals("instaSignup")); break;
            case "publishPlaylist": {
                List<Object> tracks = body.get("tracks") instanceof List ? (List<Object>) body.get("tracks") : List.of();
                if (str(body.get("title")).isBlank() || tracks.isEmpty()) throw new BadRequest("EmptyPlaylist", "EmptyPlaylist");
                Map<String, Object> me = me(r, false);
                table("playlists", new ArrayList<>()).add(obj("id", nextId(), "title", str(body.get("title")).trim(), "owner", me != null ? "@" + me.get("username") : "Jogador", "tracks", tracks));
                out = obj("ok", true);
                break;
            }
            case "advertise": out = advertise(key, phone.account(r), body); break;
            case "renewAd": case "sellAd": case "deleteAd": out = ownAd(key, op, num(body.get("ad"))); break;
            default: out = insta(r, op, body);
        }
        save();
        return Response.json(200, out);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> profile(Request r, Map<String, Object> body, boolean create) throws IOException {
        String username = str(body.get("username")).trim();
        if (!USERNAME.matcher(username).matches()) throw new BadRequest("InvalidUsername", "InvalidUsername");
        Map<String, Object> accounts = table("insta", new LinkedHashMap<String, Object>());
        String key = caller(r);
        Map<String, Object> account = (Map<String, Object>) accounts.get(key);
        if (account == null && !create) throw new Failure(404, "InstaAccountRequired", "InstaAccountRequired");
        for (Object o : accounts.values()) {
            Map<String, Object> other = (Map<String, Object>) o;
            if (other != account && username.equals(other.get("username"))) throw new Failure(409, "UsernameTaken", "UsernameTaken");
        }
        if (account == null) { account = obj("id", (long) phone.account(r), "key", key, "bio", ""); accounts.put(key, account); }
        account.put("username", username);
        account.put("name", str(body.get("name")).trim().isEmpty() ? username : str(body.get("name")).trim());
        if (body.containsKey("bio")) account.put("bio", str(body.get("bio")).trim());
        Map<String, Object> shown = new LinkedHashMap<>(account);
        shown.remove("key");
        return obj("account", shown);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> insta(Request r, String op, Map<String, Object> body) throws IOException {
        Map<String, Object> me = me(r, true);
        long myId = num(me.get("id"));
        Map<String, Object> follows = table("follows", new LinkedHashMap<String, Object>());
        switch (op) {
            case "like": {
                Map<String, Object> post = post(num(body.get("post")));
                List<Object> liked = list(table("likes", new LinkedHashMap<String, Object>()), str(post.get("id")));
                boolean like = Boolean.TRUE.equals(body.get("like"));
                if (like && !liked.contains(myId)) { liked.add(myId); event(num(post.get("owner")), me, "curtiu sua publicação.", num(post.get("id"))); }
                if (!like) liked.remove(Long.valueOf(myId));
                return obj("liked", like, "likes", liked.size());
            }
            case "follow": {
                long target = num(body.get("user"));
                if (user(target) == null) throw new Failure(404, "InstaAccountNotFound", "InstaAccountNotFound");
                List<Object> mine = list(follows, String.valueOf(myId));
                boolean follow = Boolean.TRUE.equals(body.get("follow"));
                if (follow && target != myId && !mine.contains(target)) { mine.add(target); event(target, me, "começou a seguir você.", 0L); }
                if (!follow) mine.remove(Long.valueOf(target));
                return obj("following", mine.contains(target) ? 1 : 0);
            }
            case "comment": {
                Map<String, Object> post = post(num(body.get("post")));
                String text = str(body.get("body")).trim();
                if (text.isEmpty() || text.length() > 300) throw new BadRequest("InvalidComment", "InvalidComment");
                String request = str(body.get("request"));
                for (Object o : table("comments", new ArrayList<>()))
                    if (!request.isEmpty() && request.equals(((Map<String, Object>) o).get("request"))) return obj("comment", o);
                Map<String, Object> comment = obj("id", nextId(), "post", post.get("id"), "owner", myId, "username", me.get("username"), "body", text, "request", request);
                table("comments", new ArrayList<>()).add(comment);
                event(num(post.get("owner")), me, "comentou: " + text, num(post.get("id")));
                return obj("comment", comment);
            }
            case "post": {
                String request = str(body.get("request"));
                for (Object o : table("posts", new ArrayList<>()))
                    if (!request.isEmpty() && request.equals(((Map<String, Object>) o).get("request"))) return obj("post", o);
                Map<String, Object> media = (Map<String, Object>) table("media", new LinkedHashMap<String, Object>()).get(str(num(body.get("media"))));
                if (media == null || !caller(r).equals(media.get("owner"))) throw new Failure(403, "PhotoNotOwned", "PhotoNotOwned");
                Map<String, Object> post = obj("id", nextId(), "owner", myId, "caption", str(body.get("caption")).trim(), "place", str(body.get("place")).trim(),
                        "media", num(body.get("media")), "url", media.get("url"), "kind", media.get("kind"), "request", request, "created", System.currentTimeMillis() / 1000L);
                table("posts", new ArrayList<>()).add(post);
                return obj("post", post);
            }
            default: throw new BadRequest("UnknownOp", op);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(long id) throws IOException {
        for (Object o : table("posts", new ArrayList<>())) if (num(((Map<String, Object>) o).get("id")) == id) return (Map<String, Object>) o;
        throw new Failure(404, "PostMissing", "PostMissing");
    }

    private void event(long target, Map<String, Object> actor, String text, long post) throws IOException {
        if (target == num(actor.get("id"))) return;
        table("events", new ArrayList<>()).add(obj("id", nextId(), "target", target, "owner", actor.get("id"), "username", actor.get("username"), "text", text, "post", post));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> advertise(String key, int owner, Map<String, Object> body) throws IOException {
        String title = str(body.get("title")).trim();
        long price = num(body.get("price"));
        if (title.isEmpty() || price < 1 || price > 2_000_000_000L) throw new BadRequest("InvalidAd", "InvalidAd");
        String request = str(body.get("request"));
        for (Object o : table("ads", new ArrayList<>())) if (!request.isEmpty() && request.equals(((Map<String, Object>) o).get("request"))) return obj("ad", o);
        List<Object> urls = new ArrayList<>();
        List<Object> ids = new ArrayList<>(); // the cover in "media", the other photos in "extra"
        if (body.get("media") instanceof Number) ids.add(body.get("media")); else if (body.get("media") instanceof List) ids.addAll((List<Object>) body.get("media"));
        if (body.get("extra") instanceof List) ids.addAll((List<Object>) body.get("extra"));
        for (Object id : ids) {
            Map<String, Object> m = (Map<String, Object>) table("media", new LinkedHashMap<String, Object>()).get(str(num(id)));
            if (m == null || !key.equals(m.get("owner"))) throw new Failure(403, "PhotoNotOwned", "PhotoNotOwned");
            urls.add(m.get("url"));
        }
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> ad = obj("id", nextId(), "key", key, "owner", owner, "title", title, "body", str(body.get("body")).trim(), "price", price,
                "category", str(body.get("category")), "extra", body.getOrDefault("extra", List.of()), "url", urls.isEmpty() ? "" : urls.get(0), "urls", urls,
                "name", str(body.getOrDefault("name", "")), "phone", str(body.getOrDefault("phone", "")), "created", now, "sold_at", 0L, "expires_at", now + 7 * 86400L, "request", request);
        table("ads", new ArrayList<>()).add(ad);
        return obj("ad", ad);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> ownAd(String key, String op, long id) throws IOException {
        List<Object> ads = table("ads", new ArrayList<>());
        for (Object o : ads) {
            Map<String, Object> ad = (Map<String, Object>) o;
            if (num(ad.get("id")) != id) continue;
            if (!key.equals(ad.get("key"))) throw new Failure(403, "AdNotOwned", "AdNotOwned");
            long now = System.currentTimeMillis() / 1000L;
            if (op.equals("deleteAd")) ads.remove(o);
            else if (op.equals("sellAd")) ad.put("sold_at", now);
            else ad.put("expires_at", now + 7 * 86400L);
            return obj("ok", true);
        }
        throw new Failure(404, "AdMissing", "AdMissing");
    }

    // ---- media ----
    private synchronized Response upload(Request r) throws IOException {
        String key = caller(r);
        String type = r.header("Content-Type");
        String ext = type.startsWith("video/") ? "mp4" : type.startsWith("audio/") ? "m4a" : "jpg";
        if (r.body.length == 0) throw new BadRequest("EmptyMedia", "EmptyMedia");
        long id = nextId();
        File file = new File(data, "phone-media/" + id + "." + ext);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), r.body);
        String url = "https://" + PhoneServices.MEDIA + PHONE + "media/" + id + "." + ext;
        table("media", new LinkedHashMap<String, Object>()).put(String.valueOf(id), obj("owner", key, "url", url, "kind", ext.equals("mp4") ? "video" : "image"));
        save();
        return Response.json(200, obj("id", id, "url", url));
    }

    private Response mediaFile(String name) {
        if (!name.matches("[0-9]+\\.(jpg|mp4|m4a)")) throw new Failure(404, "NotFound", name);
        File file = new File(data, "phone-media/" + name);
        if (!file.isFile()) throw new Failure(404, "NotFound", name);
        return Response.file(file, null);
    }

    // ---- music ----
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> catalogue(String list) throws IOException {
        Map<String, Object> cat = (Map<String, Object>) services.read("music-catalog.json", Map.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) cat.getOrDefault(list, List.of())) out.add((Map<String, Object>) o);
        return out;
    }

    /** Tracks whose title, artist or genre hold every word of the query, best title match first. */
    private List<Map<String, Object>> matches(String list, String query) throws IOException {
        String[] words = query.toLowerCase(Locale.ROOT).replace("músicas", "").trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : catalogue(list)) {
            String text = (t.get("title") + " " + t.get("artist") + " " + t.get("genre")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) all = false;
            if (all) found.add(t);
        }
        found.sort((a, b) -> Boolean.compare(!str(a.get("title")).toLowerCase(Locale.ROOT).contains(words[0]), !str(b.get("title")).toLowerCase(Locale.ROOT).contains(words[0])));
        return found;
    }

    private List<Object> searchTracks(String q) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : matches("tracks", q))
            items.add(obj("id", t.get("id"), "title", t.get("title"), "channel", t.get("artist"), "thumb", "https://" + THUMBS + "/vi/" + t.get("id") + "/mqdefault.jpg"));
        return items.subList(0, Math.min(items.size(), 20));
    }

    /**
     * Searches only the shipped catalogue's "audius" list and ignores paging, where the public
     * Audius search covers all tracks on the network.
     */
    private Response audiusSearch(Request r) throws IOException {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> t : matches("audius", r.param("query")))
            data.add(obj("id", t.get("id"), "title", t.get("title"), "user", obj("name", t.get("artist")), "is_streamable", true, "is_available", true, "is_stream_gated", false, "duration", t.get("seconds")));
        int limit = r.param("limit").isEmpty() ? 10 : Integer.parseInt(r.param("limit"));
        return Response.json(200, obj("data", data.subList(0, Math.min(data.size(), limit))));
    }

    /** Artist id: the same stable number the app gives a built-in artist name. */
    static long artistId(String name) { return (name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL) + 1L; }

    @SuppressWarnings("unchecked")
    private List<Object> artists(Request r) throws IOException {
        List<Map<String, Object>> all = catalogue("artists");
        String q = r.param("q").toLowerCase(Locale.ROOT), genre = r.param("genre");
        long related = r.param("related").isEmpty() ? 0L : Long.parseLong(r.param("related"));
        List<Object> genresOfRelated = new ArrayList<>();
        for (Map<String, Object> a : all) if (artistId(str(a.get("name"))) == related) genresOfRelated = (List<Object>) a.get("genres");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : all) {
            String name = str(a.get("name"));
            List<Object> genres = (List<Object>) a.getOrDefault("genres", List.of());
            boolean keep = !q.isEmpty() ? name.toLowerCase(Locale.ROOT).contains(q)
                    : !genre.isEmpty() ? genres.contains(genre)
                    : related != 0L && artistId(name) != related && !Collections.disjoint(genres, genresOfRelated);
            if (keep) out.add(obj("id", artistId(name), "name", name, "picture", ""));
        }
        return out;
    }

    /** music/resolve: a stream address for a catalogue id; "avoid" asks for the other variant. */
    private Response resolve(Request r) throws IOException {
        caller(r);
        String id = r.param("id");
        boolean known = false;
        for (Map<String, Object> t : catalogue("tracks")) if (id.equals(t.get("id"))) known = true;
        if (!known) throw new Failure(404, "MusicNotFound", "MusicNotFound");
        String profile = "a2".equals(r.param("avoid")) ? "a1" : r.param("avoid").isEmpty() ? "a1" : "a2";
        return Response.json(200, obj("address", "https://" + STREAMS + "/videoplayback?id=" + id + "&profile=" + profile, "profile", profile));
    }

    /** Two seconds of 8 kHz mono silence as WAV, so a stream opens and plays. */
    private Response silence(String id, String range) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,16}")) throw new Failure(404, "NotFound", "NotFound");
        int samples = 16000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        return Response.file(generated("silence.wav", b.array()), range.isEmpty() ? null : range);
    }

    /** A thumbnail of one colour picked from the id. */
    private Response thumb(String id) throws IOException {
        if (!id.matches("[A-Za-z0-9_-]{11}")) throw new Failure(404, "NotFound", "NotFound");
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.55f, 0.75f));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Response.file(generated("thumb-" + id + ".jpg", out.toByteArray()), null);
    }

    /** A generated file kept under phone-media/generated, written once. */
    private File generated(String name, byte[] bytes) throws IOException {
        File file = new File(data, "phone-media/generated/" + name);
        if (!file.isFile()) { file.getParentFile().mkdirs(); Files.write(file.toPath(), bytes); }
        return file;
    }
}
