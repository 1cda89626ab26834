/*
 * Holds one visibility bit per HUD part, read from "visible_<key>" booleans in the same
 * preferences file that HypeHudPositions uses. init must run first. It loads the mask and
 * registers a listener, and every later write goes through the preferences and comes back through
 * that listener. The listener rebuilds the mask and asks both HUDs to refresh.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

/** User preference for the personal status HUD and native top stats. */
public final class HypeHudVisibility {

    private static SharedPreferences prefs;

    /**
     * Bit i of mask belongs to KEYS[i]; the sixteen keys match the all-on default 0xffff.
     */
    public static final String[] KEYS = {
        "health", "armor", "hunger", "thirst", "oxygen",
        "location", "coins", "wallet", "speedo",
        "speed_value", "rpm", "gear", "fuel", "engine",
        "lock", "belt"
    };

    private static int mask = 0xffff;

    /**
     * Kept in a static final field so it stays reachable as long as it is registered. Keys without
     * the "visible_" prefix, such as the position keys, are ignored.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener WATCHER =
        (sp, key) -> {
            if (key == null || !key.startsWith("visible_")) return;
            read();
            HypeStatusHud.refreshVisibility();
            HypeTopHud.refreshVisibility();
        };

    private HypeHudVisibility() {}

    public static void init(Context context) {
        if (prefs != null) return;
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences("hype_hud_pos", Context.MODE_PRIVATE);
        // On first run oxygen takes over any stored stamina choice and otherwise defaults to
        // shown.
        if (!prefs.contains("visible_oxygen")) {
            prefs.edit().putBoolean("visible_oxygen",
                prefs.getBoolean("visible_stamina", true)).apply();
        }
        read();
        prefs.registerOnSharedPreferenceChangeListener(WATCHER);
    }

    private static void read() {
        int next = 0;
        for (int i = 0; i < KEYS.length; i++) {
            if (prefs.getBoolean("visible_" + KEYS[i], true)) next |= 1 << i;
        }
        mask = next;
    }

    public static boolean enabled(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return (mask & (1 << i)) != 0;
        }
        // An unknown key reports visible.
        return true;
    }

    public static void set(String key, boolean visible) {
        if (prefs == null) return;
        for (String known : KEYS) {
            if (known.equals(key)) {
                // The mask is not updated here; it changes when the listener runs read after the
                // write.
                prefs.edit().putBoolean("visible_" + key, visible).apply();
                return;
            }
        }
    }
}
