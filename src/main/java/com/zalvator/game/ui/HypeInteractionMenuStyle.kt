/*
 * Shared helpers for an interaction menu. They convert dp to pixels, size the panel to fit the
 * screen, and build clickable text rows with a ripple background, a leading SVG icon and a font
 * cached across calls.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.TextView

object HypeInteractionMenuStyle {
    private var normalFont: Typeface? = null

    /**
     * The font is loaded once and cached. If loading the asset fails, Typeface.DEFAULT is cached
     * instead, so the load is never retried.
     */
    private fun font(a: Activity): Typeface = this.normalFont ?: runCatching { Typeface.createFromAsset(a.assets, "fonts/hype_creator189_montserrat_regular.ttf") }.getOrDefault(Typeface.DEFAULT).also { this.normalFont = it }

    fun dp(a: Activity, value: Float): Int = (value * a.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Panel width is 270dp, but never more than the screen width minus 32dp. For example, at
     * density 2 on a 480 px wide screen, min(540, 416) = 416.
     */
    fun width(a: Activity): Int = dp(a, 270.0f).coerceAtMost(a.resources.displayMetrics.widthPixels - dp(a, 32.0f))

    /**
     * Height is capped at 400dp and at the screen height minus 32dp, but never drops below 80dp,
     * even on a very short screen.
     */
    fun height(a: Activity): Int = minOf(dp(a, 400.0f), a.resources.displayMetrics.heightPixels - dp(a, 32.0f)).coerceAtLeast(dp(a, 80.0f))

    fun row(a: Activity, title: String, path: String, description: String = title, click: () -> Unit): TextView {
        val normal = GradientDrawable().apply {
            setColor(-267251439)
            cornerRadius = dp(a, 3.0f).toFloat()
            setStroke(dp(a, 1.0f), -13553359)
        }
        return TextView(a).apply {
            setText(title)
            contentDescription = description
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            typeface = font(a)
            setTextColor(-3355444)
            textSize = 12.0f
            setPadding(dp(a, 14.0f), dp(a, 10.0f), dp(a, 14.0f), dp(a, 10.0f))
            minHeight = dp(a, 44.0f)
            background = RippleDrawable(ColorStateList.valueOf(1439251773), normal, null)
            isFocusable = true
            // setCompoundDrawables uses the drawable's own bounds, so the icon is given a 16dp
            // square first.
            setCompoundDrawables(SvgIconDrawable(path, -3588803, 24.0f, 1.8f, false).apply { setBounds(0, 0, dp(a, 16.0f), dp(a, 16.0f)) }, null, null, null)
            compoundDrawablePadding = dp(a, 10.0f)
            setOnClickListener { click() }
        }
    }
}
