/*
 * Stores two visual modes, desert and roads, each from 0 to 2, in SharedPreferences, and sends
 * them to the native engine at startup, where mode 2 is sent as 0. Settings are addressed by the
 * ids 4000 and 4001.
 */
package com.zalvator.game.ui;

import android.content.Context;

/** Configurações visuais persistidas e aplicadas ao motor nativo na inicialização. */
public final class HypeWorldOptions {
    public static final String PREFS = "hype_world_visual";
    public static final int DESERT = 4000;
    public static final int ROADS = 4001;

    private HypeWorldOptions() {}

    public static boolean isSetting(int id) { return id == DESERT || id == ROADS; }

    public static int saved(android.content.Context context, int id) {
        // A null context or unknown id gives the default 1; a stored value outside 0 to 2 reads as
        // 0.
        if (context == null || !isSetting(id)) return 1;
        int value = context.getSharedPreferences(PREFS, 0).getInt(id == DESERT ? "desert" : "roads", 1);
        return value >= 0 && value <= 2 ? value : 0;
    }

    /**
     * Rejects out-of-range modes without writing; commit() writes synchronously and returns
     * whether it succeeded.
     */
    public static boolean save(android.content.Context context, int desertMode, int roadMode) {
        if (context == null || desertMode < 0 || desertMode > 2
                || roadMode < 0 || roadMode > 2) return false;
        return context.getSharedPreferences(PREFS, 0).edit()
                .putInt("desert", desertMode).putInt("roads", roadMode).commit();
    }

    public static void applyStartup(android.content.Context context) {
        // O modo 2 é enviado ao motor como 0 (desligado).
        nativeConfigure(originalMode(saved(context, DESERT)), originalMode(saved(context, ROADS)));
    }

    /**
     * For example, 2 becomes 0 while 0 and 1 pass through unchanged.
     */
    private static int originalMode(int mode) { return mode == 2 ? 0 : mode; }

    public static native boolean nativeConfigure(int desertMode, int roadMode);
    public static native int nativeStatus();
}
