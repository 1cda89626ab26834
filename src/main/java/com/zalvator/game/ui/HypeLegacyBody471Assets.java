/*
 * Holds one fixed asset-set identifier string for the legacy body assets.
 */
package com.zalvator.game.ui;

final class HypeLegacyBody471Assets {
    static final String ASSET_SET = "e24db2a417b7b5e0";

    private HypeLegacyBody471Assets() {}
}
