/*
 * Reads a head-overlay pack checked against a fixed Identity and composes the chosen selections
 * over a base image into the output file.
 */
package com.zalvator.game.ui;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class HypeFemaleHeadOverlayPilot {
    private static final HypeNativeHeadOverlayPack.Identity IDENTITY = new HypeNativeHeadOverlayPack.Identity(
            "female", "900a2b14a118dc93",
            "299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13",
            142284L, "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23",
            "EXPERIMENTAL_FEMALE_NATIVE_SLOT_MOBILE512_V1", 17723080L);
    private HypeFemaleHeadOverlayPilot() { }

    public static void compose(File pack, File base, List<HypeNativeHeadOverlayPack.Selection> selections, File output)
            throws IOException {
        HypeNativeHeadOverlayPack.Bundle bundle = HypeNativeHeadOverlayPack.read(pack, IDENTITY);
        // A null bundle from read becomes an IOException.
        if (bundle == null) throw new IOException("Explicit female head overlay pilot pack missing");
        // The other arguments are fixed constants passed straight to composePinnedBase.
        bundle.composePinnedBase(base, selections, null, -1, output, "70167e82e71c40cd25f68f889d6f985331bf068bc9b2a7da894b6b236b411ce7");
    }
}
