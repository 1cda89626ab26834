package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.game.ui.HypeLockpick;
import com.zalvator.game.ui.HypeServices;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import stubs.signin.GoogleAccounts;

/** Part H's jobs that PartGHTest leaves: quick-slot keys, the PIX recharge, F1 pages, accessory panels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartH2Test {
    private static final String UUID = "0a1b2c3d-0000-4000-8000-000000000001";
    private final Screen s = new Screen();
    private int token, seq;

    @Before
    public void game() throws Exception {
        NativeHost.install();
        s.game();
        s.settle(300);
    }

    @After
    public void close() {
        HypeServices.dismiss();
    }

    private static byte[] b(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static boolean shows(String text) {
        for (String t : Screen.texts()) if (t.contains(text)) return true;
        return false;
    }

    /** Opens a service session whose frames the engine takes, and answers it as the server does. */
    private void open(int service, String json) throws Exception {
        HypeServices.INSTANCE.show(s.top(), service, (v, t, q, a, x, text) -> { token = t; seq = q; return true; });
        s.settle(0);
        s.engine("deliverNpcDialog", service, 0, b(token + "\n" + json.replace("{", "{\"seq\":" + seq + ",")));
    }

    private void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !shows(text); i++) { Thread.sleep(100); s.settle(0); }
    }

    @Test
    public void quickSlotKeysUseTheHotbar() throws Exception {
        s.engine("hudUpdate", 100, 50, 80, 70, 100, 0, 0, 0, 0, 0, 0, 8, false);
        s.engine("inventoryShow", "{\"maxSlots\":30,\"slots\":30,\"items\":[{\"slot\":0,\"id\":\"agua\",\"name\":\"Agua\",\"amount\":3},"
                + "{\"slot\":1,\"id\":\"lockpick\",\"name\":\"Lockpick\",\"amount\":1}],\"hotbar\":[{\"bagSlot\":0},{\"bagSlot\":1}]}");
        s.tap("Fechar inventário");
        Activity game = s.top();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        s.settle(200);
        assertTrue(Screen.texts().toString(), shows("Agua"));
        assertFalse(HypeLockpick.isShowing());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        s.settle(200);
        assertTrue(HypeLockpick.isShowing());
    }

    @Test
    public void rechargeQuotesAPackageAndRefusesAnInvalidCpf() throws Exception {
        Services.up();
        Activity game = s.top();
        GoogleAccounts.pick("r" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(game, GoogleAccounts.current());
        HypeApiClient.CreateResult made = HypeApiClient.create(HypeGoogleAuth.readGoogleId(game), "server-1", DeviceSerial.getHardwareId(game),
                "Pix_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).replaceAll("[0-9]", "x"), "Senha123x", 1, 0, GoogleAccounts.current().getIdToken());
        assertTrue(made.error, made.success);
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":" + made.account.uuid + ",\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":0}");
        s.tap("⊕  Recarregar");
        await("Adicionar ao carrinho");
        assertTrue(Screen.texts().toString(), shows("100 diamantes") && shows("+10 diamantes de bônus"));
        s.tap("Adicionar 100 diamantes ao carrinho");
        s.tap("Abrir carrinho");
        s.tap("Revisar recarga");
        await("Total confirmado");
        assertTrue(Screen.texts().toString(), shows("Gerar PIX"));
        s.tap("Informar CPF do pagador");
        s.type("12345678900");
        s.tap("✓");
        assertTrue(Screen.texts().toString(), shows("CPF inválido · corrigir") && shows("CPF inválido."));
        assertFalse(Screen.find("Confirmar recarga").isEnabled());
    }
}
