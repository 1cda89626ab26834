/*
 * Pure helpers for launcher feedback: clamped progress percentages, a six-second looping
 * elliptical drift offset, a language-tag check and a bonus label in tenths. Every method is
 * static and keeps no state, so calls can come in any order.
 */
package com.zalvator.launcher.util;

/** Pure presentation policy for lively but safe launch feedback. */
public final class LauncherProgress {
    private LauncherProgress() {}

    /** Returns a bounded, finite percentage for any byte values. */
    public static int percent(long current, long total) {
        if (total <= 0) return 0;
        // Clamping current into [0, total] keeps the result within 0..100. For example, 300 of 200
        // becomes 200 and gives 100, while 150 of 200 gives 75.
        long safe = Math.max(0, Math.min(current, total));
        double value = safe * 100d / total;
        return (int) Math.max(0d, Math.min(100d, value));
    }

    /** Clamps a value to [0, max]; returns 0 when max is not positive. */
    public static long bounded(long value, long max) {
        return max > 0 ? Math.max(0, Math.min(value, max)) : 0;
    }

    private static final long LOOP_MILLIS = 6_000L;
    private static final double HORIZONTAL_HALF_PIXELS = 8d;
    private static final double VERTICAL_HALF_PIXELS = 4d;

    public static double phase(long elapsedMillis) {
        long loopOffset = elapsedMillis % LOOP_MILLIS;
        // Java's % keeps the sign of the dividend, so -1000 stays -1000 and is shifted to 5000,
        // which is 5/6 of the loop.
        if (loopOffset < 0) loopOffset += LOOP_MILLIS;
        return loopOffset / (double) LOOP_MILLIS * Math.PI * 2d;
    }

    public static float horizontal(long elapsedMillis) {
        return (float) (Math.sin(phase(elapsedMillis)) * HORIZONTAL_HALF_PIXELS);
    }

    /**
     * Sine on x and cosine on y, with half-ranges 8 and 4, trace an ellipse 16 by 8 pixels across
     * once per loop.
     */
    public static float vertical(long elapsedMillis) {
        return (float) (Math.cos(phase(elapsedMillis)) * VERTICAL_HALF_PIXELS);
    }

    /** Accepts only the supported language tags. */
    public static boolean language(String tag) {
        return "pt-BR".equals(tag) || "es".equals(tag) || "en".equals(tag);
    }

    /** Formats a percentage above 10 and up to 50 in tenths, using a comma as decimal separator. */
    public static String bonus(int percent) {
        if (percent <= 10 || percent > 50) return "";
        // 15 gives "1,5" and 20 gives "2"; 10 or 51 gives an empty string.
        if (percent % 10 == 0) return Integer.toString(percent / 10);
        return Double.toString(percent / 10d).replace('.', ',');
    }
}
