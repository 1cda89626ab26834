/*
 * Offers frame-rate caps built from the refresh rates the display supports at its current physical
 * resolution, and stores the user's choice. The choice lives under max_fps in hype_game_cfg and is
 * mirrored to FPS_LIMIT in hype_config; get prefers the former. FrameRatePolicy turns the stored
 * cap and the available rates into an effective target and a mode index. apply pushes these into
 * the window attributes, the game surface and the native BigMapBridge calls on the UI thread,
 * while applySurface alone hints the surface on Android 11 and later.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvator.launcher.util.logging.Log;
import com.rockstargames.oswrapper.GameActivityBase;

import java.util.ArrayList;
import java.util.TreeSet;

/** User frame-rate choices derived from the supported display modes. */
public final class HypeFrameRate {

    private HypeFrameRate() {
    }

    /**
     * Positive caps from FrameRatePolicy are deduplicated and sorted ascending by the TreeSet, the
     * saved cap is added so a stored value outside the list still shows, and 0 (Auto) goes last.
     * Example: policy caps 60, 120, 60 and saved 90 give [60, 90, 120, 0].
     */
    public static int[] options(Activity activity) {
        TreeSet<Integer> set = new TreeSet<>();
        for (int fps : FrameRatePolicy.options(rates(activity))) {
            if (fps > 0) {
                set.add(fps);
            }
        }
        int saved = get(activity);
        if (saved > 0) {
            set.add(saved);
        }
        int[] out = new int[set.size() + 1];
        int index = 0;
        for (int fps : set) {
            out[index++] = fps;
        }
        out[index] = 0;
        return out;
    }

    public static String label(int fps) {
        return fps == 0 ? "Auto" : String.valueOf(fps);
    }

    /**
     * Shows the cap as the policy adjusts it for this display, such as "90 → 60" when target maps
     * 90 to 60; Auto and unchanged values get the plain label.
     */
    public static String label(Activity activity, int fps) {
        int effective = FrameRatePolicy.target(fps, rates(activity));
        return fps == 0 || fps == effective
                ? label(fps)
                : fps + " → " + effective;
    }

    /**
     * Reads max_fps from hype_game_cfg, otherwise FPS_LIMIT from hype_config, with 60 when neither
     * exists. Only 0 (Auto) or 30 to 240 are returned; any other stored value, such as 25 or 300,
     * becomes 60.
     */
    public static int get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "hype_game_cfg",
                Context.MODE_PRIVATE
        );
        int value;
        if (prefs.contains("max_fps")) {
            value = prefs.getInt("max_fps", 60);
        } else {
            // Fall back to the older helper API value.
            value = context.getSharedPreferences("hype_config", Context.MODE_PRIVATE)
                    .getInt("FPS_LIMIT", 60);
        }
        return value == 0 || (value >= 30 && value <= 240) ? value : 60;
    }

    /**
     * Stores fps only when options lists it, which always includes 0 and the currently saved
     * value; both preference files are written asynchronously. The display is re-applied at once
     * only for the game activity.
     */
    public static void set(Activity activity, int fps) {
        boolean valid = false;
        for (int option : options(activity)) {
            if (fps == option) {
                valid = true;
            }
        }
        if (!valid) {
            return;
        }
        activity.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                .edit()
                .putInt("max_fps", fps)
                .apply();

        // Mirror for the older helper API.
        activity.getSharedPreferences("hype_config", Context.MODE_PRIVATE)
                .edit()
                .putInt("FPS_LIMIT", fps)
                .apply();

        if (activity instanceof GameActivityBase) {
            apply(activity);
        }
    }

    private static Display display(Activity activity) {
        @SuppressWarnings("deprecation")
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display;
    }

    /** Supported refresh modes at the current physical resolution. */
    private static float[] rates(Activity activity) {
        Display display = display(activity);
        Display.Mode current = display.getMode();
        ArrayList<Float> values = new ArrayList<>();

        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                values.add(mode.getRefreshRate());
            }
        }
        // Falls back to the display's current rate so callers never receive an empty array.
        if (values.isEmpty()) {
            values.add(display.getRefreshRate());
        }
        float[] out = new float[values.size()];
        for (int index = 0; index < out.length; index++) {
            out[index] = values.get(index);
        }
        return out;
    }

    /** Highest refresh rate among modes at the current physical resolution. */
    public static float maxRefresh(Activity activity) {
        Display display = display(activity);
        Display.Mode current = display.getMode();
        // Starting from the current rate means the result is never below it, even when no mode
        // matches.
        float max = display.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                max = Math.max(max, mode.getRefreshRate());
            }
        }
        return max;
    }

    public static void apply(Activity activity) {
        // Posted to the UI thread, where the window attributes and the view's surface are changed;
        // failures are logged inside the task, not reported to the caller.
        activity.runOnUiThread(() -> {
            try {
                Display display = display(activity);
                Display.Mode current = display.getMode();
                ArrayList<Display.Mode> modes = new ArrayList<>();
                for (Display.Mode mode : display.getSupportedModes()) {
                    if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                            && mode.getPhysicalHeight()
                            == current.getPhysicalHeight()) {
                        modes.add(mode);
                    }
                }

                int selectedFps = get(activity);
                // rates is filled in the same order as modes, so chooseMode's index selects from
                // both lists.
                float[] rates = new float[modes.size()];
                for (int index = 0; index < rates.length; index++) {
                    rates[index] = modes.get(index).getRefreshRate();
                }
                int targetFps = FrameRatePolicy.target(selectedFps, rates);
                int chosenMode = FrameRatePolicy.chooseMode(rates, targetFps);

                WindowManager.LayoutParams params =
                        activity.getWindow().getAttributes();
                // Prefer the supported mode chosen for the capped rate.
                params.preferredRefreshRate = chosenMode >= 0
                        ? rates[chosenMode]
                        : targetFps;
                // A mode id of 0 expresses no mode preference, leaving only the refresh-rate hint
                // when chooseMode gives no index.
                params.preferredDisplayModeId = chosenMode >= 0
                        ? modes.get(chosenMode).getModeId()
                        : 0;
                activity.getWindow().setAttributes(params);

                if (activity instanceof GameActivityBase) {
                    GameActivityBase gameActivity = (GameActivityBase) activity;
                    // The surface hint is skipped while the game view is absent.
                    if (gameActivity.getView() != null) {
                        applySurface(gameActivity.getView().getHolder().getSurface(), activity);
                    }
                    BigMapBridge.nativeSetMaxFps(targetFps);
                    BigMapBridge.nativeSetDisplayRefreshRate(display.getRefreshRate());
                }

                Log.i(
                        "HypeFPS",
                        "selected=" + label(selectedFps)
                                + " cap=" + targetFps
                                + " mode=" + params.preferredRefreshRate
                                + "Hz actual=" + display.getRefreshRate() + "Hz"
                );
            } catch (RuntimeException | UnsatisfiedLinkError error) {
                // UnsatisfiedLinkError is caught too, so a missing native method only logs a
                // warning.
                Log.w("HypeFPS", "Unable to apply frame rate", error);
            }
        });
    }

    /**
     * Hints the cap to the surface with Surface.setFrameRate, available from Android 11 (API 30);
     * older releases, invalid surfaces and non-activity contexts are skipped, and platform
     * rejections are logged rather than thrown.
     */
    public static void applySurface(Surface surface, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || !surface.isValid() || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        float fps = FrameRatePolicy.target(get(context), rates(activity));
        try {
            surface.setFrameRate(
                    fps,
                    Surface.FRAME_RATE_COMPATIBILITY_DEFAULT
            );
        } catch (IllegalArgumentException | IllegalStateException error) {
            Log.w("HypeFPS", "Surface frame-rate request unavailable", error);
        }
    }
}
