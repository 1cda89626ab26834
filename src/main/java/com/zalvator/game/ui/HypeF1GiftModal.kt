/*
 * Builds a modal for sending a shop item as a gift, laid out inside a shop dialog. It shows a
 * refund warning, the chosen item with its price (and a struck-through old price when discounted),
 * a passport picker, a "player found" card, a terms checkbox and a send button. The caller gets
 * control back through callbacks: lookup receives a typed passport, onTerms receives each checkbox
 * change, and send fires on confirmation. The caller then reports results through the returned
 * Handle. Local state shared by all listeners (target, resolved, accepted, active) decides which
 * controls react and how the send button is drawn.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.text.NumberFormat
import java.util.Locale

object HypeF1GiftModal {
    private const val AMBER = 0xFFFBBF24.toInt()
    private const val GREEN = 0xFF34D399.toInt()
    private val ui: HypeF1Frame get() = HypeF1Frame

    /**
     * Channel the caller uses to push results into the open modal. found takes a username, the
     * resolved passport and an online flag, where null omits the status text. error with an empty
     * message clears the error line. busy marks a request in flight.
     */
    class Handle(
        val found: (String, Int, Boolean?) -> Unit,
        val error: (String) -> Unit,
        val busy: (Boolean) -> Unit,
    )

    fun show(
        host: FrameLayout,
        title: String,
        days: Int,
        price: Long,
        was: Long,
        passport: Int,
        terms: Boolean,
        onTerms: (Boolean) -> Unit,
        lookup: (Int) -> Unit,
        send: () -> Unit,
        onClose: () -> Unit,
    ): Handle {
        /**
         * No-op defaults that the dialog builder replaces with closures over its views. Calls made
         * before that replacement have no effect.
         */
        var setFound: (String, Int, Boolean?) -> Unit = { _, _, _ -> }
        var setError: (String) -> Unit = {}
        var setBusy: (Boolean) -> Unit = {}
        HypeF1ShopDialogs.show(host, "Enviar presente", "Presenteie um amigo especial", 512, 760, onClose) { body, footer, _ ->
            // passport typed by the user; resolved is only set once the lookup found a player
            var target = passport
            var resolved = 0
            // Starts from the caller's remembered choice, so reopening the modal keeps the
            // checkbox state.
            var accepted = terms
            // True only while busy was set after a recipient resolved. Every listener checks it to
            // lock input during the send.
            var active = false
            // The non-null assertion throws if HypeServices.activity is null, so the modal must
            // only be built while an activity is set.
            fun activity(): Activity = HypeServices.activity!!
            // The error stroke takes precedence. Otherwise the border turns brand red once any
            // positive passport is entered, and stays dark grey while the field is empty.
            fun border(view: LinearLayout, error: Boolean = false) = view.setBackground(ui.background(0xFF0A0A0A.toInt(), 12, when { error -> 0x80EF4444.toInt(); target > 0 -> 0xFFDB0202.toInt(); else -> 0xFF1A1A1A.toInt() }))
            // Formats with pt-BR grouping, so 12500 renders as "12.500".
            fun amount(value: Long): String = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(value)
            fun coin(): ImageView = ui.assetImage("hype_f1/diamond.png")
            // Clears the box before redrawing, so repeated toggles never stack check icons; the
            // check icon is added only when accepted.
            fun refreshTerms(box: FrameLayout) {
                box.removeAllViews()
                box.setBackground(ui.background(if (accepted) 0xFFDB0202.toInt() else 0xFF0A0A0A.toInt(), 6, if (accepted) 0xFFDB0202.toInt() else 0xFF333333.toInt()))
                if (accepted) box.addView(HypeF1ShopStyle.icon("check", 12, Color.WHITE), FrameLayout.LayoutParams(ui.px(12), ui.px(12), Gravity.CENTER))
            }
            // Dims to half opacity unless a recipient is resolved and nothing is processing. This
            // is visual only; the click guard on the button enforces the same conditions.
            fun refreshSend(row: LinearLayout) {
                row.alpha = if (resolved > 0 && !active) 1f else .5f
                row.removeAllViews()
                // While active, the label, coin and price are replaced by a single
                // "Processando..." text.
                if (active) row.addView(ui.text("Processando...", 15f, Color.WHITE, true)) else {
                    row.addView(HypeF1ShopStyle.icon("gift", 15, Color.WHITE), LinearLayout.LayoutParams(ui.px(15), ui.px(15)).also { it.rightMargin = ui.px(8) })
                    row.addView(ui.text("Enviar presente por", 15f, Color.WHITE, true), LinearLayout.LayoutParams(-2, -2).also { it.rightMargin = ui.px(8) })
                    row.addView(coin(), LinearLayout.LayoutParams(ui.px(20), ui.px(20)).also { it.rightMargin = ui.px(6) })
                    row.addView(ui.text(amount(price), 15f, Color.WHITE, true))
                }
            }
            // Amber notice card stating that gifts cannot be refunded or exchanged. A 4px gradient
            // strip along the bottom fades from amber to transparent.
            fun warning(): View {
                val box = LinearLayout(activity())
                box.orientation = LinearLayout.VERTICAL
                box.clipToOutline = true
                box.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0x4D451A03, 0xFF0A0A0A.toInt())).apply { cornerRadius = ui.px(12).toFloat(); setStroke(ui.px(1), 0x33F59E0B) }
                val row = LinearLayout(activity())
                row.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16))
                val icon = FrameLayout(activity())
                icon.background = ui.background(0x33F59E0B, 12, 0x4DF59E0B)
                icon.addView(HypeF1ShopStyle.icon("triangle-exclamation", 16, AMBER), FrameLayout.LayoutParams(ui.px(16), ui.px(16), Gravity.CENTER))
                row.addView(icon, LinearLayout.LayoutParams(ui.px(40), ui.px(40)).also { it.rightMargin = ui.px(16) })
                val text = LinearLayout(activity()).also { it.orientation = LinearLayout.VERTICAL }
                text.addView(LinearLayout(activity()).also {
                    it.gravity = Gravity.CENTER_VERTICAL
                    it.addView(ui.text("Atenção", 14f, Color.WHITE, true))
                    val badge = ui.text("IMPORTANTE", 10f, AMBER, true)
                    badge.letterSpacing = .08f
                    badge.background = ui.background(0x33F59E0B, 4)
                    badge.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2))
                    it.addView(badge, LinearLayout.LayoutParams(-2, -2).also { p -> p.leftMargin = ui.px(8) })
                })
                val message = ui.text("Presentes não podem ser reembolsados ou trocados após o envio. Se o benefício incluir veículos, o destinatário poderá escolhê-los.", 12f, 0xCCFDE68A.toInt())
                message.setLineSpacing(ui.px(3).toFloat(), 1f)
                text.addView(message, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(6) })
                row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
                box.addView(row)
                box.addView(View(activity()).also { it.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0x80F59E0B.toInt(), 0x4DFBBF24, 0x00FBBF24)) }, LinearLayout.LayoutParams(-1, ui.px(4)))
                return box
            }
            // Card showing the gift title, optional duration and price column.
            fun selected(): View {
                val row = LinearLayout(activity())
                row.gravity = Gravity.CENTER_VERTICAL
                row.background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                row.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16))
                val text = LinearLayout(activity()).also { it.orientation = LinearLayout.VERTICAL }
                text.addView(ui.text("PRESENTE SELECIONADO", 11f, 0xFF666666.toInt(), true).also { it.letterSpacing = .05f })
                text.addView(ui.text("", 15f, Color.WHITE, true).also { label ->
                    val builder = SpannableStringBuilder(title)
                    // A duration suffix is appended in grey only for a positive day count. For
                    // example, title "VIP" with days 30 reads "VIP por 30 dias", with " por 30
                    // dias" greyed; days 0 leaves just "VIP".
                    if (days > 0) {
                        val start = builder.length
                        builder.append(" por $days dias")
                        builder.setSpan(ForegroundColorSpan(0xFF888888.toInt()), start, builder.length, 0)
                    }
                    label.text = builder
                    label.setMaxLines(2)
                }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(4) })
                row.addView(text, LinearLayout.LayoutParams(0, -2, 1f).also { it.rightMargin = ui.px(16) })
                val priceColumn = LinearLayout(activity())
                priceColumn.orientation = LinearLayout.VERTICAL
                priceColumn.gravity = Gravity.END
                // The old price appears only for a real discount on a positive price. With was
                // 1000 and price 800, a faded "1.000" is struck through above "800".
                if (was > price && price > 0) {
                    val previous = LinearLayout(activity())
                    previous.gravity = Gravity.CENTER_VERTICAL
                    previous.alpha = .6f
                    previous.addView(coin(), LinearLayout.LayoutParams(ui.px(12), ui.px(12)).also { it.rightMargin = ui.px(4) })
                    previous.addView(ui.text(amount(was), 12f, 0xFF666666.toInt()).also { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG })
                    priceColumn.addView(previous, LinearLayout.LayoutParams(-2, -2).also { it.gravity = Gravity.END; it.bottomMargin = ui.px(2) })
                }
                val currentRow = LinearLayout(activity())
                currentRow.gravity = Gravity.CENTER_VERTICAL
                currentRow.addView(coin(), LinearLayout.LayoutParams(ui.px(20), ui.px(20)).also { it.rightMargin = ui.px(6) })
                currentRow.addView(ui.text(amount(price), 18f, Color.WHITE, true))
                priceColumn.addView(currentRow, LinearLayout.LayoutParams(-2, -2).also { it.gravity = Gravity.END })
                row.addView(priceColumn)
                return row
            }
            // Body order is warning, selected item, search heading, passport field, error line,
            // found card, then terms row.
            body.addView(warning())
            body.addView(selected(), LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(16) })
            body.addView(HypeF1ShopStyle.side(ui.text("Buscar destinatario", 14f, Color.WHITE, true), "user-plus", 0xFFDB0202.toInt()), LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(16) })
            val query = LinearLayout(activity())
            query.gravity = Gravity.CENTER_VERTICAL
            query.setPadding(ui.px(16), 0, ui.px(16), 0)
            query.isClickable = true
            query.isFocusable = true
            query.contentDescription = "Passaporte do destinatário"
            query.addView(HypeF1ShopStyle.icon("passport", 14, 0xFF555555.toInt()), LinearLayout.LayoutParams(ui.px(14), ui.px(14)).also { it.rightMargin = ui.px(13) })
            // A display-only label rather than an editor. It shows the prefilled passport in
            // white, or a grey placeholder when passport is zero or negative; the query row's
            // click listener handles entry.
            val input = ui.text(if (passport > 0) passport.toString() else "Digite o numero do passaporte", 15f, if (passport > 0) Color.WHITE else 0xFF555555.toInt())
            query.addView(input, LinearLayout.LayoutParams(0, -1, 1f))
            // Ellipsis indicator that setBusy shows only while a lookup runs with no recipient
            // resolved yet.
            val waiting = ui.text("…", 16f, 0xFFDB0202.toInt(), true)
            waiting.visibility = View.GONE
            query.addView(waiting)
            // Initial border reflects a prefilled passport before any input.
            border(query)
            body.addView(query, LinearLayout.LayoutParams(-1, ui.px(48)).also { it.topMargin = ui.px(8) })
            val error = HypeF1ShopStyle.side(ui.text("", 12f, 0xFFF87171.toInt()), "circle-exclamation")
            error.visibility = View.GONE
            body.addView(error, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(8) })
            // Hidden until setFound fills in the avatar, name and passport detail.
            val found = LinearLayout(activity())
            found.orientation = LinearLayout.VERTICAL
            found.visibility = View.GONE
            found.addView(HypeF1ShopStyle.side(ui.text("Jogador encontrado", 12f, GREEN, true), "circle-check"))
            val resultRow = LinearLayout(activity())
            resultRow.gravity = Gravity.CENTER_VERTICAL
            resultRow.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16))
            resultRow.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0x1A10B981, 0x0010B981)).apply { cornerRadius = ui.px(12).toFloat(); setStroke(ui.px(1), 0x3310B981) }
            val avatar = TextView(activity())
            avatar.gravity = Gravity.CENTER
            avatar.setTextColor(Color.WHITE)
            avatar.typeface = Typeface.DEFAULT_BOLD
            avatar.includeFontPadding = false
            avatar.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(20).toFloat())
            avatar.background = ui.background(0xFF151515.toInt(), 100, 0x4D10B981)
            resultRow.addView(avatar, LinearLayout.LayoutParams(ui.px(56), ui.px(56)).also { it.rightMargin = ui.px(16) })
            val nameBox = LinearLayout(activity())
            nameBox.orientation = LinearLayout.VERTICAL
            val name = ui.text("", 15f, Color.WHITE, true)
            name.setMaxLines(1)
            name.ellipsize = TextUtils.TruncateAt.END
            val detail = HypeF1ShopStyle.side(ui.text("", 12f, 0xFF888888.toInt()), "passport")
            nameBox.addView(name)
            nameBox.addView(detail, LinearLayout.LayoutParams(-2, -2).also { it.topMargin = ui.px(4) })
            resultRow.addView(nameBox, LinearLayout.LayoutParams(0, -2, 1f))
            val gift = FrameLayout(activity())
            gift.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF10B981.toInt(), 0xFF059669.toInt())).apply { shape = GradientDrawable.OVAL }
            gift.addView(HypeF1ShopStyle.icon("gift", 14, Color.WHITE), FrameLayout.LayoutParams(ui.px(14), ui.px(14), Gravity.CENTER))
            resultRow.addView(gift, LinearLayout.LayoutParams(ui.px(40), ui.px(40)))
            found.addView(resultRow, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(8) })
            body.addView(found, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(8) })
            val termsRow = LinearLayout(activity())
            termsRow.gravity = Gravity.CENTER_VERTICAL
            val box = FrameLayout(activity())
            box.contentDescription = "Aceitar termos do presente"
            box.isFocusable = true
            refreshTerms(box)
            termsRow.addView(box, LinearLayout.LayoutParams(ui.px(22), ui.px(22)).also { it.rightMargin = ui.px(12) })
            // The clickable span runs from "Termos" to the end of the sentence and opens the terms
            // dialog. updateDrawState keeps it grey and without underline so it matches the
            // surrounding text.
            val wording = "Li e concordo com os Termos e Condicoes"
            termsRow.addView(ui.text("", 14f, 0xFF888888.toInt()).also { label ->
                val span = SpannableString(wording)
                span.setSpan(object : ClickableSpan() { override fun onClick(widget: View) = HypeF1ShopDialogs.terms(host); override fun updateDrawState(painter: TextPaint) { painter.color = 0xFF888888.toInt(); painter.isUnderlineText = false } }, wording.indexOf("Termos"), wording.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                label.text = span
                // LinkMovementMethod is required for the ClickableSpan to receive taps at all.
                label.movementMethod = LinkMovementMethod.getInstance()
            }, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(termsRow, LinearLayout.LayoutParams(-1, ui.px(40)).also { it.topMargin = ui.px(12) })
            footer.orientation = LinearLayout.VERTICAL
            footer.gravity = Gravity.CENTER_HORIZONTAL
            val sendButton = LinearLayout(activity())
            sendButton.gravity = Gravity.CENTER
            sendButton.background = ui.background(0xFFDB0202.toInt(), 12)
            sendButton.isClickable = true
            sendButton.isFocusable = true
            sendButton.contentDescription = "Enviar presente"
            // Toggling is ignored while a global request is waiting or a send is active. The local
            // redraw happens before onTerms reports the new value to the caller.
            box.setOnClickListener {
                if (HypeServices.waiting || active) return@setOnClickListener
                HypeUiAudio.click(activity())
                accepted = !accepted
                refreshTerms(box)
                onTerms(accepted)
            }
            // The whole terms row forwards taps to the box, so the same guards apply to both.
            termsRow.setOnClickListener { box.performClick() }
            query.setOnClickListener {
                if (HypeServices.waiting || active) return@setOnClickListener
                // Opens numeric entry prefilled with the current target, or empty when none is
                // set.
                HypeTextInput.openNumeric(activity(), "Passaporte do destinatário", if (target > 0) target.toString() else "", 9) { value ->
                    if (!query.isAttachedToWindow) return@openNumeric
                    // Blank, non-numeric or out-of-Int-range input all become 0 and follow the
                    // empty path below.
                    val next = value.trim().toIntOrNull() ?: 0
                    // Any new entry drops the previous recipient, hides the found card and
                    // disables sending until a fresh lookup reports back through setFound.
                    resolved = 0
                    target = next
                    found.visibility = View.GONE
                    refreshSend(sendButton)
                    // A zero or negative value resets the placeholder and shows an error without
                    // calling lookup. A positive value clears the error and asks the caller to
                    // look it up.
                    if (next <= 0) {
                        input.text = "Digite o numero do passaporte"
                        input.setTextColor(0xFF555555.toInt())
                        setError("Digite o passaporte do destinatario")
                    } else {
                        input.text = next.toString()
                        input.setTextColor(Color.WHITE)
                        setError("")
                        lookup(next)
                    }
                }
            }
            sendButton.setOnClickListener {
                // Taps without a resolved recipient, or during any request, are dropped silently.
                // send() carries no arguments, so the caller must remember the recipient from its
                // own lookup result.
                if (resolved <= 0 || active || HypeServices.waiting) return@setOnClickListener
                // Missing terms acceptance is the only blocked case that surfaces a message.
                if (!accepted) return@setOnClickListener setError("Aceite os termos para continuar")
                HypeUiAudio.click(activity())
                send()
            }
            // Adopts the passport the caller reports as resolved and rewrites the input to match.
            // For "joao_silva", 123 and false, the avatar shows "J", the name shows "joao silva"
            // and the detail reads "Passaporte 123 • Offline, recebe ao entrar". A blank username
            // leaves the avatar empty.
            setFound = { username, resolvedPassport, online ->
                resolved = resolvedPassport
                target = resolvedPassport
                setError("")
                input.text = resolvedPassport.toString()
                input.setTextColor(Color.WHITE)
                avatar.text = username.trim().take(1).uppercase()
                name.text = username.replace('_', ' ')
                detail.text = "Passaporte $resolvedPassport" + when (online) { true -> " • Online"; false -> " • Offline, recebe ao entrar"; null -> "" }
                found.visibility = View.VISIBLE
                refreshSend(sendButton)
            }
            // An empty message hides the line. The field border turns red only when no recipient
            // is resolved, so a send-time error leaves a found player's field unflagged.
            setError = { message ->
                error.text = message
                error.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
                border(query, message.isNotEmpty() && resolved <= 0)
            }
            // One flag serves two phases. Before a recipient resolves, busy(true) only shows the
            // lookup ellipsis and leaves controls usable. After a recipient resolves, it sets
            // active, which swaps the button to "Processando..." and locks every listener.
            setBusy = { value ->
                active = value && resolved > 0
                waiting.visibility = if (value && resolved <= 0) View.VISIBLE else View.GONE
                refreshSend(sendButton)
            }
            // First render happens with resolved at 0, so the button starts dimmed.
            refreshSend(sendButton)
            footer.addView(sendButton, LinearLayout.LayoutParams(-1, ui.px(48)))
            footer.addView(HypeF1ShopStyle.side(ui.text("O presente sera entregue instantaneamente apos a confirmacao", 12f, 0xFF666666.toInt()), "circle-info"), LinearLayout.LayoutParams(-2, -2).also { it.topMargin = ui.px(12) })
        }
        /**
         * Each function reads the var when called rather than capturing it now. This way calls
         * reach the closures assigned inside the builder, or the no-op defaults if those were
         * never assigned.
         */
        return Handle({ username, resolvedPassport, online -> setFound(username, resolvedPassport, online) }, { message -> setError(message) }, { value -> setBusy(value) })
    }
}
