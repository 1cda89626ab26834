/*
 * Keeps custom HUD widget positions in memory as widgetId → {x10, y10}, integers in tenths. It
 * stores them in SharedPreferences as "id:x:y" entries joined by ';' and pushes them to native
 * code divided by 10. load replaces the map from storage and save writes it back. applyToNative
 * clears the native overrides, then sends every entry. Callers edit the map through set, remove,
 * clear or resetDefaults before saving or applying.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

/** Posições customizadas dos widgets HUD. Mapa widgetId→(x10,y10). */
public final class HypeWidgetPos {
    private HypeWidgetPos() {}

    /**
     * LinkedHashMap keeps insertion order, so save writes entries in the order they were first
     * put; all() returns this same live map.
     */
    private static final java.util.Map<Integer, int[]> positions = new java.util.LinkedHashMap<>();

    public static void resetDefaults() {
        positions.clear();
        // The default is widget 161 at (500, 760), sent natively as (50.0, 76.0); load's fallback
        // string gives the same entry.
        positions.put(161, new int[]{500, 760});
    }

    public static void set(int widgetId, int x10, int y10) {
        positions.put(widgetId, new int[]{x10, y10});
    }

    public static void remove(int widgetId) { positions.remove(widgetId); }

    public static void clear() { positions.clear(); }

    public static java.util.Map<Integer, int[]> all() { return positions; }

    public static void load(Context c) {
        positions.clear();
        SharedPreferences p = c.getSharedPreferences("hype_widget_pos", Context.MODE_PRIVATE);
        // When nothing is stored, the default string applies. An explicitly saved empty string
        // leaves the map empty.
        String d = p.getString("data", "161:500:760");
        if (d == null || d.isEmpty()) return;
        for (String part : d.split(";")) {
            String[] kv = part.split(":");
            // Entries without exactly three fields, or with non-numeric fields, are skipped
            // silently; for a repeated id, the last entry wins.
            if (kv.length == 3) {
                try {
                    positions.put(Integer.parseInt(kv[0]),
                            new int[]{Integer.parseInt(kv[1]), Integer.parseInt(kv[2])});
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public static void save(Context c) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<Integer, int[]> e : positions.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(String.format(java.util.Locale.US, "%d:%d:%d",
                    e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        c.getSharedPreferences("hype_widget_pos", Context.MODE_PRIVATE)
                .edit().putString("data", sb.toString()).apply();
    }

    public static void applyToNative() {
        try {
            BigMapBridge.nativeClearWidgetOverrides();
            for (java.util.Map.Entry<Integer, int[]> e : positions.entrySet()) {
                // Tenths become floats, so {500, 760} becomes (50.0, 76.0). An exception stops the
                // remaining entries after native overrides were already cleared.
                BigMapBridge.nativeSetWidgetOrigin(
                        e.getKey(), e.getValue()[0] / 10f, e.getValue()[1] / 10f);
            }
        } catch (Throwable ignored) {}
    }
}
