/*
 * Drives the appearance and wardrobe screens of the SAMP game activity under Robolectric. The game
 * is started before every test, and each test then feeds engine callbacks (deliverCharCreator,
 * deliverClothingShop, deliverNpcDialog) and taps labels. It checks either the visible texts or
 * the files the screens write under the app's appearance-test folder. style() reads the
 * face-style.json that an applied look ends up in, and cartFrame builds service 230 quotes that
 * begin with the live session token. Each engine call is followed by a settle before anything is
 * read from the screen or the folder.
 */
package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeAppearanceDescriptor;
import com.zalvator.game.ui.HypeDeviceTier;
import com.rockstargames.oswrapper.GameThread;
import com.zalvator.game.ui.HypeRemoteAppearance;
import com.zalvator.game.ui.HypeServices;
import com.zalvator.game.ui.HypeVisualProfile340;
import com.zalvator.harness.Screen;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Appearance and wardrobe through SAMP: the tattoo shop and the retail store over their shipped catalogs, the service 230 cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class WardrobeShopsTest {
    /**
     * JUnit 4 builds a fresh test instance per method, so each test gets its own harness.
     */
    private final Screen screen = new Screen();

    /**
     * Every test starts with the game up and only pushes events from there.
     */
    @Before
    public void game() throws Exception {
        screen.game();
    }

    private String style() throws Exception {
        File f = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test/face-style.json");
        // A missing file gives an empty string, so the later contains check fails as an assertion
        // instead of throwing.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void tattooShopRegionsToggleAndApply() throws Exception {
        // Creator mode 4 opens the tattoo shop on its chest region, which lists two tattoos.
        screen.engine("deliverCharCreator", 4);
        screen.settle(1500);
        assertTrue(Screen.texts().contains("Rosa"));                 // chest, the opening region
        assertTrue(Screen.texts().contains("2 tatuagens"));
        // The arms region holds one tattoo, "Tribal", which is worn.
        screen.tap("Braços");
        screen.tap("Tribal");
        assertTrue(Screen.texts().contains("1 tatuagem"));
        // Tapping the worn tattoo's remove button leaves the region empty and with no selection,
        // as the next two checks show.
        screen.tap("Remover");                                     // toggles the worn one off
        assertTrue(Screen.texts().contains("Nenhuma tatuagem"));
        assertTrue(Screen.texts().contains("Selecione uma tatuagem"));
        screen.tap("Estrela");
        // Applying closes the shop, so its button is gone, and the chosen tattoo's id lands in the
        // descriptor's tattoo list in face-style.json.
        screen.tap("Aplicar tatuagens");
        screen.settle(1500);
        assertFalse(Screen.texts().contains("Aplicar tatuagens"));
        assertTrue(style().contains("a00000000000000000000004"));  // the descriptor's tattoo list
    }

    @Test
    public void retailStorePicksAPieceAndBuys() throws Exception {
        // Creator mode 5 is the retail store.
        screen.engine("deliverCharCreator", 5);
        screen.settle(1500);
        assertTrue(Screen.texts().contains("Camiseta básica"));
        assertTrue(Screen.texts().contains("Selecione uma peça"));
        screen.tap("Camiseta básica");
        assertTrue(Screen.texts().contains("1 peça selecionada"));
        assertTrue(Screen.texts().contains("Consultar valor"));     // no server price yet
        // Buying the one selected piece closes the store and writes its wardrobe id into
        // face-style.json.
        screen.tap("Comprar look");
        screen.settle(1500);
        assertFalse(Screen.texts().contains("Comprar look"));
        assertTrue(style().contains("bigs_m_tshirt_2_004"));
    }

    /** A service 230 frame: it echoes the sequence of the last request; the revision counts the quotes. */
    private void cartFrame(int seq, int revision, long cash) throws Exception {
        // The quote has 35 fields (34 "0," plus a closing 0) and one row, key 27, priced 150, with
        // a total of 150. The cash argument decides the balance message: 100 is below 150 and
        // shows "Saldo insuficiente.", while 1000 does not.
        String quote = "{\"view\":\"appearance\",\"mode\":5,\"seq\":" + seq + ",\"revision\":" + revision + ",\"cash\":" + cash
                + ",\"total\":150,\"fields\":[" + "0,".repeat(34) + "0],\"rows\":[{\"key\":27,\"label\":\"Camiseta\",\"price\":150}]}";
        // The frame is the current session token, a newline, then the JSON, so the cart takes it
        // as an answer to its own session.
        String frame = HypeServices.INSTANCE.getToken$app_siteRelease() + "\n" + quote;
        screen.engine("deliverNpcDialog", 230, 0, frame.getBytes(StandardCharsets.UTF_8));
        screen.settle(300);
    }

    @Test
    public void clothingShopCartV1RowsBalanceAndBuy() throws Exception {
        screen.engine("deliverClothingShop", 1);
        screen.settle(300);
        // Op 93 with the body "230" starts the cart session, which waits on "Consultando valores…"
        // until a quote arrives.
        screen.engine("deliverNpcDialog", 93, 0, "230".getBytes(StandardCharsets.UTF_8));   // the cart session
        screen.settle(300);
        assertTrue(Screen.texts().contains("Consultando valores…"));
        cartFrame(1, 1, 100);
        assertTrue(Screen.texts().contains("Camiseta"));
        assertTrue(Screen.texts().contains("Saldo insuficiente."));   // cash below the total
        // Same seq 1 with a higher revision: a pushed update to the same request replaces the
        // first quote and lifts the balance warning.
        cartFrame(1, 2, 1000);          // a push for the same request
        assertFalse(Screen.texts().contains("Saldo insuficiente."));
        screen.tap("Comprar");
        assertTrue(Screen.texts().contains("Confirmando…"));
        // Seq 2 answers the purchase, which was the session's second request. Only after that does
        // leaving close both the cart and the shop.
        cartFrame(2, 3, 1000);                                    // the purchase answered: leaving closes the shop
        screen.tap("Sair sem comprar");
        assertFalse(Screen.texts().contains("Carrinho"));
        assertFalse(Screen.texts().contains("Roupas"));
    }

    @Test
    public void hairFitTableFitsTheChosenHair() throws Exception {
        // FNV-1a 32-bit, with offset basis 0x811c9dc5 and prime 0x01000193, over
        // "hair:hair_longo". Java int overflow wraps just as the 32-bit hash needs.
        int hash = 0x811c9dc5;                                      // the table keys a hair by its wardrobe id
        for (char c : "hair:hair_longo".toCharArray()) hash = (hash ^ c) * 0x01000193;
        // The row holds the hash as a signed decimal, six zeros, and the raw int bits of 1.0f.
        String table = "HFT1 0 1\n0 " + hash + " 0 0 0 0 0 0 " + Float.floatToIntBits(1f);
        // Op 245 hands over the table before the creator opens, so it is in place when the hair is
        // confirmed.
        screen.engine("deliverNpcDialog", 245, 0, table.getBytes(StandardCharsets.UTF_8));
        screen.engine("deliverCharCreator", 3);
        screen.settle(1500);
        screen.tap("Longo");
        screen.tap("Confirmar visual");
        screen.settle(1000);
        File root = HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication());
        assertTrue(style().contains("hair_longo"));
        // Confirming a hair that has a table row writes hair-fit.bin.
        assertTrue(new File(root, "appearance-test/hair-fit.bin").isFile());
    }

    @Test
    public void ownAppearanceIsWrittenToTheFolder() throws Exception {
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        // A one-field style is encoded into a descriptor, then deleted, so that only applying op
        // 241 can write it back.
        Files.write(new File(dir, "face-style.json").toPath(), "{\"wardrobeJbib\":\"bigs_m_tshirt_2_004\"}".getBytes(StandardCharsets.UTF_8));
        byte[] own = HypeAppearanceDescriptor.encode(dir);
        assertTrue(new File(dir, "face-style.json").delete());
        screen.engine("deliverNpcDialog", 241, 0, own);             // op 241: the server's own look
        screen.settle(1500);
        assertTrue(style().contains("bigs_m_tshirt_2_004"));
    }

    @Test
    public void ownAppearanceWithANegativeLastFeatureApplies() throws Exception {
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        Files.write(new File(dir, "face-style.json").toPath(), "{\"wardrobeJbib\":\"bigs_m_tshirt_2_004\"}".getBytes(StandardCharsets.UTF_8));
        // Nineteen zeros and a final -0.3 make the last face feature negative before encoding.
        Files.write(new File(dir, "face-features.txt").toPath(), ("0 ".repeat(19) + "-0.3\n").getBytes(StandardCharsets.UTF_8));
        byte[] own = HypeAppearanceDescriptor.encode(dir);
        assertTrue(new File(dir, "face-style.json").delete());
        screen.engine("deliverNpcDialog", 241, 0, own);
        screen.settle(1500);
        assertTrue(style().contains("bigs_m_tshirt_2_004"));
    }

    @Test
    public void remoteBakeBuildsTheProfileAndItsMarker() throws Exception {
        File root = HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication());
        File seed = new File(root, "bake-seed");
        assertTrue(seed.mkdirs());
        // The seed folder holds nothing but the gender file, so the encoded descriptor is a female
        // one.
        Files.write(new File(seed, "profile-gender.txt").toPath(), "1 f\n".getBytes(StandardCharsets.UTF_8));
        byte[] female = HypeAppearanceDescriptor.encode(seed);
        File store = new File(root, "appearance-remote/0123456789abcdef");
        // GameThread.call runs bake on the game thread and returns its result, which is true when
        // the bake was queued.
        Object queued = GameThread.call(() -> HypeRemoteAppearance.bake(screen.top(), "0123456789abcdef", female,
                store.getPath(), new File(root, "appearance-test").getPath()));   // as the engine asks
        assertTrue((Boolean) queued);
        screen.settle(2000);
        String marker = new String(Files.readAllBytes(new File(store, "remote-bake.txt").toPath()), StandardCharsets.UTF_8);
        // The marker starts with "ok", the id and the gender letter, and the store gets its own
        // copy of the profile folder.
        assertTrue(marker, marker.startsWith("ok 0123456789abcdef f"));
        assertTrue(new File(store, "appearance-test/profile-gender.txt").isFile());
    }

    @Test
    public void visualProfileStagesTheTierSettings() throws Exception {
        screen.hudUpdate();
        screen.engine("openPauseMenu");                             // the engine's pause key
        screen.tap("CONFIGURAÇÕES");
        screen.tap("Visual melhorado (equilibrado)");
        assertTrue(Screen.texts().contains("Alterações não aplicadas"));
        screen.tap("Aplicar");
        // The expected value comes from the profile table for whatever tier this device detects,
        // so the check holds on any tier. Entry 1027 is the one stored as client_27.
        int expected = HypeVisualProfile340.settings(HypeDeviceTier.detect(screen.top())).get(1027);   // this device's tier
        assertEquals(expected, screen.top().getSharedPreferences("hype_game_cfg", 0).getInt("client_27", -1));
    }
}
