/*
 * Runs an opt-in 60-second frame-timing capture and writes it as a text report that is then
 * uploaded. start claims the running flag, snapshots settings and launches collect on its own
 * thread. collect turns on the native frame probe, waits for a new session, samples system state
 * each second, stops the probe, checks that all probe arrays describe the same number of frames,
 * and writes a header, a summary, the system samples and a CSV of frames. running guards against
 * overlapping captures and is released in collect's finally block; stop only sets a volatile flag
 * that the capture loops poll.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypePerformanceCapture {
    private static final String FILE = "hype-performance.txt";
    /**
     * Claimed by start with compareAndSet and released on start's failure path or in collect's
     * finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean();
    /**
     * Written by the caller of stop and read by the capture thread, hence volatile.
     */
    private static volatile boolean stop;
    /**
     * Names for frame columns 10 through 32, in order: ten fixed columns plus these 23 stages fill
     * each 33-float frame row.
     */
    private static final String[] STAGES = {
            "game", "removals", "refresh", "forced_load", "streaming", "load_all",
            "model_wait", "model_convert", "textures", "limiter",
            "render2d", "radar", "character", "network", "objects", "textdraws", "ui",
            "color_prepare", "color_state", "color_copy", "color_draw", "color_restore",
            "queue_flush"
    };

    private HypePerformanceCapture() {}

    public static boolean isRunning() { return running.get(); }
    public static void stop() { if (running.get()) stop = true; }
    public static File report(Context context) { return new File(context.getFilesDir(), FILE); }

    /**
     * Posts to the UI thread and skips a finishing or destroyed activity; a null activity, such as
     * a cleared weak reference, is ignored.
     */
    private static void toast(final Activity activity, final String message) {
        if (activity != null) activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) HypeNotify.toast(activity, message);
        });
    }

    public static void start(Activity activity) {
        if (HypePerformanceUpload.isBusy()) { toast(activity, "Aguarde o envio da coleta anterior."); return; }
        // Only one caller can flip the flag, so a second start while a capture runs just gets a
        // message.
        if (!running.compareAndSet(false, true)) {
            toast(activity, "A coleta já está em andamento.");
            return;
        }
        // Clears a stop request left from an earlier capture.
        stop = false;
        final Context context = activity.getApplicationContext();
        // The capture thread keeps only the application context and a weak reference, so a closed
        // activity is not held for the whole minute.
        final WeakReference<Activity> owner = new WeakReference<>(activity);
        final JSONObject settings;
        try {
            // Settings are read before the thread starts; if that fails the flag is released so
            // start can be tried again.
            settings = settings(context);
        } catch (Throwable t) {
            running.set(false);
            toast(activity, "Não foi possível iniciar o diagnóstico.");
            return;
        }
        toast(activity, "Diagnóstico iniciado. Jogue por 60 segundos no local da queda de FPS.");
        new Thread(() -> collect(context, owner, settings, 60_000),
                "hype-performance-capture").start();
    }

    /**
     * Combines every saved preference with engine setting info for a fixed list of ids, the
     * frame-rate policy and state, and the screen size; collect calls it again at the end so both
     * snapshots can be compared.
     */
    private static JSONObject settings(Context c) throws Exception {
        JSONObject saved = new JSONObject().put(
                "saved", new JSONObject(c.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).getAll()));
        JSONObject engine = new JSONObject();
        int[] ids = {0, 1, 2, 5, 7, 11, 12, 16};
        for (int id : ids) engine.put(String.valueOf(id), new JSONArray(BigMapBridge.nativeGetGameSettingInfo(id)));
        return saved.put("engine", engine)
                .put("fps_policy", HypeFrameRate.get(c))
                .put("fps_state", new JSONArray(BigMapBridge.nativeFpsState()))
                .put("width", c.getResources().getDisplayMetrics().widthPixels)
                .put("height", c.getResources().getDisplayMetrics().heightPixels);
    }

    private static JSONObject system(Context c, long start, boolean ram) throws Exception {
        JSONObject j = new JSONObject()
                .put("elapsed_ms", SystemClock.elapsedRealtime() - start)
                .put("process_cpu_ms", android.os.Process.getElapsedCpuTime());
        PowerManager power = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            j.put("power_save", power.isPowerSaveMode());
            if (Build.VERSION.SDK_INT >= 29)
                j.put("thermal_status", power.getCurrentThermalStatus());
        }
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // -1 marks a missing extra, and temperature is in tenths of a degree Celsius.
        Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null)
            j.put("battery_temp_tenths_c", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1))
                    .put("battery_plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        // Memory figures are added only when requested; collect requests them on seconds 0, 5, 10
        // and so on.
        if (ram) {
            j.put("process_pss_kb", Debug.getPss());
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                j.put("ram_available", info.availMem).put("ram_total", info.totalMem)
                        .put("low_memory", info.lowMemory);
            }
            j.put("java_used", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                    .put("texture_db_bytes", ExtraSettingsBridge.textureMemoryBytes())
                    .put("streaming_used", ExtraSettingsBridge.streamingMemory(0))
                    .put("streaming_budget", ExtraSettingsBridge.streamingMemory(1));
        }
        return j;
    }

    /**
     * Nearest-rank percentile over one column of a row-major array with stride size: rows are
     * copied out, sorted, and index ceil(p * count) - 1 is taken. With 100 rows and p = .95 that
     * is index 94, the 95th smallest; no rows gives 0.
     */
    private static double percentile(float[] frames, int size, int offset, double p) {
        double[] values = new double[frames.length / size];
        for (int t = 0; t < values.length; t++) values[t] = frames[t * size + offset];
        Arrays.sort(values);
        return values.length == 0 ? 0 : values[(int) Math.ceil(p * values.length) - 1];
    }

    /**
     * Rows are 33 floats with frame time in column 1. fps is frames over summed time, so 60 frames
     * totalling 1200 ms give 50; Math.max(1, sum) keeps an all-zero sum from dividing by zero. The
     * two counters tally frames slower than about 30 and 20 fps.
     */
    private static JSONObject summary(float[] frames, float[] extras) throws Exception {
        int n = frames.length / 33;
        JSONObject j = new JSONObject().put("frames", n);
        double sum = 0;
        double max = 0;
        int over33 = 0;
        int over50 = 0;
        for (int t = 0; t < n; t++) {
            float frame = frames[t * 33 + 1];
            sum += frame;
            max = Math.max(max, frame);
            if (frame > 33.334) over33++;
            if (frame > 50f) over50++;
        }
        j.put("fps", 1000d * n / Math.max(1, sum))
                .put("frame_p50_ms", percentile(frames, 33, 1, .5))
                .put("frame_p95_ms", percentile(frames, 33, 1, .95))
                .put("frame_p99_ms", percentile(frames, 33, 1, .99))
                .put("frame_max_ms", max)
                .put("over_33ms", over33).put("over_50ms", over50);
        JSONObject stages = new JSONObject();
        for (int s = 0; s < STAGES.length; s++) {
            double total = 0;
            // Stage means divide by n, which collect's shape check keeps at one or more.
            for (int t = 0; t < n; t++) total += frames[t * 33 + 10 + s];
            stages.put(STAGES[s], new JSONObject()
                    .put("mean_ms", total / n)
                    .put("p95_ms", percentile(frames, 33, 10 + s, .95)));
        }
        // Extras rows hold six floats; columns 0 and 1 are the present wait and render thread CPU
        // time named in the CSV header.
        j.put("stages_overlap_do_not_sum", stages)
                .put("present_wait_p95_ms", percentile(extras, 6, 0, .95))
                .put("render_thread_cpu_p95_ms", percentile(extras, 6, 1, .95))
                .put("note", "Present includes driver/GPU/backpressure and pacing; not pure GPU execution. Battery temperature is not CPU temperature. Stage scopes overlap. No automatic cause inferred.");
        return j;
    }

    private static void collect(Context c, WeakReference<Activity> owner, JSONObject settings, int timeoutMs) {
        File temporary = new File(c.getFilesDir(), FILE + ".tmp");
        try {
            // The session id taken before starting lets the loop below recognise the capture that
            // this call began.
            int initialSession = ExtraSettingsBridge.performanceProbeStatus()[0];
            ExtraSettingsBridge.startFrameProbe(18_000);
            long deadline = SystemClock.elapsedRealtime() + 5_000L;
            int[] active;
            // Polls every 40 ms for up to five seconds until a new session appears with a non-zero
            // second status value, or until stop is requested.
            do {
                SystemClock.sleep(40);
                active = ExtraSettingsBridge.performanceProbeStatus();
            } while ((active[0] == initialSession || active[1] == 0)
                    && SystemClock.elapsedRealtime() < deadline && !stop);
            final int session = active[0];
            // Throwing routes every failure to the shared catch, which logs it and tells the user.
            if (session == initialSession || active[1] == 0)
                throw new IOException("No presented frames to start capture");
            long start = SystemClock.elapsedRealtime();
            JSONArray system = new JSONArray();
            // One system sample per second; the loop ends on stop, on reaching timeoutMs, or when
            // the second status value drops to 0, and throws if another session replaced this one.
            for (int second = 0;; second++) {
                system.put(system(c, start, second % 5 == 0));
                SystemClock.sleep(1_000);
                int[] status = ExtraSettingsBridge.performanceProbeStatus();
                if (status[0] != session) throw new IOException("Capture replaced");
                if (stop || SystemClock.elapsedRealtime() - start >= timeoutMs || status[1] == 0) break;
            }
            // Turns the probe off and waits up to four seconds for it to report stopped before its
            // arrays are read.
            ExtraSettingsBridge.startFrameProbe(0);
            long stopDeadline = SystemClock.elapsedRealtime() + 4_000L;
            while (ExtraSettingsBridge.performanceProbeStatus()[1] != 0
                    && SystemClock.elapsedRealtime() < stopDeadline) SystemClock.sleep(40);
            int[] finalStatus = ExtraSettingsBridge.performanceProbeStatus();
            // Data is read only from this same session and only once it has stopped.
            if (finalStatus[0] != session || finalStatus[1] != 0)
                throw new IOException("Game inactive, capture incomplete");
            float[] frames = ExtraSettingsBridge.frameProbe(), extras =
                    ExtraSettingsBridge.performanceProbeExtras(), scene =
                    ExtraSettingsBridge.performanceSceneProbe();
            float[] streaming = ExtraSettingsBridge.performanceStreamingProbe();
            // Every array must describe the same n rows: 33 frame floats, 6 extras, 8 scene and 25
            // streaming values per row, so 100 frames need 3300, 600, 800 and 2500 floats.
            if (frames.length < 33 || frames.length % 33 != 0 || extras.length != frames.length / 33 * 6
                    || scene.length != frames.length / 33 * 8
                    || streaming.length != frames.length / 33 * 25)
                throw new IOException("Invalid frame data");
            JSONObject header = new JSONObject().put("schema", 5)
                    .put("queue_detail_scope", "CPU wall and thread time, not GPU execution; texture update includes loading/upload work, not isolated GPU upload time")
                    .put("streaming_trial_build", false)
                    .put("scene_probe_scope", "Observed engine entity submissions, nested wrappers deduplicated. Vegetation uses explicit stock replacement set (includes plants and scenery); registered LOD counts only. Counts are not draw calls or GPU time.")
                    .put("capture_wall_ms", System.currentTimeMillis())
                    .put("duration_ms", SystemClock.elapsedRealtime() - start)
                    .put("stopped_early", stop)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
                    .put("gpu", ExtraSettingsBridge.performanceProbeContext())
                    .put("texture_budget", new JSONObject(ExtraSettingsBridge.performanceTextureBudget()))
                    .put("settings_start", settings).put("settings_end", settings(c));
            PackageInfo package_ = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            header.put("app_code", package_.versionCode).put("app_name", package_.versionName);
            // PrintWriter hides I/O errors, so checkError is tested before try-with-resources
            // closes the file.
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(temporary), StandardCharsets.UTF_8))) {
                writer.println("=== HYPE PERFORMANCE CAPTURE v1 (local / opt-in) ===");
                writer.println(header);
                writer.println("SUMMARY " + summary(frames, extras));
                for (int t = 0; t < system.length(); t++)
                    writer.println("SYSTEM " + system.getJSONObject(t));
                writeFramesWithStreaming(writer, frames, extras, scene, streaming);
                if (writer.checkError()) throw new IOException("Write failed");
            }
            // The report is written to a temporary file and renamed only when complete, so the
            // report path never receives a partial file.
            if (!temporary.renameTo(report(c))) throw new IOException("Cannot commit report");
            toast(owner.get(), "Coleta concluída. Enviando diagnóstico...");
            // owner.get() can be null by now, since the activity is held only weakly.
            HypePerformanceUpload.send(c, owner.get());
        } catch (Throwable t) {
            Log.w("HypePerformance", "Capture unavailable: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            toast(owner.get(), "Coleta não concluída. Entre no jogo e tente novamente.");
        } finally {
            // Runs on every exit path: the probe is switched off again, ignoring errors, and the
            // running flag is released so a new capture can start.
            try { ExtraSettingsBridge.startFrameProbe(0); } catch (Throwable ignored) {}
            running.set(false);
        }
    }

    /**
     * Accepts 9, 19 or 25 streaming values per row; collect always supplies 25.
     */
    static void writeFramesWithStreaming(PrintWriter writer, float[] frames, float[] extras,
            float[] scene, float[] streaming) {
        if (streaming.length != frames.length / 33 * 9
                && streaming.length != frames.length / 33 * 19
                && streaming.length != frames.length / 33 * 25)
            throw new IllegalArgumentException("Invalid streaming shape");
        writeFrames(writer, frames, extras, scene, streaming);
    }

    /**
     * Writes the same CSV without any streaming columns.
     */
    static void writeFrames(PrintWriter writer, float[] frames, float[] extras, float[] scene) {
        writeFrames(writer, frames, extras, scene, null);
    }

    private static void writeFrames(PrintWriter writer, float[] frames, float[] extras,
            float[] scene, float[] streaming) {
        if (frames.length % 33 != 0 || extras.length != frames.length / 33 * 6
                || scene.length != frames.length / 33 * 8)
            throw new IllegalArgumentException("Invalid scene shape");
        // Columns per row come from the streaming length, with 9 when there are no rows so nothing
        // divides by zero; 1900 values over 100 rows give 19.
        final int streamColumns = streaming == null ? 0
                : frames.length == 0 ? 9 : streaming.length / (frames.length / 33);
        String header = "elapsed_ms,frame_ms,x,y,z,in_vehicle,models_requested,streaming_mb,slow_model,slow_model_ms";
        for (String stage : STAGES) header += "," + stage + "_ms";
        writer.println("FRAMES_CSV_BEGIN");
        // Nine base streaming names, ten queue names from 19 columns on, and six shader names at
        // 25 match the shapes accepted above.
        writer.println(header
                + ",present_wait_ms,render_thread_cpu_ms,objects,labels,textdraws,drawn_entities,scene_submissions,vegetation_high,vegetation_lod,other_registered_lod,vegetation_max_distance,camera_forward_x,camera_forward_y,camera_forward_z"
                + (streaming == null ? "" : ",prefetch_enabled,prefetch_requests,texture_priority_queue,texture_rendered_queue,texture_unrendered_queue,texture_deletion_queue,texture_stored_texels,texture_valid_banks,texture_invalid_banks")
                + (streamColumns >= 19 ? ",queue_wait_ms,queue_process_ms,queue_safe_ms,queue_reset_ms,queue_flush_calls,texture_flush_ms,texture_normal_ms,texture_flush_calls,texture_normal_calls,queue_process_cpu_ms" : "")
                + (streamColumns == 25 ? ",shader_build_ms,shader_build_calls,shader_select_ms,shader_select_calls,shader_material_ms,shader_material_calls" : ""));
        // Each row prints 33 frame values, 6 extras, 8 scene values and then streamColumns
        // streaming values, all comma separated.
        for (int t = 0; t < frames.length / 33; t++) {
            for (int v = 0; v < 33; v++) {
                if (v > 0) writer.print(',');
                writer.print(frames[t * 33 + v]);
            }
            for (int e = 0; e < 6; e++) {
                writer.print(',');
                writer.print(extras[t * 6 + e]);
            }
            for (int s = 0; s < 8; s++) {
                writer.print(',');
                writer.print(scene[t * 8 + s]);
            }
            if (streaming != null) {
                for (int s = 0; s < streamColumns; s++) {
                    writer.print(',');
                    // Streaming is row-major with stride streamColumns; the long cast drops any
                    // fraction from the counter columns.
                    int value = t * streamColumns + s;
                    // The first nine streaming columns are counters.
                    if (s < 9) writer.print((long) streaming[value]);
                    else writer.print(streaming[value]);
                }
            }
            writer.println();
        }
        writer.println("FRAMES_CSV_END");
    }
}
