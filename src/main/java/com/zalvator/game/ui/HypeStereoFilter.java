/*
 * Blends a one-pole low-pass of each channel into the signal, ramping the wet amount so toggling
 * never clicks.
 */
package com.zalvator.game.ui;

import java.util.Arrays;

/** Per-channel low-pass blend, faded in and out when toggled. */
final class HypeStereoFilter {
    private final float[] low = new float[8];
    private float coefficient = 0.04f, mix, smoothing = 0.001f;
    volatile boolean enabled;

    void configure(int sampleRate) {
        // Sets the cutoff near 180 Hz; at 48000 Hz the coefficient is 1 - exp(-0.02356) ≈ 0.0233.
        // Rates below 8000 are treated as 8000.
        coefficient = (float) (1.0 - Math.exp(-2.0 * Math.PI * 180.0
                / Math.max(8000, sampleRate)));
        // mix moves at most this much per frame, so a full fade takes 25 ms: 1200 frames at 48000
        // Hz.
        smoothing = 1f / (Math.max(8000, sampleRate) * 0.025f);
        reset();
    }

    void reset() {
        Arrays.fill(low, 0f);
        mix = 0f;
    }

    short sample(short input, int channel) {
        channel = Math.max(0, Math.min(7, channel));
        // Only channel 0 advances mix, so it moves once per interleaved frame.
        if (channel == 0) {
            float target = enabled ? 1f : 0f, delta = target - mix;
            mix += Math.max(-smoothing, Math.min(smoothing, delta));
        }
        low[channel] += coefficient * (input - low[channel]);
        // At mix 1 the output is 0.55*input + 0.45*low.
        float output = input + ((input * 0.55f + low[channel] * 0.45f) - input) * mix;
        return (short) Math.round(Math.max(-32768f, Math.min(32767f, output)));
    }
}
