/*
 * Handles Pix actions inside one-to-one chats. It builds the amount keypad, the confirmation and
 * payment sheets, and the money and request cards shown in conversations. Each action goes to
 * PhoneBridge with a random nonce, and a Pending callback is stored under that nonce. onPush later
 * removes the callback and reports the result, unless a 20-second timer on the main-thread handler
 * reports a failure first. Cards are kept by message id as weak references, so a waMoneyState push
 * can rebuild them in place. Card contents are read from the message url, a '|'-separated record.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Pix no WhatsApp: enviar, pedir e pagar pelo saldo do Hype Bank.
 * Cada ação leva um nonce e espera a resposta do servidor.
 */
object HypePhoneMoney {

    /**
     * ARGB colours. The literals do not fit in Int, so they are Long, and toInt keeps the same
     * 32-bit pattern as a colour Int.
     */
    private const val RED = 0xFFF15C6D.toInt()
    private const val AMBER = 0xFFE9A23B.toInt()
    private const val BG = 0xFF0B141A.toInt()
    private const val CARD = 0xFF1F2C34.toInt()
    private const val DIM = 0xFF8696A0.toInt()
    private const val GREEN = 0xFF00A884.toInt()
    private const val TEXT = 0xFFE9EDEF.toInt()

    /** Handler da thread principal, usado para o tempo limite das respostas. */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Action codes passed as the second argument of PhoneBridge.phoneAction, one for each user
     * action in this object.
     */
    private const val ACT_SEND = 5
    private const val ACT_REQUEST = 6
    private const val ACT_PAY = 7
    private const val ACT_DECLINE = 8
    private const val ACT_CANCEL = 9

    /**
     * First argument of every phoneAction call made here.
     */
    private const val APP_BANK = 2

    /** Limite por transação. */
    private const val MAX_VALUE = 1_000_000

    /**
     * Callback waiting for a server reply. done receives success, the server message, and the
     * server's already flag.
     */
    private class Pending(
        /** 1 pix, 2 pedido, 3 pagamento, 4 recusa, 5 cancelamento */
        val kind: Int,
        val done: (Boolean, String, Boolean) -> Unit,
    )

    /**
     * Open actions keyed by nonce. An entry is removed by whichever comes first, the reply in
     * onPush or the 20 s timeout in send, so done runs once for each registration.
     */
    private val pending = HashMap<Int, Pending>()
    private val rnd = SecureRandom()

    // Cartões exibidos por id de mensagem, para redesenhar quando o estado muda.
    private val cards = HashMap<Int, WeakReference<FrameLayout>>()

    private fun dp(v: Float) = HypePhone.dpx(v)

    private fun t(a: Activity, s: String, size: Float, color: Int, bold: Boolean = false): TextView {
        val view = TextView(a)
        view.text = s
        view.textSize = size
        view.setTextColor(color)
        if (bold) view.typeface = Typeface.DEFAULT_BOLD
        return view
    }

    private fun icon(a: Activity, kind: String, size: Int, color: Int, click: (() -> Unit)? = null): HypePhoneIcons.Icon =
        HypePhoneIcons.make(a, kind, size, color, click)

    private fun money(v: Int): String = HypePhoneApps.money(v)

    /** Só conversa individual do WhatsApp. */
    fun allowed(chatId: Int): Boolean {
        // A missing chat counts as not allowed. Otherwise only chats that are not groups and have
        // app value 0 pass.
        val c = HypePhone.chats.firstOrNull { it.id == chatId } ?: return false
        if (c.isGroup || c.app != 0) return false
        return true
    }

    /**
     * nextInt(999999998) yields 0..999999997, so nonces fall in 1..999999998 and are never 0. This
     * means a reply whose nonce is missing, which optInt reads as 0, matches no pending entry.
     */
    private fun nonce() = 1 + rnd.nextInt(999999998)

    /**
     * Envia a ação ao banco e guarda o retorno pelo nonce; sem resposta em 20 s, conta como falha.
     */
    private fun send(
        kind: Int,
        action: Int,
        a: Int,
        s1: String,
        s2: String,
        n: Int,
        done: (Boolean, String, Boolean) -> Unit,
    ): Boolean {
        // Any exception from the bridge is treated the same as a false return.
        val ok = runCatching {
            PhoneBridge.phoneAction(APP_BANK, action, a, s1, s2)
        }.getOrDefault(false)
        // Nothing is registered when the bridge refuses, so the caller's done callback never runs
        // in that case. Callers instead use the returned false to restore their button.
        if (!ok) return false
        pending[n] = Pending(kind, done)
        // The timer is not cancelled when a reply arrives. Once the reply has removed the entry,
        // pending.remove(n) returns null and the timer does nothing.
        ui.postDelayed({
            pending.remove(n)?.done?.invoke(false, "Sem resposta do servidor. Tente de novo.", false)
        }, 20_000)
        return true
    }

    // ---------- resposta ----------

    fun onPush(action: String, p: JSONObject) {
        // waMoneyState only redraws a card and returns. waMoneyOk and waMoneyError fall through to
        // the shared handling below. Any other action is ignored.
        when (action) {
            "waMoneyState" -> {
                val c = HypePhone.chats.firstOrNull { it.id == p.optInt("chatId") } ?: return
                val m = c.msgs?.firstOrNull { it.id == p.optInt("msgId") } ?: return
                // The new url carries the updated status fields. If the push has no url, the old
                // value is kept.
                m.url = p.optString("url", m.url)
                val holder = cards[m.id]?.get()
                val a = HypePhone.activity()
                if (holder != null && holder.isAttachedToWindow && a != null) {
                    // A card that has not been measured yet reports width 0, so the fixed width
                    // from its layout params is used instead. The redraw always uses the dark
                    // palette.
                    fill(a, holder, m, holder.width.takeIf { it > 0 } ?: holder.layoutParams.width, true)
                    HypePhone.fitText(holder)
                }
                return
            }
            "waMoneyOk", "waMoneyError" -> {}
            else -> return
        }
        val ok = action == "waMoneyOk"
        val already = p.optInt("already") == 1
        val msg = p.optString("msg")
        // If no entry matches, the reply has no waiting caller (for example, its timeout already
        // fired). In that case only a non-empty error is shown, as a toast.
        val pend = pending.remove(p.optInt("nonce"))
        if (pend != null) pend.done(ok, msg, already)
        else if (!ok && msg.isNotEmpty()) HypePhone.appToast(msg)
        // saldo mudou: atualiza o saldo do banco
        if (ok && (p.optInt("kind") == 1 || p.optInt("kind") == 3)) {
            runCatching { HypePhoneApps.requestBank() }
        }
    }

    // ---------- cartão ----------

    fun card(a: Activity, m: HypePhone.Msg, maxW: Int, dark: Boolean): View {
        // The holder has a fixed width of maxW. fill rebuilds its single child whenever the
        // message state changes.
        val holder = FrameLayout(a)
        holder.layoutParams = LinearLayout.LayoutParams(maxW, ViewGroup.LayoutParams.WRAP_CONTENT)
        fill(a, holder, m, maxW, dark)
        cards[m.id] = WeakReference(holder)
        // Entries whose views have been collected are pruned only once the map grows past 200.
        // Live entries stay, so the map can remain above 200.
        if (cards.size > 200) cards.entries.removeAll { it.value.get() == null }
        return holder
    }

    /** Motivo: o texto depois de ": " na mensagem. */
    private fun reasonOf(m: HypePhone.Msg): String {
        // With no ": " in the text, the default "" is returned, so no reason line is drawn.
        // Example: "Pix: almoço" gives "almoço".
        val raw = m.text.substringAfter(": ", "").trim()
        return raw
    }

    /**
     * Clears the holder and builds the card again from m.url. For money messages, field 1 is the
     * amount and field 2 is non-zero for payment of a request. For request messages, field 1 is
     * the request id, field 2 the amount, field 3 the status and field 4 the expiry in Unix
     * seconds.
     */
    private fun fill(a: Activity, holder: FrameLayout, m: HypePhone.Msg, maxW: Int, dark: Boolean) {
        holder.removeAllViews()
        // Text and muted colours for the dark and light bubble palettes.
        val fg = if (dark) TEXT else 0xFF262626.toInt()
        val mu = if (dark) DIM else 0xFF667781.toInt()
        // Decides the wording ("Você enviou" or "Você recebeu", "Você pediu" or "<name> pediu"),
        // and for requests whether Cancelar or Recusar/Pagar is offered.
        val mine = m.sender == HypePhone.accountId

        val card = LinearLayout(a)
        card.orientation = LinearLayout.VERTICAL
        card.background = HypePhone.rbg(if (dark) 0x33000000 else 0x14000000, dp(8f).toFloat()) as Drawable
        card.setPadding(dp(10f), dp(10f), dp(10f), dp(10f))

        val row = LinearLayout(a)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val logo = FrameLayout(a)
        val text = LinearLayout(a)
        text.orientation = LinearLayout.VERTICAL
        text.setPadding(dp(10f), 0, 0, 0)

        if (m.type == "money") {
            val f = m.url.split('|')
            val a1 = f.getOrNull(1)?.toIntOrNull() ?: 0
            val tx = f.getOrNull(2)?.toIntOrNull() ?: 0
            logo.background = HypePhone.rbg(GREEN, 999f) as Drawable
            logo.addView(icon(a, "", dp(20f), 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER))
            text.addView(t(a, if (mine) "Você enviou" else "Você recebeu", 10.5f, mu))
            text.addView(t(a, money(a1), 18f, fg, bold = true))
            text.addView(t(
                a, if (tx > 0) "Pix · pagamento de pedido" else "Pix · Hype Bank", 9.5f, mu))
        } else {
            val f = m.url.split('|')
            val a1 = f.getOrNull(1)?.toIntOrNull() ?: 0
            val tx = f.getOrNull(2)?.toIntOrNull() ?: 0
            val st = f.getOrNull(3)?.toIntOrNull() ?: 0
            val exp = f.getOrNull(4)?.toLongOrNull() ?: 0L
            // Only an open request (status 0) can expire. A missing expiry parses as 0, so 0 *
            // 1000 <= now and the request shows as Vencido.
            val expired = st == 0 && exp * 1000 <= System.currentTimeMillis()
            // Statuses 1, 2 and 3 win over expiry. Only an open, unexpired request shows the
            // remaining time.
            val (lbl, col) = when {
                st == 1 -> "Pago" to GREEN
                st == 2 -> "Recusado" to RED
                st == 3 -> "Cancelado" to mu
                expired -> "Vencido" to mu
                else -> ("Aguardando pagamento" + remaining(exp)) to AMBER
            }
            // Pedido: verde quando pago, cinza nos outros estados.
            logo.background = HypePhone.rbg(if (st == 1) GREEN else 0xFF3B4A54.toInt(), 999f) as Drawable
            val bc = if (st == 1) "check" else "cash"
            logo.addView(icon(a, bc, dp(20f), 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER))
            val who = if (mine) "Você pediu" else
                ((m.senderName.replace('_', ' ')).ifEmpty { "Contato" }) + " pediu"
            val head = t(a, who, 10.5f, mu)
            head.maxLines = 1
            text.addView(head)
            text.addView(t(a, money(tx), 18f, fg, bold = true))
            text.addView(t(a, lbl, 9.5f, col, bold = true))
            // Actions appear only on open, unexpired requests with a positive request id. That id
            // is what cancel, decline and pay send to the bank.
            if (st == 0 && !expired && a1 > 0) {
                val act = LinearLayout(a)
                act.orientation = LinearLayout.HORIZONTAL
                act.gravity = Gravity.END
                if (mine) {
                    act.addView(fillBtn(a, "Cancelar pedido", 0x22FFFFFF, fg) {
                        confirmAnswer(a, a1, tx, true)
                    })
                } else {
                    act.addView(fillBtn(a, "Recusar", 0x22FFFFFF, fg) {
                        confirmAnswer(a, a1, tx, false)
                    })
                    act.addView(fillBtn(a, "Pagar", GREEN, 0xFFFFFFFF.toInt()) {
                        openPay(a, a1, tx, m.senderName.replace('_', ' '))
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8f) })
                }
                act.setPadding(0, dp(10f), 0, 0)
                // Added before row and reason are inserted at indices 0 and 1, so this action row
                // ends up last in the card.
                card.addView(act, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        row.addView(logo, 0, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        row.addView(text, 1, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Inserting at 0 puts the icon-and-text row above any action row added earlier.
        card.addView(row, 0)

        // Motivo, se houver, logo abaixo da linha principal.
        val w = reasonOf(m)
        if (w.isNotEmpty()) {
            val wv = t(a, "\"$w\"", 11f, fg)
            wv.setPadding(0, dp(8f), 0, 0)
            wv.maxLines = 3
            // Index 1 places the quoted reason between the main row and the actions.
            card.addView(wv, 1)
        }
        holder.addView(card, FrameLayout.LayoutParams(
            maxW.coerceAtLeast(dp(160f)), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun fillBtn(a: Activity, txt: String, bg: Int, fg: Int, tap: () -> Unit) =
        t(a, txt, 11f, fg, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12f), dp(7f), dp(12f), dp(7f))
            background = HypePhone.rbg(bg, 999f) as Drawable
            setOnClickListener { tap() }
        }

    private fun remaining(exp: Long): String {
        // Seconds left until exp. Example: 7200 s gives the hours branch with 2, 600 s gives "10
        // min", and anything under 60 s, including a past expiry, gives "".
        val s = exp - System.currentTimeMillis() / 1000
        if (s >= 3600) return " · vence em ${s / 3600}"
        if (s >= 60) return " · vence em ${s / 60} min"
        return ""
    }

    // ---------- UI ----------

    /** Overlay inferior com fundo escurecido; tocar fora fecha. */
    private fun modal(
        a: Activity,
        build: (FrameLayout, () -> Unit) -> View,
    ): FrameLayout? {
        // Returns null without showing anything when there is no screen view to attach to.
        val stage = HypePhone.screenView() ?: return null
        val scrim = FrameLayout(a)
        scrim.setBackgroundColor(0xCC000000.toInt())
        // A clickable scrim absorbs touches, so views underneath do not receive them.
        scrim.isClickable = true
        // Fades the scrim out over 140 ms and then detaches it. Every sheet closes through this
        // lambda.
        val close = {
            scrim.animate().alpha(0f).setDuration(140).withEndAction { stage.removeView(scrim) }.start()
        }
        val sheet = build(scrim, close)
        // A clickable sheet consumes its own taps, so they do not reach the scrim listener that
        // closes the modal.
        sheet.isClickable = true
        scrim.addView(sheet, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        scrim.setOnClickListener { close() }
        scrim.alpha = 0f
        stage.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        scrim.animate().alpha(1f).setDuration(140).start()
        HypePhone.fitText(scrim)
        return scrim
    }

    private fun panel(a: Activity) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = HypePhone.rbg(CARD, dp(16f).toFloat()) as Drawable
        // The bottom padding adds the gesture inset, which keeps buttons clear of the system
        // gesture area.
        setPadding(dp(16f), dp(14f), dp(16f), dp(16f) + HypePhone.bottomGestureInset)
    }

    private fun bigButton(a: Activity, txt: String, bg: Int, tap: (TextView) -> Unit) =
        t(a, txt, 13f, 0xFFFFFFFF.toInt(), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12f), 0, dp(12f))
            background = HypePhone.rbg(bg, 999f) as Drawable
            // Taps are ignored while the button is disabled, which is how the send and pay flows
            // block repeats during a request.
            setOnClickListener { if (isEnabled) tap(this) }
        }

    /** Teclado numérico + descrição. */
    fun openSend(a: Activity, chatId: Int) = openAmount(a, chatId, false)
    fun openRequest(a: Activity, chatId: Int) = openAmount(a, chatId, true)

    private fun openAmount(a: Activity, chatId: Int, request: Boolean) {
        if (!allowed(chatId)) { HypePhone.appToast("Pix só em conversa individual do WhatsApp"); return }
        if (HypePhoneSettings.blockedByAirplane()) return
        // Only for sending, a bank balance refresh is requested while the user types. The
        // Continuar check compares against bankSaldo.
        if (!request) runCatching { HypePhoneApps.requestBank() }   // checar saldo antes de digitar
        val name = chatName(chatId)
        // The entered amount as digits with no leading zeros, shared by the keypad listeners and
        // the Continuar button.
        var digits = ""

        modal(a) { _, close ->
            val p = panel(a)
            p.addView(t(a, if (request) "Pedir dinheiro" else "Enviar Pix", 16f, TEXT, bold = true))
            val to = t(a, (if (request) "" else "para ") + name, 12f, DIM)
            to.setPadding(0, dp(2f), 0, dp(4f))
            p.addView(to)
            // Saldo só aparece ao enviar.
            if (!request) {
                p.addView(t(a, "Saldo no banco " + money(HypePhoneApps.bankSaldo), 10.5f, DIM))
            }
            val value = t(a, "", 28f, TEXT, bold = true)
            value.setPadding(0, dp(10f), 0, dp(4f))
            p.addView(value)
            val rule = View(a)
            rule.setBackgroundColor(GREEN)
            p.addView(rule, LinearLayout.LayoutParams(-1, dp(2f)).apply { bottomMargin = dp(8f) })

            // Teclado 3x4.
            val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del")
            // Twelve keys in steps of 3 give four rows of three cells. The blank key only redraws
            // the value.
            for (row in keys.indices step 3) {
                val line = LinearLayout(a)
                line.orientation = LinearLayout.HORIZONTAL
                for (k in keys.subList(row, row + 3)) {
                    val cell = FrameLayout(a)
                    if (k == "del") {
                        cell.addView(icon(a, "backspace", dp(22f), TEXT),
                            FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER))
                    } else if (k.isNotEmpty()) {
                        val label = t(a, k, 20f, TEXT, bold = true)
                        label.gravity = Gravity.CENTER
                        cell.addView(label, FrameLayout.LayoutParams(-1, -1))
                    }
                    cell.setOnClickListener {
                        if (k == "del") digits = digits.dropLast(1)
                        else if (k.isNotEmpty() && ((digits + k).toLongOrNull() ?: 0L) <= MAX_VALUE)
                            digits = (digits + k).trimStart('0')
                        val cents = digits.toIntOrNull() ?: 0
                        value.text = money(cents)
                    }
                    line.addView(cell, LinearLayout.LayoutParams(0, dp(44f), 1f))
                }
                p.addView(line)
            }

            // Motivo opcional, até 60 caracteres.
            val note = HypeManagedEditText(a)
            note.hint = "Motivo (opcional)"
            note.setHintTextColor(DIM)
            note.setTextColor(TEXT)
            note.textSize = 12f
            note.setSingleLine(true)
            note.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            note.filters = arrayOf(InputFilter.LengthFilter(60))
            note.background = HypePhone.rbg(0x22FFFFFF, dp(10f).toFloat()) as Drawable
            note.setPadding(dp(12f), dp(9f), dp(12f), dp(9f))
            p.addView(note, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) })

            p.addView(bigButton(a, "Continuar", GREEN) {
                val c = digits.toIntOrNull() ?: 0
                // Newlines become spaces, and the note is trimmed and capped at 60 characters
                // before it is sent as s2.
                val msgText = note.text.toString().replace('\n', ' ').trim().take(60)
                if (c < 1 || c > MAX_VALUE) { HypePhone.appToast("Valor permitido: R$ 1 a R$ 1.000.000"); return@bigButton }
                // For sends, the amount is checked against the last known bankSaldo before the
                // confirm sheet opens.
                if (!request && c > HypePhoneApps.bankSaldo) {
                    HypePhone.appToast("Saldo insuficiente no banco"); return@bigButton
                }
                // The keypad sheet closes before confirm opens its own modal.
                close(); confirm(a, chatId, name, c, msgText, request)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) })
            p
        }
    }

    private fun confirm(
        a: Activity,
        chatId: Int,
        name: String,
        cents: Int,
        note: String,
        request: Boolean,
    ) {
        // One nonce per confirm sheet. A retry after failure sends the same nonce and the same
        // "$chatId:$n" string, and a success flagged already shows the "já enviado" toast.
        val n = nonce()
        modal(a) { _, close ->
            val p = panel(a)
            p.addView(t(a,
                (if (request) "Pedir " else "Enviar ") + money(cents) + (if (request) "" else " para ") + name + "?",
                15f, TEXT, bold = true))
            if (note.isNotEmpty()) {
                val n1 = t(a, "Motivo: $note", 11.5f, DIM)
                n1.setPadding(0, dp(4f), 0, 0)
                p.addView(n1)
            }
            val warn = t(a, if (request)
                "O pedido aparece na conversa e vence em 24 horas."
            else
                "O valor sai do seu saldo no banco agora e não pode ser desfeito.",
                10.5f, DIM)
            warn.setPadding(0, dp(8f), 0, dp(12f))
            p.addView(warn)

            val row = LinearLayout(a)
            row.orientation = LinearLayout.HORIZONTAL
            row.addView(bigButton(a, "Cancelar", 0x33FFFFFF) { close() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8f) })
            row.addView(bigButton(a, if (request) "Pedir" else "Enviar", GREEN) { btn ->
                btn.isEnabled = false; btn.text = "Enviando…"
                // Kind 2 marks a request and kind 1 a send. s1 joins the chat id and the nonce,
                // and s2 carries the note.
                val sent = send(
                    if (request) 2 else 1,
                    if (request) ACT_REQUEST else ACT_SEND, cents,
                    "$chatId:$n", note, n
                ) { ok, msg, already ->
                    if (ok) {
                        close()
                        HypePhone.appToast(if (already)
                            (if (request) "Pedido já enviado" else "Pix já enviado")
                        else (if (request) "Pedido enviado" else "Pix enviado"))
                    } else {
                        // On failure or timeout the button is re-enabled as a retry, and the sheet
                        // stays open.
                        btn.isEnabled = true; btn.text = "Tentar de novo"
                        HypePhone.appToast(msg.ifEmpty { "Não foi possível concluir" })
                    }
                }
                // A refused bridge call never registers a callback, so the button is restored here
                // instead.
                if (!sent) {
                    btn.isEnabled = true; btn.text = if (request) "Pedir" else "Enviar"
                    HypePhone.appToast("Não foi possível enviar")
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            p.addView(row)
            p
        }
    }

    private fun openPay(a: Activity, reqId: Int, cents: Int, name: String) {
        if (HypePhoneSettings.blockedByAirplane()) return
        // The refresh is requested as the sheet opens, but the text below reads bankSaldo at build
        // time.
        runCatching { HypePhoneApps.requestBank() }
        // One nonce per pay sheet, reused by retries. The request id goes in a and the nonce as
        // text in s1.
        val n = nonce()
        modal(a) { _, close ->
            val p = panel(a)
            p.addView(t(a,
                "Pagar ${money(cents)} para ${name.ifEmpty { "Contato" }}?",
                15f, TEXT, bold = true))
            val warn = t(a,
                "Saldo no banco ${money(HypePhoneApps.bankSaldo)}. O valor sai agora e não pode ser desfeito.",
                10.5f, DIM)
            warn.setPadding(0, dp(6f), 0, dp(12f))
            p.addView(warn)

            val row = LinearLayout(a)
            row.orientation = LinearLayout.HORIZONTAL
            row.addView(bigButton(a, "Cancelar", 0x33FFFFFF) { close() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8f) })
            row.addView(bigButton(a, "Pagar", GREEN) { btn ->
                btn.isEnabled = false; btn.text = "Pagando…"
                // Kind 3 is one of the kinds that onPush treats as changing the balance.
                val sent = send(3, ACT_PAY, reqId, n.toString(), "", n) { ok, msg, _ ->
                    if (ok) { close(); HypePhone.appToast("Pedido pago") }
                    else {
                        btn.isEnabled = true; btn.text = "Tentar de novo"
                        HypePhone.appToast(msg.ifEmpty { "Não foi possível pagar" })
                    }
                }
                if (!sent) {
                    btn.isEnabled = true; btn.text = "Pagar"
                    HypePhone.appToast("Não foi possível enviar")
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            p.addView(row)
            p
        }
    }

    /** Confirma recusar ou cancelar um pedido de pagamento. */
    private fun confirmAnswer(a: Activity, reqId: Int, cents: Int, cancel: Boolean) {
        // Shown from the card buttons. cancel selects the requester's cancel action (kind 5),
        // otherwise the recipient's decline (kind 4).
        HypeSheet.Builder(a)
            .setTitle(if (cancel) "Cancelar o pedido de ${money(cents)}?"
                      else "Recusar o pedido de ${money(cents)}?")
            .setPositiveButton(if (cancel) "Cancelar pedido" else "Recusar") { _, _ ->
                val n = nonce()
                val sent = send(if (cancel) 5 else 4,
                    if (cancel) ACT_CANCEL else ACT_DECLINE, reqId, n.toString(), "", n) { ok, msg, _ ->
                    HypePhone.appToast(if (ok)
                        (if (cancel) "Pedido cancelado" else "Pedido recusado")
                    else msg.ifEmpty { "Não foi possível concluir" })
                }
                if (!sent) HypePhone.appToast("Não foi possível enviar")
            }
            .setNegativeButton("Voltar", null)
            .show()
    }

    private fun chatName(chatId: Int): String {
        // The saved contact name for the chat's phone is preferred, then the chat name with
        // underscores shown as spaces. "Contato" is used when the chat is not found.
        val c = HypePhone.chats.firstOrNull { it.id == chatId } ?: return "Contato"
        HypePhone.contacts[c.phone]?.let { return it }
        return c.name.replace('_', ' ')
    }
}
