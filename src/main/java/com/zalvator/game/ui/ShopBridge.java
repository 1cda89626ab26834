/*
 * Forwards a shop request as one native call.
 */
package com.zalvator.game.ui;

/**
 * Ponte Java para a loja.
 */
public final class ShopBridge {
    private ShopBridge() {}

    public static native boolean send(int shopId, int type, int v0, int v1, int v2, int v3);
}
