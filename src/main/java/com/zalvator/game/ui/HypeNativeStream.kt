/*
 * Plays a network audio stream through ExoPlayer behind a MediaPlayer-style API made of
 * setDataSource, prepareAsync, start and four listeners. Every source is wrapped in
 * HypeRangeDataSource, and every decoded 16-bit PCM buffer passes through StereoGain before
 * output. One Player.Listener turns state changes and errors into the stored callbacks. The
 * released flag silences those callbacks once release has run.
 */
package com.zalvator.game.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.zalvator.launcher.util.logging.Log
import java.nio.Buffer
import java.nio.ByteBuffer

internal class HypeNativeStream(context: Context) {
    private val stereo = StereoGain()
    /**
     * Connect and read both time out after 8000 ms. The buffer holds 14 to 35 s of media, playback
     * starts once 1.5 s are buffered and resumes after a rebuffer at 3 s, and these time limits
     * take precedence over byte limits.
     */
    private val exo = DefaultHttpDataSource.Factory().setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setUserAgent("HypeOnline/1.1.71").let { http ->
        ExoPlayer.Builder(context, object : DefaultRenderersFactory(context) {
            // Float output is forced off so the sink hands StereoGain 16-bit PCM, because
            // StereoGain.onConfigure rejects any other encoding.
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink = DefaultAudioSink.Builder(context).setEnableFloatOutput(false).setAudioProcessors(arrayOf(stereo)).build()
        }).setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(DataSource.Factory { http.createDataSource().let(::HypeRangeDataSource) })).setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(14_000, 35_000, 1_500, 3_000).setPrioritizeTimeOverSizeThresholds(true).build()).build()
    }
    private var preparedCallback: ((HypeNativeStream) -> Unit)? = null
    private var completedCallback: ((HypeNativeStream) -> Unit)? = null
    private var errorCallback: ((HypeNativeStream, Int, Int) -> Boolean)? = null
    private var infoCallback: ((HypeNativeStream, Int, Int) -> Boolean)? = null
    /**
     * This flag makes the prepared callback fire only on the first STATE_READY, not again after
     * every rebuffer.
     */
    private var ready = false
    private var released = false

    /**
     * ExoPlayer reports an unknown duration as the negative C.TIME_UNSET, so the clamp turns it
     * into 0. Values beyond Int.MAX_VALUE ms saturate rather than wrap.
     */
    val currentPosition: Int get() = exo.currentPosition.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    val duration: Int get() = exo.duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    val isPlaying: Boolean get() = exo.isPlaying

    init {
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        // The false argument leaves audio focus unmanaged by the player. setAudioAttributes below
        // ignores its argument, so these attributes stay in effect.
        exo.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_GAME).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (released) return
                when (state) {
                    Player.STATE_BUFFERING -> infoCallback?.invoke(this@HypeNativeStream, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
                    Player.STATE_READY -> {
                        if (!ready) {
                            ready = true
                            preparedCallback?.invoke(this@HypeNativeStream)
                        }
                        // The prepared callback may release or change the player, so the state is
                        // checked again before reporting MEDIA_INFO_BUFFERING_END.
                        if (!released && exo.playbackState == Player.STATE_READY) {
                            infoCallback?.invoke(this@HypeNativeStream, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
                        }
                    }
                    Player.STATE_ENDED -> completedCallback?.invoke(this@HypeNativeStream)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (released) return
                // Up to six links of the cause chain are searched for an HTTP status, and 0 is
                // used when none is found. The Boolean returned by the callback is not used.
                val causes = generateSequence<Throwable>(error) { it.cause }.take(6).toList()
                val http = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
                Log.w("HypeMusic", "native_error code=${error.errorCode} http=${http?.responseCode ?: 0} cause=${causes.last().javaClass.simpleName}")
                errorCallback?.invoke(this@HypeNativeStream, error.errorCode, http?.responseCode ?: 0)
            }
        })
    }

    fun setOnPreparedListener(callback: (HypeNativeStream) -> Unit) { preparedCallback = callback }
    fun setOnCompletionListener(callback: (HypeNativeStream) -> Unit) { completedCallback = callback }
    fun setOnErrorListener(callback: (HypeNativeStream, Int, Int) -> Boolean) { errorCallback = callback }
    fun setOnInfoListener(callback: (HypeNativeStream, Int, Int) -> Boolean) { infoCallback = callback }
    fun setAudioAttributes(@Suppress("UNUSED_PARAMETER") ignored: android.media.AudioAttributes) = Unit
    fun setDataSource(address: String) {
        exo.setMediaItem(MediaItem.Builder()
            .setUri(address)
            .apply { if (address.contains("/manifest/hls")) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build())
    }
    fun prepareAsync() = exo.prepare()
    fun start() = exo.play()
    fun pause() = exo.pause()
    fun seekTo(position: Long, @Suppress("UNUSED_PARAMETER") ignored: Int) = exo.seekTo(position)
    fun setPositionalMono(enabled: Boolean) { stereo.pointSource429 = enabled }
    fun setStereoUpgrade(enabled: Boolean) { stereo.bass.enabled = enabled }
    /**
     * Gains are clamped to 0..1 and read by the audio thread through volatile fields. Both start
     * at 0, so output stays silent until this runs.
     */
    fun setVolume(left: Float, right: Float) { stereo.left = left.coerceIn(0f, 1f); stereo.right = right.coerceIn(0f, 1f) }

    /**
     * Calling this more than once has no further effect. Because the callbacks are cleared and the
     * listener checks released, no callback runs afterwards, even for events already queued.
     */
    fun release() {
        if (released) return
        released = true
        preparedCallback = null
        completedCallback = null
        errorCallback = null
        infoCallback = null
        exo.release()
    }

    internal fun failForTest() {}

    /**
     * Each sample runs through bass by its channel index and is then scaled by the left or right
     * gain. Mono is widened to stereo, and stereo may collapse to one point sample sent to both
     * sides. In other layouts, channels beyond the first two use the average of both gains.
     */
    private class StereoGain : BaseAudioProcessor() {
        @Volatile var left = 0f
        @Volatile var right = 0f
        @Volatile var pointSource429 = false
        private var channels = 2
        val bass = HypeStereoFilter()
        private var stereoLeft429 = 0.toShort()
        private var stereoPending429 = false

        /**
         * Mono output is doubled to two channels and other channel counts are kept. Pending state
         * is cleared so a half frame from the previous format is never paired with new data.
         */
        override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
            channels = inputAudioFormat.channelCount
            stereoPending429 = false
            bass.configure(inputAudioFormat.sampleRate)
            return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, if (channels == 1) 2 else channels, C.ENCODING_PCM_16BIT)
        }

        /**
         * A flush, such as on seek, drops the saved left sample and the filter state so neither
         * bleeds into audio from the new position.
         */
        override fun onFlush() {
            bass.reset()
            stereoPending429 = false
        }

        override fun queueInput(inputBuffer: ByteBuffer) {
            val values = inputBuffer.remaining() / 2
            // Output size is in bytes. Mono yields two shorts per input short. Stereo counts
            // complete frames, including a saved left sample: 6 bytes (3 shorts) with a pending
            // left give (3+1)/2 = 2 frames = 8 bytes, while with none pending they give 1 frame
            // and leave the third short pending.
            val buffer = replaceOutputBuffer(when (channels) {
                1 -> values * 4
                2 -> ((values + if (stereoPending429) 1 else 0) / 2) * 4
                else -> values * 2
            })
            val l = left
            val r = right
            when (channels) {
                1 -> repeat(values) {
                    val mono = bass.sample(inputBuffer.short, 0).toFloat()
                    buffer.putShort((mono * l).toInt().toShort())
                    buffer.putShort((mono * r).toInt().toShort())
                }
                2 -> {
                    val point429 = pointSource429
                    // A amostra esquerda fica guardada entre chamadas quando o buffer termina no meio de um frame
                    while (inputBuffer.remaining() >= 2) {
                        // Storing a left sample emits nothing, and the next short completes the
                        // frame. An odd input count therefore leaves exactly one sample pending
                        // for the next call.
                        if (!stereoPending429) { stereoLeft429 = inputBuffer.short; stereoPending429 = true; continue }
                        val sourceLeft = bass.sample(stereoLeft429, 0)
                        val sourceRight = bass.sample(inputBuffer.short, 1)
                        stereoPending429 = false
                        if (point429) {
                            val mono = HypeMusicSpatial429.pointSample(sourceLeft, sourceRight).toFloat()
                            buffer.putShort((mono * l).toInt().toShort())
                            buffer.putShort((mono * r).toInt().toShort())
                        } else {
                            buffer.putShort((sourceLeft * l).toInt().toShort())
                            buffer.putShort((sourceRight * r).toInt().toShort())
                        }
                    }
                }
                else -> repeat(values) {
                    // The channel is taken from the index within this buffer, so each buffer is
                    // assumed to start on a frame boundary. With 6 channels, index 7 maps to
                    // channel 1 and gets the right gain.
                    val gain = when {
                        it % channels == 0 -> l
                        it % channels == 1 -> r
                        else -> (l + r) * 0.5f
                    }
                    buffer.putShort((bass.sample(inputBuffer.short, it % channels) * gain).toInt().toShort())
                }
            }
            (buffer as Buffer).flip()
        }
    }
}
