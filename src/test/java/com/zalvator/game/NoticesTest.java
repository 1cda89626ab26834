/*
 * Sends tasks, an announcement banner, coordinates and a notice through engine calls, then checks
 * that all of them show at once. A diamond celebration then opens on top. The notice is still on
 * screen after 7 s and gone after 10 s.
 */
package com.zalvator.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Notices, announcements, first steps and coordinates as the engine sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class NoticesTest {
    private final Screen screen = new Screen();

    @Test
    public void aNoticeStaysItsNineSecondsBesideTheOtherCards() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("deliverTasks", 1, "".getBytes(UTF_8));
        // Two task lines give "(Progresso: 1 de 2)" in the asserted texts.
        screen.engine("deliverTasks", 2, "Primeiros passos\n2:Falar com o instrutor\n0:Dirigir".getBytes(UTF_8));
        screen.engine("deliverTasks", 6, ("{\"v\":1,\"type\":\"banner\",\"id\":3,\"epoch\":1,\"category\":2,\"target\":0,"
                + "\"title\":\"Evento\",\"message\":\"Corrida as 20h\",\"sender\":\"Staff\",\"ttl\":8000,\"validFor\":10000}").getBytes(UTF_8));
        // Each coordinate is shown with two decimals and a comma between values, so 1520.5 becomes
        // 1520.50.
        screen.engine("deliverNpcDialog", 171, 0, "1520.5 -1670.2 13.5".getBytes(UTF_8));
        screen.engine("deliverNotify", 1, "Aviso de teste".getBytes(UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(Arrays.asList(
                "Aviso de teste", "Corrida as 20h", "(Progresso: 1 de 2)", "1520.50, -1670.20, 13.50")));
        screen.engine("deliverNpcDialog", 150, 0, "1|500|42".getBytes(UTF_8)); // diamonds won
        assertTrue(com.zalvator.game.ui.HypeDiamondCelebration.isShowing());
        // The notice outlasts 7000 ms even with the celebration up, and by 10000 ms in total it is
        // gone, which bounds its lifetime between the two.
        screen.settle(7000);
        assertTrue(Screen.texts().contains("Aviso de teste"));
        screen.settle(3000);
        assertFalse(Screen.texts().contains("Aviso de teste"));
    }
}
