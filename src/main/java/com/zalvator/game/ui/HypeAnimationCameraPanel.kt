/*
 * The pose panel of the animations menu: a "Pose" button that opens a bar for looking at poses
 * with the menu out of the way. The bar steps through the poses (pose 0 is "Padrão", the others
 * are the catalog's animations) with ◀ and ▶, calling onPose with the new index, and "Fechar"
 * brings the menu back. setOnVisibility tells the host when the bar opens or closes; pause folds
 * the bar away and resume shows the button again.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class HypeAnimationCameraPanel(
    private val activity: Activity,
    private val scale: Float,
    private val regular: Typeface,
    private val semibold: Typeface,
    private val poses: Array<String>,
    private val onPose: (Int) -> Unit
) {
    private var onVisibility: ((Boolean) -> Unit)? = null
    private var pose = 0
    private var opened = false
    private val toggle = label("Pose", semibold).apply {
        contentDescription = "Pose da câmera"
        background = round(0xE6DB0202.toInt())
        setOnClickListener { setOpen(true) }
    }
    private val name = label(poses.firstOrNull() ?: "", regular).apply { minWidth = dp(160) }
    private val bar = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = round(0xE6121313.toInt())
        visibility = View.GONE
        addView(label("◀", semibold).apply { contentDescription = "Pose anterior"; setOnClickListener { step(-1) } })
        addView(name)
        addView(label("▶", semibold).apply { contentDescription = "Próxima pose"; setOnClickListener { step(1) } })
        addView(label("Fechar", semibold).apply { setOnClickListener { setOpen(false) } })
    }

    private fun dp(v: Int) = (v * scale + .5f).toInt()

    private fun round(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat() }

    private fun label(text: String, face: Typeface) = TextView(activity).apply {
        this.text = text; typeface = face; textSize = 13f * scale
        setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    fun setOnVisibility(listener: (Boolean) -> Unit) { onVisibility = listener }

    /** Adds the button and the bar to root; bottom is the edge they sit on (bottom or top). */
    fun attach(root: ViewGroup, bottom: Boolean) {
        val edge = if (bottom) Gravity.BOTTOM else Gravity.TOP
        root.addView(toggle, FrameLayout.LayoutParams(-2, -2, edge or Gravity.START).apply { setMargins(dp(16), dp(16), dp(16), dp(16)) })
        root.addView(bar, FrameLayout.LayoutParams(-2, -2, edge or Gravity.CENTER_HORIZONTAL).apply { setMargins(dp(16), dp(16), dp(16), dp(16)) })
    }

    fun setPose(index: Int) {
        pose = index.coerceIn(0, (poses.size - 1).coerceAtLeast(0))
        name.text = poses.getOrElse(pose) { "" }
    }

    private fun step(delta: Int) {
        if (poses.isEmpty()) return
        setPose((pose + delta + poses.size) % poses.size)
        onPose(pose)
    }

    private fun setOpen(value: Boolean) {
        if (opened == value) return
        opened = value
        bar.visibility = if (value) View.VISIBLE else View.GONE
        toggle.visibility = if (value) View.GONE else View.VISIBLE
        onVisibility?.invoke(value)
    }

    fun resume() { if (!opened) toggle.visibility = View.VISIBLE }

    fun pause() { setOpen(false); toggle.visibility = View.GONE }

    fun close() {
        setOpen(false)
        (toggle.parent as? ViewGroup)?.removeView(toggle)
        (bar.parent as? ViewGroup)?.removeView(bar)
    }
}
