/*
 * Plays short interface sounds through a SoundPool owned by an audio-side mailbox, apart from the
 * main thread. Public entry points re-post themselves to the main thread, update static per-sample
 * counters, deadlines and gains there, and publish copies of them as one immutable snapshot in an
 * atomic reference. The audio side reads the newest snapshot, rebuilds the pool whenever the
 * generation changes, and plays each sample whose counter has moved since it last played. prepare
 * binds a live activity, and lifecycle callbacks keep foreground state and ownership current.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReference;

public final class HypeUiAudio {
    /**
     * Samples are addressed by position everywhere below; indices 3 to 6 are the notification
     * sounds that the enabled flag can mute.
     */
    private static final String[] FILES = {"select.wav", "open.wav", "buy.wav", "success.mp3", "error.mp3", "warn.mp3", "alert.mp3", "radio_on.wav", "radio_off.wav"};
    /**
     * Time of the last accepted request per sample, in elapsedRealtime milliseconds, used for the
     * cooldown check.
     */
    private static final long[] last = new long[FILES.length];
    /**
     * Receipts that already played a sound, kept in insertion order so the oldest can be evicted
     * first.
     */
    private static final LinkedHashSet<String> receipts = new LinkedHashSet<>();
    private static Context context;
    private static final AudioState AUDIO = new AudioState();
    // Activity-owned state is mutated only on the main thread and snapshotted
    // here for the audio thread.
    private static final long[] sequences = new long[FILES.length];
    private static final long[] expires = new long[FILES.length];
    private static final float[] gains = new float[FILES.length];
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    private static boolean foreground;
    private static boolean registered;
    private static boolean enabled = true;
    /**
     * Bumped whenever the owning activity changes or is destroyed; the audio side discards any
     * pool built for an older value.
     */
    private static long generation;
    private static long lastPurchaseAt;
    private static boolean live(Activity activity) { return activity != null && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * The arrays are cloned so later main-thread writes cannot alter a snapshot that has already
     * been handed over.
     */
    private static void publish() {
        AudioState native_ = AUDIO;
        native_.desired.set(new Desired(generation, context, foreground, enabled,
                sequences.clone(), expires.clone(), gains.clone()));
        native_.offer();
    }
    public static void prepare(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HypeAudioMailbox.MAIN.post(() -> prepare(activity));
            return;
        }
        if (!live(activity)) return;
        // A new owner bumps the generation and clears deadlines, so requests made for the previous
        // activity are not played by the next pool.
        if (owner.get() != activity) {
            generation++;
            for (int i = 0; i < expires.length; i++) expires[i] = 0L;
        }
        owner = new WeakReference<>(activity); context = activity.getApplicationContext();
        foreground = activity.hasWindowFocus(); enabled = notificationsEnabled(activity);
        // Callbacks are registered once per process and act only for the current owner; pausing
        // clears the deadlines so nothing queued plays after resume.
        if (!registered) {
            registered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) {}
                public void onActivityStarted(Activity a) {}
                public void onActivityResumed(Activity a) { if (owner.get() == a) { foreground = true; publish(); } }
                public void onActivityPaused(Activity a) {
                    if (owner.get() == a) {
                        foreground = false;
                        for (int i = 0; i < expires.length; i++) expires[i] = 0L;
                        publish();
                    }
                }
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {
                    if (owner.get() == a) {
                        // Invalidate the pool owned by the destroyed activity.
                        generation++;
                        foreground = false;
                        context = null;
                        owner.clear();
                        publish();
                    }
                }
            });
        }
        // Hand the updated state to the audio thread.
        publish();
    }
    /**
     * Reads game setting 11 as a percentage clamped to 0..1; e.g. 40 gives 0.4 and 150 gives 1. An
     * empty result or any throwable falls back to full volume.
     */
    private static float master() {
        try {
            int[] s = BigMapBridge.nativeGetGameSettingInfo(11);
            return s == null || s.length == 0 ? 1f : Math.max(0f, Math.min(1f, s[0] / 100f));
        } catch (Throwable throttled) {
            return 1f;
        }
    }
    private static void play(Activity activity, int sample, float gain, long cooldown) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HypeAudioMailbox.MAIN.post(() -> play(activity, sample, gain, cooldown));
            return;
        }
        if (!live(activity) || !activity.hasWindowFocus()) return;
        // prepare rebinds the activity and refreshes foreground and enabled before the checks
        // below read them.
        prepare(activity);
        long now = SystemClock.elapsedRealtime();
        float volume = master() * gain;
        // Drops the request inside its cooldown, at zero volume, or for a notification sample
        // while notifications are off; e.g. with cooldown 80, a second click 50 ms after the first
        // is ignored.
        if (now - last[sample] < cooldown || volume <= 0f || sample >= 3 && sample <= 6 && !enabled) return;
        last[sample] = now;
        // The bumped counter marks a new play request, and the 300 ms deadline makes the audio
        // side drop it if the sample cannot start in time.
        sequences[sample]++; expires[sample] = now + 300L; gains[sample] = volume;
        publish();
    }
    public static void click(Activity activity) { play(activity, 0, .35f, 80L); }
    public static void open(Activity activity) { play(activity, 1, .25f, 150L); }
    public static void close(Activity a) { play(a, 0, .25f, 80L); }
    public static void radioOn(Activity activity) { play(activity, 7, .85f, 80L); }
    public static void radioOff(Activity activity) { play(activity, 8, .85f, 80L); }
    public static boolean notificationsEnabled(Activity a) {
        return a.getSharedPreferences("hype_ui_audio", Activity.MODE_PRIVATE).getBoolean("notifications_enabled", true);
    }
    public static void setNotificationsEnabled(Activity a, boolean on) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HypeAudioMailbox.MAIN.post(() -> setNotificationsEnabled(a, on));
            return;
        }
        a.getSharedPreferences("hype_ui_audio", Activity.MODE_PRIVATE).edit().putBoolean("notifications_enabled", on).apply();
        enabled = on;
        // Turning notifications off also cancels their pending deadlines, so nothing already
        // queued still sounds.
        if (!on) for (int i = 3; i <= 6; i++) expires[i] = 0L;
        publish();
    }
    public static void notification(Activity a, int k) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HypeAudioMailbox.MAIN.post(() -> notification(a, k));
            return;
        }
        if (!live(a) || !notificationsEnabled(a)) return;
        // Kinds 0 and 1 stay silent for 500 ms after a purchase so they do not sound on top of the
        // purchase sound.
        if ((k == 0 || k == 1) && SystemClock.elapsedRealtime() - lastPurchaseAt < 500L) return;
        // Kind 1 maps to sample 3, 2 to 4, 3 to 5, and every other kind, including 0, to 6.
        play(a, k == 1 ? 3 : (k == 2 ? 4 : (k == 3 ? 5 : 6)), .15f, 250L);
    }
    public static void error(Activity a) { notification(a, 2); }
    public static void purchase(Activity a, String receipt) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            HypeAudioMailbox.MAIN.post(() -> purchase(a, receipt));
            return;
        }
        // Null, empty or already seen receipts play nothing, so each receipt sounds at most once
        // while it stays in the set.
        if (receipt == null || receipt.isEmpty() || !receipts.add(receipt)) return;
        while (receipts.size() > 128) receipts.remove(receipts.iterator().next());
        lastPurchaseAt = SystemClock.elapsedRealtime();
        play(a, 2, .3f, 100L);
    }
    private static final class Desired {
        final long generation; final Context context;
        final boolean foreground; final boolean enabled;
        final long[] sequences; final long[] expires; final float[] gains;

        Desired(long generation, Context context, boolean foreground, boolean enabled,
                long[] sequences, long[] expires, float[] gains) {
            this.generation = generation; this.context = context; this.foreground = foreground;
            this.enabled = enabled; this.sequences = sequences; this.expires = expires;
            this.gains = gains;
        }
    }

    /**
     * Holds the pool with per-sample load ids, readiness, stream ids and the last sequence played,
     * all reset together by releaseOwned.
     */
    private static final class AudioState extends HypeAudioMailbox {
        final AtomicReference<Desired> desired = new AtomicReference<>(
                new Desired(0L, null, false, true,
                        new long[FILES.length], new long[FILES.length], new float[FILES.length]));
        SoundPool pool; long ownedGeneration = -1L; long failedGeneration = -1L;
        final int[] ids = new int[FILES.length]; final int[] streams = new int[FILES.length];
        final boolean[] ready = new boolean[FILES.length]; final long[] played = new long[FILES.length];

        /**
         * Idle once no pool is held and the latest snapshot carries no context.
         */
        @Override boolean idle() { return pool == null && desired.get().context == null; }

        void releaseOwned() {
            SoundPool old = pool; pool = null;
            Arrays.fill(ids, 0); Arrays.fill(ready, false); Arrays.fill(streams, 0); Arrays.fill(played, 0L);
            if (old != null) {
                // Errors from a pool that is already unusable are ignored, so the release still
                // completes.
                try { old.setOnLoadCompleteListener(null); } catch (RuntimeException throttled) {}
                try { old.release(); } catch (RuntimeException dead) {}
            }
        }

        @Override void runAudio() {
            Desired snapshot = desired.get();
            // Release the old pool before allocating a new one.
            if (pool != null && (snapshot.context == null || ownedGeneration != snapshot.generation)) releaseOwned();
            // A generation whose pool failed to build is not retried until the generation changes.
            if (snapshot.context == null || failedGeneration == snapshot.generation) return;
            if (pool == null) {
            try {
                pool = new SoundPool.Builder().setMaxStreams(3)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
                ownedGeneration = snapshot.generation;
                // Callbacks from an older pool or generation are ignored; a load with status 0
                // marks its sample ready, and offer is called again so pending requests can play.
                pool.setOnLoadCompleteListener((sound, id, status) -> {
                    if (pool != sound || desired.get().generation != ownedGeneration
                            || desired.get().context == null) return;
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] == id) { ready[i] = status == 0; break; }
                    }
                    offer();
                });
                for (int i = 0; i < ids.length; i++) {
                    // A missing or unreadable asset is skipped, leaving that sample's id at 0.
                    try (AssetFileDescriptor fd = snapshot.context.getAssets().openFd("audio/ui/" + FILES[i])) {
                        ids[i] = pool.load(fd, 1);
                    } catch (Exception missing) {}
                }
            } catch (RuntimeException e) {
                failedGeneration = snapshot.generation; releaseOwned(); return;
            }
            }
            // If a newer snapshot arrived while loading, offer again and handle that one instead
            // of this stale copy.
            Desired live = desired.get(); if (live != snapshot) { offer(); return; }
            try {
            // In the background the pool's streams are paused and no new sample starts.
            if (!snapshot.foreground) { pool.autoPause(); return; }
            pool.autoResume();
            if (!snapshot.enabled)
                for (int i = 3; i <= 6; i++) {
                    if (streams[i] != 0) { pool.stop(streams[i]); streams[i] = 0; }
                }
            for (int i = 0; i < ids.length; i++) {
                // A sample plays only if its counter moved, it has loaded, its deadline has not
                // passed, and it is not a muted notification.
                if (played[i] == snapshot.sequences[i] || !ready[i]
                        || snapshot.expires[i] < SystemClock.elapsedRealtime()
                        || i >= 3 && i <= 6 && !snapshot.enabled) continue;
                played[i] = snapshot.sequences[i];
                if (desired.get() != snapshot) { offer(); return; }
                streams[i] = pool.play(ids[i], snapshot.gains[i], snapshot.gains[i], 1, 0, 1f);
                // Only the radio samples, 7 and 8, are logged.
                if (i >= 7) Log.i("HypeRadioAudio", "play sample=" + i + " stream=" + streams[i] + " gain=" + snapshot.gains[i]);
            }
            } catch (RuntimeException e) {}
        }
    }
}
