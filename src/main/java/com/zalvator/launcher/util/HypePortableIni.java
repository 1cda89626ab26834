/*
 * Moves UI settings between the launcher preferences "hype_config" and the "gui" section of a
 * legacy settings.ini. captureLegacyConfig fills only preference keys that are still missing,
 * taking values from the ini or, for the FPS limit, first from "hype_game_cfg". applyToGui goes
 * the other way and writes the current preferences into a Wini object. Both FPS paths accept only
 * Integer values from 0 to 240.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.ini4j.Wini;

/** Bridge between the Android launcher settings and legacy SAMP/settings.ini. */
public final class HypePortableIni {
    private static final String PREFS = "hype_config";
    /**
     * Each row pairs a preference key (index 0) with its ini option in the "gui" section (index
     * 1); both directions loop over this table.
     */
    private static final String[][] BOOLEAN_KEYS = {
            {"FPS_DISPLAY", "fps"},
            {"VOICE_CHAT", "VoiceChatEnable"}
    };
    private HypePortableIni() {}
    /**
     * Loads the ini from the storage root and delegates; read or parse errors are logged and the
     * preferences are not changed.
     */
    public static synchronized void captureLegacyConfig(@NonNull Context context) {
        File root = HypeStoragePaths.rootDir(context);
        if (root == null) return;
        File file = new File(root, "SAMP/settings.ini");
        // An absent or zero-length file is skipped before ini4j is asked to parse it.
        if (!file.isFile() || file.length() == 0L) return;
        try {
            captureLegacyConfig(context, new Wini(file));
        } catch (IOException | RuntimeException ignored) { Log.w("HypePortableIni", "Legacy UI settings could not be read"); }
    }

    /**
     * Imports only UI fields missing from the launcher preferences. Existing
     * settings are left untouched.
     */
    static synchronized void captureLegacyConfig(@NonNull Context context, @NonNull Wini ini) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (String[] mapping : BOOLEAN_KEYS) {
            // Keys already present are never overwritten, so running this again after the first
            // import does nothing for them.
            if (prefs.contains(mapping[0])) continue;
            // Values that are not a recognised on/off word are ignored rather than stored as
            // false.
            Boolean value = parseBoolean(ini.get("gui", mapping[1]));
            if (value != null) {
                editor.putBoolean(mapping[0], value);
                changed = true;
            }
        }
        if (!prefs.contains("FPS_LIMIT")) {
            Object raw = context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                    .getAll().get("max_fps");
            // "max_fps" wins if it is already an Integer in range, for example 60; otherwise the
            // ini text is parsed, so "90" gives 90 and "300" gives nothing.
            Integer value = validFps(raw) ? (Integer) raw
                    : parseFps(ini.get("gui", "FPSLimit"));
            if (value != null) {
                editor.putInt("FPS_LIMIT", value);
                changed = true;
            }
        }
        // commit() is synchronous, and the write happens only when at least one key was added.
        if (changed && !editor.commit()) Log.w("HypePortableIni", "Legacy UI preferences could not be persisted");
    }

    /**
     * Changes only the in-memory Wini, and the caller decides whether to store it; preferences
     * that are absent or of another type leave the matching ini option as it was.
     */
    public static void applyToGui(@NonNull Context context, @NonNull Wini ini) {
        Map<String, ?> prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        for (String[] mapping : BOOLEAN_KEYS) {
            Object value = prefs.get(mapping[0]);
            // Booleans are written as "1"/"0", which parseBoolean reads back.
            if (value instanceof Boolean) ini.put("gui", mapping[1], ((Boolean) value) ? "1" : "0");
        }
        Object fps = context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                .getAll().get("max_fps");
        // Uses the same precedence as the import: the game config value first, then the launcher's
        // FPS_LIMIT.
        if (!validFps(fps)) fps = prefs.get("FPS_LIMIT");
        if (validFps(fps)) ini.put("gui", "FPSLimit", fps);
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so " ON " reads as true; anything not listed returns
     * null.
     */
    private static Boolean parseBoolean(String value) {
        if (value == null) return null;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
            case "on":
                return true;
            case "0":
            case "false":
            case "no":
            case "off":
                return false;
            default:
                return null;
        }
    }

    /**
     * Returns null for null, non-numeric or out-of-range text, so callers never store an invalid
     * limit.
     */
    private static Integer parseFps(String value) {
        if (value == null) return null;
        try {
            Integer parsed = Integer.valueOf(value.trim());
            return validFps(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Requires an actual Integer, so a Long 60 or the String "60" fails; the bounds 0 and 240 are
     * both accepted.
     */
    private static boolean validFps(Object value) {
        return value instanceof Integer && ((Integer) value) >= 0 && ((Integer) value) <= 240;
    }
}
