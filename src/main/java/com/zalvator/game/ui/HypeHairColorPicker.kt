/*
 * Builds a modal hair-colour picker over a given FrameLayout and reports the chosen colour through
 * a callback. One HSV array is the shared state: the saturation/brightness square and the hue
 * strip write into it on touch, and update() reads it back to refresh the preview swatch and
 * labels. The square's gradient depends on the hue, so hue changes repaint both views. Everything
 * hangs off one scrim view, so removing the scrim tears down the whole picker.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

object HypeHairColorPicker {
    fun open(
        activity: Activity,
        parent: FrameLayout,
        initial: Int,
        apply: (Int) -> Unit
    ) {
        val kit = ShopKit(activity, parent, 1600f, 720f)
        // All closures below capture and mutate this one array, indexed as [hue 0..360, saturation
        // 0..1, value 0..1].
        val hsv = FloatArray(3)
        Color.colorToHSV(initial, hsv)
        val scrim = FrameLayout(activity).apply {
            setBackgroundColor(0xCC06090F.toInt())
            // Clickable keeps taps from passing through to views under the overlay, and
            // focusable-in-touch-mode lets the final requestFocus succeed so the key listener
            // receives Back and Escape.
            isClickable = true
            isFocusableInTouchMode = true
        }
        parent.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        val box = FrameLayout(activity).apply {
            background = kit.box(0xFF151B20.toInt(), 0f, 0x40FFFFFF)
        }
        // 410 + 780 + 410 = 1600 and 90 + 540 + 90 = 720, so the box sits centred in the 1600 by
        // 720 space the kit was built with.
        kit.place(scrim, box, 410f, 90f, 780f, 540f)
        fun put(v: View, x: Float, y: Float, w: Float, h: Float) = kit.place(box, v, x, y, w, h)
        fun text(s: String, size: Float = 14f) = kit.text(s, size, -1, 500)
        fun update(preview: View, code: TextView, detail: TextView) {
            val col = Color.HSVToColor(hsv)
            preview.setBackgroundColor(col)
            // Masking drops the alpha byte, so 0xFF3366CC shows as #3366CC.
            code.text = String.format("#%06X", 0xFFFFFF and col)
            // Percentages are truncated, so a saturation of 0.999 reads as 99%.
            detail.text = "Saturação ${(hsv[1] * 100).toInt()}% · Luminosidade ${(hsv[2] * 100).toInt()}%"
        }
        // Removing the scrim also detaches the box and every control placed in it.
        fun close() = parent.removeView(scrim)
        fun button(label: String, x: Float, red: Boolean = false, action: () -> Unit) {
            put(text(label).apply {
                gravity = android.view.Gravity.CENTER
                background = kit.box(if (red) 0xFFC93D3D.toInt() else 0xFF293038.toInt())
                setOnClickListener { action() }
            }, x, 475f, 210f, 43f)
        }

        put(text("COR DO CABELO", 22f), 25f, 18f, 730f, 38f)
        val preview = View(activity)
        put(preview, 581f, 83f, 173f, 167f)
        val code = text("", 15f)
        put(code, 581f, 269f, 173f, 35f)
        val detail = text("", 12f)
        put(detail, 25f, 370f, 730f, 29f)

        // Saturation runs along x, brightness along y (top is brightest)
        val square = object : View(activity) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(c: Canvas) {
                // The first pass runs from white to the fully saturated hue across x, and the
                // second pass darkens toward black down y; together they draw the saturation/value
                // plane for the current hue.
                p.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, 0xFFFFFFFF.toInt(), Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f)), Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
                p.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
                p.shader = null
                p.style = Paint.Style.STROKE
                p.strokeWidth = kit.px(3f).toFloat()
                p.color = 0xFF000000.toInt()
                // The marker tracks the stored values, e.g. saturation 0.5 and value 0.25 on a
                // 530-wide view gives x = 265 and y = 0.75 × height.
                c.drawCircle(hsv[1] * width, (1f - hsv[2]) * height, kit.px(8f).toFloat(), p)
                p.strokeWidth = kit.px(1.5f).toFloat()
                p.color = 0xFFFFFFFF.toInt()
                c.drawCircle(hsv[1] * width, (1f - hsv[2]) * height, kit.px(8f).toFloat(), p)
                p.style = Paint.Style.FILL
            }
            override fun onTouchEvent(e: MotionEvent): Boolean {
                // Other actions such as CANCEL leave the colour unchanged, yet the event is still
                // consumed because the method returns true.
                if (e.actionMasked in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
                    // Stops ancestors from taking over the gesture while the finger drags across
                    // the square.
                    parent.requestDisallowInterceptTouchEvent(true)
                    // Clamping keeps drags that leave the view pinned to the square's edges.
                    hsv[1] = (e.x / width).coerceIn(0f, 1f)
                    hsv[2] = (1f - e.y / height).coerceIn(0f, 1f)
                    update(preview, code, detail)
                    invalidate()
                }
                return true
            }
        }.apply { contentDescription = "Saturação e luminosidade" }
        put(square, 25f, 83f, 530f, 265f)
        val hue = object : View(activity) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(c: Canvas) {
                val pad = kit.px(6f).toFloat()
                val y = height / 2f
                p.shader = LinearGradient(
                    pad,
                    0f,
                    width - pad,
                    0f,
                    intArrayOf(
                        0xFFFF0000.toInt(),
                        0xFFFFFF00.toInt(),
                        0xFF00FF00.toInt(),
                        0xFF00FFFF.toInt(),
                        0xFF0000FF.toInt(),
                        0xFFFF00FF.toInt(),
                        0xFFFF0000.toInt()
                    ),
                    null,
                    Shader.TileMode.CLAMP
                )
                c.drawRect(pad, y - kit.px(6f), width - pad, y + kit.px(6f), p)
                p.shader = null
                val drawableWidth = width - pad * 2
                // Hue maps linearly onto the padded track, so hue 180 lands at its midpoint.
                val x = pad + drawableWidth * hsv[0] / 360f
                p.color = 0xFFFFFFFF.toInt()
                c.drawRect(
                    x - kit.px(3f),
                    y - kit.px(12f),
                    x + kit.px(3f),
                    y + kit.px(12f),
                    p
                )
            }
            override fun onTouchEvent(e: MotionEvent): Boolean {
                if (e.actionMasked in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
                    val pad = kit.px(6f)
                    // This inverts the mapping used when drawing, subtracting the same 6-unit pad.
                    // Both ends of the gradient are red, so 0 and 360 give the same colour.
                    hsv[0] = (((e.x - pad) / (width - pad * 2)) * 360f).coerceIn(0f, 360f)
                    update(preview, code, detail)
                    // The square's gradient is built from the hue, so it must repaint as well.
                    square.invalidate()
                    invalidate()
                }
                return true
            }
        }.apply { contentDescription = "Tom da cor" }
        put(text("TOM", 11f), 25f, 411f, 60f, 30f)
        put(hue, 88f, 400f, 666f, 48f)
        button("Cancelar", 25f) { close() }
        button("Aplicar cor", 544f, true) {
            // The overlay is removed before the callback runs, so the callback sees the parent
            // without the picker.
            close()
            apply(Color.HSVToColor(hsv))
        }
        // Fills the swatch and labels from the initial colour before any touch.
        update(preview, code, detail)
        // Back and Escape close the picker on key release
        scrim.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                    // The key-down event is consumed too, so only the release closes the picker
                    // and neither event reaches other handlers.
                    if (event.action == KeyEvent.ACTION_UP) close()
                    true
                }
                else -> false
            }
        }
        // Without focus the scrim would never receive the key events handled above.
        scrim.requestFocus()
    }
}
