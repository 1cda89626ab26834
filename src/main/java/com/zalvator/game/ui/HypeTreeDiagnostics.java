/*
 * Exposes one native probe that returns an int array for a minimum user id.
 */
package com.zalvator.game.ui;

public final class HypeTreeDiagnostics {
    private HypeTreeDiagnostics() {}

    public static native int[] probe(int minUserId);
}
