package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.harness.Screen;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The creator's default face, head and body composition over the placeholder game data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class TextureCompositionTest {
    @Test
    public void creatorDefaultsStopAtThePinnedTextures() throws Exception {
        Screen screen = new Screen();
        screen.game();
        screen.engine("deliverCharCreator", 2);
        screen.settle(1000);
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        // the default selection the female face composer reads
        String overlays = new String(Files.readAllBytes(
                new File(dir, "female-local-head-selection/head-overlays.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(overlays, overlays.contains("mp_fm_faov_eyebrowf_000"));
        assertTrue(new File(dir, "head-blend.txt").isFile());
        // the legacy skin, the female face catalog and the texture bank are pinned: no placeholder composes
        assertFalse(new File(dir, "avatar/av_m_head.png").exists());
        assertFalse(new File(dir, "female-local-input/female-head-prepared.png").exists());
        assertFalse(new File(dir, "body-fill-tex").exists());
    }
}
