/*
 * Brings up the game and its HUD, then uses the engine's deliverTasks calls to switch objectives
 * on and deliver one task twice at the same revision, and checks that the card keeps only the
 * first title before the task list is opened and closed again.
 */
package com.zalvator.game;

import static org.junit.Assert.assertTrue;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The HUD's activity objectives card, alone in its JVM: the card stays with the first game activity of a process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class ActivityCardTest {

    private final Screen screen = new Screen();

    @Test
    public void activityCardShowsTheTaskIgnoresAStaleRevisionAndOpensTheList() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("deliverTasks", 1, new byte[0]); // the server turns the objectives on
        screen.engine("deliverTasks", 5, "{\"v\":1,\"session\":\"s1\"}".getBytes(StandardCharsets.UTF_8));
        // Template with the title as %s; both deliveries below are rev 1 of task 7, so only the
        // title differs between them.
        String task = "{\"v\":1,\"session\":\"s1\",\"id\":7,\"rev\":1,\"title\":\"%s\",\"instruction\":\"Leve a caixa\",\"done\":1,\"total\":2,\"status\":\"active\","
                + "\"steps\":[{\"text\":\"Pegue a caixa\",\"state\":2},{\"text\":\"Leve a caixa\",\"state\":1}]}";
        screen.engine("deliverTasks", 3, String.format(task, "Entrega").getBytes(StandardCharsets.UTF_8));
        screen.engine("deliverTasks", 3, String.format(task, "Outra").getBytes(StandardCharsets.UTF_8)); // the same revision again
        // The card shows the first title upper-cased after "◇  ", and the second title never
        // replaces it; the text list doubles as the failure message.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("◇  ENTREGA") && !Screen.texts().contains("◇  OUTRA"));
        screen.tap("▤  LISTA DE TAREFAS");
        // The list names the second step, the one with state 1, as "Leve a caixa. Atual".
        assertTrue(Screen.texts().toString(), Screen.texts().contains("TAREFA ATUAL") && Screen.find("Leve a caixa. Atual") != null);
        screen.tap("FECHAR");
        assertTrue(Screen.find("TAREFA ATUAL") == null);
    }
}
