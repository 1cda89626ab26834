/*
 * Shows a world-anchored countdown card with a progress bar and an optional cancel button over the
 * activity, driven by JSON from the game. receive checks the payload, removes any earlier overlay,
 * then adds a full-screen drawing view and, when a cancel token is given, a small button view.
 * Each frame projects the anchor to the screen, asks ActionProgressAnchorGeometry where the card
 * goes, draws it, and moves the button to match. The overlay keeps redrawing about every 33 ms and
 * removes itself 5 s after its remaining time ends; dismiss removes it sooner.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds at most one overlay pair at a time; view and cancelView are shared by receive, the draw
 * callbacks and dismiss.
 */
object HypeActionProgressAnchor {
    /**
     * Posted callbacks compare themselves against this field, so a view that was replaced or
     * dismissed stops changing the layout or dismissing.
     */
    private var view: View? = null
    private var cancelView: View? = null

    fun receive(activity: Activity, data: JSONObject) {
        val anchor = data.optJSONObject("anchor") ?: return
        // Any other anchor kind, or a missing anchor object, is ignored without touching the
        // overlay already on screen.
        if (anchor.optString("kind") != "r2-cashier") return
        val x = anchor.optDouble("x", Double.NaN)
        val y = anchor.optDouble("y", Double.NaN)
        val z = anchor.optDouble("z", Double.NaN)
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()
            || abs(x) > 40000.0 || abs(y) > 40000.0 || abs(z) > 20000.0) return
        val duration = data.optInt("duration", 0)
        // When total is absent it equals duration, which with elapsed 0 passes the consistency
        // check below.
        val total = data.optInt("total", duration)
        val elapsed = data.optInt("elapsed", 0)
        val title = data.optString("title")
        // The token is kept only when cancelAction is exactly 22; otherwise it stays 0 and no
        // cancel button is built.
        val cancelToken = if (data.optInt("cancelAction", -1) == 22) data.optInt("cancelToken", 0) else 0
        // total - elapsed must match duration within 100 ms: total 10000, elapsed 2000 and
        // duration 8000 pass, but duration 7850 gives a gap of 150 and is rejected.
        if (duration !in 100..600000 || total !in 100..600000 || elapsed !in 0..total
            || title.isEmpty() || title.length > 120 || abs((total - elapsed) - duration) > 100) return
        // Runs only after every check passes, so a bad payload leaves the current overlay in
        // place.
        HypeActionProgress.dismiss()
        // Uptime is the clock for all later countdown math, so the remaining time is measured from
        // when this payload arrived.
        val startedAtMs = SystemClock.uptimeMillis()
        val typeface = try {
            Typeface.createFromAsset(activity.assets, "fonts/inter_semibold.ttf")
        } catch (_: Exception) { Typeface.DEFAULT_BOLD }

        val cancelButton = if (cancelToken > 0) object : View(activity) {
            private var sent = false
            private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
            init {
                setOnClickListener {
                    // sent is set only after the native call returns, so a call that throws leaves
                    // the button able to send again; after success, further taps do nothing.
                    if (!sent) {
                        try {
                            InventoryBridge.nativeSendInventoryAction(22, cancelToken.toString(), 0, 0)
                            sent = true
                            invalidate()
                        } catch (_: Throwable) {}
                    }
                }
            }

            override fun onDraw(canvas: Canvas) {
                // The button is repainted in a second colour once the action has been sent.
                paint.color = if (sent) 0x88585A60.toInt() else 0xCC78272A.toInt()
                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), height * 0.1f, height * 0.1f, paint)
                paint.color = 0xffffffff.toInt()
                paint.typeface = typeface
                paint.textSize = height * 0.22f
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText("Cancelar", width * 0.5f, height * 0.57f, paint)
            }
        } else null

        val progress = object : View(activity) {
            private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
            private val rect = RectF()
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val now = SystemClock.uptimeMillis()
                // Projection runs every frame; if it throws, screen is null and the card is
                // treated as not visible.
                val screen = try { BigMapBridge.nativeProjectWaypoint(x.toFloat(), y.toFloat(), z.toFloat()) } catch (_: Throwable) { null }
                // Needs at least 7 values, index 3 at least 0.5, finite values at 4 to 6, and
                // index 6 no greater than 12.
                val visible = screen != null && screen.size >= 7 && screen[3] >= 0.5f
                    && screen[4].isFinite() && screen[5].isFinite() && screen[6].isFinite() && screen[6] <= 12f
                val insets = rootWindowInsets
                var safeLeft = insets?.systemWindowInsetLeft ?: 0
                var safeTop = insets?.systemWindowInsetTop ?: 0
                var safeRight = insets?.systemWindowInsetRight ?: 0
                var safeBottom = insets?.systemWindowInsetBottom ?: 0
                // Each edge uses the larger of the window inset and the cutout inset, so the card
                // avoids both.
                insets?.displayCutout?.let {
                    safeLeft = max(safeLeft, it.safeInsetLeft)
                    safeTop = max(safeTop, it.safeInsetTop)
                    safeRight = max(safeRight, it.safeInsetRight)
                    safeBottom = max(safeBottom, it.safeInsetBottom)
                }
                val placement = ActionProgressAnchorGeometry.place(
                    width, height, screen?.getOrElse(4) { Float.NaN } ?: Float.NaN,
                    screen?.getOrElse(5) { Float.NaN } ?: Float.NaN, visible,
                    safeLeft, safeTop, safeRight, safeBottom)
                // Button layout changes are posted rather than made inside onDraw.
                if (cancelButton != null) post {
                    if (view == this && cancelView == cancelButton) {
                        val nextVisibility = if (placement.visible) View.VISIBLE else View.GONE
                        if (cancelButton.visibility != nextVisibility) cancelButton.visibility = nextVisibility
                        if (placement.visible) {
                            val params = cancelButton.layoutParams as FrameLayout.LayoutParams
                            // A card 400 px wide gives a 108 px button; a card 100 px wide gives
                            // 27, raised to the 44 px minimum.
                            val buttonWidth = (placement.width * 0.27f).toInt().coerceAtLeast(44)
                            val left = (placement.x + placement.width - buttonWidth).toInt()
                            val top = placement.y.toInt()
                            // Layout params are reassigned only on change, which keeps a relayout
                            // from being requested on every frame.
                            if (params.width != buttonWidth || params.height != placement.height.toInt()
                                || params.leftMargin != left || params.topMargin != top) {
                                params.width = buttonWidth
                                params.height = placement.height.toInt()
                                params.leftMargin = left
                                params.topMargin = top
                                cancelButton.layoutParams = params
                            }
                        }
                    }
                }
                // Keeps redrawing until 5 s after the timer runs out, then removes itself.
                if (!placement.visible) {
                    if (now < startedAtMs + (total - elapsed) + 5000L) postInvalidateDelayed(33L)
                    else post { if (view == this) dismiss() }
                    return
                }
                // The clip keeps text and bars from drawing outside the card.
                val save = canvas.save()
                canvas.clipRect(placement.x, placement.y, placement.x + placement.width, placement.y + placement.height)
                val pad = placement.height * 0.16f
                val radius = placement.height * 0.11f
                rect.set(placement.x, placement.y, placement.x + placement.width, placement.y + placement.height)
                paint.color = 0xD0181B20.toInt()
                canvas.drawRoundRect(rect, radius, radius, paint)
                paint.typeface = typeface
                paint.textSize = placement.height * 0.29f
                paint.color = 0xffffffff.toInt()
                val textLeft = placement.x + pad
                // With a cancel button the text stops at 71% of the card width, leaving room for
                // the button, which takes the rightmost 27%.
                val textRight = placement.x + placement.width * (if (cancelToken > 0) 0.71f else 1f) - pad
                // Rounds milliseconds up to whole seconds: 61500 ms becomes 62 s and shows as
                // 01:02, and 1 ms still shows 00:01.
                val remainingSeconds = (ActionProgressAnchorGeometry.remaining(total, elapsed, now - startedAtMs) + 999L) / 1000L
                val timeText = "%02d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)
                // The title gets whatever width the time text leaves, never less than zero, and is
                // ellipsized to fit.
                val titleWidth = (textRight - textLeft - paint.measureText(timeText) - pad).coerceAtLeast(0f)
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(TextUtils.ellipsize(title, paint, titleWidth, TextUtils.TruncateAt.END).toString(), textLeft, placement.y + placement.height * .45f, paint)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(timeText, textRight, placement.y + placement.height * .45f, paint)
                rect.set(textLeft, placement.y + placement.height * .66f, textRight, placement.y + placement.height * .82f)
                paint.color = 0x805B6571.toInt()
                canvas.drawRoundRect(rect, radius * 0.5f, radius * 0.5f, paint)
                // The red fill covers the fraction of the track returned by
                // ActionProgressAnchorGeometry.fraction.
                rect.right = textLeft + (textRight - textLeft) * ActionProgressAnchorGeometry.fraction(total, elapsed, now - startedAtMs)
                paint.color = 0xFFC93D3D.toInt()
                canvas.drawRoundRect(rect, radius * 0.5f, radius * 0.5f, paint)
                canvas.restoreToCount(save)
                // The same lifetime rule as the hidden branch, so the overlay ends on schedule
                // whether or not it is on screen.
                if (now < startedAtMs + (total - elapsed) + 5000L) postInvalidateDelayed(33L)
                else post { if (view == this) dismiss() }
            }
        }
        // A view that is neither clickable nor focusable does not consume touches, so input
        // reaches the views beneath it.
        progress.isClickable = false
        progress.isFocusable = false
        view = progress
        // -1 for both sizes means match parent, so the drawing view covers the whole content area.
        activity.addContentView(progress, FrameLayout.LayoutParams(-1, -1, Gravity.TOP or Gravity.START))
        cancelButton?.let { button ->
            cancelView = button
            button.visibility = View.GONE
            // Added after the progress view so it sits on top; it starts 1×1 and hidden until the
            // first frame places it.
            activity.addContentView(button, FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START))
        }
    }

    /**
     * Removes the button first, then the progress view, and clears both references; it does
     * nothing when no overlay is shown.
     */
    @JvmStatic fun dismiss() {
        cancelView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cancelView = null
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}
