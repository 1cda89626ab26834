/*
 * Shared helpers for phone photos and videos: telling video from image, choosing a thumbnail
 * loader, and building VideoViews. Every view from video goes through track, which puts it in a
 * weak set so stopVideos can halt all playback at once; a view detached from its window stops and
 * leaves the set by itself.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

object HypePhoneMedia {
    /**
     * Weak keys let a discarded VideoView be collected even if it was never removed.
     */
    private val players = Collections.newSetFromMap(WeakHashMap<VideoView, Boolean>())

    fun isVideo(file: File): Boolean =
        file.extension.equals("mp4", true)

    fun mime(file: File): String =
        if (isVideo(file)) "video/mp4" else "image/jpeg"

    fun files(a: Activity): List<File> =
        (HypePhone.photos(a) + HypePhone.videos(a)).sortedByDescending { it.lastModified() }

    fun isVideo(kind: String, url: String): Boolean {
        when (kind.lowercase()) {
            "video", "reel" -> return true
            "image" -> return false
        }
        val path = Uri.parse(url).path.orEmpty().lowercase()
        return path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm")
    }

    fun thumbnail(image: ImageView, file: File) {
        HypePhoneWa.localThumb(image, file)
    }

    fun thumbnail(image: ImageView, url: String, kind: String) {
        if (isVideo(kind, url)) HypePhoneWa.videoThumb(image, url)
        else HypePhoneApi.image(image, url)
    }

    fun video(
        a: Activity,
        uri: Uri,
        loop: Boolean = false,
        muted: Boolean = false,
        finished: () -> Unit = {},
    ): VideoView {
        // Tracked before the URI is set, so stopVideos can reach it while still preparing.
        val view = track(VideoView(a))
        view.isClickable = false
        view.setOnPreparedListener { player ->
            player.isLooping = loop
            if (muted) player.setVolume(0f, 0f)
            view.start()
        }
        view.setOnCompletionListener { finished() }
        // Returning true marks the error handled, so the player does not also fire the completion
        // callback.
        view.setOnErrorListener { _, _, _ ->
            HypePhone.appToast("Não foi possível reproduzir este vídeo")
            true
        }
        view.setVideoURI(uri)
        return view
    }

    fun stopVideos() {
        // Walks a copy so removals during stopping can't disturb iteration; each stop is isolated
        // so one failure doesn't skip the rest.
        players.toList().forEach { runCatching { it.stopPlayback() } }
        players.clear()
    }

    fun track(view: VideoView): VideoView {
        players.add(view)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                runCatching { view.stopPlayback() }
                players.remove(view)
            }
        })
        return view
    }

}
