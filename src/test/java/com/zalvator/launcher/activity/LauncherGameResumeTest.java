package com.zalvator.launcher.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher started while the game runs (HypeGameResume), in a JVM of its own: the running game stays SAMP's instance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class LauncherGameResumeTest {
    private final Screen screen = new Screen();

    @Test
    public void launcherStartedAgainBringsTheRunningGameForward() throws Exception {
        Activity game = screen.game();
        screen.start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        screen.settle(500);
        assertTrue(screen.top() == game);
    }
}
