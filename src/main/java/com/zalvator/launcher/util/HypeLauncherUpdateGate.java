/*
 * Decides when to send an activity to the mandatory update screen, and shares one background
 * update check among all callers. request() either answers at once from a five-second cache or
 * queues the callback, and only the first queued caller starts a worker thread; that thread
 * delivers its result to every queued callback. resume() and pause() keep a per-activity Visit
 * whose generation number cancels answers that arrive after the activity left the foreground.
 * open() marks the Visit as opened under the lock before it starts the update screen, so each
 * activity launches it at most once.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;

/** Coalesced launcher-update checks for activities. */
public final class HypeLauncherUpdateGate {
    private static final Object LOCK = new Object();
    /**
     * Keys are held weakly, so a Visit disappears once its activity is garbage-collected, and no
     * pause() or cleanup call is needed for that.
     */
    private static final WeakHashMap<Activity, Visit> VISITS = new WeakHashMap<>();
    /**
     * Callbacks waiting for the fetch in progress; guarded by LOCK and emptied only by the worker
     * thread when it finishes.
     */
    private static final ArrayList<HypeAppUpdate.Callback> WAITERS = new ArrayList<>();
    private static HypeAppUpdate.Result cached;
    private static long checkedAt;
    private static boolean fetching;
    private static final long CACHE_MS = 5000L;

    /**
     * Per-activity state: resumed means in the foreground with a check pending or done, opened
     * means the update screen was claimed, seen means resume() ran at least once, and generation
     * counts foreground periods.
     */
    private static final class Visit {
        boolean resumed;
        boolean opened;
        boolean seen;
        long generation;
    }

    private HypeLauncherUpdateGate() {}

    public static void check(Context context, int timeoutMs, HypeAppUpdate.Callback callback) {
        request(context, timeoutMs, callback, false);
    }

    /**
     * Swallows callback failures so one throwing waiter cannot stop delivery to the rest of the
     * list.
     */
    private static void deliver(HypeAppUpdate.Callback callback, HypeAppUpdate.Result result) {
        try { callback.onResult(result); } catch (Throwable ignored) {}
    }

    private static void request(Context context, int timeoutMs,
            HypeAppUpdate.Callback callback, boolean forceFresh) {
        if (callback == null) return;
        HypeAppUpdate.Result immediate;
        synchronized (LOCK) {
            // Example: a fetch finishing at t=1000 serves a call at t=3000 from cache (age 2000),
            // but a call at t=6000 refetches; a negative age means the clock base changed and also
            // forces a fetch.
            long age = SystemClock.elapsedRealtime() - checkedAt;
            if (fetching || forceFresh || cached == null || age < 0 || age >= CACHE_MS) {
                WAITERS.add(callback);
                // A fetch is already running, so this callback only joins the queue and will get
                // that fetch's result.
                if (fetching) return;
                fetching = true;
                immediate = null;
            } else {
                immediate = cached;
            }
        }
        if (immediate != null) {
            deliver(callback, immediate);
            return;
        }
        // The worker keeps only the application context, so a slow fetch does not hold on to the
        // activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            HypeAppUpdate.Result result;
            try {
                result = HypeAppUpdate.checkForLauncherGate(app, timeoutMs);
            } catch (Throwable ignored) {
                result = HypeAppUpdate.Result.none();
            }
            // Waiters always receive a non-null result, even when the check throws or returns
            // null.
            if (result == null) result = HypeAppUpdate.Result.none();
            ArrayList<HypeAppUpdate.Callback> waiters;
            synchronized (LOCK) {
                // Only results with a non-negative work bonus rate are cached.
                cached = result.workBonusRate >= 0 ? result : null;
                checkedAt = SystemClock.elapsedRealtime();
                fetching = false;
                waiters = new ArrayList<>(WAITERS);
                WAITERS.clear();
            }
            // Runs on the worker thread outside the lock; callers that need the UI thread must
            // switch to it themselves, as resume() does.
            for (HypeAppUpdate.Callback waiter : waiters) deliver(waiter, result);
        }, "hype-launcher-update").start();
    }

    /** Checks for a mandatory update when the activity comes to the foreground. */
    public static void resume(Activity activity) {
        final Visit visit;
        final boolean recovery;
        final long generation;
        synchronized (LOCK) {
            // Returns early while already resumed or after the update screen was claimed, so
            // repeated resumes start no duplicate checks.
            visit = VISITS.computeIfAbsent(activity, ignored -> new Visit());
            if (visit.resumed || visit.opened) return;
            // On the second and later foreground periods the check skips the cache and forces a
            // fresh fetch.
            recovery = visit.seen;
            visit.seen = true;
            visit.resumed = true;
            generation = ++visit.generation;
        }
        // The callback holds the activity weakly so a pending fetch does not keep a closed
        // activity in memory.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        request(activity, 8000, result -> {
            Activity current = ref.get();
            if (current == null) return;
            current.runOnUiThread(() -> {
                synchronized (LOCK) {
                    // Drops the answer if the activity was paused since this check started
                    // (generation changed) or the screen was already opened.
                    if (!visit.resumed || visit.generation != generation || visit.opened) {
                        return;
                    }
                }
                if (current.isFinishing() || current.isDestroyed() || gameLaunching(current)) {
                    return;
                }
                if (result.needsUpdate) open(current, result);
            });
        }, recovery);
    }

    public static void pause(Activity activity) {
        synchronized (LOCK) {
            Visit visit = VISITS.get(activity);
            if (visit != null) {
                visit.resumed = false;
                visit.generation++; // Invalidate callbacks from this foreground period.
            }
        }
    }

    private static boolean gameLaunching(Activity activity) {
        try {
            // getDeclaredField looks only at the activity's own concrete class, not its
            // superclasses, so activities without this field count as launching and never get the
            // update screen.
            Field field = activity.getClass().getDeclaredField("gameLaunching");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (Throwable ignored) {
            return true; // Treat unreadable state as launching.
        }
    }

    public static void open(Activity activity, HypeAppUpdate.Result result) {
        if (result == null || !result.needsUpdate || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        synchronized (LOCK) {
            // The claim happens under the lock, so two results arriving together start only one
            // update screen.
            Visit visit = VISITS.computeIfAbsent(activity, ignored -> new Visit());
            if (visit.opened) return; // claim before launching the update screen
            visit.opened = true;
        }
        // A missing or empty download URL falls back to a fixed site address.
        String url = result.downloadUrl != null && !result.downloadUrl.isEmpty()
                ? result.downloadUrl : "https://launcher.example";
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.zalvator.launcher.activity.HypeAppUpdateActivity");
            intent.putExtra("url", url);
            intent.putExtra("version", result.version);
            intent.putExtra("mandatory", true);
            activity.startActivity(intent);
            // The current activity is finished once the update screen has started, so the user
            // cannot go back to it.
            activity.finish();
        } catch (Throwable error) {
            synchronized (LOCK) {
                Visit visit = VISITS.get(activity);
                if (visit != null) visit.opened = false; // allow a later retry
            }
            try {
                // If the update screen could not be started, the URL is opened in any app that can
                // view it; failure of that attempt is ignored too.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable ignored) {}
        }
    }
}
