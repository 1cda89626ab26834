/*
 * Builds fixed graphics presets, one per entry in NAMES, from row tables, and runs one-time
 * migrations of stored preferences. In the profile maps, native rows are keyed by their first
 * column and client rows by that column plus 1000. The migrations write preference keys of the
 * form "ms_<id>" and "client_<id>". Each one records a boolean marker in the same edit, so it is
 * skipped on later calls.
 */
package com.zalvator.game.ui;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HypeGraphicsProfiles {

    /**
     * The array index is the profile level, and its length fixes how many value columns each row
     * table must have.
     */
    private static final String[] NAMES = {
            "Baixo", "Normal", "Medium",
            "Alto", "Muito Alto", "Entusiasta"
    };
    private static final String BALANCED_KEY = "graphics_balanced_255";
    public static final int DEFAULT_FPS = 90;

    /**
     * Lists the same ids as CLIENT_ROWS; every id is below 65, the size of the array in
     * defaultClientValues.
     */
    private static final int[] CLIENT_IDS = {
            0, 1, 2, 3, 5, 6, 11, 12, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 44, 45,
            46, 47, 48, 49, 50, 51, 52, 53, 54,
            55, 59
    };

    /**
     * Each row holds an id followed by one value per level, so a level's value sits in column
     * level + 1 and every row needs NAMES.length + 1 entries.
     */
    private static final int[][] NATIVE_ROWS = {
            {0, 0, 1, 2, 2, 3, 3},
            {1, 24, 36, 50, 65, 80, 100},
            {2, 30, 35, 40, 50, 65, 80},
            {5, 0, 0, 1, 1, 2, 2},
            {7, 0, 0, 1, 2, 2, 3},
    };

    /**
     * Same layout as NATIVE_ROWS; for example, row 16 at level 3 becomes key 1016 with value 10.
     */
    private static final int[][] CLIENT_ROWS = {
            {0, 0, 1, 1, 1, 1, 1},
            {1, 0, 1, 1, 1, 1, 1},
            {2, 0, 1, 1, 1, 1, 1},
            {3, 2, 1, 1, 1, 2, 2},
            {5, 100, 100, 100, 100, 100, 100},
            {6, 100, 100, 100, 100, 100, 100},
            {11, 0, 0, 0, 0, 0, 0},
            {12, 1, 1, 1, 2, 2, 3},
            {16, 0, 0, 0, 10, 18, 30},
            {17, 0, 0, 0, 0, 0, 0},
            {18, 0, 0, 1, 1, 1, 1},
            {19, 0, 0, 1, 1, 1, 1},
            {20, 100, 100, 100, 100, 100, 100},
            {21, 0, 0, 0, 1, 1, 1},
            {22, 0, 0, 0, 0, 1, 1},
            {23, 0, 0, 0, 1, 1, 1},
            {24, 1, 1, 1, 1, 1, 1},
            {25, 75, 75, 100, 125, 200, 300},
            {26, 1, 1, 1, 1, 1, 1},
            {27, 100, 500, 1000, 1500, 2000, 3000},
            {28, 0, 0, 0, 1, 1, 1},
            {29, 0, 0, 1, 1, 1, 1},
            {30, 0, 0, 0, 1, 2, 3},
            {31, 0, 1000, 1500, 2000, 2500, 3000},
            {32, 0, 0, 0, 0, 1, 1},
            {33, 0, 0, 0, 0, 0, 1},
            {34, 0, 0, 0, 0, 1, 2},
            {35, 0, 0, 0, 0, 1, 1},
            {36, 0, 0, 0, 0, 1, 2},
            {37, 0, 0, 0, 0, 1, 1},
            {38, 0, 0, 0, 1, 1, 1},
            {39, 0, 0, 0, 1, 1, 1},
            {40, 0, 0, 0, 0, 1, 1},
            {41, 0, 0, 0, 0, 0, 1},
            {42, 0, 0, 0, 1, 1, 1},
            {44, 0, 0, 0, 1, 1, 2},
            {45, 0, 0, 0, 0, 0, 0},
            {46, 0, 0, 0, 0, 0, 0},
            {47, 0, 0, 0, 0, 0, 0},
            {48, 0, 0, 0, 0, 0, 0},
            {49, 1, 1, 1, 1, 1, 1},
            {50, 1, 1, 1, 1, 1, 1},
            {51, 0, 0, 0, 0, 0, 0},
            {52, 50, 50, 50, 50, 50, 50},
            {53, 50, 50, 50, 50, 50, 50},
            {54, 50, 50, 50, 50, 50, 50},
            {55, 50, 50, 50, 50, 50, 50},
            {59, 1, 1, 1, 1, 1, 1},
    };

    /**
     * Static fields initialize in textual order, so NAMES and both row tables must stay declared
     * above this line for buildProfiles to see them filled.
     */
    private static final Map<Integer, Integer>[] PROFILES = buildProfiles();

    /**
     * Pairs a preference key with an Integer value; the casts in defaultSettings and
     * migrateBalanced255 depend on exactly these types.
     */
    private static final Object[][] BALANCED_255 = {
            {"ms_0", 2}, {"ms_1", 100}, {"ms_2", 100}, {"ms_5", 2},
            {"ms_7", 3}, {"ms_16", 84},
            {"client_0", 1}, {"client_1", 1}, {"client_2", 1},
            {"client_3", 0}, {"client_5", 100}, {"client_6", 100},
            {"client_11", 0}, {"client_12", 3}, {"client_16", 0},
            {"client_17", 0}, {"client_18", 1}, {"client_19", 1},
            {"client_20", 100}, {"client_21", 0}, {"client_22", 0},
            {"client_23", 0}, {"client_24", 1}, {"client_25", 45},
            {"client_26", 0}, {"client_27", 1000}, {"client_28", 0},
            {"client_29", 0}, {"client_31", 0}, {"client_32", 0},
            {"client_33", 0}, {"client_40", 0}, {"client_45", 0},
            {"client_46", 0}, {"client_47", 0}, {"client_48", 0},
            {"client_49", 1}, {"client_50", 1}, {"client_51", 0},
            {"client_52", 50}, {"client_53", 50}, {"client_54", 50},
            {"client_55", 50},
    };

    /**
     * Pairs a client id with the value that migrateBase194 writes under "client_<id>".
     */
    private static final int[][] BASE_194 = {
            {0, 1}, {1, 1}, {2, 1}, {5, 100}, {6, 100}, {11, 0},
            {12, 1}, {16, 0}, {17, 0}, {18, 1}, {19, 1}, {20, 100},
            {21, 0}, {22, 0}, {23, 0}, {24, 0}, {25, 45}, {26, 0},
            {27, 1000}, {28, 0}, {29, 0}, {30, 0}, {31, 0}, {32, 0},
            {33, 0}, {34, 0}, {35, 0}, {36, 0}, {37, 0}, {38, 0},
            {39, 0}, {40, 0}, {41, 0}, {42, 0}, {44, 0}, {45, 0},
            {46, 0}, {47, 0}, {48, 0}, {49, 1}, {50, 1}, {51, 0},
            {52, 50}, {53, 50}, {54, 50}, {55, 50},
    };

    private HypeGraphicsProfiles() {}

    private static Map<Integer, Integer>[] buildProfiles() {
        // Generic array creation is not allowed in Java, so a raw Map array is created and the
        // unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        Map<Integer, Integer>[] result = new Map[NAMES.length];
        for (int level = 0; level < result.length; level++) {
            Map<Integer, Integer> values = new LinkedHashMap<>();
            for (int[] row : NATIVE_ROWS) {
                values.put(row[0], row[level + 1]);
            }
            // Client settings are keyed by their id offset by 1000
            for (int[] row : CLIENT_ROWS) {
                values.put(row[0] + 1000, row[level + 1]);
            }
            result[level] = Collections.unmodifiableMap(values);
        }
        return result;
    }

    public static String[] names() {
        // Returns a copy, so callers cannot change the shared names.
        return NAMES.clone();
    }

    public static int count() {
        return NAMES.length;
    }

    public static Map<Integer, Integer> settings(int level) {
        if (level < 0 || level >= count()) {
            throw new IllegalArgumentException("Unknown graphics profile: " + level);
        }
        // Returns the shared map itself; callers who need to edit it must copy it first.
        return PROFILES[level];
    }

    public static int[] clientIds() {
        return CLIENT_IDS.clone();
    }

    /**
     * Returns an array indexed by client id, filled in layers where each later step overwrites the
     * earlier ones. Fixed starting values come first, then the level 0 client values, then the
     * client entries of defaultSettings, then three final constants. For example, index 25 takes
     * 75 from level 0 and then 45 from BALANCED_255.
     */
    public static int[] defaultClientValues() {
        int[] values = new int[65];
        values[57] = 1;
        values[61] = 80;
        values[63] = 50;
        values[62] = 50;
        values[8] = 50;
        values[7] = 50;
        values[15] = 100;
        values[10] = 100;
        for (int id : CLIENT_IDS) {
            Integer value = PROFILES[0].get(id + 1000);
            if (value != null) {
                values[id] = value;
            }
        }
        // defaultSettings contains every client entry of level 0 plus the balanced overrides, so
        // this pass repeats and then overrides the loop above; keys below 1000 are native and
        // skipped.
        for (Map.Entry<Integer, Integer> entry : defaultSettings().entrySet()) {
            if (entry.getKey() >= 1000) {
                values[entry.getKey() - 1000] = entry.getValue();
            }
        }
        // These assignments come last, so they override every earlier source; index 10 ends as 69
        // even though it was first set to 100.
        values[4] = 1;
        values[10] = 69;
        values[43] = 2;
        return values;
    }

    public static void migrateStreamingBalance(SharedPreferences prefs) {
        final String KEY = "graphics_streaming_232";
        // The values and the marker go into one synchronous commit, so they are saved together;
        // the commit result is ignored.
        if (prefs.getBoolean(KEY, false)) return;
        prefs.edit()
                .putInt("ms_2", 30)
                .putInt("client_12", 1)
                .putInt("client_3", 2)
                .putInt("client_31", 0)
                .putBoolean(KEY, true)
                .commit();
    }

    /**
     * Starts from a mutable copy of level 0 and overlays BALANCED_255. "client_25" maps to key
     * 1025 with value 45, while "ms_16" adds key 16 with value 84, a key that level 0 lacks, so it
     * is appended at the end.
     */
    public static Map<Integer, Integer> defaultSettings() {
        Map<Integer, Integer> values = new LinkedHashMap<>(PROFILES[0]);
        for (Object[] entry : BALANCED_255) {
            String key = (String) entry[0];
            // A key whose suffix is not a number makes parseInt throw NumberFormatException.
            int id = key.startsWith("client_") ? Integer.parseInt(key.substring("client_".length())) + 1000 : Integer.parseInt(key.substring("ms_".length()));
            values.put(id, (int) entry[1]);
        }
        return values;
    }

    public static boolean migrateBalanced255(SharedPreferences prefs) {
        // Returns true only when the balanced values were written and the commit succeeded; it
        // returns false when already marked or when another marker was found.
        if (prefs.getBoolean(BALANCED_KEY, false)) return false;
        SharedPreferences.Editor e = prefs.edit();
        // Another "_255" marker is present: drop it and mark this migration done without applying values
        for (String old : prefs.getAll().keySet()) {
            if (old.startsWith("graphics_") && old.endsWith("_255") && !old.equals(BALANCED_KEY)) {
                // Only the first matching key is removed, and false is returned even when this
                // commit succeeds.
                e.remove(old).putBoolean(BALANCED_KEY, true).commit();
                return false;
            }
        }
        for (Object[] entry : BALANCED_255) e.putInt((String) entry[0], (int) entry[1]);
        // The frame cap, the FPS display flag and the marker are committed in the same edit as the
        // values above.
        e.putInt("max_fps", DEFAULT_FPS).putBoolean("show_fps", true);
        return e.putBoolean(BALANCED_KEY, true).commit();
    }

    public static boolean migrateBase194(SharedPreferences prefs) {
        final String KEY = "graphics_base_194";
        // Writes every BASE_194 pair, including ids that BALANCED_255 does not touch, such as 30
        // and 34 to 44.
        if (prefs.getBoolean(KEY, false)) return false;
        SharedPreferences.Editor e = prefs.edit();
        for (int[] entry : BASE_194) {
            e.putInt("client_" + entry[0], entry[1]);
        }
        return e.putBoolean(KEY, true).commit();
    }

    public static boolean migrateReflections207(SharedPreferences prefs) {
        final String KEY = "graphics_reflections_207";
        // Sets client ids 30 and 42 to 0 once; it returns false when already marked, otherwise the
        // commit result.
        if (prefs.getBoolean(KEY, false)) return false;
        return prefs.edit()
                .putInt("client_30", 0)
                .putInt("client_42", 0)
                .putBoolean(KEY, true)
                .commit();
    }

    public static int defaultResolution() {
        return 100;
    }
}
