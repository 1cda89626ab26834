/*
 * Keeps a single overlay per process. show stores the activity and screen height and resets to
 * move mode, render then builds the overlay on the UI thread, and hide detaches it. Every size is
 * a fraction of screen height. render rebuilds the whole tree each time, so a mode change simply
 * re-renders with the other button accented. Each native call is wrapped so that any Throwable it
 * raises is swallowed.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Overlay da UI para o modo de reposicionamento de NPC: repassa os toques ao nativo
 *  e mostra os botoes MOVER/GIRAR/Cancelar/Salvar. */
object HypeNpcPosEdit {
    private const val WHITE = -855052     // 0xFFF2F3F4
    private const val DIM = -5393480      // 0xFFADB3B8
    private const val RED = -3588803      // 0xFFC93D3D

    private var root: FrameLayout? = null
    private var activity: Activity? = null
    private var screenHeight = 1080
    private var modo = 0  // 0=MOVER 1=GIRAR

    /**
     * Scales a fraction of screen height to pixels, with a minimum of 1. At 1080 px, 0.019 gives
     * 20 and 0.0012 gives 1.
     */
    private fun px(f: Float) = (screenHeight * f).toInt().coerceAtLeast(1)

    private fun bg(color: Int, radius: Float = 0.01f): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = px(radius).toFloat() }

    /**
     * This needs activity to be set, so it can only run after show.
     */
    private fun label(t: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false): TextView =
        TextView(activity!!).apply {
            text = t; setTextColor(color); gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun button(t: String, accent: Boolean = false, onClick: () -> Unit): TextView =
        label(t, 0.017f, WHITE, bold = true).apply {
            // Accent buttons are solid red. Others are translucent dark with a thin translucent
            // white outline.
            background = bg(if (accent) RED else 0xCC1C2022.toInt(), 0.004f).also {
                if (!accent) it.setStroke(px(0.0012f), 0x66FFFFFF)
            }
            isClickable = true; isFocusable = true
            setPadding(px(0.016f), px(0.012f), px(0.016f), px(0.012f))
            setOnClickListener { onClick() }
        }

    /**
     * root is assigned inside render on the UI thread, so this reports false until that posted
     * render has run.
     */
    @JvmStatic fun isShowing() = root != null

    @JvmStatic fun show(act: Activity) {
        activity = act
        screenHeight = act.resources.displayMetrics.heightPixels
        modo = 0
        act.runOnUiThread { render() }
    }

    @JvmStatic fun hide() {
        val act = activity ?: return
        // This runs on the UI thread like render, so the removal is ordered after any pending
        // render.
        act.runOnUiThread {
            root?.let { (it.parent as? ViewGroup)?.removeView(it) }
            root = null
        }
    }

    private fun render() {
        val act = activity ?: return
        // Removing the previous overlay first keeps repeated renders from stacking copies over the
        // content.
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val view = FrameLayout(act).also { root = it }
        act.addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))

        // Captura o arrasto/toque do overlay e repassa ao nativo.
        val capture = View(act).apply {
            // DOWN maps to 2, MOVE to 3, and UP or CANCEL to 1. Other actions, such as extra
            // pointers, are not forwarded. Coordinates are relative to this full-screen view, and
            // returning true consumes every touch so nothing beneath the overlay receives it.
            setOnTouchListener { v, ev ->
                val action = when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> 2
                    MotionEvent.ACTION_MOVE -> 3
                    MotionEvent.ACTION_UP -> 1
                    MotionEvent.ACTION_CANCEL -> 1
                    else -> 0
                }
                if (action != 0) {
                    try { nativeTouch(action, ev.x, ev.y) } catch (e: Throwable) { }
                }
                // Calling performClick on release keeps the click contract for accessibility,
                // since the listener consumes the event.
                if (ev.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                true
            }
        }
        view.addView(capture, FrameLayout.LayoutParams(-1, -1))

        val tip = label("Arraste as setas para posicionar  \u00b7  no vazio, gira a c\u00e2mera", 0.015f, DIM).apply {
            background = bg(0xAA000000.toInt(), 0.004f)
            setPadding(px(0.016f), px(0.008f), px(0.016f), px(0.008f))
        }
        view.addView(tip, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
            topMargin = px(0.04f)
        })

        val bar = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        // The buttons are added after the capture view, so they sit above it and their touches
        // reach them rather than the native side.
        bar.addView(button("MOVER", accent = modo == 0) {
            // Switching mode tells the native side and re-renders so the accent follows modo.
            modo = 0; try { nativeMode(0) } catch (e: Throwable) { }; render()
        }, LinearLayout.LayoutParams(px(0.14f), px(0.056f)).apply { rightMargin = px(0.008f) })
        bar.addView(button("GIRAR", accent = modo == 1) {
            modo = 1; try { nativeMode(1) } catch (e: Throwable) { }; render()
        }, LinearLayout.LayoutParams(px(0.14f), px(0.056f)).apply { rightMargin = px(0.03f) })
        bar.addView(button("Cancelar") {
            // Cancel and Save notify the native side first, then remove the overlay.
            try { nativeCancel() } catch (e: Throwable) { }
            hide()
        }, LinearLayout.LayoutParams(px(0.16f), px(0.056f)).apply { rightMargin = px(0.008f) })
        bar.addView(button("Salvar", accent = true) {
            try { nativeSave() } catch (e: Throwable) { }
            hide()
        }, LinearLayout.LayoutParams(px(0.16f), px(0.056f)))
        view.addView(bar, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = px(0.05f)
        })
    }

    @JvmStatic external fun nativeTouch(action: Int, x: Float, y: Float)
    @JvmStatic external fun nativeMode(mode: Int)
    @JvmStatic external fun nativeSave()
    @JvmStatic external fun nativeCancel()
}
