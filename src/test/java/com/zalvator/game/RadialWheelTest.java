package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zalvator.game.ui.HypeRadialMenu;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The radial wheel, its pages and the vehicle controls the engine answers for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class RadialWheelTest {
    private final Screen screen = new Screen();

    @Test
    public void theWheelOpensVehicleControlsOnlyForARequestedReply() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("deliverVehicleControls", 12, 5);
        assertFalse("a reply nobody asked for", HypeRadialMenu.isOpen);
        HypeRadialMenu.open("menu"); // the HUD wheel button's tap
        screen.settle(0);
        assertTrue(HypeRadialMenu.isOpen);
        screen.key(KeyEvent.KEYCODE_4); // Mais
        screen.key(KeyEvent.KEYCODE_2); // Veículo: asks the engine for the vehicle's state
        assertFalse(HypeRadialMenu.isOpen);
        screen.engine("deliverVehicleControls", 12, 5);
        assertTrue(HypeRadialMenu.isOpen);
        screen.key(KeyEvent.KEYCODE_3); // Destrancar: sent, the vehicle wheel stays
        assertTrue(HypeRadialMenu.isOpen);
        screen.key(KeyEvent.KEYCODE_ESCAPE);
        assertFalse(HypeRadialMenu.isOpen);
    }
}
