/*
 * Draws a white brush glyph, a stroked handle outline plus filled bristles. The paths are scaled
 * from their own coordinates to fit centred in the view.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

internal class BrushIconView(
    act: Activity,
) : View(act) {
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            strokeWidth = 1.8f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    private val handle =
        Path().apply {
            moveTo(10f, 13f)
            lineTo(17.5f, 4.5f)
            cubicTo(20f, 2f, 23f, 5f, 20.5f, 7.5f)
            lineTo(12f, 15f)
            close()
        }
    private val bristles =
        Path().apply {
            moveTo(10f, 14f)
            cubicTo(4f, 13f, 7f, 19f, 3f, 21f)
            cubicTo(9f, 23f, 15f, 18f, 12f, 15f)
            close()
        }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Paths are laid out on a 24x24 grid
        val size = min(width, height) * 0.78f
        // save/restore keeps the translate and scale from affecting later drawing on this canvas.
        c.save()
        c.translate((width - size) / 2f, (height - size) / 2f)
        val scale = size / 24f
        // Scaling the canvas also scales the 1.8 stroke width together with the glyph.
        c.scale(scale, scale)
        paint.style = Paint.Style.STROKE
        c.drawPath(handle, paint)
        paint.style = Paint.Style.FILL
        c.drawPath(bristles, paint)
        c.restore()
    }
}
