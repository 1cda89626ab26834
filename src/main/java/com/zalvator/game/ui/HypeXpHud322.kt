/*
 * Shows short XP-gain cards near the top of the game activity, one card per scope, driven by JSON
 * payloads. receive checks each payload on the main thread and drops stale or out-of-order updates
 * for the current account and session. It then queues the payload, or merges it into a queued
 * update for the same scope and entity. showNext hands one queued payload at a time to render,
 * which builds or reuses the host column and the scope's card, animates its bar, and schedules a
 * hide runnable. That runnable removes the card and releases the next queued payload. All shared
 * state is changed only on the main looper.
 */
package com.zalvator.game.ui

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.game.SAMP
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject

object HypeXpHud322 {
    /**
     * Holds one scope's card views plus its running animator, its pending hide runnable and the
     * last bar fraction, so a later update can cancel both and continue the bar from where it
     * stopped.
     */
    private data class Row(
        val card: LinearLayout, val title: TextView, val detail: TextView,
        val fill: View, val track: FrameLayout, var animator: ValueAnimator? = null,
        var hide: Runnable? = null, var ratio: Float = 0f
    )

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Keyed by scope, which receive limits to 1..3, so at most three cards exist at once.
     */
    private val rows = LinkedHashMap<Int, Row>()
    /**
     * Holds at most eight payload copies waiting for display, and the oldest is dropped when a
     * ninth arrives.
     */
    private val pending = ArrayDeque<JSONObject>()
    private var host: LinearLayout? = null
    /**
     * sequence is the highest seq accepted for the current account and session, and active stays
     * true from render until that card's hide runnable runs.
     */
    private var account = 0; private var session = 0; private var sequence = 0; private var active = false

    /**
     * Falls back to a density of 1 when there is no activity, and the pixel result is truncated
     * toward zero.
     */
    private fun dp(value: Float) = (value * (SAMP.instance?.resources?.displayMetrics?.density ?: 1f)).toInt()
    private fun bg(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }

    @JvmStatic
    fun receive(payload: JSONObject) {
        // Reposts itself so every field below is only read and written on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post { receive(payload) }; return }
        val accountId = payload.optInt("account"); val sessionId = payload.optInt("session")
        val serial = payload.optInt("seq"); val scope = payload.optInt("scope")
        val level = payload.optInt("level", -1); val oldLevel = payload.optInt("oldLevel", -1)
        val gain = payload.optLong("gain", -1L); val xp = payload.optLong("total", -1L)
        val floor = payload.optLong("base", -1L); val needed = payload.optLong("next", -1L)
        val label = payload.optString("label").take(64)
        // For example, oldLevel must lie between 0 and level, and total must lie between base and
        // 2,000,000,000, or the whole payload is ignored.
        if (accountId <= 0 || serial <= 0 || scope !in 1..3 || payload.optInt("entity") <= 0 ||
            level < 0 || oldLevel !in 0..level || gain !in 1L..2_000_000_000L ||
            floor < 0 || xp < floor || xp > 2_000_000_000L || needed < floor ||
            needed > 2_000_000_000L || label.isBlank()) return
        // A new account or session discards views and queue and restarts numbering, so seq 1 of a
        // new session is accepted after seq 500 of the old one.
        if (accountId != account || sessionId != session) {
            clearViews(); account = accountId; session = sessionId; sequence = 0
        }
        // Duplicate and out-of-order serials are dropped here.
        if (serial <= sequence) return
        sequence = serial
        // A queued update for the same entity absorbs this one, keeping its starting level and summing the gain.
        pending.firstOrNull {
            it.optInt("scope") == scope && it.optInt("entity") == payload.optInt("entity")
        }?.let { merged ->
            val firstLevel = merged.optInt("oldLevel")
            // For example, a queued gain of 300 plus a new gain of 500 shows as +800, capped at
            // 2,000,000,000.
            val total = (merged.optLong("gain") + gain).coerceAtMost(2_000_000_000L)
            // The newer level, total, base, next and label overwrite the queued values.
            payload.keys().forEach { key -> merged.put(key, payload.get(key)) }
            merged.put("oldLevel", firstLevel).put("gain", total)
        } ?: run {
            if (pending.size >= 8) pending.removeFirst()
            // Stores a copy, so later merges never change the caller's object.
            pending.addLast(JSONObject(payload.toString()))
        }
        showNext()
    }

    private fun showNext() {
        // The hide runnable clears active and calls back here, so cards appear strictly one after
        // another.
        if (active || pending.isEmpty()) return
        active = true; render(pending.removeFirst())
    }

    private fun render(payload: JSONObject) {
        val scope = payload.optInt("scope"); val level = payload.optInt("level")
        val oldLevel = payload.optInt("oldLevel"); val gain = payload.optLong("gain")
        val xp = payload.optLong("total"); val floor = payload.optLong("base")
        val needed = payload.optLong("next"); val label = payload.optString("label").take(64)
        // If the activity is missing or closing, the queue is discarded instead of kept for later.
        val samp = SAMP.instance ?: run { clearViews(); return }
        if (samp.isFinishing || samp.isDestroyed) { clearViews(); return }
        val root = samp.findViewById<FrameLayout>(android.R.id.content) ?: run { clearViews(); return }
        var hudHost = host
        // Rebuilds the host when it is missing or attached to another content view, for example
        // after the activity is recreated.
        if (hudHost == null || hudHost.parent !== root) {
            removeViews()
            hudHost = LinearLayout(samp).apply {
                orientation = LinearLayout.VERTICAL; isClickable = false; isFocusable = false
            }
            val metrics = samp.resources.displayMetrics
            // Takes 32% of the screen width in dp, clamped to 220..300; an 800dp-wide screen gives
            // 256dp.
            val width = (metrics.widthPixels / metrics.density * 0.32f).coerceIn(220f, 300f)
            root.addView(hudHost, FrameLayout.LayoutParams(dp(width), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = dp(48f) })
            host = hudHost
        }
        val row = rows[scope] ?: run {
            val card = LinearLayout(samp).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(5f), dp(5f), dp(5f), dp(5f))
                isClickable = false; isFocusable = false
            }
            val title = styledText(samp, 10.5f, 0xFFFFFFFF.toInt())
            val detail = styledText(samp, 9.5f, 0xFFE1E3E8.toInt())
            card.addView(title, LinearLayout.LayoutParams(-1, -2))
            card.addView(detail, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4f) })
            val track = FrameLayout(samp).apply { background = bg(0x44FFFFFF, 1f) }
            val fill = View(samp).apply { background = bg(0xFFC93D3D.toInt(), 2f) }
            track.addView(fill, FrameLayout.LayoutParams(0, -1))
            card.addView(track, LinearLayout.LayoutParams(-1, dp(2f)).apply { topMargin = dp(5f) })
            hudHost.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5f) })
            Row(card, title, detail, fill, track).also { rows[scope] = it }
        }
        // Stops the earlier timer so it cannot remove this card in the middle of the new update.
        row.hide?.let(ui::removeCallbacks); row.animator?.cancel()
        val levelUp = level > oldLevel
        val scopeName = HypeLot2Text.text(samp, when (scope) {
            1 -> "xp.scope.account"; 2 -> "xp.scope.job"; else -> "xp.scope.family"
        })
        row.title.text = when {
            levelUp -> HypeLot2Text.format(samp, "xp.reached", level, scopeName)
            scope == 1 -> HypeLot2Text.format(samp, "xp.level", scopeName, level)
            else -> HypeLot2Text.format(samp, "xp.entity_level", scopeName,
                label.uppercase(Locale.ROOT), level)
        }
        row.title.setTextColor(0xFFFFFFFF.toInt())
        val atMaximum = payload.optInt("maximum") == 1
        // Keeps the divisor at least 1. With base 1000, next 1500 and total 1200, the card shows
        // 200 / 500 and the bar ends at 0.4.
        val requirement = (needed - floor).coerceAtLeast(1L)
        val progress = (xp - floor).coerceIn(0L, requirement)
        row.detail.text = "+$gain XP   ·   ${if (atMaximum) HypeLot2Text.text(samp, "xp.maximum")
            else "$progress / $requirement XP"}${if (levelUp) "   ·   $label" else ""}"
        val target = if (atMaximum) 1f else progress.toFloat() / requirement.toFloat()
        // After a level-up the bar refills from empty; otherwise it continues from the fraction
        // the last animation reached.
        val start = if (levelUp) 0f else row.ratio
        // Posting waits for the track to be laid out so its width is known, and the animation is
        // skipped if this row was replaced or hidden in the meantime.
        row.track.post {
            if (rows[scope] !== row) return@post
            val animation = ValueAnimator.ofFloat(start, target).apply {
                duration = 650; addUpdateListener {
                    val value = it.animatedValue as Float
                    row.ratio = value; row.fill.layoutParams =
                        row.fill.layoutParams.apply {
                            width = (row.track.width * value).toInt()
                        }
                }
            }
            animation.start(); row.animator = animation
        }
        row.card.alpha = 1f
        // Removes the host once no cards remain, then frees the slot and shows the next queued
        // payload.
        val hide = Runnable {
            row.animator?.cancel()
            (row.card.parent as? ViewGroup)?.removeView(row.card)
            rows.remove(scope)
            if (rows.isEmpty()) {
                (host?.parent as? ViewGroup)?.removeView(host)
                host = null
            }
            active = false; showNext()
        }
        // Level-up cards stay 6.5 seconds and other cards 4.5 seconds.
        ui.postDelayed(hide, if (levelUp) 6_500L else 4_500L); row.hide = hide
    }

    private fun styledText(samp: SAMP, sizeSp: Float, color: Int) = TextView(samp).apply {
        textSize = sizeSp; setTextColor(color)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        setShadowLayer(dp(1.5f).toFloat(), 0f, dp(1f).toFloat(), 0xCC000000.toInt())
    }

    private fun removeViews() {
        rows.values.forEach { row -> row.hide?.let(ui::removeCallbacks); row.animator?.cancel() }
        rows.clear()
        (host?.parent as? ViewGroup)?.removeView(host); host = null
    }

    /**
     * Keeps account, session and sequence, so after a pause older serials are still rejected.
     */
    private fun clearViews() { removeViews(); pending.clear(); active = false }

    @JvmStatic
    fun pause() {
        ui.post { clearViews() }
    }

    @JvmStatic
    fun reset() {
        // Also forgets the account, session and sequence, so the next valid payload from any
        // account starts a fresh numbering.
        ui.post {
            clearViews(); account = 0; session = 0; sequence = 0
        }
    }
}
