/*
 * Police dispatch pushes that SAMP.phonePush routes by their "action": call cards ("dispatch"),
 * the unit list ("dispatchUnits"), active perimeters ("dispatchPerims", drawn by HypePhonePolice
 * through perims and onPerims), speed radar readings ("dispatchRadar") and the jail countdown
 * ("jailHud"). Cards stack in a column at the top right of the game screen; each has a close
 * control and swipe-left dismissal through HypeDispatchDismiss, and leaves by itself after its ttl
 * (seconds, 30 by default). All view work runs on the UI thread.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

object HypeDispatch {
    /** Last "dispatchPerims" push: list[{id,name,r,by,left,restricted}], presets[] and police. */
    var perims: JSONObject = JSONObject()
    /** Redraw callback of the open police app screen; called after perims changes. */
    var onPerims: (() -> Unit)? = null
    /** Last "dispatchUnits" list: the units on duty. */
    var units: JSONArray = JSONArray()
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var column: LinearLayout? = null
    private var jailView: TextView? = null
    private var jailEnd = 0L
    private val jailTick = object : Runnable {
        override fun run() {
            val view = jailView ?: return
            val left = ((jailEnd - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0L)
            if (left <= 0L) { (view.parent as? ViewGroup)?.removeView(view); jailView = null; return }
            view.text = view.tag.toString() + "\n" + "%02d:%02d".format(left / 60, left % 60)
            handler.postDelayed(this, 1000L)
        }
    }

    private fun parse(json: String): JSONObject? = runCatching { JSONObject(json) }.getOrNull()

    private fun dp(c: Context, v: Float) = (v * c.resources.displayMetrics.density).toInt()

    private fun text(c: Context, s: String, size: Float, color: Int, bold: Boolean = false) = TextView(c).apply {
        text = s; textSize = size; setTextColor(color); typeface = HypeOrgStyle.face(c, bold)
    }

    private fun content(a: Activity): FrameLayout? = a.findViewById(android.R.id.content)

    /** Column of cards at the top right, created on first use and kept on top. */
    private fun column(a: Activity): LinearLayout? {
        column?.takeIf { it.isAttachedToWindow && it.context === a }?.let { it.bringToFront(); return it }
        val host = content(a) ?: return null
        return LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }.also {
            host.addView(it, FrameLayout.LayoutParams(dp(a, 280f), -2, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(a, 56f), dp(a, 12f), 0) })
            column = it
        }
    }

    private fun card(a: Activity, title: String, detail: String, accent: Int, ttl: Int) {
        val col = column(a) ?: return
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(HypeOrgStyle.PANEL); setStroke(dp(a, 1f), accent) }
            setPadding(dp(a, 10f), dp(a, 6f), dp(a, 4f), dp(a, 10f))
        }
        val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(text(a, title, 13f, accent, true), LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(row)
        HypeDispatchDismiss.attach(card, row)
        if (detail.isNotBlank()) card.addView(text(a, detail, 11.5f, HypeOrgStyle.INK))
        col.addView(card, 0, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 8f) })
        // Only the newest five cards stay.
        while (col.childCount > 5) col.removeViewAt(col.childCount - 1)
        handler.postDelayed({ dismissCard(card) }, ttl.coerceIn(3, 600) * 1000L)
    }

    @JvmStatic
    fun dismissCard(card: View) {
        val parent = card.parent as? ViewGroup ?: return
        card.animate().cancel()
        card.animate().translationX(-card.width.toFloat()).alpha(0f).setDuration(160)
            .withEndAction { parent.removeView(card) }.start()
    }

    /** "dispatch": a call card with its code, title, place and text. */
    fun push(a: Activity, json: String) {
        val j = parse(json) ?: return
        a.runOnUiThread {
            val code = j.optString("code")
            val title = listOf(code, j.optString("title").ifBlank { "Chamado" }).filter { it.isNotBlank() }.joinToString(" · ")
            val detail = listOf(j.optString("zone"), j.optString("message").ifBlank { j.optString("text") })
                .filter { it.isNotBlank() }.joinToString("\n")
            card(a, title, detail, HypeOrgStyle.ACCENT, j.optInt("ttl", 30))
        }
    }

    /** "dispatchUnits": keeps the unit list for the police screens. */
    fun units(json: String) {
        val j = parse(json) ?: return
        handler.post { units = j.optJSONArray("units") ?: j.optJSONArray("list") ?: JSONArray() }
    }

    /** "dispatchPerims": replaces perims and lets the open police screen redraw. */
    fun perimeters(json: String) {
        val j = parse(json) ?: return
        handler.post { perims = j; onPerims?.invoke() }
    }

    /** "dispatchRadar": one speed reading as a short card. */
    fun radar(a: Activity, json: String) {
        val j = parse(json) ?: return
        a.runOnUiThread {
            val speed = j.optInt("speed"); val limit = j.optInt("limit")
            val over = limit in 1 until speed
            val vehicle = listOf(j.optInt("model").takeIf { it > 0 }?.let { modelName(a, it) }, j.optString("plate").takeIf { it.isNotBlank() })
                .filterNotNull().joinToString(" · ")
            card(a, "Radar · $speed km/h" + (if (limit > 0) " (limite $limit)" else ""), vehicle,
                if (over) HypeOrgStyle.ACCENT else HypeOrgStyle.DIM, j.optInt("ttl", 8))
        }
    }

    /** "jailHud": countdown of the remaining sentence; seconds 0 or less removes it. */
    fun jail(a: Activity, json: String) {
        val j = parse(json) ?: return
        a.runOnUiThread {
            handler.removeCallbacks(jailTick)
            jailView?.let { (it.parent as? ViewGroup)?.removeView(it) }; jailView = null
            val seconds = j.optInt("seconds", j.optInt("left"))
            if (seconds <= 0) return@runOnUiThread
            val host = content(a) ?: return@runOnUiThread
            jailEnd = SystemClock.elapsedRealtime() + seconds * 1000L
            val view = text(a, "", 14f, HypeOrgStyle.INK, true).apply {
                gravity = Gravity.CENTER
                tag = "PRESO" + j.optString("reason").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                background = HypeOrgStyle.surface(HypeOrgStyle.PANEL, true)
                setPadding(dp(a, 16f), dp(a, 6f), dp(a, 16f), dp(a, 6f))
            }
            host.addView(view, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(a, 12f) })
            jailView = view
            jailTick.run()
        }
    }

    /** Display name of a vehicle model from hud/vehicle_names.json. */
    fun modelName(context: Context, model: Int): String = HypeRacha.vehicleName(context, model)
}
