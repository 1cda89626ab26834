/*
 * Builds a retail screen on ShopKit. The constructor clears earlier shop overlays and adds a fresh
 * one with a left-side gradient behind a content frame of design size. Helpers place text and
 * buttons in 1600x720 design units and wrap scroll views and seek bars at the kit's scale.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.SeekBar
import android.widget.TextView

class RetailPanel(val a: Activity, val root: FrameLayout) {
    val k = ShopKit(a, root, 1600f, 720f)
    val dim = ShopKit.c("#A4ADB8")
    val layer: FrameLayout

    init {
        // Clearing first leaves only one shop overlay in root.
        k.clear()
        layer = k.layer(0)
        // This is the full-screen outer frame, not the scaled content frame, so the gradient spans
        // the whole screen.
        val full = layer.parent as FrameLayout
        // Dark gradient behind the panel, fading out to the right
        val rail = View(a).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    ShopKit.c("#FF0C1016"),
                    ShopKit.c("#7710151C"),
                    0,
                    0,
                ),
            )
        }
        // Index 0 puts the gradient under the content frame. The last two of four even stops are
        // transparent, so the right third stays clear.
        full.addView(rail, 0, FrameLayout.LayoutParams(-1, -1))
    }

    fun text(s: String, size: Float = 14f, color: Int = Color.WHITE, bold: Boolean = false): TextView =
        k.text(s, size, color, if (bold) 700 else 400)

    /**
     * Position and size are design units, converted by the kit's scale.
     */
    fun put(v: View, x: Float, y: Float, w: Float, h: Float, parent: FrameLayout = layer) {
        k.place(parent, v, x, y, w, h)
    }

    fun button(parent: FrameLayout, s: String, x: Float, y: Float, w: Float, h: Float = 40f,
        accent: Boolean = false, click: () -> Unit): TextView = text(s, 12f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = k.box(
                if (accent) 0xFFC93D3D.toInt() else ShopKit.c("#BB272E34"),
                radius = 0f,
                stroke = if (accent) Color.TRANSPARENT else ShopKit.c("#18FFFFFF"),
            )
            setOnClickListener { click() }
            put(this, x, y, w, h, parent)
        }

    fun horizontal(child: HorizontalScrollView, tag: String): android.widget.FrameLayout =
        HypePreviewWidgets.HorizontalOverflow(a, child, tag, k.px(1000f) / 1000f)

    fun vertical(child: View, tag: String): android.widget.FrameLayout =
        HypePreviewWidgets.VerticalOverflow(a, child, tag, k.px(1000f) / 1000f)

    fun style(bar: SeekBar) = HypePreviewWidgets.style(bar, k.px(1000f) / 1000f)
}
