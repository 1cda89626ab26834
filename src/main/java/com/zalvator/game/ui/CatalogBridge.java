/*
 * Exposes one static native call passing a catalog action and target id.
 */
package com.zalvator.game.ui;

public final class CatalogBridge {
    private CatalogBridge() {}

    // ===== Catálogos (lojas) =====
    public static native void nativeCatalogChoose(int action, int targetId);
}
