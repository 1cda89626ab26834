/*
 * Stores per-widget HUD scale percentages on the same pattern as HypeWidgetPos: a widgetId →
 * percent map, where 100 means 1:1. The map is saved as "id:percent" entries joined by ';' in its
 * own preferences file. applyToNative clears native scales, then sends each entry as the factor
 * percent/100. Unlike positions, the stored default is empty, so there are no overrides until set
 * is called.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

/** Escalas customizadas dos widgets HUD. */
public final class HypeWidgetScale {
    private HypeWidgetScale() {}

    /**
     * Insertion-ordered, so save keeps the order in which widgets were first scaled.
     */
    private static final java.util.Map<Integer, Integer> scales =
            new java.util.LinkedHashMap<>();

    public static void set(int widgetId, int scale) { scales.put(widgetId, scale); }

    public static void remove(int widgetId) { scales.remove(widgetId); }

    public static void clear() { scales.clear(); }

    public static java.util.Map<Integer, Integer> all() { return scales; }

    /** Retorna escala salva ou 100 (1:1) se não houver. */
    public static int get(int widgetId) {
        Integer s = scales.get(widgetId);
        return s == null ? 100 : s;
    }

    public static void load(Context c) {
        scales.clear();
        SharedPreferences p = c.getSharedPreferences("hype_widget_scale", Context.MODE_PRIVATE);
        String d = p.getString("data", "");
        if (d == null || d.isEmpty()) return;
        for (String part : d.split(";")) {
            String[] kv = part.split(":");
            // Entries need exactly id and percent; anything malformed is skipped, and for a
            // repeated id the last entry wins.
            if (kv.length == 2) {
                try {
                    scales.put(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public static void save(Context c) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<Integer, Integer> e : scales.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(String.format(java.util.Locale.US, "%d:%d", e.getKey(), e.getValue()));
        }
        c.getSharedPreferences("hype_widget_scale", Context.MODE_PRIVATE)
                .edit().putString("data", sb.toString()).apply();
    }

    public static void applyToNative() {
        try {
            BigMapBridge.nativeClearWidgetScale();
            for (java.util.Map.Entry<Integer, Integer> e : scales.entrySet()) {
                // A percent of 150 becomes a factor of 1.5f; an exception stops the remaining
                // entries after the native scales were cleared.
                BigMapBridge.nativeSetWidgetScale(e.getKey(), e.getValue() / 100f);
            }
        } catch (Throwable ignored) {}
    }
}
