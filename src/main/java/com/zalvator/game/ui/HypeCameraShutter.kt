/*
 * Reacts to a JSON message with action "cameraShutter" by playing a bundled shutter sound on the
 * UI thread. The payload volume, an integer from 1 to 100, becomes the player volume.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.media.AudioAttributes
import android.media.MediaPlayer
import org.json.JSONObject

internal object HypeCameraShutter {
    @JvmStatic
    fun receive(activity: Activity, json: String) {
        // A cheap substring check skips JSON parsing for unrelated messages.
        if (!json.contains("\"cameraShutter\"")) return
        val action = runCatching { JSONObject(json) }.getOrElse { return }
        if (action.optString("action") != "cameraShutter") return
        val payload = action.optJSONObject("payload") ?: return
        val volume = payload.optInt("volume", 0)
        // A volume of 0, a missing volume or one outside 1..100 plays nothing. For example, 40
        // becomes 0.4.
        if (volume !in 1..100) return
        activity.runOnUiThread { play(activity, volume / 100f) }
    }

    fun play(activity: Activity, volume: Float) {
        // Playback is skipped for an activity that is finishing or already destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        runCatching {
            activity.assets.openFd("audio/camera/shutter.wav").use { asset ->
                MediaPlayer().run {
                    runCatching {
                        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                        val clamped = volume.coerceIn(0f, 1f); setVolume(clamped, clamped)
                        // A new player is created for each sound. It frees itself on completion or
                        // error, and it is released at once if setup or start throws.
                        setOnCompletionListener { it.release() }
                        setOnErrorListener { player, _, _ -> player.release(); true }
                        prepare(); start()
                    }.getOrElse { release() }
                }
            }
        }
    }
}
