/*
 * Declares static native probes and toggles for diagnostics and trial features: frame, movement,
 * scene and streaming probes returning float arrays, texture audits and budgets returning Strings,
 * voice and radio client state, and motion, jump and action previews. There is no Java state and
 * no Java check of array lengths or index ranges, so each result reaches the caller exactly as
 * native code returns it.
 */
package com.zalvator.game.ui;

public final class ExtraSettingsBridge {
    private ExtraSettingsBridge() {}

    /**
     * Start calls such as startFrameProbe and startWeaponTextureAudit are separate from their
     * readers frameProbe and weaponTextureAudit; Java neither ties them together nor waits between
     * them.
     */
    public static native void startFrameProbe(int count);
    public static native float[] frameProbe();
    public static native int textureMemoryBytes();
    public static native void gtaLocomotionTrial(boolean enabled);
    public static native void startMovementProbe(int sampleRate);
    public static native float[] movementProbe();
    public static native void rollMovementTrial(int state);
    public static native float[] rollPreview(boolean closedSkyEligible);
    public static native float[] rollRemotePreview(boolean proofMode);
    public static native void setStreamingTrial(boolean enabled);
    public static native boolean streamingTrialEnabled();
    public static native float[] performanceSceneProbe();
    public static native float[] performanceStreamingProbe();
    public static native void startWeaponTextureAudit(boolean requestMissing);
    public static native void startWeaponBaseTextureAudit();
    public static native String weaponTextureAudit();
    public static native String performanceTextureBudget();
    public static native long radioClickEvents();
    public static native boolean isVoiceTransmitting();
    public static native boolean isRadioTransmitting();
    public static native void setVoiceFocused(boolean focused);
    public static native void setVoice(int clientSlot, int flags);
    public static native void setClient(int slot, int radioMask);
    public static native void setVoiceRange(int slot);
    public static native int voiceLevel(int clientSlot);
    /**
     * The metric code is passed through unchanged; its values are not defined in Java.
     */
    public static native long streamingMemory(int metric);
    public static native float[] sceneFadeState();

    // ── GTA Actions ──
    public static native float[] gtaActionsPreview(boolean enable);
    public static native void gtaActionsTrial(boolean enable);

    // ── GTA Motion ──
    public static native int[] movementAnimGroups();

    public static native float[] gtaJumpProbe(boolean armed);

    public static native void gtaJumpTrial(boolean enable);

    public static native float[] gtaMotionPreview(boolean enable);
    public static native void gtaMotionObserve(int mode);
    public static native String performanceProbeContext();
    public static native void diagnosticTextureFlush(boolean clearSeen);

    public static native float[] performanceProbeExtras();

    public static native int[] performanceProbeStatus();
}
