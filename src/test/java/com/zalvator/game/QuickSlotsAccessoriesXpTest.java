/*
 * Checks quick-slot keys, accessory panels and XP cards through engine calls on a fresh game
 * activity set up before each test. deliverAccPanel acts on its JSON keys: studio hides or
 * restores "(Vida)", lista opens the accessory list and adm opens the grant panel. XP cards come
 * through deliverGarageMenu, and a replayed card is dropped.
 */
package com.zalvator.game;

import static com.zalvator.harness.Screen.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zalvator.game.ui.HypeLockpick;
import com.zalvator.harness.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The economy's jobs that SelectionAndEconomyTest leaves: quick-slot keys, accessory panels, XP cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class QuickSlotsAccessoriesXpTest {
    private final Screen s = new Screen();

    /**
     * settle(300) gives the new game activity 300 ms before each test's first step.
     */
    @Before
    public void game() throws Exception {
        s.game();
        s.settle(300);
    }

    private static byte[] b(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void quickSlotKeysUseTheHotbar() throws Exception {
        s.hudUpdate();
        s.engine("inventoryShow", "{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"amount\":3},"
                + "{\"slot\":1,\"id\":\"lockpick\",\"name\":\"Lockpick\",\"amount\":1}],\"hotbar\":[{\"bagSlot\":0},{\"bagSlot\":1}]}");
        s.tap("Fechar inventário");
        // Key 1 uses hotbar entry 0 (bag slot 0, Agua) and key 2 uses entry 1 (the lockpick), so
        // the keys count the hotbar from one.
        s.key(KeyEvent.KEYCODE_1);
        s.settle(200);
        assertTrue(Screen.texts().toString(), shows("Agua"));
        assertFalse(HypeLockpick.isShowing());
        s.key(KeyEvent.KEYCODE_2);
        s.settle(200);
        assertTrue(HypeLockpick.isShowing());
    }

    @Test
    public void accessoryListGrantAndStudio() throws Exception {
        s.hudUpdate();
        // studio 1 removes "(Vida)" from the screen and studio 0 brings it back.
        s.engine("deliverAccPanel", (Object) b("{\"studio\":1}"));
        assertFalse(shows("(Vida)"));
        s.engine("deliverAccPanel", (Object) b("{\"studio\":0}"));
        assertTrue(shows("(Vida)"));
        s.engine("deliverAccPanel", (Object) b("{\"lista\":1}"));
        assertTrue(Screen.texts().toString(), shows("ACESSORIOS") && shows("Nenhum selecionado"));
        s.tap("Boné preto");
        assertTrue(Screen.texts().toString(), shows("Cabeça - #2001") && shows("EQUIPAR"));
        // The grant panel lists player 12 with its id, and Escolher makes that player the
        // recipient shown under "Para:".
        s.engine("deliverAccPanel", (Object) b("{\"adm\":1,\"page\":0,\"total\":1,\"search\":-1,\"p\":[{\"i\":12,\"n\":\"Joao_Silva\"}]}"));
        assertTrue(shows("DAR ACESSÓRIOS") && shows("Joao_Silva  ·  id 12"));
        s.tap("Escolher");
        assertTrue(Screen.texts().toString(), shows("Para: Joao_Silva  (id 12)") && shows("Dar (permanente)"));
    }

    @Test
    public void accessoryListShowsAgainOnANewGameActivity() throws Exception {
        s.hudUpdate();
        s.engine("deliverAccPanel", (Object) b("{\"lista\":1}"));
        assertTrue(Screen.texts().toString(), shows("ACESSORIOS"));
        // A second game() replaces the activity; the list has to open again on the new one, and
        // close has to dismiss it.
        s.game(); // a new game activity, as after a rotation
        s.settle(300);
        s.hudUpdate();
        s.engine("deliverAccPanel", (Object) b("{\"lista\":1}"));
        assertTrue(Screen.texts().toString(), shows("ACESSORIOS") && shows("Boné preto"));
        s.tap("close");
        assertFalse(shows("ACESSORIOS"));
    }

    @Test
    public void xpCardShowsAGainAndDropsAReplayedOne() throws Exception {
        // The replay below differs only in its label and is still dropped, so the rest of the
        // payload, not the label, marks a card as already seen.
        String xp = "{\"kind\":\"xp\",\"account\":12,\"session\":1,\"seq\":1,\"scope\":1,\"entity\":5,\"level\":3,\"oldLevel\":2,\"gain\":500,\"total\":1500,\"base\":1000,\"next\":2000,\"label\":\"Pescador\"}";
        s.engine("deliverGarageMenu", (Object) b(xp));
        s.settle(500);
        assertTrue(Screen.texts().toString(), shows("NÍVEL 3 ALCANÇADO") && shows("+500 XP") && shows("Pescador"));
        // Ten seconds later the card is gone, so its display time is shorter than that.
        s.settle(10_000);
        assertFalse(shows("Pescador"));
        s.engine("deliverGarageMenu", (Object) b(xp.replace("Pescador", "Minerador")));
        s.settle(500);
        assertFalse(shows("Minerador"));
    }
}
