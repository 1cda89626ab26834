/*
 * Decides which Android key events reach native code, turns key codes into native indices through
 * osKey, and records accepted presses in held. This way each press is sent once, and a release is
 * sent only for a press that native accepted. The enabled state comes lazily from the hid_keyboard
 * preference, which defaults to on for emulators, and is pushed to native by load and setEnabled.
 * reset clears held and the native state together, and missing native methods are ignored so the
 * Java side stays consistent.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.zalvator.launcher.util.logging.Log;

/**
 * Forwards physical keyboard events to the native side as native key indices
 * and tracks which keys are currently held.
 */
public final class HypeHidKeyboard {
    private static final String PREF = "hype_game_cfg";
    /**
     * Maps each Android key code to the native index for every key whose press native accepted.
     */
    private static final SparseIntArray held = new SparseIntArray();
    private static boolean enabled;
    private static boolean loaded;

    private static boolean allowed(Activity activity) {
        return HypePcControls.keyboardAllowed(activity);
    }

    /**
     * loaded is set before the read, so a failing preference read is not retried and enabled keeps
     * its previous value, which starts as false.
     */
    private static void load(Context context) {
        if (loaded) return;
        loaded = true;
        try {
            enabled = HypePcDeviceDefaults.preferences(context).getBoolean(
                    "hid_keyboard", HypePcDeviceDefaults.isEmulator());
        } catch (Throwable ignored) {}
        try { nativeEnabled(enabled); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Does not trigger load, so it reports false until some caller has loaded the state.
     */
    public static boolean isEnabled() { return enabled; }

    public static boolean isEnabled(Context context) {
        load(context); return enabled;
    }

    /**
     * Forces a fresh read of the preference; if the key is now off, any held keys are released in
     * native code.
     */
    public static void reload(Context context) {
        loaded = false; load(context); if (!enabled) reset();
    }

    /**
     * Persists the value asynchronously with apply and clears held keys before telling native
     * about the new state.
     */
    public static void setEnabled(Context context, boolean value) {
        enabled = value;
        try {
            HypePcDeviceDefaults.preferences(context)
                    .edit().putBoolean("hid_keyboard", value).apply();
        } catch (Throwable ignored) {}
        reset();
        try { nativeEnabled(value); } catch (UnsatisfiedLinkError ignored) {}
    }

    public static void reset() {
        if (HypePcControls.probingPhysical()) {
            Log.i("HypePcPhysical", Log.getStackTraceString(
                    new Throwable("HID reset held=" + held.size())));
        }
        held.clear();
        try { nativeReset(); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Returns true when the event was consumed and sent to native code.
     */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        return dispatchInternal(activity, event, false);
    }

    /** Dispatches without leaving reserved keys to the Java controls. */
    static boolean dispatchRaw(Activity activity, KeyEvent event) {
        return dispatchInternal(activity, event, true);
    }

    private static boolean dispatchInternal(Activity activity, KeyEvent event,
            boolean raw) {
        if (HypePcControls.probingPhysical()) {
            Log.i("HypePcPhysical", "key code=" + event.getKeyCode()
                    + " action=" + event.getAction()
                    + " source=" + event.getSource()
                    + " scan=" + event.getScanCode()
                    + " device=" + event.getDeviceId());
        }
        load(activity);
        if (!enabled) return false;
        int keyCode = event.getKeyCode();
        // Reserved keys stay with the Java controls unless dispatched raw.
        if (!raw && reserved(keyCode)) return false;
        // Only pure keyboard sources pass; a source with the gamepad bits set is refused even when
        // the keyboard bit is set too.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD)
                    != InputDevice.SOURCE_KEYBOARD
                || (event.getSource() & InputDevice.SOURCE_GAMEPAD)
                    == InputDevice.SOURCE_GAMEPAD) {
            return false;
        }
        int scanCode = osKey(keyCode);
        // Releases are checked before the allowed and mapping checks, so a key pressed while input
        // was allowed can still be released afterwards; releases of keys not in held are not
        // consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (held.indexOfKey(keyCode) < 0) return false;
            held.delete(keyCode);
            try { nativeKey(scanCode, false); }
            catch (UnsatisfiedLinkError ignored) {}
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN || scanCode < 0) {
            return false;
        }
        // When keyboard input is not allowed, every held key is released before the press is
        // refused.
        if (!allowed(activity)) { reset(); return false; }
        // Repeats and keys already held are not sent again.
        if (held.indexOfKey(keyCode) >= 0 || event.getRepeatCount() != 0) {
            // A repeat of a held key is consumed silently, while a repeat of a key that native
            // never accepted is passed on.
            return held.indexOfKey(keyCode) >= 0;
        }
        try {
            // A press is recorded only when native accepts it; otherwise the event falls through
            // to other handlers.
            if (nativeKey(scanCode, true)) { held.put(keyCode, scanCode); return true; }
        } catch (UnsatisfiedLinkError ignored) {}
        return false;
    }

    /** Maps an Android key code to the native key index, or -1 when unmapped. */
    public static int osKey(int keyCode) {
        // F1 through F12 map to 1 through 12: F5 gives 5.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return keyCode - KeyEvent.KEYCODE_F1 + 1;
        }
        // KEYCODE_5 gives 5 - 1 + 14 = 18; KEYCODE_0 comes before KEYCODE_1 in Android's
        // numbering, so it is mapped separately to 23.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_1 + 14;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_0: return 23;
        case KeyEvent.KEYCODE_PAGE_UP: return 77;
        case KeyEvent.KEYCODE_PAGE_DOWN: return 78;
        case KeyEvent.KEYCODE_DPAD_UP: return 79;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 80;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 81;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 82;
        case KeyEvent.KEYCODE_A: return 42;
        case KeyEvent.KEYCODE_B: return 59;
        case KeyEvent.KEYCODE_C: return 57;
        case KeyEvent.KEYCODE_D: return 44;
        case KeyEvent.KEYCODE_E: return 30;
        case KeyEvent.KEYCODE_F: return 45;
        case KeyEvent.KEYCODE_G: return 46;
        case KeyEvent.KEYCODE_H: return 47;
        case KeyEvent.KEYCODE_I: return 35;
        case KeyEvent.KEYCODE_J: return 48;
        case KeyEvent.KEYCODE_K: return 49;
        case KeyEvent.KEYCODE_L: return 50;
        case KeyEvent.KEYCODE_M: return 61;
        case KeyEvent.KEYCODE_N: return 60;
        case KeyEvent.KEYCODE_O: return 36;
        case KeyEvent.KEYCODE_P: return 37;
        case KeyEvent.KEYCODE_Q: return 28;
        case KeyEvent.KEYCODE_R: return 31;
        case KeyEvent.KEYCODE_S: return 43;
        case KeyEvent.KEYCODE_T: return 32;
        case KeyEvent.KEYCODE_U: return 34;
        case KeyEvent.KEYCODE_V: return 58;
        case KeyEvent.KEYCODE_W: return 29;
        case KeyEvent.KEYCODE_X: return 56;
        case KeyEvent.KEYCODE_Y: return 33;
        case KeyEvent.KEYCODE_Z: return 55;
        case KeyEvent.KEYCODE_COMMA: return 62;
        case KeyEvent.KEYCODE_PERIOD: return 63;
        case KeyEvent.KEYCODE_ALT_LEFT: return 67;
        case KeyEvent.KEYCODE_ALT_RIGHT: return 69;
        case KeyEvent.KEYCODE_SHIFT_LEFT: return 54;
        case KeyEvent.KEYCODE_SHIFT_RIGHT: return 65;
        case KeyEvent.KEYCODE_TAB: return 27;
        case KeyEvent.KEYCODE_SPACE: return 68;
        case KeyEvent.KEYCODE_ENTER: return 53;
        case KeyEvent.KEYCODE_DEL: return 26;
        case KeyEvent.KEYCODE_GRAVE: return 13;
        case KeyEvent.KEYCODE_MINUS: return 24;
        case KeyEvent.KEYCODE_EQUALS: return 25;
        case KeyEvent.KEYCODE_LEFT_BRACKET: return 38;
        case KeyEvent.KEYCODE_RIGHT_BRACKET: return 39;
        case KeyEvent.KEYCODE_BACKSLASH: return 40;
        case KeyEvent.KEYCODE_SEMICOLON: return 51;
        case KeyEvent.KEYCODE_APOSTROPHE: return 52;
        case KeyEvent.KEYCODE_SLASH: return 64;
        case KeyEvent.KEYCODE_ESCAPE: return 0;
        case KeyEvent.KEYCODE_FORWARD_DEL: return 74;
        case KeyEvent.KEYCODE_CTRL_LEFT: return 66;
        case KeyEvent.KEYCODE_CTRL_RIGHT: return 70;
        case KeyEvent.KEYCODE_CAPS_LOCK: return 41;
        case KeyEvent.KEYCODE_SYSRQ: return 71;
        case KeyEvent.KEYCODE_BREAK: return 72;
        case KeyEvent.KEYCODE_MOVE_HOME: return 75;
        case KeyEvent.KEYCODE_MOVE_END: return 76;
        case KeyEvent.KEYCODE_INSERT: return 73;
        case KeyEvent.KEYCODE_NUMPAD_0: return 96;
        case KeyEvent.KEYCODE_NUMPAD_1: return 93;
        case KeyEvent.KEYCODE_NUMPAD_2: return 94;
        case KeyEvent.KEYCODE_NUMPAD_3: return 95;
        case KeyEvent.KEYCODE_NUMPAD_4: return 90;
        case KeyEvent.KEYCODE_NUMPAD_5: return 91;
        case KeyEvent.KEYCODE_NUMPAD_6: return 92;
        case KeyEvent.KEYCODE_NUMPAD_7: return 86;
        case KeyEvent.KEYCODE_NUMPAD_8: return 87;
        case KeyEvent.KEYCODE_NUMPAD_9: return 88;
        case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 83;
        case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return 84;
        case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return 85;
        case KeyEvent.KEYCODE_NUMPAD_ADD: return 89;
        case KeyEvent.KEYCODE_NUMPAD_DOT: return 97;
        default: return -1;
        }
    }

    /**
     * Keys listed here make dispatch return false so other handlers receive them. KEYCODE_BACK has
     * no osKey mapping, so even raw dispatch never sends it.
     */
    private static boolean reserved(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_0:
        case KeyEvent.KEYCODE_6:
        case KeyEvent.KEYCODE_7:
        case KeyEvent.KEYCODE_8:
        case KeyEvent.KEYCODE_9:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_B:
        case KeyEvent.KEYCODE_G:
        case KeyEvent.KEYCODE_I:
        case KeyEvent.KEYCODE_K:
        case KeyEvent.KEYCODE_L:
        case KeyEvent.KEYCODE_M:
        case KeyEvent.KEYCODE_R:
        case KeyEvent.KEYCODE_T:
        case KeyEvent.KEYCODE_V:
        case KeyEvent.KEYCODE_X:
        case KeyEvent.KEYCODE_Z:
        case KeyEvent.KEYCODE_GRAVE:
        case KeyEvent.KEYCODE_APOSTROPHE:
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_F1:
        case KeyEvent.KEYCODE_F6: return true;
        default:
            return false;
        }
    }

    static native void nativeControlProbe(boolean enabled);
    private static native void nativeEnabled(boolean enabled);
    /**
     * Its result decides whether a press is recorded in held and consumed.
     */
    private static native boolean nativeKey(int scanCode, boolean down);
    private static native void nativeReset();
    public static native int[] nativeState();
}
