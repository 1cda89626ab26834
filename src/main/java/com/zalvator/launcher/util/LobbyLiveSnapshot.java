/*
 * Turns a JSON array of announcements into at most one card per validated page URL, dropping
 * entries that are stale, dated in the future or malformed. fingerprint serializes the resulting
 * cards so two snapshots can be compared by string equality.
 */
package com.zalvator.launcher.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounds and deduplicates the channel announcements displayed by the lobby. */
public final class LobbyLiveSnapshot {
    public static final long MAX_AGE_MS = 600_000L;

    private LobbyLiveSnapshot() {}

    public static List<LobbyLinks.Live> parse(JSONArray source, long now) {
        List<LobbyLinks.Live> cards = new ArrayList<>();
        // An array longer than 20 is rejected whole, not truncated.
        if (source == null || source.length() > 20) return cards;
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            long checked = item.optLong("checkedAt", 0L);
            long expires = item.optLong("expiresAt", 0L);
            // Times use the same millisecond unit as now. checkedAt may run up to one minute ahead
            // of now and at most ten minutes behind it, and expiresAt must lie in the future and
            // within ten minutes after checkedAt. For example, checked = now - 120000 with expires
            // = now + 300000 passes, a 420000 ms window.
            if (checked <= 0 || checked > now + 60_000L || now - checked > MAX_AGE_MS
                    || expires <= now || expires <= checked || expires - checked > MAX_AGE_MS)
                continue;
            LobbyLinks.Live card = LobbyLinks.Live.create(item.optBoolean("live", false),
                    item.optString("name", ""), item.optString("title", ""),
                    item.optString("platform", ""), item.optString("url", ""),
                    item.optString("thumbnail", ""));
            // The first card for a URL wins; later duplicates are dropped.
            if (card != null && urls.add(card.url)) cards.add(card);
        }
        return cards;
    }

    public static String fingerprint(List<LobbyLinks.Live> entries) {
        StringBuilder text = new StringBuilder();
        // NUL between fields and a newline between entries cannot collide with the card text,
        // because Live.create and LobbyLinks reject control characters in every field.
        for (LobbyLinks.Live entry : entries)
            text.append(entry.name).append('\0').append(entry.title).append('\0')
                    .append(entry.platform).append('\0').append(entry.url).append('\0')
                    .append(entry.image).append('\n');
        return text.toString();
    }
}
