/*
 * Builds the mechanic and tow request screen and keeps it in step with a JSON state that arrives
 * through receive. build lays out the views once and stores a refresh closure over the views whose
 * content changes. It then renders straight away and sends action 82. Each later receive replaces
 * the whole state and runs that closure. User choices go out through send as phone actions under
 * category 6: 80 opens a call with the chosen kind and description, 81 cancels, 83 pays the quoted
 * amount and 84 declines. kind and draft live on the object, so they outlive any one built screen.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

object HypeMechanicCalls {
    private const val INK = -14998233
    private const val DIM = -9931914
    private const val BG = -723469

    /**
     * Replaced wholesale by receive. render reads it with optInt and optString, so a missing key
     * counts as 0 or an empty string and hides the related rows.
     */
    private var state = JSONObject()
    /**
     * Either 1 (Reparo) or 2 (Guincho). It is sent as the value of action 80 and decides which
     * type button is drawn dark.
     */
    private var kind = 1
    private var draft = ""
    /**
     * Null until build runs, so a receive before that only stores the state. It stays set after
     * the screen closes, which is why the closure itself checks attachment.
     */
    private var refresh: (() -> Unit)? = null

    fun receive(json: JSONObject) {
        state = json
        refresh?.invoke()
    }

    private fun px(n: Float) = HypePhone.dpx(n)
    private fun text(activity: Activity, value: String, size: Float, color: Int = INK, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    private fun button(activity: Activity, value: String, dark: Boolean, click: () -> Unit): TextView =
        text(activity, value, 12.5F, if (dark) Color.WHITE else INK, true).apply {
            gravity = Gravity.CENTER
            minHeight = px(46F)
            background = HypePhone.rbg(if (dark) INK else -1709593, px(10F))
            setOnClickListener { click() }
        }

    /**
     * Does nothing while airplane blocking is on. Any Throwable from the bridge is caught and
     * shown as a toast, so a failed send never escapes a click handler.
     */
    private fun send(action: Int, value: Int = 0, description: String = "") {
        if (HypePhoneSettings.blockedByAirplane()) return
        try { PhoneBridge.phoneAction(6, action, value, description, "") } catch (_: Throwable) {
            HypePhone.appToast("Não foi possível enviar o pedido")
        }
    }

    fun build(activity: Activity, host: FrameLayout) {
        val scroll = ScrollView(activity).apply { setBackgroundColor(BG) }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(17F), px(18F), px(17F), px(24F))
        }
        scroll.addView(root)
        root.addView(text(activity, "Mecânica e guincho", 19F, INK, true))
        root.addView(text(activity, "Envie sua localização ao profissional de plantão.", 11F, DIM).apply {
            setPadding(0, px(6F), 0, px(16F))
        })
        val sessionCard = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(14F), px(13F), px(14F), px(13F))
            background = HypePhone.rbg(Color.WHITE, px(12F))
        }
        sessionCard.addView(text(activity, "SEU ATENDIMENTO", 10F, DIM, true).apply { letterSpacing = .09F })
        val status = text(activity, "", 12F, INK, true).apply { setPadding(0, px(8F), 0, 0) }
        sessionCard.addView(status)
        root.addView(sessionCard)
        root.addView(text(activity, "Tipo de serviço", 12F, INK, true).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(18F); bottomMargin = px(8F) }
        })
        root.addView(LinearLayout(activity).apply {
            // The type buttons do not restyle in place. They store kind and call reopenApp so the
            // screen is rebuilt with the new dark button, and draft carries the typed text across
            // the rebuild.
            addView(button(activity, "Reparo", kind == 1) { kind = 1; HypePhone.reopenApp() }, LinearLayout.LayoutParams(0, px(46F), 1F).apply { rightMargin = px(5F) })
            addView(button(activity, "Guincho", kind == 2) { kind = 2; HypePhone.reopenApp() }, LinearLayout.LayoutParams(0, px(46F), 1F).apply { leftMargin = px(5F) })
        })
        root.addView(text(activity, "O que aconteceu?", 12F, INK, true).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(17F); bottomMargin = px(8F) }
        })
        val description = HypeEditText(activity).apply {
            hint = "Descreva o problema e o veículo"
            setText(draft)
            setTextColor(INK); setHintTextColor(DIM); textSize = 12F; minLines = 2; maxLines = 3
            // This filter counts characters, while the submit check counts UTF-8 bytes. For
            // example, 40 characters of "ç" pass this filter but take 80 bytes and are refused on
            // submit.
            filters = arrayOf(InputFilter.LengthFilter(55))
            background = HypePhone.rbg(Color.WHITE, px(10F)); setPadding(px(12F), px(12F), px(12F), px(12F))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Saves the untrimmed text on every keystroke; trimming only happens when the
                // request is submitted.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { draft = s?.toString().orEmpty() }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        root.addView(description)
        val request = button(activity, "Solicitar atendimento", true) {
            // Trims before the check, so "  ab  " becomes "ab" (length 2) and gets the toast
            // instead of being sent.
            draft = description.text.toString().trim()
            // at least 4 characters and at most 60 UTF-8 bytes
            if (draft.toByteArray(Charsets.UTF_8).size > 60 || draft.length < 4) HypePhone.appToast("Descreva o problema em 4 a 60 caracteres")
            else send(80, kind, draft)
        }
        root.addView(request, LinearLayout.LayoutParams(-1, px(46F)).apply { topMargin = px(13F) })
        val cancel = button(activity, "Cancelar chamado", false) { send(81) }
        root.addView(cancel, LinearLayout.LayoutParams(-1, px(46F)).apply { topMargin = px(8F) })
        val quote = text(activity, "", 12F, INK, true).apply { setPadding(0, px(16F), 0, px(8F)) }
        root.addView(quote)
        // Sends the quote value from the state at tap time, not the price shown in the quote text.
        val pay = button(activity, "Pagar pelo banco", true) { send(83, state.optInt("quote")) }
        val decline = button(activity, "Recusar cobrança", false) { send(84) }
        root.addView(pay, LinearLayout.LayoutParams(-1, px(46F)))
        root.addView(decline, LinearLayout.LayoutParams(-1, px(46F)).apply { topMargin = px(8F) })
        root.addView(text(activity, "O valor é combinado com o mecânico e confirmado aqui antes de qualquer débito.", 10F, DIM).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(15F) }
        })
        // The closure holds these six views. The attachment check stops updates to views of a
        // screen that is no longer shown.
        refresh = { if (root.isAttachedToWindow) render(status, request, cancel, quote, pay, decline) }
        render(status, request, cancel, quote, pay, decline)
        // 82 is sent on every build, after the first render has already drawn whatever state was
        // cached.
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1)); send(82)
    }

    private fun render(status: TextView, request: TextView, cancel: TextView, quote: TextView, pay: TextView, decline: TextView) {
        // A call number above 0 means a call is open. For example, call=12 with owner=0 shows
        // "Chamado #12 · Aguardando mecânico" and swaps the request button for cancel.
        val active = state.optInt("call") > 0
        status.text = if (active) "Chamado #${state.optInt("call")}  ·  ${if (state.optInt("owner") > 0) "Mecânico #${state.optInt("owner")} a caminho" else "Aguardando mecânico"}"
        else state.optString("msg").ifBlank { "Nenhum chamado aberto" }
        // The quote rows depend only on quote being above 0, not on whether a call is open.
        val pendingQuote = state.optInt("quote") > 0
        request.visibility = if (active) View.GONE else View.VISIBLE
        cancel.visibility = if (active) View.VISIBLE else View.GONE
        quote.visibility = if (pendingQuote) View.VISIBLE else View.GONE
        pay.visibility = if (pendingQuote) View.VISIBLE else View.GONE
        decline.visibility = if (pendingQuote) View.VISIBLE else View.GONE
        quote.text = "Orçamento  ·  R$ ${state.optInt("price")}"
        // Pay is disabled while busy is nonzero; decline stays clickable.
        pay.isEnabled = state.optInt("busy") == 0
    }
}
