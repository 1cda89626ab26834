/*
 * Runs microphone capture on one background thread and hands fixed-size frames of 16-bit mono PCM
 * to the native nativeOnFrame. prepare must succeed before start can queue a capture task, and
 * start does nothing more while a capture is already requested. stop and release bump a shared
 * generation counter, and the in-flight task checks that counter before each setup step and each
 * frame, so a stale task exits and cleans up on its own. The static flags are shared between
 * caller threads and the worker, and every state change and frame delivery happens under the class
 * lock.
 */
package com.zalvator.game.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import com.zalvator.launcher.util.HypeDiagnostics;
import com.zalvator.launcher.util.logging.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Maintains a single 48 kHz microphone frame stream for the native Hype voice engine. */
public final class HypeVoiceCapture {
    private static final String TAG = "HypeVoiceCapture";
    /**
     * A single-thread executor runs capture tasks one at a time in submission order, so a new task
     * starts only after the previous task has finished its cleanup; as a daemon thread it does not
     * keep the process alive.
     */
    private static final ExecutorService audio = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "HypeVoiceMic");
        t.setDaemon(true);
        return t;
    });
    private static Context context;
    private static int sampleRate;
    private static int frameSamples;
    /**
     * Every start and stop increments this value, and a capture task keeps the value it was queued
     * with, so any mismatch marks that task as stale.
     */
    private static volatile int generation;
    /**
     * True from start until stop, release or the task's own exit; running turns true only once
     * recording has actually begun.
     */
    private static volatile boolean requested;
    private static volatile boolean running;

    private HypeVoiceCapture() {}

    /**
     * Always releases prior state first, so a rejected call leaves the class unprepared and start
     * then returns false. Only 48000 Hz with 4800-sample frames (100 ms each) is accepted, and
     * RECORD_AUDIO must already be granted.
     */
    public static synchronized boolean prepare(Context ctx, int rate, int samplesPerFrame) {
        release();
        if (ctx == null || rate != 48000 || samplesPerFrame != 4800
                || ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Keeps the application context instead of ctx, so the static field does not hold on to
        // the passed component.
        context = ctx.getApplicationContext();
        sampleRate = rate;
        frameSamples = samplesPerFrame;
        return true;
    }

    public static synchronized boolean start() {
        if (context == null) {
            return false;
        }
        // A repeated start while a capture is requested returns true without queuing a second
        // task.
        if (requested) {
            return true;
        }
        requested = true;
        running = false;
        // The task gets copies of these values, so a later release that clears the fields cannot
        // change a capture that is already queued.
        int generationValue = ++generation;
        Context currentContext = context;
        int currentSampleRate = sampleRate;
        int currentFrameSamples = frameSamples;
        audio.execute(() -> capture(currentContext, currentSampleRate,
                currentFrameSamples, generationValue));
        return true;
    }

    public static boolean isRequested() {
        return requested;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * A task counts as live only while capture is requested and no stop or start has changed the
     * generation since the task was queued.
     */
    private static boolean current(int generationValue) {
        return requested && generation == generationValue;
    }

    /**
     * Returns without waiting for the worker. The worker sees the change at its next current check
     * and frees the recorder in its finally block.
     */
    public static synchronized void stop() {
        requested = false;
        running = false;
        generation++;
    }

    public static synchronized void release() {
        stop();
        context = null;
        sampleRate = 0;
        frameSamples = 0;
    }

    private static void capture(Context ctx, int rate, int samplesPerFrame,
            int generationValue) {
        long startedAt = SystemClock.elapsedRealtime();
        AudioRecord recorder = null;
        NoiseSuppressor noiseSuppressor = null;
        AcousticEchoCanceler echoCanceler = null;
        boolean voiceStarted = false;
        try {
            // Liveness is checked before each costly setup step, so a stop during setup ends the
            // task early.
            if (!current(generationValue)) {
                return;
            }
            int minimum = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                throw new IllegalStateException("Unsupported microphone format");
            }
            // Buffers at least four frames: 4800 × 2 bytes × 4 = 38400 bytes, or the platform
            // minimum if that is larger.
            int bufferBytes = Math.max(minimum,
                    samplesPerFrame * Short.BYTES * 4);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone initialization failed");
            }
            if (!current(generationValue)) {
                return;
            }
            // Echo cancellation and noise suppression are optional; if either fails, a warning is
            // logged and capture continues without it.
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(true);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "AEC unavailable", e);
            }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "NS unavailable", e);
            }
            if (!current(generationValue)) {
                return;
            }
            // Set before the call, so the finally block calls stopVoice even if startVoice throws
            // or a stop arrives right after it.
            voiceStarted = true;
            HypeCommunicationAudio.startVoice(ctx);
            if (!current(generationValue)) {
                return;
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Microphone did not start");
            }
            // Checking and setting under the class lock means a concurrent stop falls either
            // before this block, so the task exits, or after it, so stop clears running.
            synchronized (HypeVoiceCapture.class) {
                if (!current(generationValue)) {
                    return;
                }
                running = true;
            }
            Log.i(TAG, "voice capture started asynchronously in "
                    + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            HypeDiagnostics.event(ctx,
                    "voice_capture_started async=1 startup_ms="
                            + (SystemClock.elapsedRealtime() - startedAt)
                            + " aec=" + (echoCanceler != null
                            && echoCanceler.getEnabled())
                            + " ns=" + (noiseSuppressor != null
                            && noiseSuppressor.getEnabled()));
            short[] frame = new short[samplesPerFrame];
            while (current(generationValue)) {
                int filled = 0;
                // Fills one whole frame. A non-blocking read returns 0 when no data is ready, so
                // the loop sleeps 5 ms and retries; a negative result is an error code and ends
                // the capture.
                while (current(generationValue) && filled < samplesPerFrame) {
                    int read = recorder.read(frame, filled, samplesPerFrame - filled,
                            AudioRecord.READ_NON_BLOCKING);
                    if (read < 0) {
                        throw new IllegalStateException("Microphone read failed: " + read);
                    }
                    if (read == 0) {
                        SystemClock.sleep(5L);
                        continue;
                    }
                    filled += read;
                }
                // Delivering under the same lock as stop means that once stop returns, no frame
                // for this generation reaches native code. If a stop interrupts a partly filled
                // frame, that frame is dropped.
                synchronized (HypeVoiceCapture.class) {
                    if (!current(generationValue)) {
                        return;
                    }
                    nativeOnFrame(frame, samplesPerFrame);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "voice capture failed", t);
        } finally {
            synchronized (HypeVoiceCapture.class) {
                // Flags are cleared only if no newer start or stop has happened. For example,
                // after stop then start the generation is two ahead, so this stale task leaves the
                // new capture's requested flag alone.
                if (generation == generationValue) {
                    requested = false;
                    running = false;
                }
            }
            // Each release step has its own guard, so a failure in one does not skip the rest.
            try {
                if (recorder != null && recorder.getRecordingState()
                        == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Microphone stop failed", e);
            }
            if (echoCanceler != null) {
                try {
                    echoCanceler.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (noiseSuppressor != null) {
                try {
                    noiseSuppressor.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (RuntimeException ignored) {
                }
            }
            // stopVoice is called only if startVoice was attempted, keeping the two calls paired.
            if (voiceStarted) {
                HypeCommunicationAudio.stopVoice();
            }
        }
    }

    private static native void nativeOnFrame(short[] frame, int frames);
}
