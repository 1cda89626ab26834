/*
 * Declares native calls that return float and int arrays of combat, mouse and tracer snapshots.
 */
package com.zalvator.game.ui;

public final class HypeCombatDiagnostics {
    private HypeCombatDiagnostics() {}

    public static native float[] snapshot(boolean crouching);
    public static native float[] mouseSnapshot(boolean flag);
    public static native int[] tracerSnapshot();
}
