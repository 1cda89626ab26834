/*
 * Shows the card payment terminal. It clears the root, adds a HypePaymentCardsView and lays
 * invisible touch targets over its artwork, placed in a 1920×1080 design space that is scaled to
 * the screen. In phase 0 a keypad builds an amount and sends it. Once data marks a receipt, a
 * timer dismisses the screen ten seconds after that order was first seen. The object's fields
 * persist across renders, so re-rendering the same receipt keeps the original deadline, and
 * close() resets them.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

object HypeJobPayment {
    /**
     * Pending auto-dismiss runnable, if any.
     */
    private var autoClose: Runnable? = null
    /**
     * Order id whose receipt started the current countdown; approvedAt holds its uptime start.
     */
    private var approvedOrder: String? = null
    private var approvedAt = 0L
    /**
     * View built by the latest render. failed() forwards to it, and the timer checks it to confirm
     * its own view is still current.
     */
    private var terminal: HypePaymentCardsView? = null

    fun failed(message: String) { terminal?.failed(message) }

    private fun cancelAutoClose() {
        autoClose?.let { handler.removeCallbacks(it) }
        autoClose = null
    }

    fun close() {
        cancelAutoClose()
        approvedOrder = null; approvedAt = 0L; terminal = null
    }
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    fun render() {
        val services = HypeServices
        val activity = services.activity ?: return
        val data = services.data ?: return
        val root = services.root ?: return
        // Cancelling before rebuilding keeps at most one timer pending from this object.
        cancelAutoClose()
        HypeRadialBackdrop.clearContent(root)
        root.removeAllViews()
        root.setBackgroundColor(0x24000000)
        val scene = FrameLayout(activity)
        root.addView(scene, FrameLayout.LayoutParams(-1, -1))
        // The view's callback sends code 15 with the value it reports, converted to Int.
        val view = HypePaymentCardsView(activity, data) { services.send(15, it.toInt()) }
        terminal = view
        scene.addView(view, FrameLayout.LayoutParams(-1, -1))
        val resources = activity.resources
        // Takes the smaller ratio so the layout fits both axes; for example, 1280×720 gives 0.667,
        // and after the 1.2 factor 0.8.
        val base = minOf(resources.displayMetrics.widthPixels / 1920f, resources.displayMetrics.heightPixels / 1080f)
        val scale = base * 1.20f
        // Converts design units to pixels for size and margins inside scene, so every target moves
        // with the artwork.
        fun place(child: View, x: Float, y: Float, w: Float, h: Float) {
            scene.addView(child, FrameLayout.LayoutParams((w * scale).toInt(), (h * scale).toInt()).apply {
                leftMargin = (x * scale).toInt(); topMargin = (y * scale).toInt()
            })
        }
        // Invisible touch target laid over the terminal artwork
        fun hit(text: String, x: Float, y: Float, w: Float, h: Float, action: () -> Unit) {
            val child = TextView(activity).apply {
                this.text = text
                setTextColor(Color.TRANSPARENT)
                contentDescription = text
                isFocusable = true
                // Clicks do nothing while services.waiting is set.
                setOnClickListener { if (!services.waiting) action() }
            }
            place(child, x, y, w, h)
        }
        // The receipt flag counts if it is either the number 1 or boolean true.
        val receipt = data.optInt("receipt") == 1 || data.optBoolean("receipt")
        if (receipt) {
            val order = data.optString("orderId")
            // Only a new orderId restarts the clock; repeated renders of one receipt keep the
            // first timestamp.
            if (approvedOrder != order) {
                approvedOrder = order
                approvedAt = android.os.SystemClock.uptimeMillis()
            }
            autoClose = Runnable {
                autoClose = null
                // Dismisses only if no newer render replaced the view or root, the data still
                // shows jobPayment, and the view is attached.
                if (terminal === view && services.root === root) {
                    val latest = services.data
                    if (latest?.optString("view") == "jobPayment" && view.isAttachedToWindow) services.dismiss()
                }
            }.also {
                handler.postDelayed(
                    it,
                    (10_000L - (android.os.SystemClock.uptimeMillis() - approvedAt)).coerceAtLeast(0L)
                )
            }
        } else {
            approvedOrder = null; approvedAt = 0L
        }
        if (!receipt && data.optInt("phase") == 0) {
            // The entered amount is local to this render, so any re-render clears it.
            var digits = ""
            repeat(9) { index ->
                val n = (index + 1).toString()
                // Keys 1–9 form a 3×3 grid: index 4 (key 5) sits at x 82 + 85 = 167, y 597 + 36 =
                // 633.
                hit(n, 82f + index % 3 * 85f, 597f + index / 3 * 36f, 66f, 29f) {
                    // Caps the entry at six digits and strips leading zeros, so pressing 0 and
                    // then 5 gives "5".
                    if (digits.length < 6) digits = (digits + n).trimStart('0')
                    view.price(digits)
                }
            }
            hit("0", 167f, 705f, 66f, 29f) { if (digits.length < 6) digits = (digits + "0").trimStart('0'); view.price(digits) }
            hit("Limpar", 171f, 751f, 67f, 29f) { digits = ""; view.price(digits) }
            hit("Anular", 86f, 751f, 67f, 29f) { services.dismiss() }
            // An empty entry sends 0.
            hit("CONFIRMAR VALOR", 256f, 751f, 67f, 29f) { view.clearError(); services.send(14, digits.toIntOrNull() ?: 0) }
        }
        if (receipt) {
            hit("RECOLHER COMPROVANTE", 48f, 40f, 296f, 204f) { services.send(18) }
        }
        val turn = services.label("SAIR", 0.021f, 0xFFF2F3F4.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = HypeOrgStyle.surface(0xE6090B0A.toInt())
            setOnClickListener { services.dismiss() }
            contentDescription = "Fechar maquininha"
        }
        place(turn, 417f, 730f, 168f, 54f)
        // Stored in services so that other code can show status text along the bottom edge.
        services.status = services.label("", 0.018f, 0xFFF2F3F4.toInt(), true).apply {
            gravity = Gravity.CENTER
            setShadowLayer(3f, 0f, 1f, Color.BLACK)
        }
        scene.addView(services.status, FrameLayout.LayoutParams(-1, services.px(0.050f)).apply {
            gravity = Gravity.BOTTOM; bottomMargin = services.px(0.016f)
        })
    }
}
