/*
 * Declares one native call that passes an operation code, a subject number and text to native code
 * and returns a boolean.
 */
package com.zalvator.game.ui;

/** Ponte Java→nativo de identidade. */
public final class IdentityBridge {
    private IdentityBridge() {}

    public static native boolean send(int op, int subject, String text);
}
