/*
 * Draws fourteen daily bars from the days array and highlights the bar a tap lands on, reporting
 * its index through select. onDraw and onTouchEvent compute the same padding, gap and bar width
 * from the frame's css unit u, so the hit test matches the drawn columns. Each entry supplies a
 * count and a timestamp, and missing entries read as zero.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import org.json.JSONArray

class HypeJobDailyChart(
    context: Context,
    private val days: JSONArray,
    private val select: (Int) -> Unit
) : View(context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Index of the highlighted bar; it starts on the last day.
     */
    private var selected = 13
    /**
     * Date labels are formatted once at construction, while counts are read again on every draw.
     */
    private val dates = Array(14) { HypeJobStats.date(days.optJSONObject(it)?.optLong("ts") ?: 0L) }
    init {
        contentDescription = "Gráfico de atividade dos últimos 14 dias"
        isClickable = true
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val u = HypeJobTabletFrame.css(1000) / 1000f
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val pad = 12f * u
        val gap = 22f * u
        val barWidth = (w - pad * 2f - gap * 13f) / 14f
        val bottom = h - 48f * u
        val available = bottom - 30f * u
        ink.typeface = HypeJobTabletFrame.font(); ink.textSize = 17f * u; ink.textAlign = Paint.Align.CENTER
        ink.color = 0x25FFFFFF
        ink.strokeWidth = u
        canvas.drawLine(0f, bottom, w, bottom, ink)
        repeat(14) { index ->
            val count = days.optJSONObject(index)?.optInt("count") ?: 0
            val x = pad + index * (barWidth + gap)
            // Thirty counts fill the space above the baseline, so 200 units available and 15
            // counts give 100; a count of zero still draws a 3u stub.
            val barHeight = (available * minOf(count, 30) / 30f).coerceAtLeast(3f * u)
            ink.color = if (index == selected) 0xFFEE8583.toInt() else 0xFFC93D3D.toInt()
            canvas.drawRoundRect(x, bottom - barHeight, x + barWidth, bottom, 6f * u, 6f * u, ink)
            // Square off the bottom corners of the bar.
            canvas.drawRect(x, bottom - minOf(barHeight, 6f * u), x + barWidth, bottom, ink)
            ink.typeface = HypeJobTabletFrame.font(true); ink.color = 0xFFDDDDDD.toInt()
            canvas.drawText("$count", x + barWidth / 2, bottom - barHeight - 10f * u, ink)
            ink.typeface = HypeJobTabletFrame.font(); ink.color = 0xFFB8B8BD.toInt()
            canvas.drawText(dates[index], x + barWidth / 2, bottom + 14f * u - ink.fontMetrics.ascent, ink)
        }
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        val u = HypeJobTabletFrame.css(1000) / 1000f
        val pad = 12f * u; val gap = 22f * u; val barWidth = (width - pad * 2f - gap * 13f) / 14f
        // Each column spans a bar and the gap after it, so a tap in a gap picks the bar on its
        // left; positions outside clamp to the first or last bar.
        val index = ((event.x - pad) / (barWidth + gap)).toInt().coerceIn(0, 13)
        selected = index; select(index); invalidate(); performClick()
        return true
    }
}
