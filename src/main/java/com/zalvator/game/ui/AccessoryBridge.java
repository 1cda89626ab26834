/*
 * Declares one static native entry point for accessory editor actions.
 */
package com.zalvator.game.ui;

/** JNI de ação do editor de acessórios. */
public final class AccessoryBridge {
    private AccessoryBridge() {}
    public static native void nativeAccAction(int kind, int stop, int finished);
}
