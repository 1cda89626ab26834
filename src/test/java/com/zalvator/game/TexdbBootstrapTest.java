package com.zalvator.game;

import static org.junit.Assert.assertFalse;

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

/** The texdb bootstrap at SAMP start (HypeLite400Bootstrap.prepare), in its own JVM: it clears once a process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class TexdbBootstrapTest {
    @Test
    public void sampStartClearsTheLastPreviewCamera() throws Exception {
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        dir.mkdirs();
        Files.write(new File(dir, "preview-camera.txt").toPath(), "0 50 50\n".getBytes(StandardCharsets.UTF_8));
        new Screen().game();
        // no composition texdb in the placeholder game data: the bootstrap stops after the clear
        assertFalse(new File(dir, "preview-camera.txt").exists());
    }
}
