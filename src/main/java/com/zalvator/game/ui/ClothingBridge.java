/*
 * Declares static native calls for a clothing shop: categories are read by index below
 * nativeClothCatCount, each with its variants and worn item, and wearing or closing goes straight
 * to native code with no Java checks.
 */
package com.zalvator.game.ui;

public final class ClothingBridge {
    private ClothingBridge() {}

    // ===== Loja de Roupas =====
    public static native int nativeClothCatCount();
    public static native String nativeClothCatName(int idx);
    public static native String nativeClothCatIcon(int idx);
    public static native int nativeClothCatGroup(int idx);
    public static native int nativeClothCatVariants(int idx);
    public static native int nativeClothVariantAt(int catIdx, int variantIdx);
    public static native int nativeClothWorn(int catIdx);
    public static native void nativeClothWear(int catIdx, int drawable);
    public static native void nativeClothClose();

}
