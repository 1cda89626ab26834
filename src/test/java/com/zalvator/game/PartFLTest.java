package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.harness.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Parts F and L through SAMP: the creator step by step, and deliverCharCreator / deliverClothingShop routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartFLTest {
    private final Screen screen = new Screen();

    @Before
    public void game() throws Exception {
        com.rockstargames.oswrapper.NativeHost.install();
        screen.game();
    }

    @Test
    public void createCharacterStepByStep() throws Exception {
        screen.engine("deliverCharCreator", 2);
        screen.settle(500);
        assertTrue(Screen.texts().contains("DNA"));
        String[] steps = {"ROSTO", "MAQUIAGEM", "CABELO", "PELE"};
        for (String step : steps) {
            screen.tap("CONTINUAR");
            screen.settle(300);
            assertTrue(step, Screen.texts().contains(step));
        }
        assertFalse(Screen.texts().contains("CONTINUAR"));
        screen.tap("CRIAR PERSONAGEM");
        screen.settle(1000);
        // the engine took the descriptor: creation concludes and the creator closes
        assertFalse(Screen.texts().contains("CRIAR PERSONAGEM"));
        assertFalse(Screen.texts().contains("PELE"));
    }

    @Test
    public void kindsOpenTheirScreensAndZeroCloses() throws Exception {
        Object[][] kinds = {{3, "BARBEARIA"}, {4, "ESTÚDIO DE TATUAGEM"}, {5, "LOJA DE ROUPAS"}, {8, "CIRURGIA"}};
        for (Object[] k : kinds) {
            screen.engine("deliverCharCreator", k[0]);
            screen.settle(500);
            assertTrue((String) k[1], Screen.texts().contains((String) k[1]));
            screen.engine("deliverCharCreator", 0);
            screen.settle(300);
            assertFalse((String) k[1], Screen.texts().contains((String) k[1]));
        }
        screen.engine("deliverClothingShop", 1);
        screen.settle(300);
        assertTrue(Screen.texts().contains("Roupas"));
        screen.engine("deliverClothingShop", 0);
        screen.settle(300);
        assertFalse(Screen.texts().contains("Roupas"));
    }
}
