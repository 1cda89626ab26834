/*
 * Turns a physical mouse, keyboard toggle keys and two recognised touch-device profiles into
 * relative mouse input for the native game layer through the native methods at the bottom. A
 * monitor runnable, started by bind and stopped by unbind, polls every 250 ms. It auto-starts
 * capture through begin when a mouse is connected and the game HUD has focus, while dispatch and
 * dispatchMobileAlt toggle capture with short key taps. begin hides the pointer, installs a
 * captured-pointer listener and starts a 100 ms tick that keeps pointer capture requested; motion
 * handles uncaptured mouse and touch-profile events, and stop tears all of it down. All state is
 * static and shared, and both runnables run on the main looper.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.zalvator.game.SAMP;
import com.zalvator.launcher.util.logging.Log;
import com.rockstargames.oswrapper.GameActivityBase;

import java.io.File;
import java.util.Arrays;

/** PC UI keyboard and captured mouse mode. */
public final class HypePcControls {
    private static Activity owner;
    private static Activity monitorOwner;
    /**
     * Pending tap state for the two toggle keys: the owner activity is set on an unrepeated key
     * down and cleared on any interruption, so a toggle happens only when the matching key up
     * arrives from the same activity.
     */
    private static Activity shortcutOwner; private static Activity mobileAltOwner; private static int shortcutKey, mobileAltKey;
    /**
     * Start times of those taps; the shortcut uses uptime at handling while the Alt tap uses the
     * event's own time, and both must be within 500 ms of the key up.
     */
    private static long shortcutStartedAt, mobileAltStartedAt;
    private static View surface;
    /**
     * wanted means capture mode is on; relativeHover means movement comes from hover events rather
     * than pointer capture; absoluteReady means absoluteX and absoluteY hold a previous position,
     * so deltas can be taken; the ld and blue flags track the touch-profile modes, all of which
     * stop clears.
     */
    private static boolean wanted, absoluteReady, relativeHover, captureConfirmed, autoSuppressed, physicalProbe, inputDiagnostics, ldTouchMode, ldTouchDragging, blueProfileMode, blueCaptureDeferred;
    /**
     * Pointer id driving the camera drag in touch-profile mode, or -1 when there is none.
     */
    private static int ldCameraPointer = -1;
    /**
     * Maps each held touch pointer id to the mouse button bit it presses, so lifting one finger
     * keeps the others held.
     */
    private static final SparseIntArray ldButtonPointers = new SparseIntArray();
    /**
     * Reused buffer for getLocationInWindow, avoiding an allocation on every touch down.
     */
    private static final int[] profileSurfaceOrigin = new int[2];
    private static float absoluteX, absoluteY, ldTouchX, ldTouchY;
    /**
     * Diagnostic counters and last-event fields, updated only while inputDiagnostics is on and
     * exported by inputSnapshot.
     */
    private static int captureCount, motionCount, lastSource, lastAction, lastDevice;
    private static float lastX, lastY, lastRelativeX, lastRelativeY;
    private static PointerIcon previousPointerIcon;
    /**
     * probeEvents caps probe logging at 128 events per bind; captureRequestedAt throttles repeated
     * capture requests in tick.
     */
    private static int probeEvents; private static long probeLastAt, captureRequestedAt;
    /**
     * Main-looper handler for monitor and tick, so both poll loops run on the UI thread alongside
     * the view calls they make.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            // unbind clears this, and returning without reposting ends the loop.
            Activity activity = monitorOwner;
            if (activity == null) return;
            // Probe state is logged at most once every 2000 ms even though the loop runs every 250
            // ms.
            if (physicalProbe && android.os.SystemClock.uptimeMillis() - probeLastAt >= 2000L) {
                probeLastAt = android.os.SystemClock.uptimeMillis();
                Log.i("HypePcPhysical", "state allowed=" + keyboardAllowed(activity)
                        + " hud=" + ((SAMP) activity).isGameHudVisible() + " focus=" + activity.hasWindowFocus()
                        + " modal=" + modal() + " auto=" + autoEnabled(activity) + " mouse=" + mouseConnected()
                        + " wanted=" + wanted + " hover=" + relativeHover
                        + " native=" + nativeReady()
                        + " axes=" + Arrays.toString(HypeCombatDiagnostics.mouseSnapshot(true)));
            }
            // When the HUD is hidden, focus is lost, a non-phone modal is showing or text is being
            // edited, held keys are reset and capture is ended.
            if (!keyboardAllowed(activity)) {
                HypeKeyboardControls.reset();
                if (wanted) stop();
            }
            else if (!modal() && !wanted && !autoSuppressed && autoEnabled(activity) && mouseConnected()) begin(activity);
            // Reposts itself every time, so one loop runs per bind because bind removes pending
            // posts first.
            handler.postDelayed(this, 250L);
        }
    };
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ends quietly once stop has cleared wanted or surface; stop also removes any pending
            // tick post.
            if (!wanted || surface == null) return;
            // Re-checks allowed, which unlike keyboardAllowed also blocks on an open phone and
            // requires nativeReady.
            if (!allowed()) { stop(); return; }
            // In hover mode capture is reported as active for a physical mouse, but in
            // touch-profile mode only while a camera drag or a button finger is held.
            if (relativeHover) nativeCaptured(!ldTouchMode || ldTouchDragging || ldButtons() != 0);
            else if (blueCaptureDeferred) { if (surface.hasPointerCapture()) surface.releasePointerCapture(); nativeCaptured(absoluteReady); }
            else if (surface.hasPointerCapture()) {
                // Pointer capture was granted, so movement now arrives through the capture
                // listener.
                captureConfirmed = true;
                nativeCaptured(true);
            } else {
                // Until capture arrives, native is told captured only if hover-based absolute
                // deltas are already available.
                nativeCaptured(absoluteReady);
                // Focus and capture are re-requested at most once every 500 ms until the view
                // holds capture.
                if (android.os.SystemClock.uptimeMillis() - captureRequestedAt >= 500L) {
                    captureRequestedAt = android.os.SystemClock.uptimeMillis();
                    surface.requestFocus();
                    surface.requestPointerCapture();
                }
            }
            // Keeps polling every 100 ms until stop.
            handler.postDelayed(this, 100L);
        }
    };

    private HypePcControls() {}

    /**
     * Toggles capture with a short tap of a bare left or right Alt from a keyboard that is not a
     * gamepad, except on emulators. A key down with repeat count 0 starts the tap, and later
     * repeats are consumed while it is pending. The key up toggles only if it is not cancelled and
     * comes within 500 ms of the down: down at 1000 and up at 1400 toggles, while up at 1600 does
     * not but is still consumed. Turning capture off sets autoSuppressed so the monitor does not
     * restart it; turning it on prefers absolute mode.
     */
    public static boolean dispatchMobileAlt(Activity activity, KeyEvent event) {
        if (HypePcDeviceDefaults.isEmulator()) return false;
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_ALT_LEFT && key != KeyEvent.KEYCODE_ALT_RIGHT) {
            // Any other key press breaks a pending Alt tap, so Alt used in a chord never toggles.
            if (event.getAction() == KeyEvent.ACTION_DOWN) mobileAltOwner = null;
            return false;
        }
        if (!event.isFromSource(InputDevice.SOURCE_KEYBOARD)
                || event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || !keyboardAllowed(activity) || modal() || event.isCtrlPressed()
                || event.isShiftPressed() || event.isMetaPressed()) {
            mobileAltOwner = null;
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                mobileAltOwner = activity;
                mobileAltKey = key;
                mobileAltStartedAt = event.getEventTime();
            }
            return mobileAltOwner == activity && mobileAltKey == key;
        }
        if (event.getAction() != KeyEvent.ACTION_UP || mobileAltOwner != activity
                || mobileAltKey != key) return false;
        mobileAltOwner = null;
        if (!event.isCanceled() && event.getEventTime() - mobileAltStartedAt <= 500L) {
            // autoSuppressed takes the value wanted had before the toggle: true after switching
            // off, false after switching on.
            autoSuppressed = wanted;
            if (wanted) stop();
            else begin(activity, true);
        }
        return true;
    }

    /**
     * Combined button mask of all held profile touches; fingers on buttons 1 and 2 give 3.
     */
    private static int ldButtons() {
        int buttons = 0;
        for (int index = 0; index < ldButtonPointers.size(); ++index) buttons |= ldButtonPointers.valueAt(index);
        return buttons;
    }

    /**
     * Detects the device that turns on relative-hover mode by its vendor and product ids.
     */
    private static boolean ldMouseConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.getVendorId() == 0xdbdb && device.getProductId() == 3) return true;
        }
        return false;
    }

    static boolean probingPhysical() {
        return physicalProbe;
    }

    static boolean usingRelativeHover() {
        return wanted && relativeHover;
    }

    /**
     * Recognises the ld touch profile by device ids and touchscreen source; an event whose device
     * is gone reports null and is rejected.
     */
    public static boolean isLdTouch(MotionEvent event) {
        InputDevice device = event.getDevice();
        return device != null && device.getVendorId() == 0xdbdb
                && device.getProductId() == 1 && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN);
    }

    /**
     * Matches a mouse that pairs with a blue-profile touch device: its sources must be exactly
     * mouse, and its ids and name must match the variant selected by synaptics.
     */
    static boolean isBlueProfileMouse(InputDevice device, boolean synaptics) {
        if (device == null || device.getSources() != InputDevice.SOURCE_MOUSE) return false;
        if (synaptics) return device.getVendorId() == 0x80ee && device.getProductId() == 0xcafe
                && ("Synaptics-" + device.getId()).equals(device.getName());
        return device.getVendorId() == 0x1234 && device.getProductId() == 0x5678
                && "Bluestacks Mouse Device".equals(device.getName());
    }

    /**
     * A blue-profile touch counts only when its ids are zero, its sources are exactly touchscreen,
     * its name fits one of two forms, and a mouse of the same form is also connected.
     */
    static boolean isBlueProfileTouch(InputDevice device) {
        if (device == null) return false;
        if (device.getVendorId() != 0 || device.getProductId() != 0
                || device.getSources() != InputDevice.SOURCE_TOUCHSCREEN) return false;
        boolean synaptics = ("Synaptics-" + device.getId()).equals(device.getName());
        if (!synaptics && !"BlueStacks Virtual Touch".equals(device.getName())) return false;
        for (int id : InputDevice.getDeviceIds()) if (isBlueProfileMouse(InputDevice.getDevice(id), synaptics)) return true;
        return false;
    }

    private static boolean blueProfileConnected() {
        for (int id : InputDevice.getDeviceIds()) if (isBlueProfileTouch(InputDevice.getDevice(id))) return true;
        return false;
    }

    private static boolean isBlueTouch(MotionEvent event) {
        return event.getSource() == InputDevice.SOURCE_TOUCHSCREEN && isBlueProfileTouch(event.getDevice());
    }

    public static boolean isProfileTouch(MotionEvent event) {
        return isLdTouch(event) || isBlueTouch(event);
    }

    /**
     * Switches into touch-profile mode. For the blue profile it also uses hover-style reporting,
     * drops any pointer capture and discards the last absolute position, so the next mouse delta
     * starts fresh.
     */
    private static void enterProfileTouch(boolean blue) {
        ldTouchMode = true;
        if (!blue) return;
        blueProfileMode = true;
        blueCaptureDeferred = true;
        relativeHover = true;
        absoluteReady = false;
        if (surface != null) surface.releasePointerCapture();
    }

    /**
     * Logs at most 128 events per bind, and only when the probe file was present at bind.
     */
    private static void probe(MotionEvent event) {
        if (!physicalProbe || probeEvents++ >= 128) return;
        Log.i("HypePcPhysical", "event source=" + event.getSource()
                + " action=" + event.getActionMasked() + " device=" + event.getDeviceId()
                + " xy=" + event.getX() + "," + event.getY()
                + " relative=" + event.getAxisValue(MotionEvent.AXIS_RELATIVE_X)
                + "," + event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y)
                + " wanted=" + wanted + " hover=" + relativeHover
                + " captured=" + (surface != null && surface.hasPointerCapture()));
    }

    private static void recordInput(MotionEvent event, boolean capture) {
        if (!inputDiagnostics) return;
        if (capture) ++captureCount;
        else ++motionCount;
        lastSource = event.getSource();
        lastAction = event.getActionMasked();
        lastDevice = event.getDeviceId();
        lastX = event.getX();
        lastY = event.getY();
        lastRelativeX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
        lastRelativeY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
    }

    /**
     * Enabling diagnostics here is a side effect, so counters only advance after a call with true.
     * Returns 14 values in fixed order: motion and capture counts, last source, action, device, x,
     * y, relative x and y, then 1 or 0 for wanted, pointer capture, auto suppression, keyboard
     * allowed and native ready.
     */
    static float[] inputSnapshot(Activity activity, boolean diagnostics) {
        inputDiagnostics = diagnostics;
        return new float[] {
                motionCount, captureCount, lastSource, lastAction, lastDevice, lastX, lastY,
                lastRelativeX, lastRelativeY, wanted ? 1f : 0f,
                surface != null && surface.hasPointerCapture() ? 1f : 0f,
                autoSuppressed ? 1f : 0f, keyboardAllowed(activity) ? 1f : 0f,
                nativeReady() ? 1f : 0f
        };
    }

    public static void editorHostPaused() {
        editorModal(2, false);
    }

    /**
     * Forwards editor visibility to native and ignores the call when the native library is not
     * linked.
     */
    static void editorModal(int editor, boolean visible) {
        try {
            nativeEditorModal(editor, visible);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    private static boolean modified(KeyEvent event) {
        return event.isCtrlPressed() || event.isShiftPressed() || event.isMetaPressed() || event.isAltPressed();
    }

    private static boolean textInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        return focus != null && focus.onCheckIsTextEditor();
    }

    /**
     * The phone counts as modal here, which blocks capture; keyboardAllowed passes false, so keys
     * still work while the phone is open.
     */
    private static boolean modal() {
        return modal(true);
    }

    private static boolean modal(boolean includePhone) {
        return HypeLockpick.isShowing() || AttachEdit.isShowing()
                || HypeCharacterCreator.isShowing() || HypeClothingShop.isShowing()
                || HypeRegister.isShowing()
                || HypeSpawnScreen.isShowing() || HypeKeyBindings.isShowing()
                || HypeCrosshair.isShowing() || HypeRadialMenu.isOpen
                || HypeAnimationsMenu.isShowing() || HypePauseMenu.isShowing()
                || HypeHudEditor.isShowing || HypeInventory.isShowing()
                || HypeBigMap.isShowing || HypeLocalChat.isShowing()
                || (includePhone && HypePhone.isShowing()) || HypeNpcDialog.isShowing()
                || HypeIdentity.isShowing() || HypeShop.isShowing()
                || HypeServices.isShowing();
    }

    /**
     * Checks the given activity, while allowed checks the capture owner and also needs
     * nativeReady.
     */
    static boolean keyboardAllowed(Activity activity) {
        return activity instanceof SAMP && ((SAMP) activity).isGameHudVisible()
                && activity.hasWindowFocus() && !modal(false) && !textInput(activity);
    }

    /**
     * When the preference was never set, it defaults to on for emulators and off otherwise.
     */
    public static boolean autoEnabled(Context context) {
        return HypePcDeviceDefaults.preferences(context)
                .getBoolean("pc_mouse_auto", HypePcDeviceDefaults.isEmulator());
    }

    /**
     * Clears any opt-out from a toggle key so the monitor may auto-start again; disabling also
     * ends capture at once.
     */
    public static void setAutoEnabled(Context context, boolean enabled) {
        HypePcDeviceDefaults.preferences(context).edit().putBoolean("pc_mouse_auto", enabled).apply();
        autoSuppressed = false;
        if (!enabled) stop();
    }

    /**
     * Virtual devices are skipped, so only hardware with a mouse source triggers auto start.
     */
    private static boolean mouseConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && device.supportsSource(InputDevice.SOURCE_MOUSE)) return true;
        }
        return false;
    }

    /**
     * A file named pc-input-probe in the app's external files directory turns on probe logging.
     * Removing pending monitor posts before posting keeps a single loop when bind is called again.
     */
    public static void bind(Activity activity) {
        physicalProbe = new File(activity.getExternalFilesDir(null), "pc-input-probe").isFile();
        probeEvents = 0;
        monitorOwner = activity;
        handler.removeCallbacks(monitor);
        handler.post(monitor);
    }

    /**
     * Only the bound activity stops the monitor, but capture is always ended.
     */
    public static void unbind(Activity activity) {
        if (monitorOwner == activity) { monitorOwner = null; handler.removeCallbacks(monitor); }
        stop();
    }

    /**
     * Reads owner rather than a parameter, so begin must set owner before calling it.
     */
    private static boolean allowed() {
        return owner instanceof SAMP && owner.hasWindowFocus()
                && ((SAMP) owner).isGameHudVisible() && !modal() && !textInput(owner)
                && nativeReady();
    }

    /**
     * Apostrophe and grave act as the capture toggle: an unmodified key down claims the tap,
     * repeats are consumed while it is claimed, and the key up toggles when it comes within 500 ms
     * with no modifiers and no cancel. While a modal or text editor is active, the key is left for
     * normal use and capture ends. Any other key down breaks a pending tap, and Alt held, Escape
     * or Back end capture without being consumed.
     */
    public static boolean dispatch(Activity activity, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_APOSTROPHE || event.getKeyCode() == KeyEvent.KEYCODE_GRAVE) {
            if (modal() || textInput(activity)) { shortcutOwner = null; if (wanted) stop(); return false; }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() != 0) return shortcutOwner == activity;
                if (modified(event)) { shortcutOwner = null; return false; }
                shortcutOwner = activity;
                shortcutKey = event.getKeyCode();
                shortcutStartedAt = android.os.SystemClock.uptimeMillis();
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            boolean complete = shortcutOwner == activity && shortcutKey == event.getKeyCode()
                    && android.os.SystemClock.uptimeMillis() - shortcutStartedAt <= 500L
                    && !event.isCanceled() && !modified(event);
            shortcutOwner = null;
            if (!complete) return false;
            // Switching off records the opt-out so auto start waits; switching on clears it and
            // prefers absolute mode.
            if (wanted) { autoSuppressed = true; stop(); }
            else { autoSuppressed = false; begin(activity, true); }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            shortcutOwner = null;
            if (wanted && (event.isAltPressed()
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                    || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) stop();
        }
        return false;
    }

    private static void begin(Activity activity) {
        begin(activity, false);
    }

    /**
     * Starts capture on the activity's renderer view when allowed. owner is set first because
     * allowed reads it, and it is cleared again on failure. preferAbsolute, passed by the toggle
     * keys, skips deferred blue-profile capture.
     */
    private static void begin(Activity activity, boolean preferAbsolute) {
        owner = activity;
        if (!allowed() || !(activity instanceof GameActivityBase)) { owner = null; return; }
        View rendererSurface = ((GameActivityBase) activity).getView();
        surface = rendererSurface;
        if (surface == null) { owner = null; return; }
        wanted = true;
        // With the relative-hover device present, movement comes from hover events and
        // touch-profile mode is on from the start.
        ldTouchMode = relativeHover = ldMouseConnected();
        blueCaptureDeferred = !preferAbsolute && HypeHidKeyboard.isEnabled(activity)
                && blueProfileConnected();
        // The current pointer icon is saved for stop to restore, then hidden over the surface.
        previousPointerIcon = surface.getPointerIcon();
        surface.setPointerIcon(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL));
        captureConfirmed = false;
        captureRequestedAt = android.os.SystemClock.uptimeMillis();
        surface.setFocusable(true);
        surface.setFocusableInTouchMode(true);
        // Handles pointer-capture events: stops when capture is no longer wanted or allowed, and
        // releases capture in the blue modes, which take movement from elsewhere. Under capture,
        // move events carry relative motion in X and Y, so these are passed straight through;
        // other actions send a zero delta with only the button state.
        surface.setOnCapturedPointerListener((view, event) -> {
            probe(event);
            recordInput(event, true);
            if (!wanted || !allowed()) { stop(); return true; }
            if (blueProfileMode || blueCaptureDeferred) { view.releasePointerCapture(); return true; }
            nativeCaptured(true);
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL)
                nativeWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            boolean motion = event.getActionMasked() == MotionEvent.ACTION_MOVE
                    || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE;
            nativeMouse(motion ? event.getX() : 0f, motion ? event.getY() : 0f,
                    event.getButtonState());
            return true;
        });
        HypeKeyboardControls.resetLegacy();
        surface.requestFocus();
        // Hover and deferred modes run without pointer capture and report not captured until
        // motion arrives; otherwise capture is requested and tick keeps asking until it is
        // granted.
        if (relativeHover || blueCaptureDeferred) {
            if (blueCaptureDeferred) surface.releasePointerCapture();
            nativeCaptured(false);
        } else surface.requestPointerCapture();
        handler.post(tick);
    }

    /**
     * Returns true when the event was used. Profile touches are handled first when the hid
     * keyboard, auto mode and keyboard conditions all hold; every other event must come from a
     * mouse or relative-mouse source.
     */
    public static boolean motion(Activity activity, MotionEvent event) {
        probe(event);
        InputDevice ldDevice = event.getDevice();
        boolean ldTouch = isLdTouch(event);
        boolean blueTouch = isBlueTouch(event);
        if (physicalProbe && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN))
            Log.i("HypePcPhysical", "ldTouch=" + ldTouch + " device="
                    + (ldDevice == null ? "null" : ldDevice.getVendorId() + "/" + ldDevice.getProductId())
                    + " allowed=" + keyboardAllowed(activity)
                    + " ready=" + nativeReady()
                    + " enabled=" + HypeHidKeyboard.isEnabled(activity));
        if ((ldTouch || blueTouch)
                && HypeHidKeyboard.isEnabled(activity) && autoEnabled(activity)
                && keyboardAllowed(activity)) {
            // A profile touch can auto-start capture under the same conditions the monitor uses.
            if (!wanted && !autoSuppressed) begin(activity);
            if (!wanted || !allowed()) return false;
            int action = event.getActionMasked();
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                View view = surface;
                if (view == null) return false;
                view.getLocationInWindow(profileSurfaceOrigin);
                // Positions become fractions of the surface; an origin of 0 and a width of 1000
                // put x 900 at .90.
                float screenX = profileCoordinate(event.getX(pointerIndex), profileSurfaceOrigin[0], surface.getWidth());
                float screenY = profileCoordinate(event.getY(pointerIndex), profileSurfaceOrigin[1], surface.getHeight());
                // Mouse buttons are mapped to fixed surface-relative touch positions.
                int button = Math.abs(screenY - .08f) < .006f
                        ? (Math.abs(screenX - .90f) < .006f ? 1 : Math.abs(screenX - .94f) < .006f ? 2 : 0)
                        : 0;
                // A touch within .006 of y .08 and of x .90 or .94 presses button 1 or 2, which on
                // a 1000-pixel surface is about 6 pixels either side. When the surface size is
                // zero, the NaN fraction matches nothing.
                if (button != 0) {
                    enterProfileTouch(blueTouch);
                    ldButtonPointers.put(pointerId, button);
                    nativeCaptured(true);
                    nativeMouse(0f, 0f, ldButtons());
                    return true;
                }
                // A camera drag starts from within .04 of the surface centre, for example 460 to
                // 540 on a 1000-pixel axis.
                boolean cameraStart = Math.abs(screenX - .5f) < .04f
                        && Math.abs(screenY - .5f) < .04f;
                int[] nativeState = HypeHidKeyboard.nativeState();
                // An off-centre touch starts a drag only for the ld profile, and only when the
                // native state has a fourth value that is non-zero; otherwise the touch is left to
                // the game.
                if (!cameraStart && (blueTouch || nativeState.length < 4 || nativeState[3] == 0)) return false;
                enterProfileTouch(blueTouch);
                ldCameraPointer = pointerId;
                ldTouchDragging = true;
                ldTouchX = event.getX(pointerIndex);
                ldTouchY = event.getY(pointerIndex);
                nativeCaptured(true);
                nativeMouse(0f, 0f, ldButtons());
                return true;
            }
            // Sends the movement since the previous sample of the tracked pointer; a move from x
            // 300 to 312 sends 12.
            if (action == MotionEvent.ACTION_MOVE && ldTouchDragging) {
                int index = event.findPointerIndex(ldCameraPointer);
                // The tracked pointer is missing from this event, so the event is consumed without
                // any movement.
                if (index < 0) return true;
                nativeMouse(event.getX(index) - ldTouchX, event.getY(index) - ldTouchY, ldButtons());
                ldTouchX = event.getX(index);
                ldTouchY = event.getY(index);
                return true;
            }
            // While a button finger is held, its moves are swallowed so they reach nothing else.
            if (action == MotionEvent.ACTION_MOVE && ldButtons() != 0) return true;
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // Ownership is decided before the pointer is removed from tracking.
                boolean ownedTouch = ldButtonPointers.indexOfKey(pointerId) >= 0
                        || pointerId == ldCameraPointer;
                // A cancel ends every tracked finger at once, so ownership depends on whether
                // anything was active.
                if (action == MotionEvent.ACTION_CANCEL) {
                    ownedTouch = ldTouchDragging || ldButtons() != 0;
                    ldButtonPointers.clear();
                    ldCameraPointer = -1;
                    ldTouchDragging = false;
                } else {
                    ldButtonPointers.delete(pointerId);
                    if (pointerId == ldCameraPointer) {
                        ldCameraPointer = -1;
                        ldTouchDragging = false;
                    }
                }
                // The remaining button mask is sent, and capture stays reported only while some
                // finger is still active. Unowned releases fall through and are rejected by the
                // mouse source check.
                if (ownedTouch) {
                    nativeMouse(0f, 0f, ldButtons());
                    nativeCaptured(ldTouchDragging || ldButtons() != 0);
                    return true;
                }
            }
        }
        // SOURCE_MOUSE has several bits, so the full mask must match; a touchscreen source shares
        // the pointer class bit but fails this test.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE
                && event.getSource() != InputDevice.SOURCE_MOUSE_RELATIVE) return false;
        recordInput(event, false);
        // While a blue-profile touch is active, mouse events are swallowed except wheel scrolls,
        // which are forwarded.
        if (blueProfileMode && (ldTouchDragging || ldButtons() != 0)) {
            if (!keyboardAllowed(activity) || !allowed()) { stop(); return false; }
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL)
                nativeWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return true;
        }
        // Any other mouse event leaves blue-profile mode, clearing touch tracking and releasing
        // all buttons in native.
        if (blueProfileMode) {
            blueProfileMode = false;
            relativeHover = ldMouseConnected();
            absoluteReady = false;
            ldTouchDragging = false;
            ldCameraPointer = -1;
            ldButtonPointers.clear();
            nativeMouse(0f, 0f, 0);
        }
        ldTouchMode = false;
        if (!keyboardAllowed(activity)) {
            if (wanted) stop();
            return false;
        }
        // Uses the same auto-start rule as the monitor, so a moving mouse can start capture before
        // the next poll.
        if (!wanted && !autoSuppressed && autoEnabled(activity)) begin(activity);
        if (!wanted || !allowed() || surface == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_SCROLL) {
            nativeCaptured(true);
            nativeWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return true;
        }
        if (action != MotionEvent.ACTION_HOVER_MOVE
                && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_BUTTON_PRESS
                && action != MotionEvent.ACTION_BUTTON_RELEASE
                && action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_UP) return false;
        // Under pointer capture, movement arrives through the capture listener, so only button and
        // press actions are forwarded here and moves are left unhandled.
        if (surface.hasPointerCapture()) {
            if (action != MotionEvent.ACTION_HOVER_MOVE && action != MotionEvent.ACTION_MOVE) {
                nativeMouse(0f, 0f, event.getButtonState());
                return true;
            }
            return false;
        }
        // A relative-mouse source reports its deltas directly in X and Y.
        boolean synthesized = event.getSource() == InputDevice.SOURCE_MOUSE_RELATIVE;
        float physicalX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
        float physicalY = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
        InputDevice device = event.getDevice();
        // Relative axes are used when they are non-zero, when hover mode is on, or when the device
        // declares them; otherwise the delta comes from absolute positions.
        boolean hasPhysicalAxis = physicalX != 0f || physicalY != 0f || relativeHover
                || (device != null && (device.getMotionRange(MotionEvent.AXIS_RELATIVE_X) != null
                || device.getMotionRange(MotionEvent.AXIS_RELATIVE_Y) != null));
        boolean movement = action == MotionEvent.ACTION_HOVER_MOVE
                || action == MotionEvent.ACTION_MOVE;
        // For absolute input, the first event after a reset gives 0 and each later event gives the
        // difference from the last: x 100 then 130 gives dx 30. Non-movement actions send a zero
        // delta with the button state.
        float dx = movement ? (synthesized ? event.getX() : (hasPhysicalAxis ? physicalX
                : (absoluteReady ? event.getX() - absoluteX : 0f))) : 0f;
        float dy = movement ? (synthesized ? event.getY() : (hasPhysicalAxis ? physicalY
                : (absoluteReady ? event.getY() - absoluteY : 0f))) : 0f;
        // The position is stored even for relative input, so a later switch to absolute deltas
        // starts from here.
        absoluteX = event.getX();
        absoluteY = event.getY();
        absoluteReady = true;
        nativeCaptured(true);
        nativeMouse(dx, dy, event.getButtonState());
        return true;
    }

    /**
     * Handles gains and losses of pointer capture for the activity. In the blue modes, a gain is
     * undone at once; native is told captured only for an active touch, or in deferred mode once
     * absolute positions exist. A gain that is unwanted, not for the owner or not allowed, or a
     * loss once no longer allowed, ends capture and releases the view. Otherwise native is told
     * captured when capture is held or movement can come from hover.
     */
    public static void captureChanged(Activity activity, boolean has) {
        if (has && wanted && owner == activity && (blueProfileMode || blueCaptureDeferred) && allowed()) {
            if (surface != null) surface.releasePointerCapture();
            nativeCaptured(blueProfileMode ? ldTouchDragging || ldButtons() != 0 : absoluteReady);
            return;
        }
        if ((has && (!wanted || owner != activity || !allowed()))
                || (!has && wanted && !allowed())) {
            stop();
            if (has && activity instanceof GameActivityBase) {
                View released = ((GameActivityBase) activity).getView();
                if (released != null) released.releasePointerCapture();
            }
            return;
        }
        if (has) captureConfirmed = true;
        try {
            nativeCaptured(wanted && (blueProfileMode
                    ? ldTouchDragging || ldButtons() != 0
                    : relativeHover || has || absoluteReady));
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Resets all mode, touch and pending-tap state, stops tick and tells native that capture
     * ended, ignoring a missing native library. View cleanup only runs when a surface was set, so
     * repeated calls just clear fields.
     */
    public static void stop() {
        shortcutOwner = null; mobileAltOwner = null; shortcutKey = 0; shortcutStartedAt = 0;
        wanted = false; blueProfileMode = false; blueCaptureDeferred = false;
        ldTouchDragging = false; ldCameraPointer = -1; ldButtonPointers.clear();
        ldTouchMode = false; relativeHover = false;
        absoluteReady = false; captureConfirmed = false;
        handler.removeCallbacks(tick);
        try { nativeCaptured(false); } catch (UnsatisfiedLinkError ignored) {}
        View view = surface;
        surface = null; owner = null;
        if (view == null) return;
        view.setPointerIcon(previousPointerIcon);
        previousPointerIcon = null;
        view.setOnCapturedPointerListener(null);
        view.releasePointerCapture();
    }

    private static native boolean nativeReady();
    private static native void nativeCaptured(boolean captured);
    private static native void nativeEditorModal(int editor, boolean visible);
    private static native void nativeMouse(float x, float y, int buttons);
    private static native void nativeWheel(float value);

    /**
     * Maps a window position to a fraction of the surface size measured from its origin; a zero or
     * negative size gives NaN, so every comparison against the result is false.
     */
    static float profileCoordinate(float position, int surfaceOrigin, int surfaceSize) {
        return surfaceSize > 0 ? (position - surfaceOrigin) / surfaceSize : Float.NaN;
    }
}
