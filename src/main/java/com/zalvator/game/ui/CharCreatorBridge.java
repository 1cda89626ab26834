/*
 * Declares the static native calls behind a character-creator and vehicle-preview screen: camera
 * setup, zoom, yaw, orbit, focus and restore, appearance editing by index or by step, hair and
 * appearance RGB queries, overlay categories and tattoo or local hiding. The class keeps no Java
 * state; every current value lives on the native side and is read back through the getters rather
 * than cached here. Setup and restore, and begin and end edit, are separate calls, and nothing in
 * Java enforces any order or pairing between them.
 */
package com.zalvator.game.ui;

public final class CharCreatorBridge {
    /**
     * Private constructor; the class only groups static natives.
     */
    private CharCreatorBridge() {}

    // ===== Criador de personagem =====
    public static native void nativeCharCamSetup();
    public static native void nativeCharCamRestore();
    public static native void nativeCharPreviewDaylight(boolean enable);
    public static native void nativeCharCamZoom(int v);
    public static native void nativeCharCamZoomPercent(int percent);
    public static native void nativeCharCamYaw(float yaw);
    public static native void nativeCharCamFocus(int part);
    public static native void nativeCharCamHeight(int h);
    public static native void nativeCharCamBarber(boolean standing);
    public static native void nativeCharRotate(float heading);
    public static native void nativeCharSetGender(int gender);
    public static native void nativeCharBeginEdit();
    public static native void nativeCharStepFace(int dir);
    public static native void nativeCharStepHair(int dir);
    public static native void nativeCharStepHairColor(int dir);
    public static native void nativeCharSetHairRGB(int rgb);
    /**
     * Java does not gate the RGB setters on these capability results; any such check is left to
     * the caller.
     */
    public static native boolean nativeCharSupportsHairRGB();
    public static native int nativeCharHairRGBProtocol();
    public static native int nativeCharHairRGB();
    /**
     * The channel count comes from native code, and channel indices passed to the channel getter
     * and setter are not range-checked in Java.
     */
    public static native int nativeCharHairRGBChannels();
    public static native void nativeCharSetHairRGBChannel(int channel, int value);
    public static native int nativeCharHairRGBChannel(int channel);
    public static native boolean nativeCharSupportsAppearanceRGB();
    public static native void nativeCharSetAppearanceRGB(int slot, int rgb);
    public static native int nativeCharAppearanceRGB(int slot);
    public static native int nativeCharToneCount();
    public static native int nativeCharToneIndex();
    public static native void nativeCharSetTone(int index);
    /**
     * The index is not checked against nativeCharToneCount here.
     */
    public static native String nativeCharToneLabel(int index);
    public static native void nativeCharConfirm();
    public static native void nativeCharOpenShop();
    public static native void nativeCharClose();
    public static native void nativeCharEndEdit();
    public static native void nativeCharRequestMenu();

    // ── v2: menu completo + overlays ──
    public static native int nativeCharFace();
    public static native int nativeCharHair();
    public static native int nativeCharHairCount();
    public static native int nativeCharHairColorCount();
    public static native int nativeCharHairColor();
    public static native int nativeCharHairColorRGB(int index);
    public static native void nativeCharSetHairColor(int index);
    public static native void nativeCharSetFace(int index);
    public static native void nativeCharSetHair(int index);
    public static native int nativeCharEyebrow();
    public static native void nativeCharSetEyebrow(int index);
    public static native boolean nativeCharHairAvailable(int index);
    public static native int nativeCharFaceCount();
    public static native int nativeCharBeard();
    public static native void nativeCharSetBeard(int index);
    public static native int nativeCharBlush();
    public static native void nativeCharSetBlush(int index);
    public static native int nativeCharMakeup();
    public static native void nativeCharSetMakeup(int index);
    public static native int nativeCharGlasses();
    public static native void nativeCharSetGlasses(int index);
    public static native int nativeCharMask();
    public static native void nativeCharSetMask(int index);
    public static native void nativeCharV2HideLocal(int index);
    public static native int nativeCharGender();
    public static native int nativeCharPreviewClockMinutes();
    /**
     * Counts are per category, but labels, values, steps and tints are addressed by one flat
     * index; no mapping between category and index is done in Java.
     */
    public static native int nativeOverlayCatCount();
    public static native int nativeOverlayCount(int cat);
    public static native String nativeOverlayLabel(int index);
    public static native int nativeOverlayGet(int index);
    public static native void nativeOverlaySet(int index, int value);
    public static native void nativeOverlayStep(int index, int dir);
    public static native int nativeOverlayTintColor(int index);
    public static native String nativeOverlayTintLabel(int index);

    // ── v2: câmera de veículo ──
    public static native void nativeVehCamSetup();
    public static native void nativeVehCamZoom(int value);
    public static native void nativeVehCamOrbit(float heading);
    public static native void nativeVehCamHeight(int value);
    public static native void nativeVehCamFocus(int part);
    public static native void nativeVehCamRestore();

    public static native void nativeCharTattooHide(int index);
    public static native void nativeCharRetailMode(int mode);
}
