/*
 * Holds the inventory action codes and the two native calls the screens use: one reports whether
 * the inventory is open, and one sends an action. Each action carries a code, a string payload and
 * two integers.
 */
package com.zalvator.game.ui;

/**
 * Ponte JNI do inventario para as telas.
 */
public final class InventoryBridge {
    /** Tipos de acao enviados ao motor nativo. */
    public static final int ACTION_USE = 1, ACTION_EQUIP = 2, ACTION_UNEQUIP = 3,
            ACTION_LOAD_AMMO = 4, ACTION_EQUIP_RADIO = 5, ACTION_UNEQUIP_RADIO = 6,
            ACTION_TRASH = 7, ACTION_PICKUP = 8, ACTION_SEND = 9, ACTION_CLOSE = 10,
            ACTION_SPLIT = 11, ACTION_SWAP = 12, ACTION_EQUIP_HOTBAR = 13,
            ACTION_UNEQUIP_HOTBAR = 14, ACTION_STORE_VEHICLE = 16, ACTION_TAKE_VEHICLE = 17,
            ACTION_SELL = 18, ACTION_CANCEL_ROBBERY = 22, ACTION_WEAPON_SKINS = 23,
            ACTION_APPLY_WEAPON_SKIN = 24, ACTION_SHOW_WEAPON = 25, ACTION_OPEN_TRASH = 26;

    private InventoryBridge() {}

    /** Informa ao motor nativo se o inventario esta aberto. */
    public static native void nativeSetInventoryOpen(boolean open);

    /**
     * The payload and the two integer values are passed to native code unchanged, and no result is
     * returned.
     */
    public static native void nativeSendInventoryAction(int actionType, String payload,
                                                        int value1, int value2);
}
