/*
 * Keeps the launcher's preference files for the signed-in Google account in step with a remote
 * revisioned store. It also keeps a journal in the "hype_settings_sync_v2" preferences so that an
 * import cut off mid-write can be replayed. pullAsync binds an account on the main thread,
 * registers LISTENER on every HypeSettingsCodec.PREF_FILES file and starts an importing sync;
 * later edits, checkpoint and pushAsync queue non-importing syncs on the single WORKER thread.
 * synchronize reads the remote revision, merges on the main thread through onMain and posts the
 * result with that revision, retrying on HTTP 409. Every synchronize step that reads or writes
 * preference state goes through onMain, so that work runs on the main thread.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Cloud synchronization and crash-safe local journal for user preferences.
 */
public final class HypeSettingsSync {
    private static final String TAG = "HypeSettingsSync";
    private static final String ENDPOINT =
            "https://sync.example/api/launcher/preferences";
    /**
     * Main-thread handler that every state change is marshalled through.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so two syncs never run at the same time.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Preference files that currently have LISTENER registered, kept so the listener can be
     * removed on an account switch or logout.
     */
    private static final List<SharedPreferences> WATCHED = new ArrayList<>();
    private static Context app;
    /**
     * Account id currently bound; the empty string means none, and isOwner rejects it.
     */
    private static String owner = "";
    /**
     * The one delayed non-importing sync; schedule cancels and replaces it, so bursts of requests
     * collapse into one.
     */
    private static ScheduledFuture<?> pending;
    /**
     * True while importJournaled writes preferences, so LISTENER ignores the changes that the
     * import itself causes.
     */
    private static boolean importing;
    /**
     * While set, synchronize uploads but never imports cloud data into the local files.
     */
    private static boolean gameRunning;
    /**
     * Count of consecutive failed syncs, capped at 5, which drives the retry backoff.
     */
    private static int failures;

    /**
     * On any change to a watched file, marks the owner dirty, committing only when the flag is not
     * yet set, and asks for a push 1.5 s later; each edit cancels the previous pending push, so
     * rapid edits produce one sync.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER =
            (preferences, key) -> {
                if (importing || app == null || !isOwner(owner)) return;
                if (!state().getBoolean("dirty." + owner, false)) {
                    state().edit().putBoolean("dirty." + owner, true).commit();
                }
                schedule(owner, 1500, false, null);
            };

    private HypeSettingsSync() {}

    /**
     * Holds the per-account keys owner, dirty.<id>, base.<id>, local.<id> and revision.<id>, plus
     * the restore.owner and restore.blob journal.
     */
    private static SharedPreferences state() {
        return app.getSharedPreferences("hype_settings_sync_v2", Context.MODE_PRIVATE);
    }

    /**
     * True only when candidate is non-empty, equals the bound owner and matches the id
     * HypeGoogleAuth reads for app, so jobs queued for a previous account stop.
     */
    private static boolean isOwner(String candidate) {
        return candidate != null && !candidate.isEmpty() && candidate.equals(owner)
                && candidate.equals(HypeGoogleAuth.readGoogleId(app));
    }

    /** Binds the local store to the given account and starts a first sync that may import cloud settings. */
    public static void pullAsync(Context context, String googleId, Runnable done) {
        // Re-posts itself so that all binding work runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> pullAsync(context, googleId, done));
            return;
        }
        // app is set even when googleId is empty, so that state() works in later calls.
        app = context.getApplicationContext();
        if (googleId == null || googleId.isEmpty()) {
            if (done != null) done.run();
            return;
        }
        try {
            // Rebinding happens only when the account changes; a repeat call for the same account
            // only starts another importing sync.
            if (!googleId.equals(owner)) {
                for (SharedPreferences watched : WATCHED) {
                    watched.unregisterOnSharedPreferenceChangeListener(LISTENER);
                }
                WATCHED.clear();
                // A leftover restore.blob means an earlier importJournaled did not finish, so it
                // is replayed for its recorded owner before anything else reads the files.
                String interrupted = state().getString("restore.blob", null);
                if (interrupted != null) {
                    importJournaled(state().getString("restore.owner", googleId), interrupted);
                }

                String previous = state().getString("owner", "");
                if (previous.isEmpty()) {
                    // No account store yet: capture the legacy config first.
                    HypePortableIni.captureLegacyConfig(app);
                }
                // On an account switch, the outgoing account's export is saved under
                // local.<previous>, and the incoming account's saved copy, or an empty blob, is
                // imported.
                if (!previous.isEmpty() && !previous.equals(googleId)) {
                    state().edit().putString("local." + previous, HypeSettingsCodec.exportBlob(app)).commit();
                    String next = state().getString("local." + googleId, null);
                    importJournaled(googleId, next != null ? next : emptyBlob());
                }
                // On a first binding where game config or HUD positions already exist, the account
                // is marked dirty so those settings are merged upward instead of being treated as
                // unchanged.
                if (previous.isEmpty() && (!app.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).getAll().isEmpty()
                        || !app.getSharedPreferences("hype_hud_pos", Context.MODE_PRIVATE).getAll().isEmpty())) {
                    state().edit().putBoolean("dirty." + googleId, true).commit();
                }
                owner = googleId;
                state().edit().putString("owner", googleId).commit();
                for (String file : HypeSettingsCodec.PREF_FILES) {
                    SharedPreferences prefs = app.getSharedPreferences(file, Context.MODE_PRIVATE);
                    prefs.registerOnSharedPreferenceChangeListener(LISTENER);
                    WATCHED.add(prefs);
                }
            }
            // Cleared so that this initial sync is allowed to import.
            gameRunning = false;
            schedule(googleId, 0, true, done);
        } catch (Exception e) {
            Log.w(TAG, "local backup unavailable: " + e.getClass().getSimpleName());
            if (done != null) done.run();
        }
    }

    /**
     * Builds a schema-2 blob with an empty object for each PREF_FILES entry and empty "files"; it
     * is imported when switching to an account that has no saved local copy.
     */
    private static String emptyBlob() throws Exception {
        JSONObject prefs = new JSONObject();
        for (String file : HypeSettingsCodec.PREF_FILES) prefs.put(file, new JSONObject());
        return new JSONObject().put("schema", 2).put("prefs", prefs)
                .put("files", new JSONObject()).toString();
    }

    /**
     * Write-ahead import: the normalized blob and its owner are committed to the journal before
     * importBlob runs. The journal is cleared only after an empty commit on every file succeeds,
     * which forces pending writes to disk. Any exception leaves the journal in place for replay.
     */
    private static void importJournaled(String googleId, String blob) throws Exception {
        String normalized = HypeSettingsCodec.normalize(blob);
        if (!state().edit().putString("restore.owner", googleId)
                .putString("restore.blob", normalized).putString("owner", googleId).commit()) {
            throw new IOException("restore journal write failed");
        }
        // The finally block resets this even if the import throws.
        importing = true;
        try {
            HypeSettingsCodec.importBlob(app, normalized);
            for (String file : HypeSettingsCodec.PREF_FILES) {
                if (!app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().commit()) {
                    throw new IOException("preference write failed");
                }
            }
            if (!state().edit().remove("restore.owner").remove("restore.blob").commit()) {
                throw new IOException("restore journal completion failed");
            }
        } finally {
            importing = false;
        }
    }

    /**
     * Runs on the main thread and requests an immediate non-importing sync only while googleId is
     * still the bound owner.
     */
    public static void pushAsync(Context context, String googleId) {
        MAIN.post(() -> {
            if (app != null && isOwner(googleId)) schedule(googleId, 0, false, null);
        });
    }

    /**
     * gameRunning stays set until the next pullAsync clears it, so every sync in between uploads
     * without importing.
     */
    public static void gameStarting(Context context) {
        // Do not let an older cloud revision replace settings during a match.
        gameRunning = true;
        checkpoint(context);
    }

    /**
     * Saves the current export as local.<owner> and sets dirty by comparing it with base, the last
     * uploaded state; if the export equals base, dirty becomes false. It then flushes the watched
     * files and replaces any delayed push with an immediate one.
     */
    public static void checkpoint(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> checkpoint(context));
            return;
        }
        if (app == null || !isOwner(owner)) return;
        try {
            String local = HypeSettingsCodec.exportBlob(app);
            String base = state().getString("base." + owner, null);
            state().edit().putString("local." + owner, local)
                    .putBoolean("dirty." + owner, !local.equals(base)).commit();
            // Flush every watched preference file.
            for (SharedPreferences prefs : WATCHED) prefs.edit().commit();
            schedule(owner, 0, false, null);
        } catch (Exception e) {
            Log.w(TAG, "checkpoint failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * checkpoint runs while the account is still bound; then the listeners are removed and owner
     * is cleared, so syncs already queued for the account stop at their isOwner checks.
     */
    public static void beforeLogout(Context context) {
        checkpoint(context);
        for (SharedPreferences watched : WATCHED) {
            watched.unregisterOnSharedPreferenceChangeListener(LISTENER);
        }
        WATCHED.clear();
        owner = "";
    }

    /**
     * Importing syncs are queued at once and never cancelled, each carrying its done callback.
     * Non-importing ones share pending: cancel(false) drops one that has not started and lets a
     * running one finish.
     */
    private static void schedule(String googleId, long delay, boolean importCloud, Runnable done) {
        if (importCloud) {
            WORKER.execute(() -> synchronize(googleId, true, done));
            return;
        }
        if (pending != null) pending.cancel(false);
        pending = WORKER.schedule(() -> synchronize(googleId, false, null),
                delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Precondition: runs on WORKER, because onMain blocks its caller until the main thread has run
     * the work.
     */
    private static void synchronize(String googleId, boolean importCloud, Runnable done) {
        try {
            if (!onMain(() -> isOwner(googleId))) return;
            String token = HypeGoogleAuth.getFreshIdToken(app);
            if (token == null || token.isEmpty()) throw new IOException("Google authentication unavailable");

            // Optimistic concurrency: the revision from the GET is sent back with the POST, and a
            // 409 restarts from a fresh GET. After three conflicts the failure path is taken.
            for (int attempt = 0; attempt < 3; attempt++) {
                JSONObject remote = request("GET", googleId, token, null);
                long revision = remote.getLong("revision");
                String cloudBlob = remote.isNull("customConfig") ? null
                        : remote.getString("customConfig");
                // The merge receives base, the current export, the cloud blob and whether local
                // state has changed, meaning the dirty flag is set or the export differs from
                // base.
                Snapshot snapshot = onMain(() -> {
                    if (!isOwner(googleId)) return null;
                    Snapshot value = new Snapshot();
                    String fresh = HypeSettingsCodec.exportBlob(app);
                    String base = state().getString("base." + googleId, null);
                    value.upload = HypeSettingsCodec.merge(base, fresh, cloudBlob,
                            state().getBoolean("dirty." + googleId, false)
                            || base != null && !base.equals(fresh));
                    // The merged blob is imported only for an importing sync outside a game, and
                    // local is then re-exported so it reflects the import.
                    if (importCloud && !gameRunning) {
                        importJournaled(googleId, value.upload);
                        fresh = HypeSettingsCodec.exportBlob(app);
                    }
                    value.local = fresh;
                    state().edit().putString("local." + googleId, fresh).commit();
                    return value;
                });
                // Null means the account changed; no retry is scheduled, but the finally block
                // still posts done.
                if (snapshot == null) return;
                JSONObject body = new JSONObject().put("googleId", googleId)
                        .put("customConfig", snapshot.upload).put("revision", revision);
                try {
                    // When the normalized cloud blob already equals the merged upload, the POST is
                    // skipped and the GET revision is reused.
                    JSONObject response = cloudBlob != null
                            && HypeSettingsCodec.normalize(cloudBlob).equals(snapshot.upload)
                            ? new JSONObject().put("revision", revision)
                            : request("POST", googleId, token, body);
                    long nextRevision = response.getLong("revision");
                    onMain(() -> {
                        if (!isOwner(googleId)) return null;
                        String now = HypeSettingsCodec.exportBlob(app);
                        // Edits made after the snapshot keep dirty set and trigger a follow-up
                        // push, while base becomes the state that was actually uploaded.
                        boolean stillDirty = !now.equals(snapshot.local);
                        state().edit().putString("base." + googleId, snapshot.local)
                                .putString("local." + googleId, now)
                                .putLong("revision." + googleId, nextRevision)
                                .putBoolean("dirty." + googleId, stillDirty).commit();
                        failures = 0;
                        if (stillDirty) schedule(googleId, 1500, false, null);
                        return null;
                    });
                    return;
                } catch (Conflict ignored) {}
            }
            throw new IOException("preferences revision conflict");
        } catch (Exception e) {
            Log.w(TAG, "backup pending: " + e.getClass().getSimpleName());
            // Backoff doubles per failure: failures 1 gives 10_000 << 1 = 20 s, then 40 s, 80 s
            // and 160 s, and at 5, 320 s is capped to 300 s.
            MAIN.post(() -> {
                if (!isOwner(googleId)) return;
                failures = Math.min(failures + 1, 5);
                schedule(googleId, Math.min(300_000L, 10_000L << failures), false, null);
            });
        } finally {
            // done is posted exactly once per call, whatever the outcome.
            if (done != null) MAIN.post(done);
        }
    }

    /**
     * Runs work on the main thread and blocks the caller until it finishes, with exceptions
     * surfacing as ExecutionException. It must not be called on the main thread, where get() would
     * wait on a task queued behind itself.
     */
    private static <T> T onMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        MAIN.post(task);
        return task.get();
    }

    /**
     * Sends the ID token in a header, does not follow redirects and times out after 8 s. A 409
     * becomes Conflict, any other non-200 status an IOException, and a 200 body is parsed as JSON.
     */
    private static JSONObject request(String method, String googleId, String token,
                                      JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Google-Id-Token", token);
        try {
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == 409) throw new Conflict();
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write: 524,000 bytes held plus a 4,096-byte read
                    // is 528,096, which exceeds 524,288, so the request fails.
                    if (output.size() + read > 512 * 1024) throw new IOException("oversized response");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extends IOException so the retry loop can catch it separately, while other IOExceptions fall
     * through to the backoff path.
     */
    private static final class Conflict extends IOException {}

    /**
     * upload is the merged blob to send; local is the export after any import, and becomes base on
     * success.
     */
    private static final class Snapshot {
        String upload;
        String local;
    }
}
