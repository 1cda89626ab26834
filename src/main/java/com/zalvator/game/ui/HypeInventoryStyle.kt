/*
 * Lays out inventory screens on a fixed 1790 by 825 design grid. scale fits that grid to the
 * display, p converts design units to pixels, and place adds views at absolute design coordinates,
 * normally inside the centred frame that canvas creates. text, border, heading and close build the
 * styled pieces on top of these.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class HypeInventoryStyle(val activity: Activity) {
    private val metrics: DisplayMetrics = activity.resources.displayMetrics
    /**
     * The smaller ratio wins, so the whole grid stays on screen. For example, 2400x1080 gives
     * min(1.341, 1.309) = 1.309, leaving spare width.
     */
    val scale = minOf(metrics.widthPixels / 1790.0f, metrics.heightPixels / 825.0f)

    /**
     * Positive values never round down to zero pixels: 1 at scale 0.5 still gives 1.
     */
    fun p(value: Int): Int = (value * scale).toInt().coerceAtLeast(if (value > 0) 1 else 0)

    fun border(selected: Boolean = false): Drawable = HypeOrgStyle.surface(if (selected) -13295585 else -435614966, selected)

    fun text(value: String, size: Int = 18, muted: Boolean = false, bold: Boolean = false, sub: Boolean = false,
             singleLine: Boolean = false, centered: Boolean = false, mono: Boolean = false): TextView = TextView(activity).apply {
        setText(value)
        // Secondary (sub) text takes the muted colour.
        setTextColor(if (muted || sub) -1459617793 else -855052)
        setTextSize(0, p(size).toFloat())
        includeFontPadding = false
        gravity = if (centered) Gravity.CENTER else Gravity.CENTER_VERTICAL
        typeface = if (mono) android.graphics.Typeface.MONOSPACE else HypeOrgStyle.face(activity, bold)
        if (singleLine) { isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END }
    }

    fun place(host: FrameLayout, view: View, x: Int, y: Int, w: Int, h: Int) {
        val params = FrameLayout.LayoutParams(p(w), p(h))
        params.leftMargin = p(x)
        params.topMargin = p(y)
        host.addView(view, params)
    }

    fun canvas(host: FrameLayout): FrameLayout = FrameLayout(activity).also {
        // Design coordinates passed to place are relative to this frame, which is exactly the
        // scaled grid size.
        host.addView(it, FrameLayout.LayoutParams(p(1790), p(825), 17))
    }

    fun heading(host: FrameLayout, title: String, x: Int, y: Int, width: Int, trailing: String = ""): TextView {
        val primary = text(title, 21, bold = true)
        place(host, primary, x, y, width, 34)
        // The title's measured width is converted back to design units and a 16-unit gap is added;
        // the divider starts there.
        val primaryWidth = (primary.paint.measureText(title) / scale).toInt() + 16
        val trailingWidth = if (trailing.isEmpty()) 0 else 160
        val divider = View(activity).apply { setBackgroundColor(1224736767) }
        // The divider fills the remaining width, less the trailing slot and a 12-unit gap, and is
        // at least 1 unit wide. For example, width 800 with primaryWidth 216 and a trailing label
        // gives 800 - 216 - 160 - 12 = 412.
        place(host, divider, x + primaryWidth, y + 17, (width - primaryWidth - trailingWidth - 12).coerceAtLeast(1), 1)
        val right = text(trailing, 20).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        // The trailing label is always placed in the last 160 units, even when empty, and is
        // returned so the caller can update its text later.
        place(host, right, x + width - 160, y, 160, 34)
        return right
    }

    fun close(host: FrameLayout, action: () -> Unit) {
        place(host, text("Para fechar", 16, muted = true), 1607, 20, 98, 38)
        val right = text("SAIR", 14, muted = true).apply {
            gravity = Gravity.CENTER
            background = border()
            contentDescription = "Fechar inventário"
            setOnClickListener { action() }
        }
        place(host, right, 1710, 20, 60, 38)
    }
}
