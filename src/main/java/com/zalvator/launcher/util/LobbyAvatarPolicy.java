/*
 * Builds the ordered list of candidate photo URLs for the saved Google account, and decides
 * whether an asynchronous photo result still belongs to the current screen. googlePhoto filters
 * each raw URL, urls orders the accepted ones, and current compares request identity with live
 * state.
 */
package com.zalvator.launcher.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure, Android-free policy for the transient Google account photo. */
public final class LobbyAvatarPolicy {
    private LobbyAvatarPolicy() {}

    /** Current SDK photo first, then the persisted URL. Duplicates are removed after validation. */
    public static List<String> urls(String account, String sdkAccount, String sdkPhoto,
            String savedPhoto) {
        List<String> result = new ArrayList<>(2);
        // With no saved account nothing is tried, even if the SDK still reports a photo.
        if (account == null || account.isEmpty()) return result;
        // The SDK photo is offered only when its account id equals the saved one, so a photo from
        // a different signed-in account is never used.
        if (account.equals(sdkAccount)) add(result, sdkPhoto);
        add(result, savedPhoto);
        return result;
    }

    private static void add(List<String> target, String raw) {
        String accepted = googlePhoto(raw);
        // A rejected URL comes back as an empty string and is skipped; an SDK URL equal to the
        // saved URL is kept only once.
        if (!accepted.isEmpty() && !target.contains(accepted)) target.add(accepted);
    }

    /**
     * Accepts only a bounded https URL on an official Google avatar host before it reaches the
     * image transport. Rejected URLs never enter the request graph.
     */
    public static String googlePhoto(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 4096) return "";
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getUserInfo() != null) return "";
            int port = uri.getPort();
            // -1 means no explicit port; otherwise only 443 is allowed.
            if (port != -1 && port != 443) return "";
            if (uri.getFragment() != null) return "";
            host = host.toLowerCase(Locale.ROOT);
            for (String permitted : new String[] {
                    "googleusercontent.com", "ggpht.com", "google.com"}) {
                // Suffix matching needs the leading dot, so lh3.googleusercontent.com passes but
                // notgoogle.com does not.
                if (host.equals(permitted) || host.endsWith("." + permitted)) return value;
            }
            return "";
        } catch (Exception invalid) {
            return "";
        }
    }

    /** Returns true only for the still-current generation, activity and saved Google account. */
    public static boolean current(long requestGeneration, long currentGeneration, String requestAccount,
            String currentAccount, boolean attached) {
        return attached && requestGeneration == currentGeneration && requestAccount != null
                && !requestAccount.isEmpty() && requestAccount.equals(currentAccount);
    }
}
