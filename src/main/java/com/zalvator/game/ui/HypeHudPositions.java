/*
 * Stores where each HUD cluster sits and how large it is, as fractions of the screen width and
 * height plus a size multiplier, all held in static arrays indexed by the position of an id in
 * KEYS. load fills the arrays from SharedPreferences and save writes them back, while reset, set
 * and setScale change them only in memory until save is called. serialize and applySerialized turn
 * the positions of the first WIRE_KEYS elements into a space-separated text form and back. Both
 * load and applySerialized finish by moving the wallet and speedo off two old default spots.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted HUD cluster positions.
 *
 * Coordinates are normalized to screen width/height (0..1), so they keep the
 * same proportional look across devices while allowing small user tweaks.
 */
public final class HypeHudPositions {

    private HypeHudPositions() {} // utility class

    // ─────────────────────────────────────────────────────────────
    //  HUD ELEMENTS
    // ─────────────────────────────────────────────────────────────

    public static final String STATUS_FOOT = "status_foot";
    public static final String STATUS_VEH  = "status_veh";
    public static final String SPEEDO      = "speedo";
    public static final String MENU        = "menu";
    public static final String VOIP        = "voip";
    public static final String LOCK        = "lock";
    public static final String RADIO       = "radio";
    public static final String BELT        = "belt";
    public static final String TH_ZONE     = "th_zone";
    public static final String TH_CLOCK    = "th_clock";
    public static final String TH_MONEY    = "th_money";
    public static final String TH_COINS    = "th_coins";
    public static final String VOICE_RANGE = "voice_range";

    /**
     * The order of this array is the index used for DEFS, pos, DEFAULT_SCALES and scale, so an
     * entry must be added at the same index in all four; only the first WIRE_KEYS entries go on
     * the wire.
     */
    private static final String[] KEYS = {
        STATUS_FOOT, STATUS_VEH, SPEEDO, MENU, VOIP, LOCK, RADIO, BELT,
        TH_ZONE, TH_CLOCK, TH_MONEY, TH_COINS, VOICE_RANGE
    };
    /** Number of leading entries written by {@link #serialize()}. */
    private static final int WIRE_KEYS = 11;

    /**
     * Row i holds the default x and y for KEYS[i]. load, reset and moveOldSpeedoDefault also read
     * these values.
     */
    private static final float[][] DEFS = {
        { 0.70626867f, 0.95938104f },  // 0 status_foot
        { 0.500f, 0.965f },  // 1 status_veh
        { 0.975f, 0.763f },  // 2 speedo
        { 0.006f, 0.360f },  // 3 menu
        { 0.062f, 0.500f },  // 4 voip
        { 0.930f, 0.800f },  // 5 lock
        { 0.006f, 0.500f },  // 6 radio
        { 0.7898433f, 0.54599404f },  // 7 belt
        { 0.8367003f, 0.022900764f },  // 8 th_zone
        { 0.98902905f, 0.021946564f },  // 9 th_clock
        { 0.9900332f, 0.066793896f },  // 10 th_money
        { 0.93972605f, 0.020992367f },  // 11 th_coins
        { 0.006f, 0.615f },  // 12 voice_range
    };

    // Current positions, initialised from DEFS and overwritten by load().
    private static final float[][] pos = new float[KEYS.length][2];

    static {
        // Only pos is seeded here, because static fields and blocks run in textual order and scale
        // and DEFAULT_SCALES further down are not yet built at this point.
        for (int i = 0; i < KEYS.length; i++) {
            pos[i][0] = DEFS[i][0];
            pos[i][1] = DEFS[i][1];
        }
    }

    /**
     * A linear search of KEYS. An unknown or null id falls back to index 0, so getX("nope")
     * returns the status_foot x and set("nope", …) overwrites status_foot.
     */
    private static int idx(String id) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(id)) return i;
        }
        return 0;
    }

    // Load saved positions (call once at UI start)
    public static void load(Context ctx) {
        // Each element uses three float keys, "<key>_x", "<key>_y" and "<key>_s"; a missing key
        // keeps its default. Stored values are used as read, without clamp01 or the scale limits.
        SharedPreferences sp = ctx.getSharedPreferences("hype_hud_pos", Context.MODE_PRIVATE);
        for (int i = 0; i < KEYS.length; i++) {
            pos[i][0] = sp.getFloat(KEYS[i] + "_x", DEFS[i][0]);
            pos[i][1] = sp.getFloat(KEYS[i] + "_y", DEFS[i][1]);
            scale[i] = sp.getFloat(KEYS[i] + "_s", DEFAULT_SCALES[i]);
        }
        // The migrations run after every value is read, so they see the stored positions rather
        // than the defaults.
        moveOldWalletDefault();
        moveOldSpeedoDefault();
    }

    // Save current positions
    public static void save(Context ctx) {
        SharedPreferences.Editor e =
            ctx.getSharedPreferences("hype_hud_pos", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < KEYS.length; i++) {
            e.putFloat(KEYS[i] + "_x", pos[i][0]);
            e.putFloat(KEYS[i] + "_y", pos[i][1]);
            e.putFloat(KEYS[i] + "_s", scale[i]);
        }
        // apply commits the edit asynchronously, so the in-memory arrays are already current when
        // this method returns.
        e.apply();
    }

    // Restore defaults
    public static void reset() {
        // Only the in-memory arrays change; the stored values stay as they were until save is
        // called.
        for (int i = 0; i < KEYS.length; i++) {
            pos[i][0] = DEFS[i][0];
            pos[i][1] = DEFS[i][1];
            scale[i] = DEFAULT_SCALES[i];
        }
    }

    // Accessors (normalized 0..1)
    public static float getX(String id) { return pos[idx(id)][0]; }
    public static float getY(String id) { return pos[idx(id)][1]; }

    /**
     * Both axes are clamped to 0..1, so set(id, 1.2f, -0.1f) stores 1.0 and 0.0.
     */
    public static void set(String id, float x, float y) {
        int i = idx(id);
        pos[i][0] = clamp01(x);
        pos[i][1] = clamp01(y);
    }

    // ── per-element SIZE ─────────────────────────────────────────
    /** Per-element size multipliers. */
    private static final float[] DEFAULT_SCALES = {
        1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f,
        1.00f, 0.88f, 0.88f, 0.88f, 0.88f
    };
    /**
     * The current multipliers, parallel to KEYS; this second static block fills them once
     * DEFAULT_SCALES exists.
     */
    private static final float[] scale = new float[KEYS.length];
    static {
        for (int i = 0; i < KEYS.length; i++) scale[i] = DEFAULT_SCALES[i];
    }

    public static float getScale(String id) { return scale[idx(id)]; }
    public static void setScale(String id, float s) {
        // Limited to 0.5..2.0, so a request of 3.0 stores 2.0 and a request of 0.2 stores 0.5.
        scale[idx(id)] = Math.max(0.5f, Math.min(2.0f, s));
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ── serialize / apply ──────────────────────────────────────

    /** "x y x y …" in thousandths of the screen. */
    public static String serialize() {
        // Each value is rounded to thousandths, so 0.70626867 is written as 706. Only indices
        // 0..10 are written, which leaves out th_coins and voice_range, and sizes are never
        // included.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < WIRE_KEYS; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Math.round(pos[i][0] * 1000f)).append(' ')
              .append(Math.round(pos[i][1] * 1000f));
        }
        return sb.toString();
    }

    /** Inverse of {@link #serialize()}; true when something was applied. */
    public static boolean applySerialized(String s) {
        if (s == null) return false;
        // Splits on runs of whitespace after trimming; fewer than six tokens, meaning fewer than
        // three pairs, is rejected without any change.
        String[] parts = s.trim().split("\\s+");
        if (parts.length < 6) return false;
        try {
            // Pairs are counted by halving, so a trailing odd token is ignored; seven tokens give
            // three pairs. A parse error part-way through returns false but leaves the pairs
            // already applied in place.
            int n = Math.min(parts.length / 2, KEYS.length);
            for (int i = 0; i < n; i++) {
                // For example "706" becomes 0.706, and an out-of-range "1500" is clamped to 1.0.
                pos[i][0] = clamp01(Integer.parseInt(parts[i * 2])     / 1000f);
                pos[i][1] = clamp01(Integer.parseInt(parts[i * 2 + 1]) / 1000f);
            }
            // The same migrations as load, so a received layout carrying the old spots is
            // corrected too.
            moveOldWalletDefault();
            moveOldSpeedoDefault();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Moves the wallet away from an old default position at the right edge. */
    private static void moveOldWalletDefault() {
        int i = idx(TH_MONEY);
        // Matches an x at the right edge (0.98 or more) with a y within 0.002 of either old value.
        // Only x moves to 0.84 and y is kept.
        if (pos[i][0] >= 0.98f
            && (Math.abs(pos[i][1] - 0.075f) < 0.002f
             || Math.abs(pos[i][1] - 0.104f) < 0.002f)) {
            pos[i][0] = 0.84f;
        }
    }

    /** Replaces an old speedo default position with the current default. */
    private static void moveOldSpeedoDefault() {
        int i = idx(SPEEDO);
        // Both axes must be within 0.002 of the old spot; the speedo then gets the full DEFS entry
        // back.
        if (Math.abs(pos[i][0] - 0.995f) < 0.002f
            && Math.abs(pos[i][1] - 0.985f) < 0.002f) {
            pos[i][0] = DEFS[i][0];
            pos[i][1] = DEFS[i][1];
        }
    }
}
