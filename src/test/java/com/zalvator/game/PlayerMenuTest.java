/*
 * Opens the player menu and the vehicle menu through deliverInteraction and checks that a tapped
 * action closes its menu. A money gift of zero is the exception: it shows an error and keeps the
 * menu open.
 */
package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player and vehicle menus (deliverInteraction 1/2), in a JVM of their own (the HUD keeps static state). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PlayerMenuTest {
    private final Screen screen = new Screen();

    @Test
    public void aTappedActionClosesTheMenuAndGiveMoneyRefusesZero() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("deliverInteraction", 1, 5, 0, "Joao", 0.5f, 0.5f);
        screen.tap("Dar dinheiro");
        screen.tap("0");
        screen.tap("✓");
        // A refused amount keeps the player menu, so Beijar is still listed; after a gift of 5 it
        // is gone.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Digite um valor maior que zero."));
        assertTrue(Screen.texts().contains("Beijar"));
        screen.tap("Dar dinheiro");
        screen.tap("5");
        screen.tap("✓");
        assertFalse(Screen.texts().contains("Beijar"));
        screen.engine("deliverInteraction", 2, 6, 7, "", 0.5f, 0.5f);
        screen.tap("Carona");
        assertFalse(Screen.texts().contains("Carona"));
    }
}
