package com.zalvator.launcher.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.signin.GoogleAccounts;

/**
 * The settings backup (HypeSettingsSync), in a JVM of its own: its one worker thread waits on the main
 * looper, which each test of a class gets anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class LauncherSettingsSyncTest {
    private final Screen screen = new Screen();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Settings follow the account: a change made in the launcher is backed up to the sync service. */
    @Test
    public void aSettingsChangeIsBackedUpForTheAccount() throws Exception {
        Services.up();
        GoogleAccounts.pick("sync@example.com");
        HypeGoogleAuth.persistGoogleAccount(app, GoogleAccounts.current());
        String id = HypeGoogleAuth.readGoogleId(app);
        screen.start(new Intent(app, MainHomeActivity.class)); // binds the settings to the account
        screen.settle(1000);
        screen.start(new Intent(app, ConfigActivity.class));
        screen.tap("Idioma");
        screen.tap("English");
        File saved = new File(System.getProperty("stubs.services.data", "target/services"), "preferences.json");
        String stored = "";
        for (int i = 0; i < 60 && !stored.contains("UI_LANGUAGE"); i++) {
            screen.settle(100);
            if (saved.exists()) stored = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        }
        JSONObject config = new JSONObject(new JSONObject(stored).getJSONObject(id).getString("customConfig"));
        assertEquals("en", config.getJSONObject("prefs").getJSONObject("hype_config").getJSONObject("UI_LANGUAGE").getString("v"));
    }
}
