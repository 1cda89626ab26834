/*
 * Keeps a single full-screen modal over one activity at a time, built from plain views and held in
 * singleton fields. show with state 1 or 2 builds and attaches it, and state 0 tears it down.
 * While the modal is shown, the native radial flag stays true. retryError reaches the same message
 * and retry views to report a failed reconnect, and isShowing reports whether the modal exists.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.launcher.api.HypeMulticharsSession
import kotlin.jvm.JvmStatic
import kotlin.math.min

/**
 * Non-dismissable modal shown when the server connection is closed or
 * lost; offers reconnect and exit actions.
 */
object HypeConnectionNotice {
    /**
     * Non-null exactly while a notice is attached. isShowing reads it and the teardown path
     * removes it.
     */
    private var root: FrameLayout? = null

    private var messageView: TextView? = null

    private var retryView: TextView? = null

    /**
     * Lets a repeated show for the same activity return early instead of stacking a second notice.
     */
    private var owner: Activity? = null

    // state 0 hides the notice; 1 (connection closed) and 2 (connection lost) show it.
    @JvmStatic
    fun show(
        activity: Activity,
        state: Int,
        reconnect: Runnable,
        exit: Runnable,
    ) {
        // Teardown clears every field so that a later retryError or isShowing sees nothing
        // showing.
        if (state == 0) {
            root?.let { (it.parent as? ViewGroup)?.removeView(it) }
            root = null
            owner = null
            messageView = null
            retryView = null
            try {
                // Any Throwable from the native call is swallowed, so hiding still completes if
                // the bridge fails.
                BigMapBridge.nativeSetRadialOpen(false)
            } catch (_: Throwable) {
            }
            return
        }
        // Only states 1 and 2 are accepted, and a finishing or destroyed activity is ignored.
        if (state !in 1 until 3 || activity.isFinishing || activity.isDestroyed) return
        // A second call with the same activity is a no-op, even if the state changed from 1 to 2,
        // so the title keeps its first value.
        if (root != null && owner === activity) return
        // A notice left on a different activity is detached before the new one is built.
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        HypeBigMap.close()
        HypeServices.dismiss()
        try {
            BigMapBridge.nativeSetRadialOpen(true)
        } catch (_: Throwable) {
        }
        owner = activity
        val density = activity.resources.displayMetrics.density
        val backdrop =
            FrameLayout(activity).apply {
                setBackgroundColor(0xAA080A0E.toInt())
                // The clickable backdrop consumes touches so they do not reach the views beneath
                // it.
                isClickable = true
                isFocusableInTouchMode = true
                // Returning true for BACK consumes the key. Focus must land here, which the final
                // requestFocus arranges.
                setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            }
        val card =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = shape(density, 0xF51B1E24.toInt())
                setPadding(dp(density, 26), dp(density, 24), dp(density, 26), dp(density, 24))
            }
        card.addView(
            text(activity, "HYPE ONLINE", 12f, bold = true).apply {
                setTextColor(0xFFDFAC62.toInt())
                letterSpacing = 0.14f
            },
        )
        card.addView(
            text(activity, if (state == 1) "Conexão encerrada" else "Conexão perdida", 25f, bold = true),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(density, 12)
            },
        )
        messageView =
            text(
                activity,
                if (HypeMulticharsSession.isMulticharsConnection()) {
                    "Reconecte para autenticar sua conta e escolher o personagem novamente."
                } else if (state == 1) {
                    "Você foi desconectado do servidor. Reconecte para continuar jogando."
                } else {
                    "A conexão com o servidor foi interrompida. Estamos tentando reconectar."
                },
                16f,
            )
        card.addView(
            messageView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(density, 12)
            },
        )
        val actions =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }
        retryView =
            text(activity, "RECONECTAR", 14f, bold = true).apply {
                gravity = Gravity.CENTER
                background = shape(density, 0xFFC93D3D.toInt())
                isClickable = true
                contentDescription = "Reconectar ao servidor"
                // Relabelling and disabling the button blocks double taps until retryError
                // re-enables it.
                setOnClickListener {
                    text = "RECONECTANDO…"
                    isEnabled = false
                    reconnect.run()
                }
            }
        actions.addView(retryView, LinearLayout.LayoutParams(0, dp(density, 48), 1f))
        actions.addView(
            text(activity, "FECHAR JOGO", 14f, bold = true).apply {
                gravity = Gravity.CENTER
                background = shape(density, 0xFF30343D.toInt())
                setOnClickListener { exit.run() }
            },
            LinearLayout.LayoutParams(0, dp(density, 48), 1f).apply {
                leftMargin = dp(density, 10)
            },
        )
        card.addView(
            actions,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(density, 24)
            },
        )
        backdrop.addView(
            card,
            FrameLayout.LayoutParams(
                min(dp(density, 530), (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // Passing -1 for both dimensions is MATCH_PARENT, so the backdrop covers the whole content
        // area.
        activity.addContentView(backdrop, ViewGroup.LayoutParams(-1, -1))
        root = backdrop
        backdrop.requestFocus()
    }

    @JvmStatic
    fun retryError(message: String) {
        messageView?.text = message
        retryView?.text = "RECONECTAR"
        retryView?.isEnabled = true
    }

    @JvmStatic
    fun isShowing(): Boolean = root != null

    private fun shape(
        density: Float,
        color: Int,
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(density, 18).toFloat()
        // A 1 dp outline in a semi-transparent color frames every card and button.
        setStroke(dp(density, 1), 0x447B8494)
    }

    private fun text(
        activity: Activity,
        value: String,
        size: Float,
        bold: Boolean = false,
    ) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(0xFFF3F4F6.toInt())
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun dp(
        density: Float,
        value: Int,
    ) = (value * density).toInt()
}
