/*
 * Applies one-time defaults to the shared game preferences, turning off the hid_keyboard and
 * pc_mouse_auto options on devices that isEmulator does not recognise as emulators, and returns
 * those preferences.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

/** One-time device-specific defaults for the PC input preferences. */
final class HypePcDeviceDefaults {
    private HypePcDeviceDefaults() {}

    /**
     * Each marker key guards one pass; once it is set, later calls leave the user's choices alone.
     * Being synchronized keeps two first calls from both applying a pass.
     */
    static synchronized SharedPreferences preferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("pc_device_defaults_v303", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            if (!isEmulator()) {
                // Physical devices start with PC mouse/keyboard support turned off.
                edit.putBoolean("hid_keyboard", false)
                        .putBoolean("pc_mouse_auto", false);
            }
            edit.putBoolean("pc_device_defaults_v303", true).apply();
        }
        // A second marker repeats the same reset once more, including for installs that already
        // completed the first pass.
        if (!prefs.getBoolean("pc_device_defaults_v381", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            if (!isEmulator()) {
                edit.putBoolean("hid_keyboard", false)
                        .putBoolean("pc_mouse_auto", false);
            }
            edit.putBoolean("pc_device_defaults_v381", true).apply();
        }
        return prefs;
    }

    static boolean isEmulator() {
        // An x86 or i686 ABI counts as an emulator; otherwise build identity strings are
        // lowercased with Locale.ROOT and searched for known emulator markers.
        for (String abi : Build.SUPPORTED_ABIS) {
            String value = abi.toLowerCase(Locale.ROOT);
            if (value.startsWith("x86") || value.startsWith("i686")) return true;
        }
        String identity = (Build.FINGERPRINT + ' ' + Build.HARDWARE + ' ' + Build.PRODUCT + ' '
                + Build.MANUFACTURER + ' ' + Build.MODEL).toLowerCase(Locale.ROOT);
        return identity.contains("bluestacks") || identity.contains("ldplayer")
                || identity.contains("nox") || identity.contains("genymotion")
                || identity.contains("goldfish") || identity.contains("ranchu")
                || identity.contains("vbox") || identity.contains("sdk_gphone")
                || identity.contains("generic_x86");
    }
}
