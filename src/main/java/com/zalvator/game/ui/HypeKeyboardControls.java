/*
 * Turns hardware keyboard events into game commands, and returns true when an event is consumed or
 * false to let it pass on. dispatch handles releases first (voice, vehicle push and held movement
 * keys), then lets open overlays such as local chat and the big map take keys. Next it decides
 * whether gameplay keys apply, and finally maps the key to voice, shortcuts, menus or a movement
 * action sent through nativeKey. The static fields voiceKey, pushKey and held carry state between
 * calls. reset clears all three and tells the native side, so every path that leaves gameplay
 * calls it.
 */
package com.zalvator.game.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvator.game.SAMP;

/**
 * Routes hardware keyboard keys to game commands. Releases clear held state; services and chat
 * consume input first; auto-repeat never reaches the game.
 */
public final class HypeKeyboardControls {
    /**
     * Keyed by key code; a key is added only after nativeKey accepted its press, so a later
     * release can be matched to it.
     */
    private static final SparseBooleanArray held = new SparseBooleanArray();
    /**
     * Zero means no voice key is down; otherwise it holds KEYCODE_R or KEYCODE_Z, whichever
     * started talking.
     */
    private static int voiceKey = 0;
    /**
     * True from an accepted nativeVehiclePushKey(true) until M is released or reset runs.
     */
    private static boolean pushKey = false;
    /**
     * Several keys share one action index, for example W and DPAD_UP both give 0; unmapped keys
     * give -1 and never reach nativeKey.
     */
    private static int action(int k){ return HypeKeyBindings.action(k, defaultAction(k)); }
    private static int defaultAction(int k){
        switch(k){
            case KeyEvent.KEYCODE_W: case KeyEvent.KEYCODE_DPAD_UP: return 0;
            case KeyEvent.KEYCODE_S: case KeyEvent.KEYCODE_DPAD_DOWN: return 1;
            case KeyEvent.KEYCODE_A: case KeyEvent.KEYCODE_DPAD_LEFT: return 2;
            case KeyEvent.KEYCODE_D: case KeyEvent.KEYCODE_DPAD_RIGHT: return 3;
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: return 4;
            case KeyEvent.KEYCODE_SPACE: return 5;
            case KeyEvent.KEYCODE_F: case KeyEvent.KEYCODE_ENTER: return 6;
            case KeyEvent.KEYCODE_H: return 7;
            case KeyEvent.KEYCODE_G: return 9;
            case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT: return 8;
            default: return -1;
        }
    }
    public static boolean dispatch(Activity activity, KeyEvent e){
        int k = e.getKeyCode();
        int a = action(k);
        // Resolve key-up state first so an active push-to-talk always stops.
        if (e.getAction() == KeyEvent.ACTION_UP && voiceKey == k) {
            voiceKey = 0;
            // Release codes pair with the press codes sent below: R sends 3 on press and 6 on
            // release, Z sends 4 and then 5.
            BigMapBridge.nativeSendKey(k == KeyEvent.KEYCODE_R ? 6 : 5);
            if (k == KeyEvent.KEYCODE_R) HypeHudButtons.setRadioTalking(false);
            return true;
        }
        // Checked before any overlay test, so the push always ends even if a menu opened while M
        // was down.
        if (k == KeyEvent.KEYCODE_M && e.getAction() == KeyEvent.ACTION_UP && pushKey) {
            pushKey = false;
            try { BigMapBridge.nativeVehiclePushKey(false); } catch (Throwable ignore) {}
            return true;
        }
        // Service 180 is the one F1 requests further down, so F1 toggles it; this check must come
        // before playKeys, which is false while services show.
        if (k == KeyEvent.KEYCODE_F1 && HypeServices.isShowing()
                && HypeServices.getService() == 180) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) HypeServices.dismiss();
            return true;
        }
        // A release of a held key always resolves movement, whatever else is showing.
        if (e.getAction() == KeyEvent.ACTION_UP && held.get(k)) {
            held.delete(k);
            // Another held key with the same action keeps it down: with W and DPAD_UP both held,
            // releasing W leaves action 0 pressed.
            boolean stillHeld = false;
            for (int i = 0; i < held.size(); i++) {
                if (action(held.keyAt(i)) == a) { stillHeld = true; break; }
            }
            if (!stillHeld && a >= 0) nativeKey(a, false);
            return true;
        }
        if (HypeLocalChat.isShowing()) {
            // Held movement is cleared before chat sees the key, and chat alone decides whether
            // the event is consumed.
            reset();
            return HypeLocalChat.onHardwareKey(e);
        }
        // M closes the big map.
        if (k == KeyEvent.KEYCODE_M && HypeBigMap.isShowing) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) HypeBigMap.close();
            return true;
        }
        View focused = activity.getCurrentFocus();
        // Gameplay keys apply only in the SAMP activity with its HUD visible, with none of these
        // overlays open and no text editor focused.
        boolean playKeys = activity instanceof SAMP && ((SAMP) activity).isGameHudVisible()
                && !HypeRadialMenu.isOpen && !HypeAnimationsMenu.isShowing()
                && !HypeCharacterCreator.isShowing() && !HypeClothingShop.isShowing()
                && !HypePauseMenu.isShowing() && !HypeIdentity.isShowing() && !HypeShop.isShowing()
                && !HypeServices.isShowing() && !HypeKeyBindings.isShowing()
                && (focused == null || !focused.onCheckIsTextEditor());
        // While the death screen shows, T still opens the local chat unless a text field has focus.
        if (!playKeys && k == KeyEvent.KEYCODE_T && HypeDeathScreen.isShowing
                && (focused == null || !focused.onCheckIsTextEditor())) {
            if (e.getRepeatCount() == 0) {
                reset();
                HypeLocalChat.open(activity);
            }
            return true;
        }
        if (!playKeys) {
            // Outside gameplay, release held input and let the key pass on.
            reset();
            return false;
        }
        // Both voice keys are consumed for every action type, so neither reaches the movement
        // mapping.
        if (k == KeyEvent.KEYCODE_R || k == KeyEvent.KEYCODE_Z) {
            if (k == KeyEvent.KEYCODE_R && !HypeHudButtons.isRadioEnabled()) {
                if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                    HypeNotify.toast(activity, "Sintonize uma frequência no rádio para falar nele.");
                }
                return true;
            }
            // The voiceKey check allows one voice key at a time; pressing Z while R is held is
            // ignored.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && voiceKey == 0) {
                // Without microphone permission it only asks for it (request code 7722) and starts
                // nothing, so the user must press again.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, 7722);
                    HypeNotify.toast(activity, "Permita o microfone e pressione novamente.");
                } else {
                    voiceKey = k;
                    BigMapBridge.nativeSendKey(k == KeyEvent.KEYCODE_R ? 3 : 4);
                    if (k == KeyEvent.KEYCODE_R) HypeHudButtons.setRadioTalking(true);
                }
            }
            return true;
        }
        // Animation shortcuts get their keys before the gameplay bindings.
        if (HypeAnimationShortcuts.dispatch(activity, e)) return true;
        // Keys 1-5 without an animation use the inventory's quick slots.
        if (HypeQuickSlots.onKey(e)) return true;
        // Past this point only presses are handled; releases of keys not in held pass on.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (k == KeyEvent.KEYCODE_F1) {
            if (e.getRepeatCount() == 0) HypeServices.request(activity, 180);
            return true;
        }
        if (k == KeyEvent.KEYCODE_F6) {
            if (e.getRepeatCount() == 0) ServicesBridge.send(80, 1, 1,
                    3, 0, "");
            return true;
        }
        if (k == KeyEvent.KEYCODE_T) {
            // Opening chat releases held game inputs.
            if (e.getRepeatCount() == 0) { reset(); HypeLocalChat.open(activity); }
            return true;
        }
        if (k == KeyEvent.KEYCODE_M) {
            if (e.getRepeatCount() == 0) {
                boolean pushed = false;
                // If the native call throws, pushed stays false and M opens the big map instead.
                try { pushed = BigMapBridge.nativeVehiclePushKey(true); } catch (Throwable ignore) {}
                if (pushed) pushKey = true; else {
                    reset();
                    HypePcControls.stop();
                    HypeBigMap.open();
                }
            }
            return true;
        }
        if (k == KeyEvent.KEYCODE_V) {
            if (e.getRepeatCount() == 0) { reset(); HypeRadialMenu.requestVehicleControls(); }
            return true;
        }
        // These act once per press and call reset first, so no movement stays held when a screen
        // or action takes over.
        if (k == KeyEvent.KEYCODE_I || k == KeyEvent.KEYCODE_K
                || k == KeyEvent.KEYCODE_L || k == KeyEvent.KEYCODE_B) {
            if (e.getRepeatCount() == 0) {
                reset();
                if (k == KeyEvent.KEYCODE_I) {
                    // Inventory action 0 with an empty item argument.
                    InventoryBridge.nativeSendInventoryAction(0, "", 0, 0);
                } else if (k == KeyEvent.KEYCODE_K) {
                    if (HypePhone.isShowing()) HypePhone.close();
                    else HypePhone.open(activity);
                }
                else if (k == KeyEvent.KEYCODE_L) BigMapBridge.nativeSendLockVehicle(); // lock/unlock
                else BigMapBridge.nativePlayPointGesture();
            }
            return true;
        }
        int a2 = action(k);
        if (a2 < 0) return false;
        // Ignore auto-repeat so held keys are sent to the game only once.
        if (held.get(k)) return true;
        if (e.getRepeatCount() != 0) return true;
        // The key is recorded only when the native side accepts it; otherwise the event passes on
        // and no release is expected.
        if (nativeKey(a2, true)) { held.put(k, true); return true; }
        return false;
    }
    public static void reset(){
        // Clears both the HID keyboard layer and the legacy key state.
        HypeHidKeyboard.reset();
        resetLegacy();
    }
    static void resetLegacy(){
        // Talking is ended with code 8, not with the per-key release codes. Native failures are
        // ignored so the Java state is always cleared.
        if (voiceKey != 0) { voiceKey = 0; try { BigMapBridge.nativeSendKey(8); } catch (Throwable ignore) {} HypeHudButtons.setRadioTalking(false); }
        if (pushKey) { pushKey = false; try { BigMapBridge.nativeVehiclePushKey(false); } catch (Throwable ignore) {} }
        held.clear();
        // Sends action -1 as an up; UnsatisfiedLinkError is ignored so reset still works when the
        // native method is not linked.
        try { nativeKey(-1, false); } catch (UnsatisfiedLinkError ignore) {}
    }
    /**
     * The return value decides whether dispatch records the key in held.
     */
    private static native boolean nativeKey(int action, boolean down);
}
