/*
 * Non-instantiable holder for one native toggle; its native library must be loaded before it is
 * called.
 */
package com.zalvator.game.ui;

public final class HypePhoneCameraLabels {
    private HypePhoneCameraLabels() {}

    /** Hides or shows the camera labels in native code. */
    public static native void setHidden(boolean hidden);
}
