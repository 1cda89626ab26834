/*
 * Plays the electrician mini-game's short sound effects through one SoundPool loaded from app
 * assets. prepare must run before play, and a sound plays only after its load has completed. Each
 * play is scaled by the game's SFX volume setting, which is read at most once a second. release
 * drops the pool and marks every sound unloaded, so prepare is needed again.
 */
package com.zalvator.game.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

// Electrician mini-game SFX via SoundPool.
object HypeElectricianAudio {
    /**
     * Each constant indexes files, ids, ready and last, so their order must match.
     */
    const val SWITCH = 0
    const val DETECTOR = 1
    const val SCREW = 2
    const val CUT = 3
    const val WIRE = 4
    const val TAPE = 5
    const val BRUSH = 6
    const val SPRAY = 7
    const val GLASS = 8
    const val THREAD = 9
    const val ZAP = 10
    const val OK = 11

    private val files = arrayOf(
        "switch", "detector", "screw", "cut",
        "wire", "tape", "brush", "spray",
        "glass", "thread", "zap", "ok")
    private val ids = IntArray(files.size)
    private val ready = BooleanArray(files.size)
    /**
     * Time of each sound's last play, used by play's minGapMs throttle.
     */
    private val last = LongArray(files.size)
    private var pool: SoundPool? = null

    // Game setting index of the SFX volume.
    private const val SETTING_SFX_VOLUME = 11
    private var volume = 1f
    private var volumeAt = 0L

    /** Creates the pool and loads all sounds; does nothing while a pool exists. */
    fun prepare(context: Context) {
        if (pool != null) return
        val newPool = try {
            // At most two sounds play at once.
            SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build()
        } catch (t: Throwable) {
            return
        }
        // Mark a sound ready once it has loaded successfully.
        newPool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) {
                // Maps the loaded sound id back to its position in files.
                val i = ids.indexOf(id)
                if (i >= 0) ready[i] = true
            }
        }
        pool = newPool
        val assets = context.applicationContext.assets
        files.forEachIndexed { i, name ->
            ready[i] = false
            last[i] = 0L
            // A value of 0 marks a file that failed to load, and play skips it.
            ids[i] = try {
                assets.openFd("audio/electrician/$name.wav").use { newPool.load(it, 1) }
            } catch (t: Throwable) {
                0
            }
        }
    }

    private fun master(): Float {
        val now = SystemClock.elapsedRealtime()
        if (now - volumeAt > 1000) // refresh the setting at most once a second
        {
            volumeAt = now
            volume = try {
                (BigMapBridge.nativeGetGameSettingInfo(SETTING_SFX_VOLUME)?.get(0) ?: 100) / 100f
            } catch (t: Throwable) {
                1f
            }.coerceIn(0f, 1f)
        }
        return volume
    }

    /**
     * @param minGapMs minimum interval between two plays of the same sound; 0 disables it.
     * @param gain multiplier on the master SFX volume.
     * @param rate playback rate, clamped to 0.5..2.
     */
    fun play(sound: Int, minGapMs: Long = 0, gain: Float = 1f, rate: Float = 1f) {
        val p = pool ?: return
        if (sound !in files.indices || !ready[sound] || ids[sound] == 0) return
        val now = SystemClock.elapsedRealtime()
        // With minGapMs=100, a call 60 ms after the last play of the same sound is dropped.
        if (minGapMs > 0 && now - last[sound] < minGapMs) return
        val vol = (master() * gain).coerceIn(0f, 1f)
        if (vol <= 0f) return
        // Only plays that pass every check update the throttle time.
        last[sound] = now
        try {
            p.play(ids[sound], vol, vol, 1, 0, rate.coerceIn(0.5f, 2f))
        } catch (t: Throwable) {
        }
    }

    /** Pauses all active streams. */
    fun stop() {
        try {
            // autoPause pauses streams without freeing the loaded sounds.
            pool?.autoPause()
        } catch (t: Throwable) {
        }
    }

    /** Releases the pool; prepare() has to run again before sounds play. */
    fun release() {
        val p = pool ?: return
        pool = null
        // Zeroing ids and ready leaves no stale load state for the next prepare.
        files.indices.forEach { ready[it] = false; ids[it] = 0 }
        try {
            p.release()
        } catch (t: Throwable) {
        }
    }
}
