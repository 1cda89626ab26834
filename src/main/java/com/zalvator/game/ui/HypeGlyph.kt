/*
 * Small line icons for buttons and labels, drawn from SVG path data in a 24-unit viewport with
 * SvgIconDrawable. side puts the icon before the text (or after it); set makes the view show the icon alone,
 * centred, at scale times the view's height; tint recolours the icon a view already carries.
 * An unknown name leaves the view as it was.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.TextView

object HypeGlyph {

    private val PATHS = mapOf(
        "close" to "M6 6l12 12M18 6L6 18",
        "check" to "M5 12.5l4.5 4.5L19 7",
        "plus" to "M12 5v14M5 12h14",
        "minus" to "M5 12h14",
        "car" to "M4 15l1.2-4.2c.3-1 1.2-1.8 2.3-1.8h9c1.1 0 2 .8 2.3 1.8L20 15M4 15h16M4 15v3h2.4v-1.6h11.2V18H20v-3",
        "person" to "M12 4a3.5 3.5 0 1 0 .01 0zM5 20a7 7 0 0 1 14 0",
        "account" to "M12 3a9 9 0 1 0 .01 0zM12 7.5a2.8 2.8 0 1 0 .01 0zM6.8 17.5a6 6 0 0 1 10.4 0",
        "people" to "M9 5a3 3 0 1 0 .01 0zM3 19a6 6 0 0 1 12 0M16 6a2.6 2.6 0 1 1 0 5.2M17.5 14a5 5 0 0 1 3.5 5",
        "pin" to "M12 21s-6-5.6-6-10.5a6 6 0 0 1 12 0C18 15.4 12 21 12 21zM12 8a2.4 2.4 0 1 0 .01 0z",
        "chevron_left" to "M14.5 6l-6 6 6 6",
        "chevron_right" to "M9.5 6l6 6-6 6",
        "arrow_left" to "M19 12H5M11 6l-6 6 6 6",
        "repeat" to "M17 4l3 3-3 3M4 11V9a2 2 0 0 1 2-2h14M7 20l-3-3 3-3M20 13v2a2 2 0 0 1-2 2H4",
        "swap" to "M7 4L3 8l4 4M3 8h14M17 12l4 4-4 4M21 16H7",
        "door" to "M6 3h9a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6zM13.4 12h.01",
        "circle" to "M12 4a8 8 0 1 0 .01 0z",
        "edit" to "M4 20h4L19 9l-4-4L4 16zM13.5 6.5l4 4",
        "cash" to "M3 7h18v10H3zM12 9.5a2.5 2.5 0 1 0 .01 0zM6 10v4M18 10v4",
        "money" to "M12 3v18M16.5 7.5c-.6-1.4-2.3-2.3-4.5-2.3-2.6 0-4.3 1.3-4.3 3.1 0 4.4 9 2.4 9 6.9 0 1.9-1.9 3.3-4.7 3.3-2.3 0-4.1-1-4.8-2.6",
        "atm" to "M3 5h18v8H3zM7 13v6h10v-6M10 16h4",
        "receipt" to "M6 3h12v18l-2-1.5-2 1.5-2-1.5-2 1.5-2-1.5L6 21zM9 8h6M9 12h6M9 16h4",
        "balance" to "M12 4v16M5 20h14M4 8h16M6.5 8L4 14h5zM17.5 8L15 14h5z",
        "backspace" to "M8 5h12v14H8l-6-7zM11 9l6 6M17 9l-6 6",
        "down" to "M12 5v14M6 13l6 6 6-6",
        "home" to "M3 11l9-7 9 7M5 10v10h14V10M10 20v-6h4v6",
        "gift" to "M4 9h16v4H4zM5 13v8h14v-8M12 9v12M12 9S10.5 4 8 4.8C6 5.5 7.5 9 12 9zM12 9s1.5-5 4-4.2C18 5.5 16.5 9 12 9z",
        "box" to "M3 7l9-4 9 4-9 4zM3 7v10l9 4 9-4V7M12 11v10",
        "image" to "M3 5h18v14H3zM3 16l5-5 4 4 3-3 6 6M15.5 8.5h.01",
        "job" to "M4 8h16v11H4zM9 8V6a2 2 0 0 1 2-2h2a2 2 0 0 1 2 2v2M4 12.5h16"
    )

    private class Glyph(path: String, color: Int, private val scale: Float) : Drawable() {
        val icon = SvgIconDrawable(path, color, 24f, 2f)
        override fun draw(canvas: Canvas) {
            val b = bounds
            if (b.isEmpty) return
            icon.drawAt(canvas, b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()).toFloat())
        }
        fun sizeFor(view: TextView): Int = (maxOf(view.textSize * 1.2f, view.height * scale)).toInt().coerceAtLeast(1)
        override fun setAlpha(alpha: Int) = icon.setAlpha(alpha)
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) = icon.setColorFilter(colorFilter)
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }

    /** Icon before the text (after it when end is set, as a drop-down arrow), coloured like the text. */
    @JvmStatic
    @JvmOverloads
    fun <T : TextView> side(view: T, name: String, end: Boolean = false): T {
        val path = PATHS[name] ?: return view
        val g = Glyph(path, view.currentTextColor, 1f)
        val size = (view.textSize * 1.2f).toInt().coerceAtLeast(1)
        g.setBounds(0, 0, size, size)
        if (end) view.setCompoundDrawables(null, null, g, null) else view.setCompoundDrawables(g, null, null, null)
        view.compoundDrawablePadding = (view.textSize * 0.45f).toInt()
        return view
    }

    /**
     * The icon alone, centred in the view, in color (the text colour unless given), scale times
     * the view's height (or 1.2 times its text).
     */
    @JvmStatic
    @JvmOverloads
    fun <T : TextView> set(view: T, name: String, color: Int = view.currentTextColor, scale: Float = 0.55f): T {
        val path = PATHS[name] ?: return view
        view.text = ""
        view.contentDescription = view.contentDescription ?: name
        val g = Glyph(path, color, scale)
        val place = {
            val size = g.sizeFor(view)
            g.setBounds(0, 0, size, size)
            view.setCompoundDrawables(null, g, null, null)
        }
        place()
        view.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: android.view.View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                if (view.compoundDrawables[1] !== g) v.removeOnLayoutChangeListener(this)
                else if (bottom - top != oldBottom - oldTop) place()
            }
        })
        view.gravity = android.view.Gravity.CENTER
        return view
    }

    /** Recolours the icon set by side or set. */
    @JvmStatic
    fun tint(view: TextView, color: Int) {
        for (d in view.compoundDrawables) (d as? Glyph)?.let { it.icon.setColor(color); it.invalidateSelf() }
        view.invalidate()
    }
}
