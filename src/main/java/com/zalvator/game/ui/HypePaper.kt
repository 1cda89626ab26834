/*
 * Draws an opaque sheet of paper: a fill over the bounds, eight faint slanted lines, and a thin
 * shaded band along the top edge. line sets the stroke width, the slant and the band height, and
 * margin insets the lines from the left and right sides.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class HypePaper(private val line: Float, private val margin: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sheetAlpha = 255

    private fun setPaintColor(color: Int) {
        paint.color = color
        paint.alpha = paint.alpha * sheetAlpha / 255
    }

    override fun draw(canvas: Canvas) {
        val bounds: Rect = bounds
        paint.style = Paint.Style.FILL
        setPaintColor(0xFFFCFCFA.toInt())
        canvas.drawRect(bounds, paint)

        // The stroke is line / 35 but never under one pixel, so line of 70 gives 2 and line of 20
        // gives 1.
        paint.strokeWidth = (line / 35f).coerceAtLeast(1f)
        paint.style = Paint.Style.STROKE
        setPaintColor(0x0A79736D)
        for (index in 0 until 8) {
            // Lines sit at ninths of the height, index 0 at one ninth and index 7 at eight ninths,
            // keeping the edges clear; each rises by 0.65 of line toward its right end.
            val y = bounds.top + bounds.height() * (index + 1) / 9.0f
            canvas.drawLine(
                bounds.left + margin * 0.5f,
                y,
                bounds.right - margin * 0.4f,
                y - line * 0.65f,
                paint,
            )
        }

        paint.style = Paint.Style.FILL
        setPaintColor(0x0B342C24)
        // The band is 0.12 of line tall, for example 6 pixels when line is 50.
        canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.top + line * 0.12f, paint)
    }

    override fun setAlpha(alpha: Int) { sheetAlpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
