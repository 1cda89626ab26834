/*
 * The launcher's diagnostic trail and report. event() appends a timestamped line to
 * files/hype-boot.txt (kept under 64 KiB); exits() writes the recent process exit records and
 * the native signal record's time against the app's last update; prepare() gathers the trail,
 * the updater status, exits and the captured log (HypeLog.pick) into cache/hype-diagnostic.txt,
 * the file the settings screen shares. HypeLog.clear deletes the same files.
 */
package com.zalvator.launcher.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All members are static; event is synchronized on the class, so concurrent callers append whole
 * lines one after another, while exits and prepare take no lock.
 */
public final class HypeDiagnostics {
    private static final String TRAIL = "hype-boot.txt";
    private static final String REPORT = "hype-diagnostic.txt";
    /**
     * Checked before each append: once the trail is over 65,536 bytes it is deleted whole and
     * restarts with the new line, so it can pass the limit by at most one line.
     */
    private static final long TRAIL_LIMIT = 64 * 1024;
    /**
     * 204,800, handed to HypeLog.tail as its limit for the log section of the report.
     */
    private static final int LOG_TAIL = 200 * 1024;

    private HypeDiagnostics() {}

    /** Appends "yyyy-MM-dd HH:mm:ss.SSS message" to the trail; never throws. */
    public static synchronized void event(Context context, String message) {
        try {
            File trail = new File(context.getFilesDir(), TRAIL);
            // length() is 0 for a trail that does not exist yet, so the first event simply creates
            // the file.
            if (trail.length() > TRAIL_LIMIT) trail.delete();
            // Locale.US keeps the digits ASCII whatever the device language; the time is in the
            // device's default zone.
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + message + "\n";
            try (FileOutputStream out = new FileOutputStream(trail, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /** The ten most recent exit records, then the native signal record's time (API 30+). */
    public static void exits(Context context, ActivityManager am, PrintWriter out) {
        out.println("=== EXITS ===");
        // Stays 0 when the package lookup fails; the printed value and every relation below are
        // then computed against 0.
        long updatedAt = 0L;
        try {
            updatedAt = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {
        }
        out.println("app_updated_at=" + updatedAt);
        try {
            // Exit history exists only from API 30, and am is checked because prepare passes
            // getSystemService's result unchecked; either case skips the loop without an error
            // line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && am != null) {
                for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10)) {
                    out.println("exit reason=" + exit.getReason() + " time=" + exit.getTimestamp()
                            + " status=" + exit.getStatus() + " importance=" + exit.getImportance()
                            + " pss_kb=" + exit.getPss() + " rss_kb=" + exit.getRss()
                            + " " + HypeSignalMetadata.relation(exit.getTimestamp(), updatedAt)
                            + " desc=" + exit.getDescription());
                }
            }
        } catch (Throwable e) {
            // A failure in the history is written into the report instead of aborting it, and the
            // signal part below still runs.
            out.println("exit_history_error=" + e);
        }
        File signal = HypeStoragePaths.file(context, "stream_guard_last_signal.txt");
        // Without a signal file the section ends after the exit records, with no native_signal_at
        // line.
        if (!signal.isFile()) return;
        String first = null;
        try (BufferedReader in = new BufferedReader(new FileReader(signal))) {
            // Keeps only the first line carrying a time_ms=0x field; first stays null when no line
            // has it or the read fails, and recordedAt then gets null next to the file's
            // modification time.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains("time_ms=0x")) { first = line; break; }
            }
        } catch (Exception ignored) {
        }
        long at = HypeSignalMetadata.recordedAt(first, signal.lastModified());
        out.println("native_signal_at=" + at + " " + HypeSignalMetadata.relation(at, updatedAt));
    }

    /** Writes the whole report to cache/hype-diagnostic.txt and returns it. */
    public static File prepare(Context context) throws Exception {
        // The report is built in memory first, so an exception from a section leaves any earlier
        // report file as it was; only the final write touches it.
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("=== HYPE DIAGNOSTIC ===");
        out.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        out.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE
                + ") android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT);
        section(out, "BOOT", new File(context.getFilesDir(), TRAIL));
        section(out, "UPDATE STATUS", new File(context.getFilesDir(), "hype-update-status.txt"));
        exits(context, (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), out);
        File log = HypeLog.pick(context);
        // pick may return null, and then the report has no LOG section.
        if (log != null) {
            out.println("=== LOG ===");
            out.println(HypeLog.tail(log, LOG_TAIL));
        }
        out.flush();
        File report = new File(context.getCacheDir(), REPORT);
        // Files.write creates the file or truncates an existing one, so each report replaces the
        // last.
        Files.write(report.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return report;
    }

    private static void section(PrintWriter out, String title, File file) throws Exception {
        // Absent files add nothing, not even their heading; a read error, unlike in exits,
        // propagates out of prepare.
        if (!file.isFile()) return;
        out.println("=== " + title + " ===");
        out.println(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
