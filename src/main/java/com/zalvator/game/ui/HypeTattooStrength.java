/*
 * Computes an alpha gain from a pixel array and applies it to single ARGB pixels, keeping the RGB
 * bits or setting them to zero when white is true.
 */
package com.zalvator.game.ui;

/** Alpha-based overlay strength calibration that preserves RGB. */
final class HypeTattooStrength {
    private HypeTattooStrength() {}

    /** Gain that lifts the 90th-percentile alpha (of visible pixels) towards 200, capped at 2.75. */
    static float gain(int[] argb) {
        int[] cs = new int[256];
        int n = 0;
        for (int v : argb) {
            int a = v >>> 24;
            if (a >= 24) { cs[a]++; n++; }
        }
        if (n < 16) return 1f;
        // k is 90% of the counted pixels, rounded up (n = 20 gives k = 18); a percentile alpha of
        // 100 gives gain 2.0, 50 is capped at 2.75, and 180 or more returns 1.
        int k = (n * 9 + 9) / 10, acc = 0;
        for (int a = 24; a < 180; a++) if ((acc += cs[a]) >= k)
            return Math.min(2.75f, 200f / a);
        return 1f;
    }

    static int pixel(int v, float gain, boolean white) {
        return (white ? 0 : v & 16777215)
                | Math.min(255, Math.round((v >>> 24) * gain)) << 24;
    }
}
