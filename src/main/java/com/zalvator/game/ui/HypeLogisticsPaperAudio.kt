/*
 * Plays one of two paper sound assets, keeping at most one MediaPlayer. Each play first releases
 * the previous player, then reads a native volume percentage (default 100) and skips playback at
 * zero. Preparation is asynchronous. Listeners compare against the current player, so callbacks
 * from a replaced player do nothing.
 */
package com.zalvator.game.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/** Plays the paper sound effect through a single MediaPlayer. */
class HypeLogisticsPaperAudio(context: Context) {
    private val assets = context.applicationContext.assets
    private var player: MediaPlayer? = null
    private var closing = false
    @Volatile
    var successfulStarts = 0
        private set

    fun play(page: Boolean = false, close: Boolean = false) {
        stop(); closing = close
        // A failing native call falls back to full volume; 150 clamps to 1.
        val volume = runCatching { ((BigMapBridge.nativeGetGameSettingInfo(11)?.getOrNull(0) ?: 100) / 100f).coerceIn(0f, 1f) }
            .getOrDefault(1f)
        if (volume <= 0f) return
        val created = MediaPlayer().also { player = it }
        runCatching {
            created.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            assets.openFd("logistics/paper${if (page) 2 else 1}.mp3").use { created.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            created.setVolume(volume, volume)
            created.setOnPreparedListener { if (player === it) { it.start(); successfulStarts++ } }
            created.setOnCompletionListener { if (player === it) stop() }
            created.setOnErrorListener { media, _, _ -> if (player === media) stop(); true }
            created.prepareAsync()
        }.onFailure { stop() }
    }

    /**
     * A sound started with close set keeps playing after detach.
     */
    fun detached() {
        if (!closing) stop()
    }

    fun stop() {
        val old = player; player = null; closing = false
        runCatching { old?.release() }
    }
}
