/*
 * Draws an HSV spectrum into a cached bitmap sized to the view and turns touches on it into an RGB
 * callback. Hue runs from 0 on the left toward 360 on the right, and saturation runs from 1 at the
 * top to 0 at the bottom, all at the current brightness. setColor uses the same mapping in reverse
 * to place the cursor.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * Color picker drawn on a canvas: hue on the x axis and saturation
 * from full at the top to none at the bottom. [brightness] sets the
 * HSV value of the whole spectrum.
 */
class HypeColorPickerView(context: Context) : View(context) {

    /**
     * Receives red, green and blue (0–255) for each touch. setColor never invokes it.
     */
    var onColorPicked: ((Int, Int, Int) -> Unit)? = null

    var brightness: Float = 1f
        set(value) {
            // Out-of-range values are clamped, and an unchanged value skips the full per-pixel
            // rebuild. The selected color and the callback stay as they were until the next touch.
            val next = value.coerceIn(0f, 1f)
            if (field == next) return
            field = next
            rebuildBitmap()
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFFFFFFFF.toInt()
    }
    private val cursorPaintInner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = 0xFF000000.toInt()
    }
    private var spectrumBitmap: Bitmap? = null
    /**
     * A value of -1 means there is no cursor, and onDraw skips the ring while either coordinate is
     * negative.
     */
    private var cursorX = -1f
    private var cursorY = -1f
    private var selectedColor = Color.WHITE

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildBitmap()
        // Re-applies the stored color so the cursor follows the new size. The default white has
        // hue 0 and saturation 0, so the cursor lands at (0, height).
        setColor(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor))
    }

    private fun rebuildBitmap() {
        val w = width
        val h = height
        // Before layout the size is zero, and any existing bitmap is kept.
        if (w <= 0 || h <= 0) return
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val hsv = floatArrayOf(0f, 0f, brightness)
        for (x in 0 until w) {
            hsv[0] = x.toFloat() / w * 360f
            for (y in 0 until h) {
                hsv[1] = 1f - (y.toFloat() / h)
                bitmap.setPixel(x, y, Color.HSVToColor(hsv))
            }
        }
        spectrumBitmap = bitmap
    }

    override fun onDraw(canvas: Canvas) {
        spectrumBitmap?.let { canvas.drawBitmap(it, 0f, 0f, paint) }
        if (cursorX >= 0f && cursorY >= 0f) {
            canvas.drawCircle(cursorX, cursorY, 14f, cursorPaint)
            canvas.drawCircle(cursorX, cursorY, 12f, cursorPaintInner)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Clamping keeps hue below 360 and saturation within 0–1 when the finger drags
                // past an edge. On a 200 px wide view, x = 250 becomes 199, which gives hue 358.2.
                val x = event.x.coerceIn(0f, (width - 1).toFloat())
                val y = event.y.coerceIn(0f, (height - 1).toFloat())
                cursorX = x
                cursorY = y
                val hsv = floatArrayOf(x / width * 360f, 1f - (y / height), brightness)
                selectedColor = Color.HSVToColor(hsv)
                onColorPicked?.invoke(
                    Color.red(selectedColor),
                    Color.green(selectedColor),
                    Color.blue(selectedColor)
                )
                invalidate()
                // Android delivers the following MOVE events to this view only because it consumed
                // ACTION_DOWN.
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun setColor(r: Int, g: Int, b: Int) {
        val hsv = FloatArray(3)
        Color.RGBToHSV(r, g, b, hsv)
        // The value of the given color plays no part in where the cursor goes. At zero size the
        // cursor is left unchanged and onSizeChanged places it later. For example, (255, 0, 0) has
        // hue 0 and saturation 1, which puts the cursor at (0, 0).
        if (width > 0 && height > 0) {
            cursorX = hsv[0] / 360f * width
            cursorY = (1f - hsv[1]) * height
        }
        selectedColor = Color.rgb(r, g, b)
        invalidate()
    }
}
