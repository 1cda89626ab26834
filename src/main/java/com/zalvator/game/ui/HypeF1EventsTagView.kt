/*
 * Draws a striped tag background in the given color: a faint fill at alpha 35, then 45-degree
 * lines at alpha 55 spaced px(13) apart.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class HypeF1EventsTagView(private val color: Int, activity: Activity) : View(activity) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        // Setting the color also resets the alpha, so the alpha writes must come after it.
        paint.color = color
        paint.alpha = 35
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.alpha = 55
        paint.strokeWidth = HypeF1Events.ui.px(5).toFloat()
        var x = -height
        while (x < width) {
            c.drawLine(
                x.toFloat(),
                0f,
                (x + height).toFloat(),
                height.toFloat(),
                paint,
            )
            x += HypeF1Events.ui.px(13)
        }
    }
}
