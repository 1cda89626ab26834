/*
 * The server picker: lists the servers from GET /api/launcher/servers as cards
 * (HypeLauncherUi.Servers), marks the saved choice, and saves a tapped online server to
 * ServerPrefs (name, host:port, index) before returning RESULT_OK to the lobby. ServerSelection
 * ties each tap to the list it was drawn from, so a stale or second tap does nothing.
 */
package com.zalvator.launcher.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvator.launcher.api.ApiService;
import com.zalvator.launcher.util.HypeAppUpdate;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeServerThemeHelper;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.ServerSelection;
import com.zalvator.launcher.view.HypeLauncherUi;

import java.util.List;

public class ServerListActivity extends AppCompatActivity {
    private final ServerSelection selection = new ServerSelection();
    private HypeLauncherUi.Servers view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HypeLanguage.apply(this);
        view = new HypeLauncherUi.Servers(this);
        setContentView(view);
        LauncherUi.immersiveNoCutout(this);
        load();
    }

    private void load() {
        final long epoch = selection.begin();
        if (epoch == 0) return;
        ApiService.getServers(this, array -> {
            if (isFinishing() || isDestroyed()) return;
            List<ServerSelection.Row> rows = ServerSelection.parse(array);
            if (!selection.bind(epoch, rows)) return;
            String saved = prefs().getString(HypeServerThemeHelper.KEY_SELECTED_SERVER_IP, "");
            int selected = -1;
            for (ServerSelection.Row row : rows) if (row.address.equals(saved)) selected = row.index;
            view.bind(rows, selected, HypeAppUpdate.savedWorkBonusRate(this), row -> choose(epoch, row));
        }, () -> {
            if (!isFinishing() && !isDestroyed()) view.error(this::load);
        });
    }

    private void choose(long epoch, ServerSelection.Row row) {
        ServerSelection.Row chosen = selection.choose(epoch, row.index, row.address);
        if (chosen == null) return;
        prefs().edit().putString(HypeServerThemeHelper.KEY_SELECTED_SERVER_NAME, chosen.name)
                .putString(HypeServerThemeHelper.KEY_SELECTED_SERVER_IP, chosen.address)
                .putInt(HypeServerThemeHelper.KEY_SELECTED_SERVER_ID, chosen.index).apply();
        setResult(RESULT_OK);
        finish();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(HypeServerThemeHelper.PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) LauncherUi.immersiveNoCutout(this);
    }

    @Override
    protected void onDestroy() {
        selection.close();
        super.onDestroy();
    }
}
