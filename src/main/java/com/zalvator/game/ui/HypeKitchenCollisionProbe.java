/*
 * Declares one native method that returns a float array and takes a reset flag.
 */
package com.zalvator.game.ui;

public final class HypeKitchenCollisionProbe {
    public static native float[] snapshot(boolean reset);
}
