/*
 * Builds a full-screen modal dialog from plain Views on top of the activity's content: a dimming
 * layer, a centered card with a header, a height-capped scrolling body and a row of action
 * buttons. Builder collects the text, an optional view, list items and up to three buttons, and
 * show() assembles the tree and returns a Handle. The object-level root and current hold the
 * single visible modal. show() dismisses any previous modal first, and Handle.dismiss() clears
 * this shared state only when it removes that same view. Opening and closing also toggle a native
 * flag through BigMapBridge.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic

/**
 * Modal de UI customizada no padrão NUI, montado em View: fundo de superfície,
 * barra de acento à esquerda e botões próprios.
 *
 * Uso:
 *   HypeNuiModal.Builder(activity)
 *       .setTitle("...").setMessage("...")
 *       .setPositiveButton("OK") { }
 *       .setNegativeButton("Cancelar") { }
 *       .show()
 */
object HypeNuiModal {

    /**
     * The view tree of the modal on screen, or null; isShowing() reads it and Handle.dismiss()
     * compares against it by identity.
     */
    private var root: FrameLayout? = null
    /**
     * Handle of the visible modal, so a new show() or the static dismiss() can close it.
     */
    private var current: Handle? = null

    /**
     * Controls one shown modal; show() creates it and fills in view and positive.
     */
    class Handle internal constructor() {
        /**
         * Set to null on the first dismiss, which makes any later dismiss call on this handle
         * return at once.
         */
        internal var view: FrameLayout? = null
        /**
         * Null when no positive button was configured; positiveEnabled then only stores the flag.
         */
        internal var positive: TextView? = null
        var onDismiss: (() -> Unit)? = null

        /** Trava/libera o botão positivo. */
        var positiveEnabled: Boolean = true
            set(v) {
                field = v
                positive?.isEnabled = v
                // A disabled button is drawn at 45 % opacity, and nuiButton's click listener also
                // checks isEnabled, so a locked button does nothing.
                positive?.alpha = if (v) 1f else 0.45f
            }

        fun dismiss() {
            val v = view ?: return
            view = null
            (v.parent as? ViewGroup)?.removeView(v)
            // Only the handle whose view is still the shared root clears the shared state and the
            // native flag, so dismissing a stale handle after a newer show() leaves the newer
            // modal registered.
            if (root === v) {
                root = null; current = null
                try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
            }
            // Fecha o input de texto em qualquer caminho; falha silenciosa.
            try { HypeTextInput.close() } catch (_: Throwable) {}
            // Runs after the view is removed, and at most once per handle because a repeat call
            // exits at the null view check.
            onDismiss?.invoke()
        }
    }

    @JvmStatic
    fun isShowing(): Boolean = root != null

    @JvmStatic
    fun dismiss() {
        // Does nothing when no modal is showing.
        current?.dismiss()
    }

    /**
     * Setters return the builder so calls chain; no view is created until show().
     */
    class Builder(private val activity: Activity) {
        private var title = ""
        private var message: CharSequence? = null
        private var content: View? = null
        private var items: Array<String>? = null
        private var onItem: ((Int) -> Unit)? = null
        private var positive: String? = null
        private var onPositive: ((Handle) -> Boolean)? = null
        private var negative: String? = null
        private var onNegative: (() -> Unit)? = null
        private var neutral: String? = null
        private var onNeutral: (() -> Unit)? = null

        fun setTitle(t: CharSequence?) = apply { title = t?.toString().orEmpty() }
        fun setMessage(m: CharSequence?) = apply { message = m }
        fun setView(v: View?) = apply { content = v }
        /** Lista de opções; tocar num item fecha o modal e chama [l] com o índice. */
        fun setItems(list: Array<String>, l: (Int) -> Unit) = apply { items = list; onItem = l }

        /**
         * Wraps the plain listener so it always returns true, which makes the button close the
         * modal after running it.
         */
        fun setPositiveButton(t: CharSequence, l: (() -> Unit)?) = apply {
            positive = t.toString(); onPositive = { l?.invoke(); true }
        }
        /** Versão [CHECK]: o botão positivo só fecha o modal se [l] retornar true
         *  (validação de digitação sem fechar). */
        fun setPositiveCheck(t: CharSequence, l: (Handle) -> Boolean) = apply {
            positive = t.toString(); onPositive = l
        }
        fun setNegativeButton(t: CharSequence, l: (() -> Unit)?) = apply {
            negative = t.toString(); onNegative = l
        }
        fun setNeutralButton(t: CharSequence, l: (() -> Unit)?) = apply {
            neutral = t.toString(); onNeutral = l
        }

        fun show(): Handle {
            // Um modal por vez.
            current?.dismiss()
            val h = Handle()
            val s = HypeDialogNui.scale(activity)
            // Scales a design size to pixels, truncating, but never below 1 for a positive size:
            // with s = 1.5, dp(22f) is 33; with s = 0.5, dp(1f) would truncate to 0 and becomes 1.
            fun dp(v: Float) = (s * v).toInt().coerceAtLeast(if (v > 0f) 1 else 0)

            val modal = FrameLayout(activity).apply {
                isClickable = true                      // barra o toque no jogo
                setBackgroundColor(0x99000000.toInt())  // scrim 60 %
            }
            // Registered before the children are built so the tap handlers created below can
            // remove it; the handle and the shared root point to the same view, which is what
            // dismiss() checks.
            h.view = modal
            root = modal; current = h
            activity.addContentView(
                modal,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // Avisa o nativo que o modal está aberto; solta quando fecha.
            // Falha silenciosa (o modal funciona igual).
            try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}

            // Card centralizado, superfície NUI.
            val metrics = activity.resources.displayMetrics
            // Card width is the smaller of 640 scaled units and 90 % of the screen width: on a
            // 1080 px wide screen with s = 2, min(1280, 972) gives 972 px.
            val maxW = (metrics.widthPixels * 0.90f).toInt()
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = HypeOrgStyle.surface(0xF2111412.toInt(), false) // superfície com leve transparência
                setPadding(dp(22f), dp(18f), dp(22f), dp(18f))
            }
            val lp = FrameLayout.LayoutParams(minOf(dp(640f), maxW), FrameLayout.LayoutParams.WRAP_CONTENT)
            lp.gravity = android.view.Gravity.CENTER
            modal.addView(card, lp)

            // ── Barra de título (acento à esquerda) + botão X ────────────────
            val header = LinearLayout(activity).apply { gravity = android.view.Gravity.CENTER_VERTICAL }
            header.addView(View(activity).apply { setBackgroundColor(0xFFC93D3D.toInt()) },
                LinearLayout.LayoutParams(dp(4f), dp(24f)))
            // A blank title falls back to "Hype"; the title is always uppercased and takes the
            // remaining width (weight 1), so the X button stays at the right edge.
            header.addView(label(activity, s, title.ifBlank { "Hype" }.uppercase(),
                22f, 0xFFE8EAE4.toInt(), bold = true).apply { setPadding(dp(12f), 0, dp(12f), 0) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The X button only dismisses; it calls none of the button callbacks.
            val close = nuiButton(activity, s, "X", filled = false) { h.dismiss() }
            close.setPadding(dp(14f), dp(6f), dp(14f), dp(6f))
            header.addView(close)
            card.addView(header)

            // ── Corpo rolável ────────────────────────────────────────────────
            val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val scrollLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            scrollLp.topMargin = dp(12f)
            // Altura máxima pro corpo (não empurra os botões pra fora).
            card.addView(object : ScrollView(activity) {
                // Ignores the height spec from the card and always measures with at most 62 % of
                // the screen height, so on a 1080 px tall screen the body stops at 669 px and
                // scrolls, keeping the buttons visible.
                override fun onMeasure(w: Int, hs: Int) {
                    val cap = (metrics.heightPixels * 0.62f).toInt()
                    super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST))
                }
                init { addView(body) }
            }, scrollLp)

            message?.let {
                body.addView(label(activity, s, it, 17f, 0xFFE8EAE4.toInt()).apply {
                    setLineSpacing(dp(4f).toFloat(), 1f)
                })
            }
            // The supplied view is detached from any previous parent first, since Android refuses
            // to add a view that already has one; it gets a 10-unit top gap only when a message
            // sits above it.
            content?.let { cv ->
                (cv.parent as? ViewGroup)?.removeView(cv)
                val cl = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                cl.topMargin = if (message != null) dp(10f) else 0
                body.addView(cv, cl)
            }
            // Each item becomes a tappable row; a tap closes the modal before calling onItem with
            // that row's index.
            items?.let { arr ->
                arr.forEachIndexed { i, item ->
                    val row = label(activity, s, item, 17f, 0xFFE8EAE4.toInt()).apply {
                        setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
                        background = RippleDrawable(
                            ColorStateList.valueOf(0x55C93D3D),
                            HypeOrgStyle.surface(0xE6090B0A.toInt(), false), null
                        )
                        isClickable = true
                        setOnClickListener { h.dismiss(); onItem?.invoke(i) }
                    }
                    val rl = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    rl.bottomMargin = dp(6f)
                    body.addView(row, rl)
                }
            }

            // ── Botões ───────────────────────────────────────────────────────
            val actions = LinearLayout(activity).apply {
                gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            }
            // Buttons are added in neutral, negative, positive order and the row is aligned to the
            // end, so the positive button is rightmost; the first two get an 8-unit right margin.
            neutral?.let { nl ->
                val b = nuiButton(activity, s, nl, filled = false) { h.dismiss(); onNeutral?.invoke() }
                val bl = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                bl.rightMargin = dp(8f)
                actions.addView(b, bl)
            }
            negative?.let { nl ->
                val b = nuiButton(activity, s, nl, filled = false) { h.dismiss(); onNegative?.invoke() }
                val bl = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                bl.rightMargin = dp(8f)
                actions.addView(b, bl)
            }
            positive?.let { pl ->
                val b = nuiButton(activity, s, pl, filled = true) {
                    // Dismisses unless the callback returns false; a setPositiveCheck callback can
                    // keep the modal open, for example while typed input is invalid.
                    if (onPositive?.invoke(h) != false) h.dismiss() // validação pode segurar o fechar
                }
                // Kept so positiveEnabled can change this button later.
                h.positive = b
                actions.addView(b)
            }
            // The action row is added only when at least one button was configured.
            if (actions.childCount > 0) {
                val al = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                al.topMargin = dp(12f)
                card.addView(actions, al)
            }
            return h
        }

        /**
         * Text size is set in raw pixels as sp times the scale, e.g. 17 × 1.5 = 25.5 px, so text
         * follows the same scale as the layout and not the system font-size setting.
         */
        private fun label(
            a: Activity, s: Float, text: CharSequence, sp: Float, color: Int, bold: Boolean = false
        ) = TextView(a).apply {
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s)
            setTextColor(color); includeFontPadding = false
            typeface = HypeOrgStyle.face(a, bold)
        }

        /**
         * Filled buttons use the accent color as background and outline ones the dark surface;
         * both share the same ripple and label style.
         */
        private fun nuiButton(
            a: Activity, s: Float, text: String, filled: Boolean, onClick: () -> Unit
        ): TextView {
            // Same rounding rule as the helper in show(): positive sizes never drop below 1 px.
            fun dp(v: Float) = (s * v).toInt().coerceAtLeast(if (v > 0f) 1 else 0)
            val tv = label(a, s, text, 16f, Color.WHITE).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(dp(22f), dp(10f), dp(22f), dp(10f))
                background = RippleDrawable(
                    ColorStateList.valueOf(0x55C93D3D),
                    HypeOrgStyle.surface(
                        if (filled) 0xFFC93D3D.toInt() else 0xE6090B0A.toInt(), filled
                    ), null
                )
                isClickable = true
                setOnClickListener { if (isEnabled) onClick() } // desabilitado (check) não age
            }
            return tv
        }
    }
}
