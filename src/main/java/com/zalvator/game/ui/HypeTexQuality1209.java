/*
 * Stores a texture quality level from 0 to 3 in shared preferences and, on 64-bit processes at
 * boot, passes the matching native pixel cap (64, 128, 256 or 512) to native code. With nothing
 * stored, the level follows the detected device tier.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

/** Texture quality level mapped to a native pixel cap, defaulting from the detected device tier. */
public final class HypeTexQuality1209 {
    public static final int ID = 90;
    private static final String KEY = "texq1209";
    private static final int[] PX = {64, 128, 256, 512};
    private HypeTexQuality1209() {}

    public static boolean supported() {
        try { return android.os.Process.is64Bit(); } catch (Throwable t) { return false; }
    }
    public static int saved(Context c) {
        // A null context yields the highest level, 3.
        if (c == null) return 3;
        SharedPreferences p = c.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE);
        if (p.contains(KEY)) return Math.max(0, Math.min(3, p.getInt(KEY, 3)));
        int t;
        try { t = HypeDeviceTier.detect(c); } catch (Throwable x) { t = 2; }
        // Tier 0 or below gives 0, tier 1 gives 1, and any other tier, including a failed
        // detection, gives 2, so the default is never 3.
        return t <= 0 ? 0 : (t == 1 ? 1 : 2);
    }
    public static boolean save(Context c, int t) {
        if (c == null) return false;
        int v = Math.max(0, Math.min(3, t));
        SharedPreferences p = c.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE);
        // Storing the same value again returns false without writing.
        if (p.contains(KEY) && p.getInt(KEY, -1) == v) return false;
        // Compared with the effective level, so saving the tier default on first use still writes
        // it but returns false.
        boolean changed = saved(c) != v;
        p.edit().putInt(KEY, v).apply();
        return changed;
    }
    public static void boot(Context c) {
        if (!supported()) return;
        try { nativeSet(PX[saved(c)]); } catch (Throwable ignored) {}
    }
    private static native void nativeSet(int max);
}
