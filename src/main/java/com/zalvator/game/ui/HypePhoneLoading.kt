/*
 * Shows a full-screen loading overlay over the phone's screen host while an app opens, with the
 * app's icon, its name and a sweeping bar. begin builds the overlay and schedules its close, done
 * reports that the named app is ready, and cancel removes the overlay at once. All state is held
 * in the object, so only one overlay exists at a time. The view field doubles as the "still
 * showing" flag that every delayed callback and the bar loop check.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal object HypePhoneLoading {
    /**
     * This is the minimum time in milliseconds the overlay stays up after begin, whether it is
     * closed by done or by the delayed callback.
     */
    private const val MIN_MS = 650L
    /**
     * When this timeout fires, it clears pending before calling finish, so the overlay closes even
     * if done never arrives.
     */
    private const val TIMEOUT_MS = 3500L
    private var view: View? = null
    private var app = ""
    private var startedAt = 0L
    /**
     * While pending is true, finish returns without closing the overlay. pending starts from
     * waitsForServer and is cleared by done, the timeout or clear.
     */
    private var pending = false
    private var release: Runnable? = null
    private val ui = Handler(Looper.getMainLooper())

    fun begin(a: Activity, name: String, waitsForServer: Boolean) {
        // With no screen host, begin returns before any state changes.
        val host = HypePhone.screenHost() ?: return
        // A new begin replaces any overlay still on screen instead of stacking a second one.
        clear()
        app = name
        startedAt = System.currentTimeMillis()
        pending = waitsForServer
        val layer = FrameLayout(a).apply {
            setBackgroundColor(0xFF0E0F12.toInt())
            isClickable = true
        }
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        layer.addView(card, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))
        // All sizes scale with screen width. For example, a width of 720 gives an icon of 180, a
        // bar of 240 by 8, a fill of 80 and margins of 30 and 45.
        val iconSize = HypePhone.screenWidth() / 4
        val icon = ImageView(a).apply {
            setImageDrawable(HypePhone.appIcon(a, name))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        card.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
        card.addView(
            TextView(a).apply {
                text = name
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { text ->
                text.topMargin = iconSize / 6
            },
        )
        val barWidth = HypePhone.screenWidth() / 3
        val barTrack = FrameLayout(a).apply {
            background = GradientDrawable().apply {
                setColor(0x22FFFFFF)
                cornerRadius = 6f
            }
        }
        val barFill = View(a).apply {
            background = GradientDrawable().apply {
                setColor(0xFFC93D3D.toInt())
                cornerRadius = 6f
            }
        }
        barTrack.addView(barFill, FrameLayout.LayoutParams(barWidth / 3, FrameLayout.LayoutParams.MATCH_PARENT))
        card.addView(
            barTrack,
            LinearLayout.LayoutParams(barWidth, HypePhone.screenWidth() / 90).also {
                it.topMargin = iconSize / 4
            },
        )
        layer.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        host.addView(layer)
        view = layer
        icon.alpha = 0f
        icon.scaleX = .86f
        icon.scaleY = .86f
        icon.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start()
        slide(barFill, barWidth)
        // Both delayed callbacks check view === layer, so a callback left over from an earlier
        // overlay cannot close a newer one.
        ui.postDelayed({ if (view === layer) { pending = false; finish() } }, TIMEOUT_MS)
        if (!waitsForServer) {
            ui.postDelayed({ if (view === layer) finish() }, MIN_MS)
        }
    }

    fun done(name: String) {
        // An empty name matches any app, because && binds before ||.
        if (view == null || name.isNotEmpty() && app != name) return
        pending = false
        val elapsed = System.currentTimeMillis() - startedAt
        // If done arrives 400 ms after begin, hold is 250 and finish runs 250 ms later. If done
        // arrives at 900 ms, hold is negative and finish runs immediately.
        val hold = MIN_MS - elapsed
        if (hold > 0L) { val layer = view; ui.postDelayed({ if (view === layer) finish() }, hold) } else finish()
    }

    fun cancel() = clear()

    // Repeats the bar sweep for as long as the overlay is shown.
    private fun slide(bar: View, width: Int) {
        val run = object : Runnable {
            override fun run() {
                if (view == null) return
                // Each pass moves the fill from a third of the track width left of the start to
                // the full width. With a width of 240, that is from -80 to 240.
                bar.translationX = -width / 3f
                bar.animate().translationX(width.toFloat()).setDuration(760).withEndAction { if (view != null) ui.post(this) }.start()
            }
        }
        ui.post(run)
    }

    private fun finish() {
        val current = view ?: return
        if (pending) return
        // Clearing view first stops the bar loop and makes the remaining callbacks and done ignore
        // this overlay while it fades out over 160 ms.
        view = null
        current.animate().alpha(0f).setDuration(160).withEndAction {
            (current.parent as? ViewGroup)?.removeView(current)
        }.start()
        release?.let { ui.removeCallbacks(it) }
    }

    private fun clear() {
        // Unlike finish, clear removes the overlay immediately, with no fade.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        pending = false
        app = ""
    }
}
