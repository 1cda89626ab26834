/*
 * Tracks the last health and armor readings, turns each change into a feedback kind with a
 * strength, and reports a fading alpha for drawing. update stores the first valid reading as a
 * baseline and reports changes only after that.
 */
package com.zalvator.game.ui;

public final class HypeVitalFeedbackState {
    public static final int NONE = 0, DAMAGE = 1, HEAL = 2, ARMOR = 3;
    private int hp = -1, armor = -1, kind = NONE;
    private long at;
    private float strength;

    public void reset() {
        hp = armor = -1;
        kind = NONE;
        at = 0L;
        strength = 0f;
    }

    public boolean update(int health, int vest, long now) {
        if (health < 0 || health > 100 || vest < 0 || vest > 100) {
            reset();
            return false;
        }
        if (hp < 0) {
            hp = health;
            armor = vest;
            return false;
        }
        int hpLoss = hp - health;
        int armorLoss = armor - vest;
        int hpGain = health - hp;
        hp = health;
        armor = vest;
        // Health reaching 0 clears everything, so no pulse plays and the next reading becomes a
        // new baseline.
        if (health == 0) {
            reset();
            return false;
        }
        // Health loss outranks armor loss, which outranks a health gain. For example, going from
        // 80/50 to 70/20 is DAMAGE with amount 30.
        int newKind = hpLoss > 0 ? DAMAGE : armorLoss > 0 ? ARMOR
                : hpGain > 0 ? HEAL : NONE;
        if (newKind == NONE) return false;
        int amount = newKind == HEAL ? hpGain : Math.max(hpLoss, armorLoss);
        // An amount of 7 gives 0.45, and any amount of 27 or more caps at 1.
        float newStrength = Math.min(1f, 0.25f + amount / 35f);
        // A repeat of the same kind within 120 ms keeps the stronger pulse.
        if (newKind == kind && now - at < 120)
            newStrength = Math.max(newStrength, strength);
        kind = newKind;
        strength = newStrength;
        at = now;
        return true;
    }

    public int kind() {
        return kind;
    }

    public float alpha(long now) {
        long duration = kind == HEAL ? 650 : kind == ARMOR ? 360 : 440;
        long elapsed = now - at;
        if (kind == NONE || elapsed < 0 || elapsed >= duration) return 0f;
        // The fade is quadratic, so halfway through a 440 ms damage pulse the alpha is a quarter
        // of the strength.
        float remaining = 1f - elapsed / (float) duration;
        return remaining * remaining * strength;
    }
}
