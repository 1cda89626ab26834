/*
 * Forwards the user's spawn location choice to native game code as an overlay response tagged with
 * a fixed RPC identifier.
 */
package com.zalvator.game.ui;

/**
 * OverlayBridge
 *
 * Sends overlay responses to the native game code.
 */
public class OverlayBridge {

    // ─── RPC Identifiers ───────────────────────────────────────────────
    public static final int RPC_SPAWN_LOCATION = 218;

    // ─── Static Methods ────────────────────────────────────────────────

    /**
     * Sends the selected spawn location to the native side.
     *
     * @param optionId The ID of the item selected by the user.
     */
    public static void sendSpawnLocation(int optionId) {
        try {
            // The option ID is passed unchanged as the value, with 218 as the RPC identifier;
            // nothing is returned to the caller.
            nativeSendOverlayResponse(RPC_SPAWN_LOCATION, optionId);
        } catch (UnsatisfiedLinkError e) {
            // Native library not loaded yet: the response is dropped.
        }
    }

    // ─── Native Methods ────────────────────────────────────────────────

    public static native void nativeSendOverlayResponse(int rpcId, int value);
}
