/*
 * Draws an on/off switch. A pill-shaped track covers the middle 70% of the height, green when
 * active and grey otherwise. A white knob with a radius of 30% of the height sits near the right
 * edge when active and near the left edge when not.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class HypeF1EventsToggleView(private val active: Boolean, activity: Activity) : View(activity) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        paint.color = if (active) 0xFF22C55E.toInt() else 0xFF444444.toInt()
        c.drawRoundRect(
            0f,
            height * .15f,
            width.toFloat(),
            height * .85f,
            height / 2f,
            height / 2f,
            paint,
        )
        paint.color = 0xFFFFFFFF.toInt()
        val radius = height * .30f
        c.drawCircle(
            if (active) width - height * .42f else height * .42f,
            height / 2f,
            radius,
            paint,
        )
    }
}
