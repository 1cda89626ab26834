/*
 * Shared drawing helpers for card-style UI: a stroked flat drawable for views, plus canvas
 * routines for borders and shadowed text. Both use RED when selected and LINE otherwise. The
 * canvas helpers first reset the shader, color filter and alpha on the caller's Paint, so state
 * from earlier draws does not carry over.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable

object HypeJobTheme {
    const val RED = 0xFFC93D3D.toInt()
    const val LINE = 0xFF343B35.toInt()

    fun cardBackground(heightPx: Int, fill: Int, selected: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            // Stroke width scales with height, e.g. 1920 px gives 2 px; below 834 px the product
            // truncates to 0, so the floor of 1 keeps an edge visible.
            setStroke((heightPx * 0.0012f).toInt().coerceAtLeast(1), if (selected) RED else LINE)
            cornerRadius = 0f
        }

    fun cardBorder(c: Canvas, p: Paint, r: RectF, selected: Boolean = false, radius: Float = 1.44f) {
        p.shader = null
        p.colorFilter = null
        p.alpha = 255
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = if (selected) RED else LINE
        c.drawRect(r, p)
        // The Paint is left in FILL style, so later fill draws with the same Paint need no reset.
        p.style = Paint.Style.FILL
    }

    fun face(bold: Boolean = false): Typeface = HypeServices.activity?.let { HypeOrgStyle.face(it, bold) } ?: if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

    fun text(c: Canvas, p: Paint, s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean, center: Boolean = false) {
        p.shader = null; p.colorFilter = null; p.alpha = 255; p.color = color; p.style = Paint.Style.FILL
        p.textSize = size.coerceAtLeast(11f); p.typeface = face(bold); p.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        p.setShadowLayer(2.5f, 0f, 1.2f, 0xED000000.toInt()); c.drawText(s, x, y, p); p.clearShadowLayer(); p.textAlign = Paint.Align.LEFT
    }
}
