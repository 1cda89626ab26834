/*
 * Validates outbound page links and image URLs for the lobby against fixed host allow-lists, and
 * builds display cards for live-stream announcements. checked is the single filter: it refuses
 * whitespace, control characters and backslashes, requires https on the default port with no user
 * info, and returns the ASCII form of the URI. Live.create adds length and character limits on the
 * text fields before validating the page and image links.
 */
package com.zalvator.launcher.util;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure validation. Hosts are matched exactly. */
public final class LobbyLinks {
    /**
     * Exact host names only; any subdomain not listed here is rejected, unlike the suffix matching
     * in LobbyAvatarPolicy.
     */
    private static final Set<String> PAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "game.example", "www.game.example", "youtube.com", "www.youtube.com",
            "m.youtube.com", "youtu.be", "twitch.tv", "www.twitch.tv", "kick.com", "www.kick.com",
            "discord.gg", "discord.com", "www.discord.com", "tiktok.com", "www.tiktok.com",
            "instagram.com", "www.instagram.com")));

    private static final Set<String> IMAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "game.example", "www.game.example", "i.ytimg.com", "img.youtube.com",
            "static-cdn.jtvnw.net", "clips-media-assets2.twitch.tv")));

    private LobbyLinks() {}

    private static String checked(String value, Set<String> hosts) {
        // Leading or trailing whitespace is rejected rather than trimmed.
        if (value == null || value.length() > 2048 || value.isEmpty() || !value.equals(value.trim()))
            return "";
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Space, other control characters, DEL and backslash are refused before URI parsing.
            if (character <= 0x20 || character == 0x7F || character == '\\') return "";
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || host == null)
                return "";
            // Lower-casing lets YouTube.com match youtube.com; a trailing dot as in youtube.com.
            // still fails.
            if (!hosts.contains(host.toLowerCase(Locale.ROOT))) return "";
            // toASCIIString percent-encodes any non-ASCII characters, so callers always get a pure
            // ASCII URL.
            return uri.toASCIIString();
        } catch (Exception malformed) {
            return "";
        }
    }

    public static String page(String value) {
        return checked(value, PAGES);
    }

    public static String image(String value) {
        if (value != null && value.startsWith("/") && !value.startsWith("//"))
            value = "https://game.example" + value;
        return checked(value, IMAGES);
    }

    /** A status announcement reduced to already-displayable fields. */
    public static final class Live {
        public final String name, title, platform, url, image;
        private Live(String name, String title, String platform, String url, String image) {
            this.name = name;
            this.title = title;
            this.platform = platform;
            this.url = url;
            this.image = image;
        }

        /** Returns a validated live card, or null if unsafe. */
        public static Live create(boolean live, String name, String title, String platform,
                String url, String image) {
            // Only live entries with all three text fields present produce a card.
            if (!live || name == null || title == null || platform == null) return null;
            // Only name must be non-blank, so title and platform may be empty; the length limits
            // apply before trimming.
            if (name.trim().isEmpty() || name.length() > 80 || title.length() > 160
                    || platform.length() > 24) return null;
            for (String value : new String[] {name, title, platform})
                for (int index = 0; index < value.length(); index++)
                    if (value.charAt(index) < 0x20 || value.charAt(index) == 0x7F) return null;
            String safeUrl = page(url);
            if (safeUrl.isEmpty()) return null;
            // A rejected image becomes an empty string instead of failing the card; only the page
            // URL is required.
            return new Live(name.trim(), title.trim(), platform.trim(), safeUrl, image(image));
        }
    }
}
