package com.zalvator.game;

import static com.zalvator.harness.Screen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;

import com.rockstargames.oswrapper.GameThread;
import com.zalvator.game.ui.MulticharsBridge;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.signin.GoogleAccounts;

/** The connection jobs in a JVM of their own: a character-selection session stays for the process, as it does in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class SelectionSessionTest {
    private final Screen s = new Screen();

    /** SAMP opened for a new account's entry session, as the lobby's Play opens it. */
    private Activity play() throws Exception {
        Services.up();
        Activity lobby = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleAccounts.pick("g" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(lobby, GoogleAccounts.current());
        String id = HypeGoogleAuth.readGoogleId(lobby), token = GoogleAccounts.current().getIdToken();
        assertTrue(HypeApiClient.create(id, "server-1", DeviceSerial.getHardwareId(lobby), "Joao_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).replaceAll("[0-9]", "x"), "Senha123x", 1, 0, token).success);
        // what the lobby's Play does behind the device check: its connect as the entry session's request
        HypeMulticharsSession.RequestHandle entry = HypeMulticharsSession.beginRequest(lobby, "server-1");
        assertTrue(HypeMulticharsSession.request(lobby, token, entry, null).success);
        Activity game = s.game(entry.epoch);
        s.settle(300);
        return game;
    }

    @Test
    public void enterCoversTheScreenUntilTheEngineTakesTheCharacter() throws Exception {
        play();
        String uuid = "0a1b2c3d-0000-4000-8000-000000000001";
        s.engine("deliverNpcDialog", 240, 0, ("{\"v\":1,\"token\":7,\"seq\":0,\"action\":\"list\",\"data\":{\"characters\":[{\"uuid\":\""
                + uuid + "\",\"name\":\"Joao Silva\",\"registered\":true,\"level\":12}]}}").getBytes(StandardCharsets.UTF_8));
        s.tap("ENTRAR");
        assertTrue(Screen.texts().toString(), shows("Carregando ambiente")); // the hand-off cover, for the engine's epoch 1
        s.engine("deliverNpcDialog", 240, 0, ("{\"v\":1,\"token\":7,\"seq\":1,\"action\":\"enter\",\"data\":{\"uuid\":\"" + uuid + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(uuid, HypeMulticharsSession.characterUuid());
        assertFalse(shows("PERSONAGENS"));
        // the stand-in's world state stays 0, which after the enter reads as the engine gone: the cover lifts
        assertFalse(shows("Carregando ambiente"));
    }

    /** A request without a server key takes the server the player picked, which the pick saved as a number. */
    @Test
    public void aRequestWithoutAServerKeyTakesThePickedServer() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.getSharedPreferences("ServerPrefs", Activity.MODE_PRIVATE).edit().putInt("selected_server_id", 1).commit();
        assertEquals("1", HypeMulticharsSession.beginRequest(a, "").key);
    }

    @Test
    public void reconnectAsksTheSessionForANewTicket() throws Exception {
        Activity game = play();
        assertFalse("SAMP takes the launch ticket", HypeMulticharsSession.pending());
        assertTrue(GameThread.call(() -> MulticharsBridge.requestStartupTicket(game, 1L)));
        s.engine("deliverConnectionState", 1);
        assertTrue(shows("Reconecte para autenticar sua conta"));
        s.tap("RECONECTAR");
        for (int i = 0; i < 100 && shows("RECONECTANDO"); i++) { Thread.sleep(100); s.settle(0); }
        assertFalse(Screen.texts().toString(), shows("Conexão encerrada"));
    }

}
