package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.harness.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** Character selection and entry (part G) and the economy (part H), driven through SAMP as the engine does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartGHTest {
    private static final String LIST = "{\"characters\":[{\"uuid\":\"a1\",\"name\":\"Joao Silva\",\"registered\":true,\"level\":12},"
            + "{\"uuid\":\"b2\",\"name\":\"Maria Souza\",\"level\":1,\"slot\":1}]}";
    private final Screen s = new Screen();

    @Before
    public void game() throws Exception {
        NativeHost.install();
        s.game();
        s.settle(300);
    }

    private static byte[] b(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private void op240(int seq, String action, String data) throws Exception {
        s.engine("deliverNpcDialog", 240, 0, b("{\"v\":1,\"token\":7,\"seq\":" + seq + ",\"action\":\"" + action + "\",\"data\":" + data + "}"));
    }

    /** inventoryShow/inventoryUpdate come as a String and a byte[] overload; Screen.engine takes either one. */
    private void inventory(String method, String json) throws Exception {
        try {
            s.engine(method, b(json));
        } catch (IllegalArgumentException wrongOverload) {
            s.engine(method, json);
        }
    }

    private static boolean shows(String text) {
        for (String t : Screen.texts()) if (t.contains(text)) return true;
        return false;
    }

    @Test
    public void pickerListsTheCharactersAndShowsTheServersError() throws Exception {
        op240(0, "list", LIST);
        assertTrue(shows("Joao Silva") && shows("Nível 12") && shows("Maria Souza") && shows("ENTRAR"));
        op240(1, "error", "{\"message\":\"Personagem bloqueado\"}");
        assertTrue(shows("Personagem bloqueado"));
        op240(2, "close", "{}");
        assertFalse(shows("PERSONAGENS"));
    }

    @Test
    public void enterHandsTheChoiceToTheEngine() throws Exception {
        op240(0, "list", LIST);
        s.tap("ENTRAR"); // the engine stand-in takes MulticharsBridge.send
        assertFalse(shows("Não foi possível entrar. Tente novamente."));
    }

    @Test
    public void registerRefusesAnEmptyNameAndShowsTheServersError() throws Exception {
        s.engine("deliverRegister", 1, b(""));
        assertTrue(shows("CRIAR PERSONAGEM") && shows("NACIONALIDADE"));
        s.tap("CONTINUAR");
        assertTrue(shows("Preencha nome e sobrenome"));
        s.engine("deliverRegister", 2, b("Nome ja em uso"));
        assertTrue(shows("Nome ja em uso"));
        s.engine("deliverRegister", 0, b(""));
        assertFalse(shows("CRIAR PERSONAGEM"));
    }

    @Test
    public void spawnDeathBanAndRestartScreens() throws Exception {
        s.engine("deliverSpawnLocation", 1, b("{\"options\":[{\"label\":\"Hospital\",\"desc\":\"Centro\"},{\"label\":\"Casa\",\"locked\":true}]}"));
        assertTrue(shows("SPAWN SELECTOR") && shows("Hospital") && shows("Casa"));
        s.engine("deliverSpawnLocation", 0, b(""));
        assertFalse(shows("SPAWN SELECTOR"));
        s.engine("deliverDeathInfo", 24, 5, b("Bandido_X"), b("Tiro"));
        s.engine("deliverDeath", 1, 30);
        assertTrue(shows("(Tela de morte)"));
        s.engine("deliverDeath", 0, 0);
        assertFalse(shows("(Tela de morte)"));
        s.engine("deliverNpcDialog", 146, 0, b("{\"seconds\":120}"));
        assertTrue(shows("O servidor será reiniciado em 120 segundos"));
        s.engine("showDialog", 9, 0, b("HYPE_BAN"), b("Banimento=Personagem\nMotivo=Cheat\nAdmin=Staff"), b(""), b(""));
        assertTrue(shows("BANIMENTO DE PERSONAGEM") && shows("Cheat") && shows("Staff"));
    }

    @Test
    public void inventoryShowsTheBackpackAndTakesUpdates() throws Exception {
        inventory("inventoryShow", ("{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":3},"
                + "{\"slot\":1,\"id\":\"pao\",\"name\":\"Pao\",\"image\":\"items329/pao.png\",\"amount\":2}],\"hotbar\":[{\"bagSlot\":0}],\"ground\":[{\"id\":\"g1\",\"name\":\"Caixa\",\"amount\":1}]}"));
        assertTrue(shows("MOCHILA") && shows("(Agua, 3 unidades)") && shows("(Pao, 2 unidades)") && shows("1x Caixa") && shows("ATALHOS"));
        inventory("inventoryUpdate", ("{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":1}]}"));
        assertTrue(shows("(Agua, 1 unidades)") || shows("(Agua, 1 unidade)"));
        assertFalse(shows("Pao"));
    }

    @Test
    public void accessoryShopListsItsOffers() throws Exception {
        s.engine("deliverAccPanel", (Object) b("{\"acshop\":1,\"coins\":250,\"items\":[{\"i\":9001,\"p\":120,\"d\":30}]}"));
        assertTrue(shows("Acessório 9001"));
    }
}
