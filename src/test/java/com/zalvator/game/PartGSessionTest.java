package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rockstargames.oswrapper.GameThread;
import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.game.ui.MulticharsBridge;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.signin.GoogleAccounts;

/** Part G's connection jobs in a JVM of their own: a character-selection session stays for the process, as it does in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartGSessionTest {
    private final Screen s = new Screen();

    private static boolean shows(String text) {
        for (String t : Screen.texts()) if (t.contains(text)) return true;
        return false;
    }

    @Test
    public void reconnectAsksTheSessionForANewTicket() throws Exception {
        Services.up();
        NativeHost.install();
        Activity game = s.game();
        s.settle(300);
        GoogleAccounts.pick("g" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(game, GoogleAccounts.current());
        String id = HypeGoogleAuth.readGoogleId(game), token = GoogleAccounts.current().getIdToken();
        assertTrue(HypeApiClient.create(id, "server-1", DeviceSerial.getHardwareId(game), "Joao_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).replaceAll("[0-9]", "x"), "Senha123x", 1, 0, token).success);
        // what the lobby's entry leaves behind: a session whose launch ticket the game took
        HypeMulticharsSession.RequestHandle entry = HypeMulticharsSession.beginRequest(game, "server-1");
        assertTrue(HypeMulticharsSession.request(game, token, entry, null).success);
        HypeMulticharsSession.takeTicketForLaunch(entry.epoch);
        assertTrue(GameThread.call(() -> MulticharsBridge.requestStartupTicket(game, 1L)));
        s.engine("deliverConnectionState", 1);
        assertTrue(shows("Reconecte para autenticar sua conta"));
        s.tap("RECONECTAR");
        for (int i = 0; i < 100 && shows("RECONECTANDO"); i++) { Thread.sleep(100); s.settle(0); }
        assertFalse(Screen.texts().toString(), shows("Conexão encerrada"));
    }

}
