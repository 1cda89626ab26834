/*
 * When the app's task is removed, this service disconnects the native session, checkpoints
 * settings, then kills the process. If the SAMP activity is missing, finishing or destroyed, it
 * only stops itself.
 */
package com.zalvator.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.zalvator.game.ui.BigMapBridge;
import com.zalvator.launcher.util.HypeSettingsSync;

public class HypeExitWatcher extends Service {
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        SAMP act = SAMP.getInstance();
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            stopSelf();
            return;
        }
        try {
            BigMapBridge.nativeDisconnectNow();
        } catch (Throwable ignored) {
        }
        try {
            HypeSettingsSync.checkpoint(HypeExitWatcher.this);
        } catch (Throwable ignored) {
        }
        stopSelf();
        // Runs last, and each earlier step swallows its own errors, so the process is always
        // killed.
        Process.killProcess(Process.myPid());
    }
}
