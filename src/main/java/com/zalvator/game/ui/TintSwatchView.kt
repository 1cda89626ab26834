/*
 * Draws a rounded colour tile with a translucent white inset, reading its fill colour from
 * tintIndex on every draw.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class TintSwatchView(
    private val tintIndex: Int,
    act: Activity,
) : View(act) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Index 0 uses a fixed colour; any other index queries nativeOverlayTintColor on each
        // onDraw.
        paint.color =
            if (tintIndex == 0) {
                0xFFF0D5C5.toInt()
            } else {
                CharCreatorBridge.nativeOverlayTintColor(tintIndex)
            }
        // Both corner radii come from width, so the corners stay circular.
        c.drawRoundRect(width * 0.29f, height * 0.18f, width * 0.71f, height * 0.83f, width * 0.2f, width * 0.2f, paint)
        paint.color = 0x66FFFFFF
        c.drawRoundRect(width * 0.36f, height * 0.27f, width * 0.43f, height * 0.57f, width * 0.04f, width * 0.04f, paint)
    }
}
