package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.game.ui.HypeServices;
import com.zalvator.harness.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** World jobs (part I) through SAMP: a service session's frames go out to a recorder; the server's answers come in as the engine delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartIJTest {

    private final Screen screen = new Screen();
    /** Frames sent: service, token, seq, action, value, text. */
    private final List<Object[]> sent = new ArrayList<>();

    @After
    public void close() {
        HypeServices.dismiss(); // the services objects outlive each test's activity
        com.zalvator.game.ui.HypeFuel.dismiss();
    }

    private void open(int service) throws Exception {
        NativeHost.install();
        screen.game();
        HypeServices.INSTANCE.show(screen.top(), service, (s, t, q, a, v, x) -> { sent.add(new Object[]{s, t, q, a, v, x}); return true; });
        screen.settle(0);
    }

    /** The server's answer to the last frame: op, the session's token, then json with that frame's seq. */
    private void reply(int op, String json) throws Exception {
        Object[] last = sent.get(sent.size() - 1);
        String body = last[1] + "\n" + json.replace("{", "{\"seq\":" + last[2] + ",").replace(",}", "}");
        screen.engine("deliverNpcDialog", op, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bankPinOpensTheAccountAndAShortPinIsRefused() throws Exception {
        open(30);
        reply(30, "{\"view\":\"bankPin\"}");
        screen.tap("1"); screen.tap("2"); screen.tap("3");
        screen.tap("Entrar");
        assertTrue(Screen.texts().contains("Digite de 4 a 8 números."));
        assertEquals(1, sent.size());
        screen.tap("4");
        screen.tap("Entrar");
        Object[] pin = sent.get(1);
        assertEquals(1, pin[3]);
        assertEquals("1234", pin[5]);
        reply(30, "{\"view\":\"bank\",\"account\":7,\"name\":\"Joao_Silva\",\"balance\":5000,\"history\":[]}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Saldo disponível"));
    }

    @Test
    public void garageTakesOutAndStoresAVehicle() throws Exception {
        open(90);
        String cars = "\"view\":\"garage\",\"garage\":\"Garagem Central\",\"garageStorage\":true,\"cars\":[{\"model\":411,\"name\":\"Infernus\"}],";
        reply(90, "{" + cars + "\"owned\":[{\"id\":5,\"model\":411,\"plate\":\"ABC1D23\"}]}");
        screen.tap("Retirar");
        screen.tap("Confirmar Retirar");
        Object[] out = sent.get(sent.size() - 1);
        assertEquals(4, out[3]);
        assertEquals(5, out[4]);
        reply(90, "{" + cars + "\"owned\":[{\"id\":5,\"model\":411,\"plate\":\"ABC1D23\",\"active\":true}]}");
        screen.tap("Guardar");
        screen.tap("Confirmar Guardar");
        assertEquals(5, sent.get(sent.size() - 1)[3]);
    }

    /** Fuel's answers carry token and seq as "t" and "seq" in the JSON. */
    private void fuel(String json) throws Exception {
        Object[] last = sent.get(sent.size() - 1);
        String body = "{\"t\":" + last[1] + ",\"seq\":" + last[2] + ",\"price\":8,\"balance\":1000," + json + "}";
        screen.engine("deliverNpcDialog", 120, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fuelTakesTheHoseConnectsAndFillsTheTank() throws Exception {
        open(120);
        fuel("\"fuel\":40");
        screen.tap("Pegar mangueira");
        fuel("\"fuel\":40,\"pump\":2");
        screen.tap("Conectar ao carro");
        assertEquals(2, sent.get(sent.size() - 1)[3]);
        fuel("\"fuel\":40,\"pump\":2,\"vehicle\":411");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Tanque: 40.0 / 100 L • R$ 8/L\nSaldo: R$ 1000"));
        screen.tap("Completar tanque");
        assertEquals(4, sent.get(sent.size() - 1)[3]);
    }

    @Test
    public void orgTabletListsMembersAndOpensTheMdtThroughOps130To131() throws Exception {
        open(70);
        reply(130, "{\"view\":\"org\",\"kind\":1,\"name\":\"Policia Militar\",\"online\":1,\"count\":1,\"members\":[{\"n\":\"Joao_Silva\",\"r\":1,\"o\":1}]}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Joao Silva"));
        screen.tap("Registros");
        assertEquals(1, sent.get(sent.size() - 1)[3]);
        assertEquals(1, sent.get(sent.size() - 1)[4]);
        reply(131, "{\"message\":\"Sem permissão\"}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Sem permissão"));
    }

    @Test
    public void dispatchCardFromPhonePushShowsAndCloses() throws Exception {
        NativeHost.install();
        screen.game();
        SAMP game = (SAMP) screen.top(); // phonePush has a String and a byte[] form: the String one, on the engine's thread
        com.rockstargames.oswrapper.GameThread.call(() -> { game.phonePush("{\"action\":\"dispatch\",\"code\":\"QTH\",\"title\":\"Roubo\",\"zone\":\"Centro\",\"message\":\"Suspeito armado\"}"); return null; });
        screen.settle(200);
        assertTrue(Screen.texts().toString(), Screen.texts().contains("QTH · Roubo"));
        assertTrue(Screen.texts().contains("Centro\nSuspeito armado"));
        screen.tap("Fechar aviso");
        screen.settle(400);
        assertTrue(Screen.texts().toString(), !Screen.texts().contains("QTH · Roubo"));
    }

    @Test
    public void accountInspectorOp145ShowsTheAccountWithItsTabs() throws Exception {
        NativeHost.install();
        screen.game();
        screen.engine("deliverNpcDialog", 145, 0, "{\"id\":12,\"name\":\"Joao_Silva\",\"email\":\"joao@example.com\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Joao Silva") != null);
        assertTrue(Screen.texts().contains("joao@example.com"));
        screen.tap("Garagem");
        assertTrue(Screen.texts().toString(), Screen.find("Mochila") != null);
    }
}
