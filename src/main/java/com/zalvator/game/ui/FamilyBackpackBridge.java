/*
 * Declares a native edit session keyed by the long cookie nativeBeginEdit returns; state, preview,
 * save and cancel all take that cookie, and Java keeps no copy of it.
 */
package com.zalvator.game.ui;

public final class FamilyBackpackBridge {
    private FamilyBackpackBridge(){}
    public static native boolean nativeCapability(int slotCount);
    public static native long nativeBeginEdit(int backpackId,int family,int rows,int columns,int selectedSlot,int selectedAmount,int[] mirror);
    public static native int nativeEditorState(long cookie);
    public static native boolean nativeSave(long cookie,int rows,int[] items);
    public static native boolean nativePreview(long cookie,int[] items);
    public static native void nativeCancel(long cookie);
}
