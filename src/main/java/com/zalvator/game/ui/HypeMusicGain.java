/*
 * Clamps a requested gain to 0..1 and pan to -1..1, treating non-finite values as 0. Each update
 * moves both 55% toward their targets, or all the way on reset, then derives left and right
 * multipliers.
 */
package com.zalvator.game.ui;

public final class HypeMusicGain {
    public float left;
    public float right;
    private float gain;
    private float pan;

    public void update(float targetGain, float targetPan, boolean reset) {
        float safeGain = Float.isFinite(targetGain)
                ? Math.max(0f, Math.min(1f, targetGain))
                : 0f;
        float safePan = Float.isFinite(targetPan)
                ? Math.max(-1f, Math.min(1f, targetPan))
                : 0f;
        float gainSmoothing = reset ? 1f : .55f;
        float panSmoothing = reset ? 1f : .55f;
        gain += (safeGain - gain) * gainSmoothing;
        pan += (safePan - pan) * panSmoothing;
        // Pan only attenuates the opposite side: pan 0.5 gives left = gain·sqrt(0.5) ≈ 0.71·gain
        // and right = gain.
        left = gain * (float) Math.sqrt(1f - Math.max(0f, pan));
        right = gain * (float) Math.sqrt(1f + Math.min(0f, pan));
    }
}
