/*
 * Plays an inline looping video for a feed item, using a TextureView that sits under a thumbnail
 * preview. A small button toggles mute, and after an error it retries. Playback is created only in
 * startIfReady, which needs the view active, attached and window-visible, not failed, with no
 * existing player and an available surface texture. setActive, window visibility and surface
 * availability each call it, so these events may arrive in any order. release tears down the
 * player and surface and shows the preview again.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class HypeInstaFeedVideo(a: Activity, private val url: String) : FrameLayout(a), TextureView.SurfaceTextureListener {
    private var active = false
    private var failed = false
    private var player: MediaPlayer? = null
    private val preview = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val sound = TextView(a).apply {
        setTextColor(-1)
        textSize = 11.0f
        gravity = 17
        minHeight = HypePhone.dpx(36.0f)
        setPadding(HypePhone.dpx(8.0f), 0, HypePhone.dpx(8.0f), 0)
        background = HypePhone.rbg(-1728053248, 8.0f)
    }
    private var surface: Surface? = null
    /**
     * The view listens to its own texture, so the surface becoming available starts playback and
     * its destruction releases the player.
     */
    private val texture = TextureView(a).apply { this.surfaceTextureListener = this@HypeInstaFeedVideo }
    private var videoHeight = 0
    private var videoWidth = 0
    /**
     * Sound starts muted. The volume is applied in updateSound once the player is prepared.
     */
    private var muted = true

    init {
        setTag(TAG)
        setBackgroundColor(-16777216)
        HypePhoneMedia.thumbnail(preview, url, "video")
        addView(texture, LayoutParams(-1, -1))
        // The preview is added after the texture so it draws on top until the info listener hides
        // it.
        addView(preview, LayoutParams(-1, -1))
        val layout = LayoutParams(-2, -2, 8388693).apply {
            bottomMargin = HypePhone.dpx(8.0f)
            marginEnd = HypePhone.dpx(8.0f)
        }
        addView(sound, layout)
        sound.visibility = 8
        sound.setOnClickListener {
            // After an error the button acts as retry: clearing failed lets startIfReady build a
            // new player.
            if (failed) {
                failed = false
                startIfReady()
            } else {
                muted = !muted
                updateSound()
            }
        }
    }

    fun setActive(value: Boolean) {
        if (active != value) {
            active = value
            if (value) {
                startIfReady()
            } else {
                // Deactivating clears failed, so a later reactivation tries again on its own.
                failed = false
                release()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Detaching goes through setActive(false), so the player is released and the error state
        // is cleared.
        setActive(false)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Any window visibility other than visible releases the player but leaves active set, so
        // becoming visible again restarts playback.
        if (visibility == 0) startIfReady() else release()
    }

    private fun updateSound() {
        this.sound.text = if (this.muted) "Ativar som" else "Silenciar"
        val volume = if (this.muted) 0.0f else 1.0f
        this.player?.setVolume(volume, volume)
    }

    private fun startIfReady() {
        if (this.active && this.isAttachedToWindow && this.windowVisibility == 0 && !this.failed && this.player == null) {
            // With no surface texture yet, this returns and waits for onSurfaceTextureAvailable to
            // call it again.
            val frame = this.texture.surfaceTexture ?: return
            // Only https URLs are played; any other scheme goes straight to the error state.
            if (Uri.parse(this.url).scheme != "https") {
                showError()
                return
            }
            val player = MediaPlayer()
            val nextSurface = Surface(frame)
            // The fields are set before configuring, so the identity checks in the listeners match
            // and showError can release both if a call below throws.
            this.player = player
            this.surface = nextSurface
            this.sound.visibility = 8
            try {
                player.setSurface(nextSurface)
                player.setDataSource(context, Uri.parse(this.url))
                player.setOnVideoSizeChangedListener { body, width, height ->
                    if (this.player === body) {
                        this.videoWidth = width
                        this.videoHeight = height
                        fitVideo()
                    }
                }
                player.setOnPreparedListener {
                    if (this.player === it) {
                        it.isLooping = true
                        updateSound()
                        it.start()
                    }
                }
                player.setOnInfoListener { body, what, _ ->
                    if (this.player === body && what == 3) {
                        this.preview.visibility = 4
                        this.sound.visibility = 0
                    }
                    false
                }
                player.setOnErrorListener { body, _, _ ->
                    if (this.player === body) showError()
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // report completion.
                    true
                }
                // Preparation is asynchronous; looping, volume and start are applied in the
                // prepared listener.
                player.prepareAsync()
            } catch (e: Exception) {
                showError()
            }
        }
    }

    private fun fitVideo() {
        if (this.videoWidth > 0 && this.videoHeight > 0 && this.texture.width > 0 && this.texture.height > 0) {
            // The video is fitted inside the texture and centred. For example, a 1080x1920 texture
            // with 1920x1080 video gives scale min(0.5625, 1.78) = 0.5625, so x = 1.0 and y =
            // 0.316, which letterboxes the video top and bottom.
            val scale = kotlin.math.min(this.texture.width.toFloat() / this.videoWidth, this.texture.height.toFloat() / this.videoHeight)
            val transform = Matrix()
            transform.setScale(
                (this.videoWidth * scale) / this.texture.width,
                (this.videoHeight * scale) / this.texture.height,
                this.texture.width / 2.0f,
                this.texture.height / 2.0f
            )
            this.texture.setTransform(transform)
        }
    }

    private fun release() {
        this.player?.release()
        this.player = null
        this.surface?.release()
        this.surface = null
        // With no player left, the texture shows nothing, so the thumbnail comes back.
        this.preview.visibility = 0
        this.sound.visibility = 8
    }

    private fun showError() {
        release()
        this.failed = true
        // An inactive view only records the failure. The retry button appears only while active.
        if (this.active) {
            this.sound.text = "Tentar novamente"
            this.sound.visibility = 0
        }
    }

    override fun onSurfaceTextureAvailable(frame: SurfaceTexture, width: Int, height: Int) = startIfReady()

    override fun onSurfaceTextureSizeChanged(frame: SurfaceTexture, width: Int, height: Int) = fitVideo()

    override fun onSurfaceTextureUpdated(frame: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(frame: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // and surface are gone.
        return true
    }

    companion object {
        const val TAG = "instagram-inline-reel"
    }
}
