/*
 * Shows a grey photo tile that loads its image only while part of it is on screen and drops the
 * pixels once it scrolls away or is detached. Scroll and global-layout listeners added on attach
 * call updateVisibility, which starts one load through HypePhoneApi.image behind a spinner. The
 * flags loading, loaded and failed allow one request at a time and stop automatic retries after a
 * failure, until the user taps the error message.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage

class HypePhonePhotoView(context: Context, private val url: String) : FrameLayout(context) {
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val spinner = ProgressBar(context)
    private val message = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(0xFF606060.toInt())
        textSize = 12f
    }
    /**
     * Kept so the listeners are removed from the same observer they were added to.
     */
    private var observer: ViewTreeObserver? = null
    private var loading = false
    private var loaded = false
    private var failed = false
    private val visibilityRect = Rect()

    private val scroll = ViewTreeObserver.OnScrollChangedListener { updateVisibility() }
    private val layout = ViewTreeObserver.OnGlobalLayoutListener { updateVisibility() }

    init {
        setBackgroundColor(0xFFECECEC.toInt())
        addView(photo, LayoutParams(-1, -1))
        val size = (32 * resources.displayMetrics.density).toInt()
        addView(spinner, LayoutParams(size, size, Gravity.CENTER))
        addView(message, LayoutParams(-1, -1))
        message.visibility = View.GONE
        spinner.visibility = View.GONE
        message.setOnClickListener {
            failed = false
            updateVisibility()
        }
    }

    /**
     * False when the tile is detached, has no size yet, or getLocalVisibleRect finds no visible
     * area, as when it is scrolled fully out.
     */
    private fun visiblePhoto(): Boolean =
        isAttachedToWindow && width > 0 && height > 0 && getLocalVisibleRect(visibilityRect) &&
                !visibilityRect.isEmpty

    private fun releasePixels() {
        photo.tag = null
        photo.setImageDrawable(null)
        loaded = false
    }

    private fun updateVisibility() {
        if (!visiblePhoto()) {
            // Pixels stay while a request is in flight; the callback itself releases them if the
            // tile is gone by then.
            if (!loading) releasePixels()
            return
        }
        // failed stops a retry on every scroll or layout; only tapping the message clears it.
        if (loaded || loading || failed) return
        loading = true
        spinner.visibility = View.VISIBLE
        message.visibility = View.GONE
        HypePhoneApi.image(photo, url, true) { success ->
            loading = false
            spinner.visibility = View.GONE
            // A result that arrives after the tile left the screen is dropped, and loaded stays
            // false so the photo loads again when it comes back.
            if (!visiblePhoto()) {
                releasePixels()
                return@image
            }
            loaded = success
            failed = !success
            message.text = HypeLanguage.text(
                context, "Não foi possível carregar a foto. Toque para tentar novamente.",
                "No se pudo cargar la foto. Toca para reintentar.",
                "Couldn't load the photo. Tap to retry."
            )
            message.visibility = if (success) View.GONE else View.VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val viewObserver = viewTreeObserver
        viewObserver.addOnScrollChangedListener(scroll)
        viewObserver.addOnGlobalLayoutListener(layout)
        observer = viewObserver
        // Posted so the first check runs after layout, once width and height are known.
        post { updateVisibility() }
    }

    override fun onDetachedFromWindow() {
        // A ViewTreeObserver that is no longer alive throws if used, so removal is skipped in that
        // case.
        observer?.takeIf { it.isAlive }?.apply {
            removeOnScrollChangedListener(scroll)
            removeOnGlobalLayoutListener(layout)
        }
        observer = null
        // Same rule as updateVisibility: a load in flight keeps its pixels until its callback
        // runs.
        if (!loading) releasePixels()
        super.onDetachedFromWindow()
    }
}
