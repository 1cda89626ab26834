/*
 * Plays two short celebration cues through one SoundPool that is built on first use. prepare()
 * must run first: it builds the pool, registers the load listener and starts loading both samples
 * from assets, and party() and pop() return silently until the pool exists. The ready flags are
 * set by the load callback. A party request that arrives before its sample is ready is kept as a
 * timestamp, and the listener plays it if loading finishes within 700 ms. Every play scales its
 * gain by the live SFX setting.
 */
package com.zalvator.game.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

/**
 * Short fail-soft cues for on-screen celebrations: a party clip and a pop clip, played through
 * a private SoundPool that is prepared once. Volume follows the game's SFX setting. Every call
 * is fail-soft: any SoundPool error just leaves the cue silent.
 */
internal object HypeCelebrationSound {
    /**
     * Non-null once prepare() has built a pool; a later prepare() returns early, so the samples
     * are loaded only once.
     */
    private var pool: SoundPool? = null
    /**
     * Sample ids from SoundPool.load; 0 when the asset failed to open or load, which play() treats
     * as nothing to play.
     */
    private var partyId = 0
    private var popId = 0

    /**
     * Written from the load-complete callback and read by callers, hence volatile.
     */
    @Volatile private var partyReady = false
    @Volatile private var popReady = false

    /** Elapsed-realtime of a party request made before the sample finished loading (0 = none),
     * so the clip can still play once the load completes. */
    @Volatile private var partyWantedAt = 0L
    /**
     * Time of the last pop, used for the 70 ms throttle.
     */
    private var lastPop = 0L

    /** Game-settings index for the SFX volume. */
    private const val SETTING_SFX_VOLUME = 11

    fun prepare(context: Context) {
        if (pool != null) return
        val sp = runCatching {
            SoundPool.Builder().setMaxStreams(4).setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            ).build()
        }.getOrNull() ?: return
        // A non-zero status means the load failed, so the ready flag stays false and that cue
        // stays silent.
        sp.setOnLoadCompleteListener { loaded, sampleId, status ->
            if (status != 0) return@setOnLoadCompleteListener
            when (sampleId) {
                partyId -> {
                    partyReady = true
                    // A request this recent still gets the party clip.
                    if (partyWantedAt != 0L && SystemClock.elapsedRealtime() - partyWantedAt < 700) {
                        partyWantedAt = 0L
                        play(loaded, partyId, gain = 1f, rate = 1f)
                    }
                }
                popId -> popReady = true
            }
        }
        pool = sp
        val am = context.applicationContext.assets
        // Any failure opening or loading leaves the id at 0; use closes the descriptor once load
        // has returned.
        partyId = runCatching { am.openFd("audio/celebration/party.ogg").use { sp.load(it, 1) } }.getOrDefault(0)
        popId = runCatching { am.openFd("audio/celebration/pop.ogg").use { sp.load(it, 1) } }.getOrDefault(0)
    }

    /** Live SFX volume as a 0..1 gain (100 = unity), re-read at play time. */
    private fun master(): Float = runCatching {
        ((BigMapBridge.nativeGetGameSettingInfo(SETTING_SFX_VOLUME)?.get(0) ?: 100) / 100f)
            .coerceIn(0f, 1f)
    }.getOrDefault(1f)

    private fun play(sp: SoundPool, id: Int, gain: Float, rate: Float) {
        // SFX setting 80 with the pop gain of 0.75 gives 0.6 on both channels; a muted setting or
        // a missing sample returns before play.
        val g = (master() * gain).coerceIn(0f, 1f)
        if (g <= 0f || id == 0) return
        // Rate is clamped to 0.5..2, with priority 1 and no looping.
        runCatching { sp.play(id, g, g, 1, 0, rate.coerceIn(0.5f, 2f)) }
    }

    /** Plays the party clip, or remembers the request if the sample is still loading. */
    fun party() {
        val sp = pool ?: return
        if (partyReady) play(sp, partyId, gain = 1f, rate = 1f) else partyWantedAt = SystemClock.elapsedRealtime()
    }

    /** Plays the pop clip at the given rate, at most once every 70 ms. */
    fun pop(rate: Float) {
        val sp = pool ?: return
        if (!popReady) return
        val now = SystemClock.elapsedRealtime()
        // Pops closer together than 70 ms are dropped rather than queued.
        if (now - lastPop < 70) return
        lastPop = now
        play(sp, popId, gain = 0.75f, rate = rate)
    }
}
