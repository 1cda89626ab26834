/*
 * Turns a user FPS choice and the display's reported rates into a target frame rate, a sorted
 * option list and a display mode index. options merges a fixed list with the reported rates,
 * rounded and capped at 240, and appends 0, which target treats as use the highest usable reported
 * rate. chooseMode then picks the slowest mode reaching the target, preferring exact multiples.
 */
package com.zalvator.game.ui;

import java.util.TreeSet;

public final class FrameRatePolicy {
    public static final int MAX_FPS = 240;

    private FrameRatePolicy() {}

    public static int target(int selected, float peakRefreshRate) {
        return target(selected, new float[]{peakRefreshRate});
    }

    public static int[] options(float[] supportedFrameRates) {
        TreeSet<Integer> values = new TreeSet<>();
        int[] advertised = {30, 60, 90, 120, 144, 165, MAX_FPS};
        for (int rate : advertised) values.add(rate);
        for (float rate : supportedFrameRates) {
            // e.g. 239.6 rounds to 240 and 90.2 to 90, which merges with the listed 90; 240.4 is
            // kept and capped to 240.
            if (Float.isFinite(rate) && rate >= 30f && rate <= MAX_FPS + .5f) {
                values.add(Math.min(MAX_FPS, Math.round(rate)));
            }
        }
        int[] out = new int[values.size() + 1];
        int i = 0;
        for (int v : values) out[i++] = v;
        out[i] = 0;
        return out;
    }

    public static int target(int selected, float[] supportedFrameRates) {
        int maxFps = maxSupported(supportedFrameRates);
        if (selected <= 0) return maxFps;
        // A positive choice is clamped to 30..240 whatever the display reports; e.g. 15 becomes 30
        // and 300 becomes 240.
        return Math.min(Math.max(30, selected), MAX_FPS);
    }
    private static int maxSupported(float[] supportedFrameRates) {
        float best = 0f;
        for (float rate : supportedFrameRates) {
            // NaN, infinities and rates under 30 are ignored.
            if (Float.isFinite(rate) && rate >= 30f) best = Math.max(best, rate);
        }
        // No usable rate reported: fall back to 60.
        if (best == 0f) return 60;
        return Math.min(MAX_FPS, Math.round(best));
    }

    public static int chooseMode(float[] refreshRates, int target) {
        int best = -1;
        boolean bestExp = false;
        for (int i = 0; i < refreshRates.length; i++) {
            // The .5 margin lets a 59.94 Hz mode reach a target of 60.
            if (refreshRates[i] + .5f < target) continue;
            int nearest = Math.max(1, Math.round(refreshRates[i] / target));
            // e.g. target 60: 120 Hz gives nearest 2 and is exact; 90 Hz gives round(1.5)=2, 30
            // away, so not exact.
            boolean exp = Math.abs(refreshRates[i] - nearest * target) < .5f;
            // Exact beats non-exact, then the lower rate wins; modes 60, 90, 120 with target 60
            // choose index 0.
            if (best < 0 || (exp && !bestExp) || exp == bestExp && refreshRates[i] < refreshRates[best]) {
                best = i; bestExp = exp;
            }
        }
        if (best >= 0 || refreshRates.length == 0) return best;
        // No mode reaches the target: keep the fastest mode.
        int fastest = 0;
        for (int i = 1; i < refreshRates.length; i++) if (refreshRates[i] > refreshRates[fastest]) fastest = i;
        return fastest;
    }
}
