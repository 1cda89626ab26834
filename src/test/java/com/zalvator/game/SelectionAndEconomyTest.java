/*
 * Drives character selection and creation, identity, death, restart, ban and punishment screens,
 * inventory, shops, auction, trade and the F1 menu through SAMP's engine calls, then reads what
 * the screen shows. Outgoing traffic lands in the sent list, either from the picker fixture or
 * from the recorder that open() hands HypeServices. reply() and op240 build the matching server
 * answers. Each test starts on a fresh game activity. The teardown dismisses the long-lived
 * service, shop and identity screens and clears the static fixture.
 */
package com.zalvator.game;

import static com.zalvator.harness.Screen.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeServices;
import com.zalvator.game.ui.MulticharsBridge;
import com.zalvator.harness.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Character selection and entry and the economy, driven through SAMP as the engine does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sign's pixels are drawn for real
public class SelectionAndEconomyTest {
    /**
     * Character a1 is registered at level 12; b2 is at level 1 in slot 1 without the registered
     * flag. The short uuids are swapped for A1 and B2 wherever the sent UUID is checked.
     */
    private static final String LIST = "{\"characters\":[{\"uuid\":\"a1\",\"name\":\"Joao Silva\",\"registered\":true,\"level\":12},"
            + "{\"uuid\":\"b2\",\"name\":\"Maria Souza\",\"level\":1,\"slot\":1}]}";
    private static final String A1 = "0a1b2c3d-0000-4000-8000-000000000001", B2 = "0a1b2c3d-0000-4000-8000-000000000002";
    private final Screen s = new Screen();
    /** What the app hands the engine: picker sends (action, token, seq, uuid) and service frames (service, token, seq, action, value, text). */
    private final List<Object[]> sent = new ArrayList<>();

    /**
     * settle(300) gives the fresh activity 300 ms before each test's first engine call.
     */
    @Before
    public void game() throws Exception {
        s.game();
        s.settle(300);
    }

    @After
    public void close() throws Exception {
        HypeServices.dismiss(); // the screens' objects outlive each test's activity
        com.zalvator.game.ui.HypeShop.dismiss();
        com.zalvator.game.ui.HypeIdentity.dismiss();
        // The fixture field is static, so a recorder left in it would keep feeding this test's
        // list from later tests.
        fixture(null);
    }

    /** The engine's picker channel (MulticharsBridge's Fixture, which only an instrumented build may set) records here. */
    private void fixture(MulticharsBridge.Fixture value) throws Exception {
        // MulticharsBridge.fixture is private and static: reflection opens it, and null as the
        // receiver is what lets set() write a static field.
        java.lang.reflect.Field f = MulticharsBridge.class.getDeclaredField("fixture");
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A service session whose frames go to the recorder; the server's answers come in as the engine delivers them. */
    private void open(int service) {
        // The recorder keeps each frame as six values in argument order and returns true for every
        // one.
        HypeServices.INSTANCE.show(s.top(), service, (v, t, q, a, x, text) -> { sent.add(new Object[]{v, t, q, a, x, text}); return true; });
        s.settle(0);
    }

    private void reply(int op, String json) throws Exception {
        // Answers the latest frame: its token (index 1) prefixes the reply on its own line, and
        // its seq (index 2) is written into the JSON. With token 5 and seq 2, {"view":"f1"}
        // becomes "5", a newline and {"seq":2,"view":"f1"}. replace hits every "{", so nested
        // objects such as trade's you and peer get a seq too.
        Object[] last = sent.get(sent.size() - 1);
        s.engine("deliverNpcDialog", op, 0, b(last[1] + "\n" + json.replace("{", "{\"seq\":" + last[2] + ",")));
    }

    private static byte[] b(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private void op240(int seq, String action, String data) throws Exception {
        // The envelope always carries version 1 and token 7, and the callers step seq themselves.
        s.engine("deliverNpcDialog", 240, 0, b("{\"v\":1,\"token\":7,\"seq\":" + seq + ",\"action\":\"" + action + "\",\"data\":" + data + "}"));
    }

    /** inventoryShow/inventoryUpdate come as a String and a byte[] overload; Screen.engine takes either one. */
    private void inventory(String method, String json) throws Exception {
        try {
            // The byte[] call is tried first, and an IllegalArgumentException from it is the cue
            // to use the String overload instead.
            s.engine(method, b(json));
        } catch (IllegalArgumentException wrongOverload) {
            s.engine(method, json);
        }
    }

    private static boolean drawn(String type) {
        // Walks breadth-first by appending each group's children to the list it is iterating, so
        // the index loop reaches every descendant: one root with two children grows the list from
        // 1 to 3 entries. The match is by simple class name, so a class of that name in any
        // package counts.
        List<android.view.View> all = new ArrayList<>(Screen.roots());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getClass().getSimpleName().equals(type)) return true;
            if (all.get(i) instanceof android.view.ViewGroup) for (int c = 0; c < ((android.view.ViewGroup) all.get(i)).getChildCount(); c++) all.add(((android.view.ViewGroup) all.get(i)).getChildAt(c));
        }
        return false;
    }

    @Test
    public void pickerListsTheCharactersAndShowsTheServersError() throws Exception {
        // seq runs 0, 1, 2 across the list, error and close envelopes.
        op240(0, "list", LIST);
        assertTrue(shows("Joao Silva") && shows("Nível 12") && shows("Maria Souza") && shows("ENTRAR"));
        op240(1, "error", "{\"message\":\"Personagem bloqueado\"}");
        assertTrue(shows("Personagem bloqueado"));
        op240(2, "close", "{}");
        assertFalse(shows("PERSONAGENS"));
    }

    @Test
    public void enterHandsTheChoiceToTheEngineAndANewCharacterGoesToCreation() throws Exception {
        // The fixture takes the place of the engine's picker channel; only send records anything,
        // as type, token, seq and uuid.
        fixture(new MulticharsBridge.Fixture() {
            public boolean send(int type, int token, int seq, String uuid, int x, int y, int z) { sent.add(new Object[]{type, token, seq, uuid}); return true; }
            public void preview(int action, int epoch, String xml, int slot, int model, int hair, int color, int[] parts, int[] tats, int[] fight) {}
            public void close() {}
            public void input(boolean active) {}
        });
        String list = LIST.replace("\"b2\"", "\"" + B2 + "\"").replace("\"a1\"", "\"" + A1 + "\"");
        op240(0, "list", list);
        s.tap("ENTRAR");
        // ENTRAR sends type 2 with the envelope's token 7, seq 1 and A1's full UUID, the first
        // listed character.
        assertArrayEquals(new Object[]{2, 7, 1, A1}, sent.get(0));
        op240(2, "close", "{}");
        assertFalse(shows("PERSONAGENS"));
        // An auto field naming B2 starts creation with no tap: the picker shows the opening
        // message and sends B2 the same way.
        op240(0, "list", list.replace("]}", "],\"auto\":\"" + B2 + "\"}"));
        assertTrue(shows("Abrindo criação de personagem"));
        assertArrayEquals(new Object[]{2, 7, 1, B2}, sent.get(1));
    }

    @Test
    public void aNewCharacterHandedToCreationStaysCoveredUntilTheRegistersGenderIsPrepared() throws Exception {
        op240(0, "list", "{\"characters\":[{\"uuid\":\"" + B2 + "\",\"name\":\"\",\"level\":1}],\"auto\":\"" + B2 + "\"}");
        // handoff_creation hides the picker and puts a view tagged creator-visual-transition over
        // the decor, where it stays until the register screen is up.
        op240(1, "handoff_creation", "{\"uuid\":\"" + B2 + "\"}");
        assertFalse(shows("PERSONAGENS"));
        android.view.View decor = s.top().getWindow().getDecorView();
        assertTrue(decor.findViewWithTag("creator-visual-transition") != null);
        // deliverRegister 1 followed by 3000 ms of settling brings up CRIAR PERSONAGEM and removes
        // the cover.
        s.engine("deliverRegister", 1, b(""));
        s.settle(3000);
        assertTrue(shows("CRIAR PERSONAGEM"));
        assertTrue(decor.findViewWithTag("creator-visual-transition") == null);
    }

    @Test
    public void identityShowsTheContractThenTheCard() throws Exception {
        // Op 93 with 1001 goes out before the document ops 10 and 11, as the shop test sends 1002
        // before op 20.
        s.engine("deliverNpcDialog", 93, 0, b("1001"));
        s.engine("deliverNpcDialog", 10, 0, b("1\nJoao_Silva\n4521\n01/02/1990\nBrasil\n0\n\n\n1"));
        assertTrue(Screen.texts().toString(), shows("Registro Geral"));
        s.engine("deliverNpcDialog", 11, 0, b("1\nJoao_Silva\n4521\n01/02/1990\nBrasil\n1\nJoao\n10/10/2026\n1"));
        // The card shows the name with its underscore turned into a space.
        assertTrue(shows("CARTEIRA DE IDENTIDADE") && shows("Joao Silva") && shows("4521") && shows("Feminino"));
        s.tap("Fechar documento");
        assertFalse(shows("CARTEIRA DE IDENTIDADE"));
    }

    @Test
    public void registerRefusesAnEmptyNameAndShowsTheServersError() throws Exception {
        // Register state 1 opens the form, 2 shows its text as the server's error and 0 closes it;
        // CONTINUAR with an empty name is refused before any of that.
        s.engine("deliverRegister", 1, b(""));
        assertTrue(shows("CRIAR PERSONAGEM") && shows("NACIONALIDADE"));
        s.tap("CONTINUAR");
        assertTrue(shows("Preencha nome e sobrenome"));
        s.engine("deliverRegister", 2, b("Nome ja em uso"));
        assertTrue(shows("Nome ja em uso"));
        s.engine("deliverRegister", 0, b(""));
        assertFalse(shows("CRIAR PERSONAGEM"));
    }

    /** Back to the prepared gender before the other one's preparation ran: the spinner goes with the work it stood for. */
    @Test
    public void registerHidesTheSpinnerWhenThePreparedGenderIsPickedAgain() throws Exception {
        s.engine("deliverRegister", 1, b(""));
        s.settle(7000); // the first gender's render wait ends
        assertTrue(Screen.view("ProgressBar") == null);
        // Both labels are clicked with no settling between them, so the second choice arrives
        // before the first one's queued work has run.
        for (String gender : new String[]{"Feminino", "Masculino"}) { // two taps before the app runs on
            // A label's own view may not be clickable, so the loop climbs parents to the first
            // clickable ancestor and clicks that.
            android.view.View v = Screen.find(gender);
            while (!v.isClickable()) v = (android.view.View) v.getParent();
            v.performClick();
        }
        s.settle(7000);
        assertTrue(Screen.view("ProgressBar") == null);
        s.engine("deliverRegister", 0, b(""));
    }

    @Test
    public void spawnDeathBanAndRestartScreens() throws Exception {
        // A locked option is still listed, and state 0 hides the selector.
        s.engine("deliverSpawnLocation", 1, b("{\"options\":[{\"label\":\"Hospital\",\"desc\":\"Centro\"},{\"label\":\"Casa\",\"locked\":true}]}"));
        assertTrue(shows("SPAWN SELECTOR") && shows("Hospital") && shows("Casa"));
        s.engine("deliverSpawnLocation", 0, b(""));
        assertFalse(shows("SPAWN SELECTOR"));
        // deliverDeathInfo comes before deliverDeath 1, which opens the death screen.
        s.engine("deliverDeathInfo", 24, 5, b("Bandido_X"), b("Tiro"));
        s.engine("deliverDeath", 1, 30);
        assertTrue(shows("(Tela de morte)"));
        s.engine("deliverDeath", 0, 0);
        s.settle(400); // its 240 ms fade-out
        assertFalse(shows("(Tela de morte)"));
        s.engine("deliverNpcDialog", 146, 0, b("{\"seconds\":120}"));
        assertTrue(shows("O servidor será reiniciado em 120 segundos"));
        // With HYPE_BAN, the key=value lines fill the card: Cheat and Staff appear, and the title
        // reads BANIMENTO DE PERSONAGEM.
        s.engine("showDialog", 9, 0, b("HYPE_BAN"), b("Banimento=Personagem\nMotivo=Cheat\nAdmin=Staff"), b(""), b(""));
        assertTrue(shows("BANIMENTO DE PERSONAGEM") && shows("Cheat") && shows("Staff"));
    }

    /** A new countdown after the last one reached zero counts down again, and the card stays. */
    @Test
    public void aRestartNoticeAfterTheCountdownEndedCountsDownAgain() throws Exception {
        s.engine("deliverNpcDialog", 146, 0, b("{\"seconds\":1}"));
        s.settle(1500);
        // 1500 ms is enough for a one-second countdown to reach zero, which shows the
        // restarting-now text.
        assertTrue(shows("O servidor está reiniciando agora"));
        s.engine("deliverNpcDialog", 146, 0, b("{\"seconds\":30}"));
        s.settle(2500);
        // 2500 ms after a fresh 30 the card still counts down but no longer reads 30, so the new
        // countdown runs from the new value.
        assertTrue(Screen.texts().toString(), shows("O servidor será reiniciado em") && !shows("em 30 segundos"));
        s.engine("deliverNpcDialog", 146, 0, b("{\"seconds\":0}"));
    }

    @Test
    public void inventoryShowsTheBackpackAndTakesUpdates() throws Exception {
        inventory("inventoryShow", ("{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":3},"
                + "{\"slot\":1,\"id\":\"pao\",\"name\":\"Pao\",\"image\":\"items329/pao.png\",\"amount\":2}],\"hotbar\":[{\"bagSlot\":0}],\"ground\":[{\"id\":\"g1\",\"name\":\"Caixa\",\"amount\":1}]}"));
        assertTrue(shows("MOCHILA") && shows("(Agua, 3 unidades)") && shows("(Pao, 2 unidades)") && shows("1x Caixa") && shows("ATALHOS"));
        // The update holds only Agua at 1 and Pao disappears, so an update replaces the whole bag
        // rather than merging into it; singular or plural wording for one unit both pass.
        inventory("inventoryUpdate", ("{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":1}]}"));
        assertTrue(shows("(Agua, 1 unidades)") || shows("(Agua, 1 unidade)"));
        assertFalse(shows("Pao"));
    }

    @Test
    public void inventoryAmountStaysWithinAShrunkenStack() throws Exception {
        String agua = "{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":3}]}";
        inventory("inventoryShow", agua);
        s.tap("Agua, 3 unidades");
        // The amount starts at 1 (one "+" in the sale test gives 2), so two taps reach 3, the
        // whole stack; the update then cuts the stack to 1, and the chosen amount follows it down.
        s.tap("+");
        s.tap("+");
        assertEquals("3", amount());
        inventory("inventoryUpdate", agua.replace("\"amount\":3", "\"amount\":1"));
        assertEquals("1", amount());
    }

    /** The chosen amount, shown between the action bar's "-" and "+". */
    private static String amount() {
        // Needs a visible "+" whose previous sibling is the amount's TextView; otherwise the
        // lookup or the cast fails.
        android.view.View plus = Screen.find("+");
        android.view.ViewGroup bar = (android.view.ViewGroup) plus.getParent();
        return ((android.widget.TextView) bar.getChildAt(bar.indexOfChild(plus) - 1)).getText().toString();
    }

    @Test
    public void inventorySellsAtTheFixedPriceAndShowsAWeaponToANearbyPlayer() throws Exception {
        inventory("inventoryShow", "{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"amount\":3,\"price\":50},"
                + "{\"slot\":1,\"id\":\"pistola\",\"name\":\"Pistola\",\"amount\":1,\"weapon\":true,\"serial\":\"AB123\"}],\"nearby\":[{\"id\":4,\"name\":\"Maria_Souza\"}]}");
        s.tap("Agua, 3 unidades");
        s.tap("+");
        s.tap("Vender");
        // Two units at price 50 give 100,00, written with a decimal comma.
        assertTrue(Screen.texts().toString(), shows("Vender 2 × Agua") && shows("100,00 (dinheiro limpo)"));
        s.tap("Maria_Souza (4)");
        // Choosing a nearby player turns the sale into an offer to that player, who has to accept
        // it.
        assertTrue(Screen.texts().toString(), shows("Oferecer 2 × Agua para Maria_Souza (ID 4) por R$") && shows("Ele precisa aceitar."));
        s.tap("Enviar oferta");
        assertFalse(shows("Oferecer"));
        s.tap("Pistola, 1 unidades");
        // A weapon item has no Vender action.
        assertFalse(shows("Vender"));
        s.tap("Mostrar arma");
        s.tap("Maria_Souza (4)");
        assertTrue(Screen.texts().toString(), shows("Mostrar os dados de Pistola para Maria_Souza?"));
        s.tap("Mostrar para alguém próximo");
        assertFalse(shows("Mostrar os dados"));
    }

    @Test
    public void accessoryShopAndPanel() throws Exception {
        // Item 9001 is listed under a generic name built from its id; the next payload, without
        // acshop, shows the owned list instead.
        s.engine("deliverAccPanel", (Object) b("{\"acshop\":1,\"coins\":250,\"items\":[{\"i\":9001,\"p\":120,\"d\":30}]}"));
        assertTrue(shows("Acessório 9001"));
        s.engine("deliverAccPanel", (Object) b("{\"coins\":250,\"vip\":0,\"max\":10,\"now\":1,\"eq\":[0,0,0],\"own\":[{\"i\":1,\"m\":9001,\"e\":0,\"d\":30}]}"));
        assertTrue(Screen.texts().toString(), shows("Equipados"));
    }

    @Test
    public void accessoryShopAsksAgainBeforeBuyingTheSameItemAgain() throws Exception {
        s.engine("deliverAccPanel", (Object) b("{\"acshop\":1,\"coins\":250,\"items\":[{\"i\":9001,\"p\":120,\"d\":30}]}"));
        // The first tap only asks, quoting the 120 from the item's p field as the price.
        s.tap("Acessório 9001");
        assertTrue(Screen.texts().toString(), shows("Toque de novo em Acessório 9001 para comprar por 120 diamantes."));
        s.tap("Acessório 9001");
        assertTrue(Screen.texts().toString(), shows("Compra de Acessório 9001 enviada."));
        s.tap("Acessório 9001"); // a further tap asks again instead of buying again
        assertTrue(Screen.texts().toString(), shows("Toque de novo em Acessório 9001 para comprar por 120 diamantes."));
    }

    @Test
    public void punishmentShowsTheWarningCountAndTakesTheConfirmation() throws Exception {
        // Avisos=2/3 is shown as "2/3 · 3º aviso", and the card closes after the typed Entendido
        // is confirmed.
        s.engine("showDialog", 9, 0, b("HYPE_PUNISH"), b("Tipo=Aviso\nAvisos=2/3\nMotivo=Anti-RP\nAplicado por=Staff"), b(""), b(""));
        assertTrue(Screen.texts().toString(), shows("2/3 · 3º aviso") && shows("Anti-RP") && shows("Staff"));
        s.type("Entendido");
        s.tap("Confirmar");
        assertFalse(shows("PUNIÇÃO NA SUA CONTA"));
    }

    @Test
    public void npcShopRefusesMoreThanTheMoneyInHand() throws Exception {
        s.engine("deliverNpcDialog", 93, 0, b("1002"));
        s.engine("deliverNpcDialog", 20, 0, b("1\n{\"version\":1,\"title\":\"Mercado\",\"balance\":100,\"bank\":0,\"seq\":0,\"items\":["
                + "{\"id\":1,\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"price\":50,\"stock\":10,\"limit\":5},"
                + "{\"id\":2,\"name\":\"Radio\",\"image\":\"items329/radio.png\",\"price\":500,\"stock\":3,\"limit\":1}]}"));
        assertTrue(Screen.texts().toString(), shows("MERCADO") && shows("Radio"));
        s.tap("Radio");
        s.tap("COMPRAR");
        // Radio costs 500 against a balance of 100, so the purchase is refused with the money
        // message.
        assertTrue(Screen.texts().toString(), shows("Dinheiro insuficiente em mãos."));
    }

    @Test
    public void auctionRefusesAPriceUnderTheMinimumAndSignsAreDrawn() throws Exception {
        // open(210) sends the session's first frame, so sent already holds one entry when the
        // auction view arrives.
        open(210);
        reply(210, "{\"view\":\"auctionList\",\"slot\":3,\"owned\":55,\"reference\":90000,\"minimum\":45000,\"hourly\":100,\"plate\":\"ABC1D23\",\"model\":411}");
        s.type("100");
        s.tap("ANUNCIAR VEÍCULO");
        assertTrue(Screen.texts().toString(), shows("Valor mínimo"));
        // A price of 100 is under the minimum of 45000, so nothing goes out and sent keeps its
        // single entry.
        assertEquals(1, sent.size());
        s.type("50000");
        s.tap("ANUNCIAR VEÍCULO");
        // 50000 clears 45000 and goes out as the frame's text field, index 5.
        assertEquals("50000", sent.get(1)[5]);
        int[] sign = (int[]) s.engine("renderAuctionSign", (Object) b("VENDE-SE\nR$ 50.000"));
        assertEquals(256 * 256, sign.length);
        // 12 * 256 + 128 is 3200: row 12, column 128 when the array is read as rows of 256.
        assertEquals(0xFFC43D3D, sign[12 * 256 + 128]);
    }

    @Test
    public void tradeShowsBothOffers() throws Exception {
        open(100);
        reply(100, "{\"view\":\"trade\",\"you\":{\"items\":[],\"cleanCash\":0,\"dirtyCash\":0,\"confirmed\":false},"
                + "\"peer\":{\"items\":[{\"slot\":0,\"offerSlot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":2}],\"cleanCash\":50,\"dirtyCash\":0,\"confirmed\":true},"
                + "\"bag\":[{\"slot\":4,\"id\":\"pao\",\"name\":\"Pao\",\"image\":\"items329/pao.png\",\"amount\":3}],\"maxSlots\":30,\"cleanAvail\":500,\"dirtyAvail\":0,\"peerId\":4,\"peerName\":\"Maria_Souza\"}");
        // The peer is shown as its peerId in brackets followed by peerName with the underscore
        // turned into a space.
        assertTrue(Screen.texts().toString(), shows("PROPOSTA DE TROCA") && shows("[4] Maria Souza"));
    }

    @Test
    public void f1MenuOpensItsPages() throws Exception {
        open(180);
        reply(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + A1 + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        assertTrue(Screen.texts().toString(), shows("Meu Personagem") && shows("Joao_Silva"));
        s.tap("Caixas");
        Object[] page = sent.get(sent.size() - 1);
        // Indexes 3 and 4 are the frame's action and value: tapping Caixas sends action 1 with
        // value 18.
        assertEquals(1, page[3]);
        assertEquals(18, page[4]);
    }

    @Test
    public void inventoryItemActionsAndCraft() throws Exception {
        inventory("inventoryShow", "{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"image\":\"items329/agua.png\",\"amount\":3}]}");
        s.tap("Agua, 3 unidades");
        assertTrue(Screen.texts().toString(), shows("Usar") && shows("Dropar") && shows("Dividir"));
        s.tap("Fabricação");
        s.engine("deliverNpcDialog", 78, 0, b("{\"enabled\":1,\"recipes\":[{\"id\":1,\"item\":12,\"qty\":1,\"max\":5,\"can\":2,\"grid\":[10,2]}],"
                + "\"items\":{\"12\":[\"Lockpick\",\"items329/lockpick.png\",0],\"10\":[\"Ferro\",\"items329/ferro.png\",4]}}"));
        // Recipe item 12 takes its name from the items map under key "12", followed by two spaces
        // and its qty.
        assertTrue(Screen.texts().toString(), shows("Lockpick  x1"));
    }

    @Test
    public void weaponRecordDiamondsAndWorkBonus() throws Exception {
        s.engine("deliverGarageMenu", (Object) b("{\"kind\":\"workBonus\",\"rate\":20,\"admin\":0}"));
        // A rate of 20 is shown as "2 vezes".
        assertTrue(Screen.texts().toString(), shows("Bônus nos empregos: 2 vezes"));
        s.engine("deliverNpcDialog", 77, 0, b("{\"weapon\":true,\"serial\":\"AB123\",\"legal\":true,\"registeredAccount\":12,\"durability\":80,\"ammo\":30,\"name\":\"Pistola\"}"));
        assertTrue(Screen.texts().toString(), shows("AB123"));
        s.engine("deliverNpcDialog", 77, 0, b("{\"weapon\":true,\"name\":\"Faca\"}"));   // no serial yet: registration pending
        assertTrue(Screen.texts().toString(), shows("Cadastro pendente"));
        s.engine("deliverNpcDialog", 150, 0, b("1|500|42"));
        // drawn() finds DiamondCelebrationView by its simple name anywhere under the root views.
        assertTrue(drawn("DiamondCelebrationView"));
    }
}
