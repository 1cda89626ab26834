/*
 * Shows a cart panel built from a HypeAppearanceCartQuote and turns taps into the remove, buy and
 * cancel callbacks. The constructor builds the fixed header, scrolling row list, status line,
 * total and the two buttons, then calls bind(null) for the waiting state. Each bind on the main
 * thread replaces the stored quote, rebuilds the rows and text, and calls updateActions to set the
 * buttons from the quote and the local busy flag. A buy tap sets that flag, which lasts until the
 * next bind.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale

internal class HypeAppearanceCartUi(
    context: Context,
    private val u: (Int) -> Int,
    private val regular: Typeface,
    private val bold: Typeface,
    private val onRemove: (Int) -> Unit,
    private val onBuy: (Int) -> Unit,
    private val onCancel: () -> Unit
) : LinearLayout(context) {
    private val accent = 0xFFC93D3D.toInt()
    private val muted = 0xFFAAAAAA.toInt()
    /**
     * Prices and the total are formatted as Brazilian real amounts in the pt-BR locale.
     */
    private val currency = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    private val count = label("", 12, muted)
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val status = label("Consultando valores…", 12, muted).apply {
        maxLines = 3
        setLineSpacing(u(2).toFloat(), 1f)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val total = label("—", 17, Color.WHITE, true)
    private val buy = label("Comprar", 14, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        contentDescription = "Comprar itens do carrinho"
    }
    private val cancel = label("Sair sem comprar", 12, muted).apply {
        gravity = Gravity.CENTER
        contentDescription = "Sair sem comprar"
    }

    /**
     * The quote currently shown; null means values are still loading. Only bind replaces it.
     */
    private var quote: HypeAppearanceCartQuote? = null
    /**
     * Set by a buy tap so the buttons lock at once, before a busy quote arrives; every bind clears
     * it.
     */
    private var locallyBusy = false

    init {
        orientation = VERTICAL
        setPadding(u(16), u(14), u(16), u(10))
        background = rounded(0xE61B1B1B.toInt(), 0x33848484)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("Carrinho", 16, Color.WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(count, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(rows, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u(140)).apply {
            topMargin = u(10)
            bottomMargin = u(8)
        })
        addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(View(context).apply { setBackgroundColor(0x33848484) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u(1).coerceAtLeast(1)).apply {
                topMargin = u(12)
                bottomMargin = u(10)
            })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("TOTAL", 11, muted, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(total, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        addView(buy, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u(44)).apply { topMargin = u(12) })
        addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u(38)).apply { topMargin = u(3) })
        buy.setOnClickListener {
            val current = quote
            // Rechecks the stored quote at tap time, so a stale or unaffordable quote never calls
            // onBuy.
            if (current == null || !canBuy(current)) return@setOnClickListener
            locallyBusy = true
            updateActions()
            // Sends the revision of the quote the user saw, not its seq.
            onBuy(current.revision)
        }
        // Leaving is refused while a purchase is pending, whether the busy state is local or comes
        // from the quote.
        cancel.setOnClickListener { if (!isBusy()) onCancel() }
        bind(null)
    }

    private fun label(value: String, size: Int, color: Int, strong: Boolean = false) =
        TextView(context).apply {
            text = value
            typeface = if (strong) bold else regular
            // The size is set in raw pixels from u(size) and kept at least 1 so the text never
            // collapses to zero.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size).coerceAtLeast(1).toFloat())
            setTextColor(color)
            includeFontPadding = false
        }

    private fun rounded(color: Int, border: Int = 0) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = u(5).toFloat()
        // A border of 0 means no stroke; any other value draws a stroke at least 1 pixel wide.
        if (border != 0) setStroke(u(1).coerceAtLeast(1), border)
    }

    /**
     * Busy is true if either this view or the quote says so.
     */
    private fun isBusy() = locallyBusy || quote?.busy == true

    /**
     * Rejects negative amounts and duplicate row keys; for example, keys [3, 3] give one distinct
     * key for two rows, so the quote is invalid.
     */
    private fun valid(value: HypeAppearanceCartQuote) =
        value.total >= 0 && value.cash >= 0 && value.rows.all { it.price >= 0 } &&
            value.rows.map { it.key }.distinct().size == value.rows.size

    /**
     * Buying needs a valid, idle, uncommitted, non-empty quote the cash covers: cash 50 against
     * total 80 fails.
     */
    private fun canBuy(value: HypeAppearanceCartQuote) =
        valid(value) && !isBusy() && !value.committed && value.rows.isNotEmpty() && value.cash >= value.total

    fun bind(value: HypeAppearanceCartQuote?) {
        // Binding from any other thread throws, since views may only change on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Cart must bind on UI thread")
        }
        // Ignore quotes older than the one already shown.
        if (value != null && quote?.let { value.seq < it.seq } == true) return
        quote = value
        // A new quote ends any local busy state, so the quote's own busy flag decides from here.
        locallyBusy = false
        rows.removeAllViews()
        // One row reads "1 item" and three read "3 itens"; with no quote the count is blank.
        count.text = if (value == null) "" else "${value.rows.size} ${if (value.rows.size == 1) "item" else "itens"}"
        if (value == null || value.rows.isEmpty()) {
            rows.addView(label("Escolha os itens que deseja comprar.", 13, muted).apply {
                setLineSpacing(u(3).toFloat(), 1f)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = u(12) })
        } else value.rows.forEach { row ->
            rows.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(row.label, 13, Color.WHITE).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setLineSpacing(u(2).toFloat(), 1f)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(label(currency.format(row.price), 12, muted),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = u(8)
                    })
                addView(label("×", 22, muted).apply {
                    gravity = Gravity.CENTER
                    contentDescription = "Remover ${row.label}"
                    // The enabled state reflects only the quote's flags, so the listener below
                    // also checks local busy state.
                    isEnabled = !value.busy && !value.committed
                    // Reads the stored quote at tap time rather than the captured value, so a tap
                    // after a buy tap is ignored.
                    setOnClickListener { if (!isBusy() && quote?.committed != true) onRemove(row.key) }
                }, LinearLayout.LayoutParams(u(38), u(44)))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // An invalid quote shows a dash instead of a total that may be wrong.
        total.text = value?.takeIf { valid(it) }?.let { currency.format(it.total) } ?: "—"
        status.text = when {
            value == null -> "Consultando valores…"
            !valid(value) -> "Não foi possível consultar os valores. Tente novamente."
            // A non-blank message from the quote outranks the committed, busy and balance texts,
            // but not the invalid text.
            value.message.isNotBlank() -> value.message
            value.committed -> "Compra concluída."
            value.busy -> "Confirmando sua compra…"
            // Only reached for valid, idle, uncommitted quotes.
            value.cash < value.total -> "Saldo insuficiente."
            else -> "Cobrança em dinheiro do jogo."
        }
        updateActions()
    }

    private fun updateActions() {
        val current = quote
        // Disabled when no quote is stored.
        buy.isEnabled = current?.let(::canBuy) == true
        buy.text = if (isBusy()) "Confirmando…" else "Comprar"
        buy.background = rounded(if (buy.isEnabled) accent else 0xFF303030.toInt())
        // A disabled button stays fully opaque while busy and fades to 0.65 otherwise.
        buy.alpha = if (buy.isEnabled || isBusy()) 1f else 0.65f
        cancel.isEnabled = !isBusy()
        cancel.alpha = if (cancel.isEnabled) 1f else 0.45f
        // After a buy tap this overrides whatever bind wrote until the next quote arrives.
        if (locallyBusy) status.text = "Confirmando sua compra…"
    }
}
