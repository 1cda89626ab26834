/*
 * Shows a timed progress panel near the bottom of the screen from JSON payloads sent to receive. A
 * payload is dropped unless the host activity is alive and current and its fields pass the checks.
 * Payloads carrying an anchor go to HypeActionProgressAnchor instead. Accepted payloads are
 * recorded in the phone repair guard, close the inventory and replace any earlier panel with a
 * self-redrawing view. The single view field tracks the panel now shown, and dismiss clears both
 * it and the anchor panel.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalvator.game.SAMP
import org.json.JSONObject

object HypeActionProgress {
    /**
     * Holds at most one panel at a time, and receive always dismisses the old one before setting
     * this.
     */
    private var view: View? = null
    private val phoneRepairGuard429 = HypePhoneRepairGuard429()

    /**
     * The guard is asked about the current phone account at the present uptime, so a block ends as
     * time passes without another call.
     */
    @JvmStatic fun isRepairPhoneBlocked(a: Activity): Boolean =
        phoneRepairGuard429.blocks(a, HypePhone.accountId, SystemClock.uptimeMillis())

    /**
     * Guard state for the host is always cleared, but the panel is removed only if it was created
     * in that same activity.
     */
    @JvmStatic fun finishForHost(a: Activity) { phoneRepairGuard429.clear(a); if (view?.context === a) dismiss() }

    @JvmStatic fun resetForHost(a: Activity) = finishForHost(a)

    @JvmStatic
    fun receive(a: Activity, json: String) {
        // A SAMP host that is not the live SAMP instance is treated like a finishing one and gets
        // nothing.
        if (a.isFinishing || a.isDestroyed || (a is SAMP && SAMP.instance !== a)) return
        // Malformed JSON is dropped silently.
        val payload = try { JSONObject(json) } catch (_: Exception) { return }
        if (payload.has("anchor")) { HypeActionProgressAnchor.receive(a, payload); return }
        val duration = payload.optInt("duration"); val title = payload.optString("title")
        // Accepts 100 ms to 600000 ms and a non-empty title of up to 120 characters. For example,
        // a duration of 50 or a missing duration, which reads as 0, is rejected.
        if (duration !in 100..600_000 || title.isEmpty() || title.length > 120) return
        phoneRepairGuard429.begin(
            a,
            HypePhone.accountId,
            payload.optString("actionId"),
            title,
            duration,
            SystemClock.uptimeMillis()
        )
        // A cancel button is only offered for cancel action 22.
        val cancelToken = if (payload.optInt("cancelAction", -1) == 22) payload.optInt("cancelToken", 0) else 0
        if (HypeInventory.isShowing()) runCatching { HypeInventory.dismiss() }
        dismiss()
        // The view must be able to refer to itself from inside onDraw, so that a delayed
        // self-removal only dismisses it if it is still the current panel.
        lateinit var created: View
        val heightPixels = a.resources.displayMetrics.heightPixels
        val started = SystemClock.uptimeMillis()
        created = object : View(a) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val cancelBounds = RectF()
            var cancelSent = false
            override fun onDraw(c: Canvas) {
                val elapsed = SystemClock.uptimeMillis() - started
                // Example: with a duration of 3000 ms and 1500 ms elapsed, progress is 0.5, and it
                // stays at 1 once the time has run out.
                val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                p.textSize = heightPixels * 0.018f
                p.color = Color.WHITE
                p.typeface = Typeface.DEFAULT_BOLD
                p.textAlign = Paint.Align.LEFT
                c.drawText(title, 0f, height * 0.30f, p)
                p.textAlign = Paint.Align.RIGHT
                // Adding 999 rounds up to whole seconds: 1001 ms left shows 00:02, while 0 ms left
                // shows 00:00.
                val remainingSeconds = ((duration - elapsed).coerceAtLeast(0L) + 999L) / 1000L
                c.drawText(String.format("%02d:%02d", remainingSeconds / 60L, remainingSeconds % 60L), width.toFloat(), height * 0.30f, p)
                p.typeface = Typeface.DEFAULT
                p.textSize = heightPixels * 0.014f
                p.color = 0xFFCCCCCC.toInt()
                p.textAlign = Paint.Align.LEFT
                c.drawText("Isso pode levar alguns segundos", 0f, height * 0.52f, p)
                p.textAlign = Paint.Align.RIGHT
                c.drawText("Tempo restante", width.toFloat(), height * 0.52f, p)
                // With a cancel button the bar ends at 74% of the width, leaving a gap before the
                // button, which starts at 78%.
                val barWidth = if (cancelToken > 0) width * 0.74f else width.toFloat()
                val bar = RectF(0f, height * 0.72f, barWidth, height * 0.95f)
                p.color = 0x66999999
                c.drawRoundRect(bar, 4f, 4f, p)
                bar.right = barWidth * progress
                p.color = 0xFFC93D3D.toInt()
                c.drawRoundRect(bar, 4f, 4f, p)
                if (cancelToken > 0) {
                    cancelBounds.set(width * 0.78f, height * 0.60f, width.toFloat(), height.toFloat())
                    p.color = if (cancelSent) 0x88585A60.toInt() else 0xCC78272A.toInt()
                    c.drawRoundRect(cancelBounds, 5f, 5f, p)
                    p.color = Color.WHITE
                    p.textSize = height * 0.18f
                    p.typeface = Typeface.DEFAULT_BOLD
                    p.textAlign = Paint.Align.CENTER
                    c.drawText("Cancelar", cancelBounds.centerX(), cancelBounds.centerY() + p.textSize * 0.34f, p)
                }
                // Redraws about every 33 ms while running. After the time is up it redraws every
                // 250 ms for a 5 s grace period, then removes itself unless a newer panel has
                // replaced it.
                if (elapsed < duration) postInvalidateDelayed(33)
                else if (elapsed < duration + 5_000L) postInvalidateDelayed(250)
                else post { if (view === created) dismiss() }
            }
            override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
                // Touches outside the button return false so they reach whatever lies beneath the
                // panel.
                if (cancelToken <= 0 || !cancelBounds.contains(event.x, event.y)) return false
                // Returning true for the whole gesture keeps the up event coming here, and
                // cancelSent limits the send to one per panel. If the native call throws,
                // cancelSent stays false and a later tap tries again.
                if (event.actionMasked == android.view.MotionEvent.ACTION_UP && !cancelSent) {
                    runCatching {
                        InventoryBridge.nativeSendInventoryAction(22, cancelToken.toString(), 0, 0)
                        cancelSent = true
                        invalidate()
                    }
                }
                return true
            }
        }
        view = created
        // Sized from screen height. For example, a 1080 px tall screen gives a 604 by 113 px panel
        // sitting 162 px above the bottom edge.
        val w = (a.resources.displayMetrics.heightPixels * 0.56f).toInt()
        val h = (a.resources.displayMetrics.heightPixels * 0.105f).toInt()
        a.addContentView(created, FrameLayout.LayoutParams(w, h, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = (a.resources.displayMetrics.heightPixels * 0.15f).toInt()
        })
    }

    @JvmStatic
    fun dismiss() {
        // The anchor panel is closed as well, so a new payload of either kind never leaves the
        // other panel on screen.
        HypeActionProgressAnchor.dismiss()
        (view?.parent as? ViewGroup)?.removeView(view); view = null
    }
}
