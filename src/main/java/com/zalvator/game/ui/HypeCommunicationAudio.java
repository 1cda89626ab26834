/*
 * Puts the device into communication audio mode for phone use, sets speakerphone as requested, and
 * restores the mode and speaker state it found once phone use ends. acquire saves that earlier
 * state only when no manager is held, so repeated starts keep the first snapshot. A non-null
 * phoneSpeaker marks an active phone session. stopPhone clears it, and releaseOrApply then
 * restores the saved state and drops the manager. Every public entry point is synchronized on the
 * class, which keeps these static fields consistent.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.zalvator.launcher.util.logging.Log;

/** Single owner for Android's communication route. */
public final class HypeCommunicationAudio {
    private static AudioManager manager;
    private static int previousMode;
    private static boolean previousSpeaker;
    private static boolean voice;
    private static Boolean phoneSpeaker;
    private HypeCommunicationAudio() {}
    private static void acquire(Context context) {
        // Holding a manager means a session is active, so the saved state must not be overwritten
        // with the communication values.
        if (manager != null) return;
        manager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        previousMode = manager.getMode();
        previousSpeaker = manager.isSpeakerphoneOn();
    }
    public static synchronized void startVoice(Context context) {
        voice = true;
    }
    public static synchronized AudioManager startPhone(Context context, boolean speaker) {
        acquire(context);
        phoneSpeaker = speaker;
        apply();
        return manager;
    }
    public static synchronized void setPhoneSpeaker(boolean speaker) {
        if (phoneSpeaker == null) return;
        phoneSpeaker = speaker;
        apply();
    }
    private static void apply() {
        try {
            // Leaves the route alone while the audio mode is already MODE_IN_CALL.
            if (manager.getMode() == AudioManager.MODE_IN_CALL) return;
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            boolean headset = false;
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET) headset = true;
            }
            // An explicit phoneSpeaker choice wins. Only without one does any of the listed wired,
            // USB or Bluetooth outputs turn the speaker off.
            manager.setSpeakerphoneOn(phoneSpeaker != null ? phoneSpeaker : !headset);
        } catch (RuntimeException any) {
            Log.w("HypeVoiceCapture", "communication route unavailable", any);
        }
    }
    public static synchronized void stopVoice() {
        voice = false;
        // Skips all work when neither a phone session nor a manager exists. An active phone
        // session keeps its route instead of being released.
        if (phoneSpeaker != null || manager != null) releaseOrApply();
    }
    public static synchronized void stopPhone() {
        phoneSpeaker = null;
        releaseOrApply();
    }
    private static void releaseOrApply() {
        if (manager == null) return;
        if (phoneSpeaker != null) {
            apply();
            return;
        }
        try {
            // Restores only if the mode is still communication, so a mode changed elsewhere is not
            // overwritten. The manager is cleared either way, so the next start takes a fresh
            // snapshot.
            if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                manager.setSpeakerphoneOn(previousSpeaker);
                manager.setMode(previousMode);
            }
        } catch (RuntimeException any) { Log.w("HypeVoiceCapture", "communication route restore failed", any); }
        manager = null;
    }
}
