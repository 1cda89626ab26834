/*
 * Darkens a banner so that its left side is solid and its right side fades out. The shaders use
 * pixel coordinates, so onSizeChanged rebuilds them for the current size. onDraw then fills the
 * whole view once with the linear fade and once for each radial patch.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class HypeF1BannerFade(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var base: Shader? = null
    private var clouds: List<Shader> = emptyList()
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The shaders keep their previous values, or stay unset, until the view has a positive
        // size.
        if (width <= 0 || height <= 0) return
        // The colour is opaque up to 40% of the width and fully transparent from 72% onward.
        base = LinearGradient(0f, 0f, width.toFloat(), 0f, intArrayOf(
            0xFF131313.toInt(), 0xFF131313.toInt(), 0xF5131313.toInt(),
            0xB3131313.toInt(), 0x38131313, 0x00131313
        ), floatArrayOf(0f, .40f, .46f, .53f, .62f, .72f), Shader.TileMode.CLAMP)
        // Each triple holds the centre x and y as fractions of width and height, plus the radius
        // as a fraction of width. This gives three soft patches along the fade edge at the top,
        // middle and bottom.
        clouds = listOf(Triple(.47f, .12f, .14f), Triple(.50f, .63f, .13f), Triple(.46f, .94f, .14f)).map { (x, y, r) ->
            RadialGradient(width * x, height * y, width * r, intArrayOf(
                0x89131313.toInt(), 0x3D131313, 0x00131313
            ), floatArrayOf(0f, .40f, 1f), Shader.TileMode.CLAMP)
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); paint.shader = base
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        clouds.forEach {
            paint.shader = it
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
}
