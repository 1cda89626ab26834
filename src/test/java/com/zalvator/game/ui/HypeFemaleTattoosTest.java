package com.zalvator.game.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The skin-atlas backup that body ink captures is read back when the ink is removed. */
public class HypeFemaleTattoosTest {
    @Test
    public void skinBackupOfAnUnreadableAtlasReadsBackAsNone() {
        byte[][] atlas = {new byte[]{1}};
        for (byte[] unreadable : new byte[][]{new byte[0], new byte[300]}) {
            assertTrue(HypeFemaleTattoos.decodeSkinBefore(HypeFemaleTattoos.encodeSkinBefore(unreadable), atlas));
            assertNull(atlas[0]);
        }
    }
}
