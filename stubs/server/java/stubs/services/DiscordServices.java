/*
 * Stand-in for the game API's Discord link completion (game-api.example): the browser's OAuth
 * callback hands the app {code, state, completionProof}, which it posts here. The link itself is
 * made by the game server, which is not rebuilt: a well-formed attempt is accepted as pending, once
 * per state (kept in discord-completions.json); a reused state or a malformed one is refused with
 * the error names the app reads.
 */
package stubs.services;

import stubs.services.GameServices.Request;
import stubs.services.GameServices.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class DiscordServices {
    private static final String API = "game-api.example";
    private static final String KEY = "[A-Za-z0-9_-]{43}";
    private final GameServices services;

    DiscordServices(GameServices services) {
        this.services = services;
    }

    void register() {
        services.route(API, "POST", "/api/discord/mobile/complete", this::complete);
    }

    private synchronized Response complete(Request r) throws IOException {
        Map<String, Object> body = r.json();
        Object code = body.get("code"), state = body.get("state"), proof = body.get("completionProof");
        if (!(code instanceof String) || !((String) code).matches("[A-Za-z0-9._~-]{1,2048}")
                || !(state instanceof String) || !((String) state).matches(KEY)
                || !(proof instanceof String) || !((String) proof).matches(KEY)) return refused("invalid_attempt");
        @SuppressWarnings("unchecked") Map<String, Object> done = (Map<String, Object>) services.read("discord-completions.json", new LinkedHashMap<>());
        if (done.containsKey(state)) return refused("attempt_used");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("code", code);
        entry.put("proof", proof);
        entry.put("at", System.currentTimeMillis() / 1000L);
        done.put((String) state, entry);
        services.write("discord-completions.json", done);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("pending", true);
        return Response.json(200, out);
    }

    private static Response refused(String error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", false);
        out.put("error", error);
        return Response.json(400, out);
    }
}
