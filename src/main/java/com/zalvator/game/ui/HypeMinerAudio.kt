/*
 * Loads five WAV effects from assets into a two-stream SoundPool and plays them by index, scaling
 * each by a cached SFX volume read from the native game settings. prepare must run first; play and
 * loop do nothing until the pool exists and the load listener has marked a sound ready. The arrays
 * ids, ready and last are indexed in parallel by the sound constants, and one looping stream at a
 * time is tracked by loopSound and loopStream. stop pauses everything and drops the loop; release
 * frees the pool so prepare can build it again.
 */
package com.zalvator.game.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import kotlin.collections.indexOf

/** Hype Miner sound effects played through a small [SoundPool], scaled by the game's SFX volume setting. */
object HypeMinerAudio {
    /**
     * Each name's position is its slot in the parallel arrays and must match the IMPACT to FURNACE
     * constants below.
     */
    private val files = arrayOf(
        "impact",
        "stone",
        "drill",
        "laser",
        "furnace",
    )
    /**
     * Pool sample id per sound; 0 means the open or load failed, or the pool was released.
     */
    private val ids = IntArray(files.size)
    /**
     * Set only by the load listener on status 0, so a sound still decoding is skipped.
     */
    private val ready = BooleanArray(files.size)
    /**
     * Elapsed-realtime of each sound's last accepted play, measured against minGapMs.
     */
    private val last = LongArray(files.size)
    /**
     * Sound owning the loop, or -1; loopStream is its stream id, 0 when none is playing.
     */
    private var loopSound = -1
    private var loopStream = 0
    private var pool: SoundPool? = null
    private var volume = 1f
    /**
     * Starting at 0 makes the first master() call read the setting.
     */
    private var volumeAt = 0L

    fun prepare(context: Context) {
        // Repeated calls are no-ops while a pool exists.
        if (pool != null) return
        val p =
            try {
                SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .build()
            } catch (_: Throwable) {
                // With no pool, every other method returns early.
                return
            }
        p.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) {
                // Linear search maps the loaded sample id back to its slot; unknown ids are
                // ignored.
                val i = ids.indexOf(id)
                if (i >= 0) ready[i] = true
            }
        }
        pool = p
        val assets = context.applicationContext.assets
        for (i in files.indices) {
            ready[i] = false
            last[i] = 0L
            ids[i] =
                try {
                    assets.openFd("audio/miner/${files[i]}.wav").use { it.let { fd -> p.load(fd, 1) } }
                } catch (_: Throwable) {
                    0
                }
        }
    }

    // Re-reads the native SFX volume setting at most once per second.
    private fun master(): Float {
        val now = SystemClock.elapsedRealtime()
        if (now - volumeAt > 1000L) {
            volumeAt = now
            // The setting is read as a percentage: a missing value counts as 100, 55 becomes 0.55,
            // errors give full volume, and the result is clamped to 0..1.
            volume =
                try {
                    (BigMapBridge.nativeGetGameSettingInfo(SETTING_SFX_VOLUME)?.getOrNull(0) ?: 100) / 100f
                } catch (_: Throwable) {
                    1f
                }.coerceIn(0f, 1f)
        }
        return volume
    }

    fun play(
        sound: Int,
        minGapMs: Long = 0L,
        gain: Float = 1f,
        rate: Float = 1f,
    ) {
        val p = pool ?: return
        if (sound !in files.indices || !ready[sound] || ids[sound] == 0) return
        val now = SystemClock.elapsedRealtime()
        // With minGapMs 120, a call 80 ms after the last accepted play is dropped; dropped calls
        // don't update last.
        if (minGapMs > 0L && now - last[sound] < minGapMs) return
        val v = (master() * gain).coerceIn(0f, 1f)
        // Muted or zero-gain calls return before touching last, so they never throttle a later
        // audible play.
        if (v <= 0f) return
        last[sound] = now
        try {
            // Priority 1, no repeat; rate is clamped to SoundPool's 0.5..2 playback range.
            p.play(ids[sound], v, v, 1, 0, rate.coerceIn(0.5f, 2f))
        } catch (_: Throwable) {}
    }

    fun loop(
        sound: Int,
        gain: Float = 0.55f,
    ) {
        val p = pool ?: return
        if (sound !in files.indices) return
        // Switching sounds stops the current loop first; repeating the same sound only updates its
        // volume.
        if (loopSound != sound) {
            stopLoop()
            loopSound = sound
        }
        // loopSound is already set, so a later call after loading finishes starts the stream.
        if (!ready[sound] || ids[sound] == 0) return
        val v = (master() * gain).coerceIn(0f, 1f)
        try {
            // Loop -1 repeats forever; later calls only adjust volume, so changing gain each frame
            // never restarts it.
            if (loopStream == 0) loopStream = p.play(ids[sound], v, v, 1, -1, 1f)
            else p.setVolume(loopStream, v, v)
        } catch (_: Throwable) {}
    }

    private fun stopLoop() {
        try {
            if (loopStream != 0) pool?.stop(loopStream)
        } catch (_: Throwable) {}
        loopStream = 0
        loopSound = -1
    }

    fun stop() {
        stopLoop()
        try {
            // autoPause pauses every active stream in the pool, one-shots included.
            pool?.autoPause()
        } catch (_: Throwable) {}
    }

    fun release() {
        val p = pool ?: return
        stopLoop()
        // Nulling the pool first makes concurrent calls bail out; clearing ids and ready lets
        // prepare start fresh.
        pool = null
        for (i in files.indices) {
            ready[i] = false
            ids[i] = 0
        }
        try {
            p.release()
        } catch (_: Throwable) {}
    }

    private const val SETTING_SFX_VOLUME = 11

    const val IMPACT = 0
    const val STONE = 1
    const val DRILL = 2
    const val LASER = 3
    const val FURNACE = 4
}
