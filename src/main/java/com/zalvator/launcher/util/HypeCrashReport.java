/*
 * Records uncaught Java exceptions to a private file and, on a later launch, uploads a plain-text
 * diagnostic report that combines that file, recent process exit reasons, a native signal record,
 * an ANR trace and several storage files. install() must run early in a process, so that its
 * handler writes the crash file before the previous handler takes over. At startup,
 * sendPendingThen() checks whether anything is newer than the last successful upload, and it holds
 * the launch continuation until the upload finishes or a timeout fires. The daily counter and the
 * last-seen exit timestamp live in shared preferences and advance only after the server answers
 * 201. A separate path sends selection-preview failures with a filtered logcat tail, throttled to
 * one per ten minutes.
 */
package com.zalvator.launcher.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HypeCrashReport {
    private static final String ENDPOINT = "https://reports.example/api/launcher/diagnostics";
    /**
     * Counted per epoch-day bucket (millis / 86,400,000); once three uploads succeed in the same
     * bucket, sendPendingThen treats nothing as pending until the bucket changes.
     */
    private static final int MAX_PER_DAY = 3;
    /**
     * Upper bound on how long the launch continuation waits for the upload thread; whichever of
     * the timer or the upload thread fires first runs next, and the released flag absorbs the
     * other.
     */
    private static final long WAIT_MS = 7000L;
    /**
     * Set once per process by the first sendPendingThen call that finds a pending report, so at
     * most one upload thread is started even if the method is called again.
     */
    private static final AtomicBoolean started = new AtomicBoolean();

    private HypeCrashReport() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hype_crash_report", Context.MODE_PRIVATE);
    }

    private static File javaFile(Context context) {
        return new File(context.getFilesDir(), "hype_crash_java.txt");
    }

    /**
     * Chains onto the existing default handler: the trace is written first, and any failure while
     * writing is swallowed so the previous handler still receives the exception. The file stays
     * until an upload gets a 201 response.
     */
    public static void install(Context context) {
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter text = new StringWriter();
                throwable.printStackTrace(new PrintWriter(text));
                // Opening without append replaces a file left by an earlier unsent crash, so only
                // the newest Java crash is kept.
                try (OutputStream out = new FileOutputStream(javaFile(app))) {
                    String body = "thread=" + thread.getName() + "\n" + text;
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {
            }
            // When no earlier handler was set, nothing further is done after the file is written.
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    /**
     * Returns the newest timestamp among up to five recent exit records whose reason is crash,
     * native crash, ANR or initialization failure, or 0 when none match. For example, a crash at
     * 1000 and a user-requested exit at 2000 give 1000. Needs API 30, which the caller checks.
     */
    private static long latestExit(Context context) {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        long newest = 0L;
        for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 5)) {
            switch (exit.getReason()) {
                case ApplicationExitInfo.REASON_ANR:
                case ApplicationExitInfo.REASON_CRASH:
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    newest = Math.max(newest, exit.getTimestamp());
                    break;
                default:
            }
        }
        return newest;
    }

    // Uploads a pending crash report (once per process, limited per day), then runs next;
    // next runs at the latest after WAIT_MS even if the upload is still going.
    public static void sendPendingThen(Context context, Runnable next) {
        Context app = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        // Makes continueLaunch idempotent: both the delayed timer and the upload thread post it,
        // and only the first one calls next.
        AtomicBoolean released = new AtomicBoolean();
        Runnable continueLaunch = () -> {
            if (released.compareAndSet(false, true)) next.run();
        };
        boolean pending = false;
        long newest = 0L;
        try {
            // Below API 30 exit history is unavailable, so only the signal file's modification
            // time or a saved Java crash file can make a report pending.
            newest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? latestExit(app) : 0L;
            File signal = HypeStoragePaths.file(app, "stream_guard_last_signal.txt");
            if (signal.isFile()) newest = Math.max(newest, signal.lastModified());
            SharedPreferences prefs = prefs(app);
            // Epoch-day number; a stored day that differs from today resets the count, e.g. stored
            // day=19000 with sent=3 reads as sent=0 on day 19001.
            long today = System.currentTimeMillis() / 86_400_000L;
            int sent = prefs.getLong("day", 0L) == today ? prefs.getInt("sent", 0) : 0;
            // Pending needs room in today's quota and either an exit or signal newer than the last
            // uploaded one, or a saved Java crash file; any exception while checking leaves
            // pending false and the launch simply continues.
            pending = sent < MAX_PER_DAY
                    && (newest > prefs.getLong("seen", 0L) || javaFile(app).isFile());
        } catch (Throwable ignored) {
        }
        // When nothing is pending, or an upload already started in this process, next runs
        // synchronously on the caller's thread instead of through the handler.
        if (!pending || !started.compareAndSet(false, true)) {
            continueLaunch.run();
            return;
        }
        // The timeout is posted before the thread starts, so next still runs after WAIT_MS if the
        // upload is slow.
        handler.postDelayed(continueLaunch, WAIT_MS);
        // newest is reassigned above, so the lambda needs this fixed copy; it becomes the new seen
        // mark only if the upload succeeds.
        long seenUpTo = newest;
        new Thread(() -> {
            try {
                upload(app, seenUpTo);
            } catch (Throwable ignored) {
            }
            // Posted to the main looper even when upload throws, so in the asynchronous case next
            // always runs on the main thread.
            handler.post(continueLaunch);
        }, "hype-crash-report").start();
    }

    /**
     * Appends the trace of the first ANR record, among the five most recent exits, that has a
     * trace stream, reading at most 64 KiB. Later ANR records are skipped once one trace is
     * written, and any failure leaves the report without this section.
     */
    private static void anrTrace(Context context, PrintWriter out) {
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 5)) {
                if (exit.getReason() != ApplicationExitInfo.REASON_ANR) continue;
                InputStream in = exit.getTraceInputStream();
                if (in == null) {
                    continue;
                }
                try (InputStream close = in) {
                    byte[] buffer = new byte[65_536];
                    int total = 0;
                    int read;
                    // Fills the buffer until it is full or the stream ends; a read returning 0
                    // also stops the loop.
                    while (total < buffer.length
                            && (read = close.read(buffer, total, buffer.length - total)) > 0) {
                        total += read;
                    }
                    out.println("=== ANR TRACE ===");
                    out.println(new String(buffer, 0, total, StandardCharsets.UTF_8));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies at most the first 32,768 bytes of the signal record; an absent or empty file adds
     * nothing. For example, a 40,000-byte file gives read_bytes=32768 truncated=true.
     */
    private static void nativeSignal(File file, PrintWriter out) {
        try {
            if (!file.isFile()) return;
            byte[] buffer = new byte[32_768];
            int total = 0;
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while (total < buffer.length
                        && (read = in.read(buffer, total, buffer.length - total)) > 0) {
                    total += read;
                }
            }
            if (total == 0) return;
            out.println("\n=== NATIVE SIGNAL RECORD (PRIVATE DIAGNOSTIC) ===");
            out.println("record_mtime_ms=" + file.lastModified()
                    + " read_bytes=" + total + " limit_bytes=32768 truncated="
                    + (file.length() > total));
            out.println(new String(buffer, 0, total, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the whole report in memory and posts it once. Without a non-empty ID token nothing is
     * sent and no state changes, so the report stays pending for the next launch.
     */
    private static void upload(Context context, long newest) throws Exception {
        String idToken = HypeGoogleAuth.getFreshIdToken(context);
        if (idToken == null || idToken.isEmpty()) return;
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        out.println("=== HYPE PERFORMANCE CAPTURE v1 (crash report) ===");
        out.println("FRAMES_CSV_BEGIN");
        out.println("HYPE_CRASH_REPORT apk=526 1.1.443-aparencia");
        out.println("device=" + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.DEVICE + ") android=" + Build.VERSION.RELEASE
                + " sdk=" + Build.VERSION.SDK_INT);
        out.println("hardware=" + Build.HARDWARE + " soc=" + (Build.VERSION.SDK_INT >= 31
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "?"));
        // Each optional section is appended only when its file exists, and all sections sit
        // between the FRAMES_CSV_BEGIN and FRAMES_CSV_END markers.
        File java = javaFile(context);
        if (java.isFile()) {
            out.println("\n=== JAVA CRASH ===");
            out.println(new String(Files.readAllBytes(java.toPath()), StandardCharsets.UTF_8));
        }
        File missing = HypeStoragePaths.file(context, "hype_missing.txt");
        if (missing.isFile()) {
            out.println("\n=== ARQUIVOS AUSENTES ===");
            out.println(new String(Files.readAllBytes(missing.toPath()), StandardCharsets.UTF_8));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            HypeDiagnostics.exits(context, am, out);
        } else {
            out.println("exit_history_unavailable_sdk=" + Build.VERSION.SDK_INT);
        }
        out.println("native_signal_mtime_fallback=true");
        File texDb = HypeStoragePaths.file(context, "hype_texdb.txt");
        if (texDb.isFile()) {
            out.println("=== TEXDB ===");
            out.println(new String(Files.readAllBytes(texDb.toPath()), StandardCharsets.UTF_8));
        }
        nativeSignal(HypeStoragePaths.file(context, "stream_guard_last_signal.txt"), out);
        anrTrace(context, out);
        out.println("FRAMES_CSV_END");
        out.flush();

        byte[] body = buffer.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        int responseCode;
        try {
            // Redirects are not followed, so only a direct response from the endpoint decides
            // success.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("X-Google-Id-Token", idToken);
            // Sends the exact byte count as the content length instead of buffering or chunking
            // the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream upload = connection.getOutputStream()) {
                upload.write(body);
            }
            responseCode = connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        // Only 201 counts as delivered; any other status keeps the Java crash file and the
        // counters, so the same report can be retried on a later launch within the daily quota.
        if (responseCode != 201) return;
        java.delete();
        SharedPreferences prefs = prefs(context);
        long today = System.currentTimeMillis() / 86_400_000L;
        // The day is recomputed here because it may have changed during the upload; on a new day
        // the count starts again at 1.
        int sent = prefs.getLong("day", 0L) == today ? prefs.getInt("sent", 0) : 0;
        prefs.edit().putLong("seen", newest).putLong("day", today)
                .putInt("sent", sent + 1).apply();
    }

    /**
     * Time of the last accepted selection-failure report in this process; it starts at 0, so the
     * first call always passes the ten-minute check.
     */
    private static volatile long lastSelectionReport;

    /**
     * The caller's thread returns at once, and the response code is read but never acted on, so a
     * failed send is neither retried nor recorded.
     */
    public static void sendSelectionFailure(Context context, final String detail) {
        final Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // 600,000 ms is ten minutes: a call at t=1,000,000 after one accepted at t=500,000 is
        // dropped.
        if (now - lastSelectionReport < 600_000L) return;
        lastSelectionReport = now;
        new Thread(() -> {
            try {
                String idToken = HypeGoogleAuth.getFreshIdToken(app);
                if (idToken == null || idToken.isEmpty()) return;
                StringWriter text = new StringWriter();
                PrintWriter out = new PrintWriter(text);
                out.println("=== HYPE PERFORMANCE CAPTURE v1 (selection preview failure) ===");
                out.println("FRAMES_CSV_BEGIN");
                out.println("HYPE_SELECTION_PREVIEW_FAIL apk=526 1.1.443-aparencia");
                out.println("device=" + Build.MANUFACTURER + " " + Build.MODEL
                        + " (" + Build.DEVICE + ") android=" + Build.VERSION.RELEASE
                        + " sdk=" + Build.VERSION.SDK_INT);
                out.println("hardware=" + Build.HARDWARE + " soc=" + (Build.VERSION.SDK_INT >= 31
                        ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "?"));
                try {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                            .getMemoryInfo(mi);
                    out.println("mem_total=" + mi.totalMem + " mem_avail=" + mi.availMem
                            + " low=" + mi.lowMemory);
                } catch (Throwable ignored) {
                }
                out.println(detail);
                out.println("=== LOGCAT (proprio processo) ===");
                try {
                    // -d dumps the log and exits, -t 1500 limits output to the last 1500 lines,
                    // and --pid keeps only this process's lines.
                    Process logcat = Runtime.getRuntime().exec(new String[]{
                            "logcat", "-d", "-v", "time", "-t", "1500",
                            "--pid=" + android.os.Process.myPid()});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            logcat.getInputStream(), StandardCharsets.UTF_8));
                    ArrayDeque<String> tail = new ArrayDeque<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Keeps only lines that mention the listed tags, errors or warnings, each
                        // cut to 400 characters; the deque holds the newest 700 matches by
                        // dropping the oldest.
                        if (line.contains("Hype") || line.contains("Selection")
                                || line.contains("Avatar") || line.contains("Appearance")
                                || line.contains("AndroidRuntime")
                                || line.contains(" E/") || line.contains(" W/")) {
                            if (line.length() > 400) line = line.substring(0, 400);
                            tail.add(line);
                            if (tail.size() > 700) tail.removeFirst();
                        }
                    }
                    logcat.destroy();
                    for (String kept : tail) out.println(kept);
                } catch (Throwable logError) {
                    // A logcat failure is written into the report instead of aborting it.
                    out.println("logcat_error=" + logError);
                }
                out.println("FRAMES_CSV_END");
                out.flush();

                byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(ENDPOINT).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    // These timeouts are longer than in upload; nothing waits on this thread, so
                    // they only bound how long it runs.
                    connection.setConnectTimeout(6_000);
                    connection.setReadTimeout(8_000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    connection.setRequestProperty("X-Google-Id-Token", idToken);
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream upload = connection.getOutputStream()) {
                        upload.write(body);
                    }
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (Throwable ignored) {
            }
        }, "hype-prepfail-report").start();
    }

}
