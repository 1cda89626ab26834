/*
 * Starts and stops the FMOD audio libraries off the calling thread and ties them to the Activity
 * that called initialize. All load, init and shutdown work runs in order on one control thread. A
 * generation counter lets a later initialize or shutdown cancel an initialize task that has not
 * yet finished. available becomes true only after nativeConfigure succeeds, and false as soon as
 * shutdown is requested.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;

import com.zalvator.launcher.util.HypeStoragePaths;
import com.zalvator.launcher.util.logging.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** FMOD lifecycle runs on a dedicated control thread. */
public final class HypeSoundizeBridge {
    /**
     * A single thread keeps the init and shutdown tasks strictly in submission order.
     */
    private static final ExecutorService control = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "HypeSoundizeControl"));
    private static Activity owner;
    private static volatile boolean available;
    private static volatile int generation;

    private HypeSoundizeBridge() {}

    public static boolean available() { return available; }

    public static void initialize(Activity activity) {
        owner = activity;
        // Captured so the queued task can tell whether a newer initialize or a shutdown happened
        // after it was submitted.
        final int generation = ++HypeSoundizeBridge.generation;
        final Context appContext = activity.getApplicationContext();
        final String bankDirectory = HypeStoragePaths.rootWithSlash(appContext) + "soundize";
        control.execute(() -> {
            if (generation != HypeSoundizeBridge.generation) return;
            try {
                System.loadLibrary("fmod");
                System.loadLibrary("fmodstudio");
                Class<?> fmod = Class.forName("org.fmod.FMOD");
                fmod.getMethod("init", Context.class).invoke(null, appContext);
                // If the task was cancelled while FMOD was initializing, it closes FMOD again
                // instead of configuring.
                if (generation != HypeSoundizeBridge.generation) {
                    fmod.getMethod("close").invoke(null);
                    return;
                }
                nativeConfigure(bankDirectory);
                synchronized (HypeSoundizeBridge.class) {
                    if (generation == HypeSoundizeBridge.generation) available = true;
                }
            } catch (Throwable error) {
                available = false;
                Log.e("HypeSoundize", "FMOD initialization failed", error);
            }
        });
    }

    public static void paused(boolean isPaused) {
        // Nearby audio is stopped before the native pause; resuming does not restart it.
        if (isPaused) HypeMinerNearbyAudio.stopAll();
        nativePaused(isPaused);
    }

    public static void shutdown(Activity activity) {
        // Ignores a shutdown from any activity other than the current owner, so a stale activity
        // cannot stop audio that a newer one started.
        if (owner != activity) return;
        owner = null;
        synchronized (HypeSoundizeBridge.class) {
            generation++;
            available = false;
        }
        control.execute(() -> {
            nativeShutdown();
            try {
                Class.forName("org.fmod.FMOD").getMethod("close").invoke(null);
            } catch (Throwable ignored) {}
        });
    }

    private static native void nativeConfigure(String bankDirectory);
    private static native void nativePaused(boolean paused);
    private static native void nativeShutdown();
    public static native int[] nativeStatus();
    public static native float[] nativeListener();
}
