package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeAppearanceDescriptor;
import com.zalvator.harness.Screen;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The wardrobe through SAMP, in its own JVM (the appearance screens keep static state): the appearance V2 cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class AppearanceCartTest {
    private final Screen screen = new Screen();

    @Before
    public void game() throws Exception {
        screen.game();
    }

    @Test
    public void ownAppearanceThenBarberCartQuote() throws Exception {
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        byte[] own = HypeAppearanceDescriptor.encode(dir);
        screen.engine("deliverNpcDialog", 241, 0, own);     // op 241: the own appearance, from a V2 server
        screen.settle(1000);
        screen.engine("deliverCharCreator", 3);
        screen.settle(1500);
        screen.tap("Longo");
        screen.tap("Confirmar visual");                     // V2 server: a quote request first
        screen.settle(300);
        assertTrue(Screen.texts().contains("Consultando valores…"));
        screen.engine("deliverNpcDialog", 238, 0, "{\"ok\":1,\"total\":150,\"prices\":{\"hair\":150}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().contains("Cabelo"));
        screen.tap("Sair sem comprar");                     // back to the barber
        screen.settle(1500);
        assertTrue(Screen.texts().contains("BARBEARIA"));
        screen.tap("Médio");
        screen.tap("Confirmar visual");
        screen.settle(5500);                                // no quote in 5 s: saved without one
        assertFalse(Screen.texts().contains("BARBEARIA"));
        assertFalse(Screen.texts().contains("Carrinho"));
    }
}
