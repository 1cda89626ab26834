/*
 * Declares native entry points to start an NPC interaction and to submit a chosen dialog option by
 * ID.
 */
package com.zalvator.game.ui;

/**
 * Entradas nativas para interagir com NPCs e escolher opções do diálogo.
 */
public final class NpcDialogBridge {
    private NpcDialogBridge() {}

    public static native void nativeNpcInteract(int npcId);

    public static native void nativeNpcChoose(int npcId, int optionId);
}
