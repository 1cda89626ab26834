/*
 * Paints a HUD shortcut tile: a box that is darker when pressed, a thin inset border, a bottom bar
 * in the signal colour or the default light grey, and a chevron. Every size is a multiple of d.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

object HypeHudShortcutStyle {
    fun draw(c: Canvas, r: RectF, d: Float, pressed: Boolean = false, opened: Boolean = false, signal: Int = 0) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (pressed) 0xFF303238.toInt() else 0xEE11151B.toInt() }
        c.drawRect(r, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = d.coerceAtLeast(1f); p.color = 0x44EBEDED
        c.drawRect(r.left + d * 0.5f, r.top + d * 0.5f, r.right - d * 0.5f, r.bottom - d * 0.5f, p)
        p.style = Paint.Style.FILL; p.color = signal.takeIf { it != 0 } ?: 0xFFEBEDED.toInt()
        c.drawRect(r.left, r.bottom - d * 2f, r.right, r.bottom, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = d * 2f; p.strokeCap = Paint.Cap.SQUARE; p.strokeJoin = Paint.Join.MITER; p.color = 0xFFEBEDED.toInt()
        val x = r.centerX(); val y = r.centerY(); val s = if (opened) -1f else 1f
        // With d=2 the chevron is 20 px wide and points down; opened sets s to -1, which mirrors
        // it so it points up.
        c.drawPath(Path().apply { moveTo(x - d * 5f, y - d * 2f * s); lineTo(x, y + d * 3f * s); lineTo(x + d * 5f, y - d * 2f * s) }, p)
    }
}
