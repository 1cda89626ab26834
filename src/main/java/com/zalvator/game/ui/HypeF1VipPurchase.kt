/*
 * Runs the on-screen VIP purchase and gift flow as a state machine over a single
 * HypeVipPurchaseState held in this singleton. `begin` prepares a session and either opens the
 * gift modal or sends a quote request. Server replies come in through `accept`, which checks them
 * against the session token and the current buyer before advancing the state. `renderActive` then
 * picks the gift modal, the quote confirmation or the result modal from the phase. Before a commit
 * is sent, its pending request id is written to shared preferences under the buyer UUID so
 * `restore` can reload it, and a terminal result removes it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/**
 * Presentation layer for the two-step VIP purchase and gift flow.
 */
object HypeF1VipPurchase {
    /**
     * Purchase phase, quote, recipient and receipt. Resetting means replacing it with a fresh
     * instance. Most paths keep a PENDING state, so an unconfirmed commit keeps blocking new
     * purchases.
     */
    private var state = HypeVipPurchaseState()
    /**
     * Index into HypeVipCatalog.keys. It is -1 until `begin` finds the product key, and `begin`
     * stops for anything outside 0..5.
     */
    private var kind = -1
    private var days = 30
    /**
     * HypeServices.token captured when a step was sent. While it is non-zero, `accept` rejects
     * replies that arrive after the token has changed. `awaitingReply` compares it with the same
     * token.
     */
    private var session = 0
    private var title = ""
    private var message = ""
    /**
     * `gifting` is true while the gift modal owns the flow. `giftCommit` marks a quote requested
     * from that modal, whose reply is committed by `autoCommit` without a second tap.
     */
    private var gifting = false
    private var giftCommit = false
    /**
     * Recipient passport and the prices shown in the gift modal. Only `begin` and the modal's own
     * callbacks set them.
     */
    private var giftPassport = 0
    private var giftPrice = 0L
    private var giftWas = 0L
    /**
     * Checkbox state of the gift modal. It is passed back into the modal on every render because
     * the modal is rebuilt each time.
     */
    private var terms = false
    /**
     * Page passed to navigateF1 when the flow is left: 1 when the purchase began from the benefits
     * screen, otherwise 13. It also picks the result button labels.
     */
    private var returnPage = 13

    /**
     * Private store mapping buyer UUID to the request id of a commit sent but not yet resolved. It
     * needs a live activity, and the `!!` throws without one.
     */
    private fun prefs() = HypeServices.activity!!.getSharedPreferences("hype_vip_pending", Activity.MODE_PRIVATE)

    private fun current(data: JSONObject) = data.optString("accountUUID")

    /**
     * Clears the UI-side fields. A PENDING state is kept so the unresolved commit still blocks
     * `begin` and can be queried from the result modal.
     */
    fun close() {
        session = 0; message = ""; terms = false; gifting = false; giftCommit = false; returnPage = 13
        if (state.phase != HypeVipPurchaseState.Phase.PENDING) state = HypeVipPurchaseState()
    }

    /**
     * Records an error message and unwinds the flow so the next render shows it. The default text
     * tells the user to check the result before buying again.
     */
    fun failure(message: String = "Confirmação pendente. Consulte o resultado antes de comprar novamente.") {
        // A committed result is never replaced by an error.
        if (state.phase == HypeVipPurchaseState.Phase.COMMITTED) return
        this.message = message
        giftCommit = false
        // A redraw is needed only if something was on screen: the gift modal or a non-idle phase.
        val render = gifting || state.phase != HypeVipPurchaseState.Phase.IDLE
        // The gift modal stays open when the failure hit before any quote existed (IDLE, LOOKUP,
        // QUOTING). From QUOTED onward, gifting is dropped together with the state.
        val keepGift = gifting && state.phase in listOf(
            HypeVipPurchaseState.Phase.IDLE,
            HypeVipPurchaseState.Phase.LOOKUP,
            HypeVipPurchaseState.Phase.QUOTING
        )
        // Anything except PENDING is reset, so a sent commit is never forgotten by an error.
        if (state.phase != HypeVipPurchaseState.Phase.PENDING) {
            state = HypeVipPurchaseState(); gifting = keepGift
        }
        if (render) {
            // The token is captured now and compared on the main thread. If the user navigated
            // away or the service is no longer 180 with data, the posted render is skipped.
            val from = HypeServices.token
            Handler(Looper.getMainLooper()).post {
                if (from != 0 && HypeServices.token == from &&
                    HypeServices.service == 180 && HypeServices.data != null
                ) HypeF1.render()
            }
        }
    }

    /**
     * Rebuilds a pending commit from preferences for the account in `data`. If the account differs
     * from the one the state belongs to, the state is first discarded.
     */
    private fun restore(data: JSONObject) {
        val buyer = current(data)
        // Without a buyer accepted by `uuid`, nothing is read or changed.
        if (!HypeVipPurchaseState.uuid(buyer)) return
        if (state.buyer.isNotEmpty() && state.buyer != buyer) state = HypeVipPurchaseState()
        // An in-memory PENDING state already holds its request, so preferences are not re-read.
        if (state.phase == HypeVipPurchaseState.Phase.PENDING) return
        val saved = prefs().getString(buyer, "").orEmpty()
        // Only a stored value that passes the same `uuid` check is handed to `state.restore`.
        if (HypeVipPurchaseState.uuid(saved)) state.restore(buyer, saved)
    }

    /** A VIP220 purchase needs the feature, the product and its terms enabled and a parsable catalog. */
    fun available(data: JSONObject, product: JSONObject): Boolean {
        val owner = data.optJSONObject("vip220") ?: return false
        return owner.optBoolean("enabled") && product.optBoolean("enabled") &&
            product.optBoolean("termsConfirmed") && HypeVipCatalog.parse(data) != null
    }

    /**
     * Starts a self-purchase quote, a grant renewal when [grant] is not empty, or opens the gift
     * modal when [gift] is set.
     */
    fun begin(
        data: JSONObject,
        product: JSONObject,
        period: Int,
        gift: Boolean,
        grant: String = "",
        price: Long = 0L,
        was: Long = 0L,
        fromBenefits: Boolean = false
    ) {
        // Restoring first lets a commit persisted earlier block this new purchase through the
        // PENDING check below.
        restore(data)
        if (!available(data, product) || HypeServices.waiting ||
            state.phase == HypeVipPurchaseState.Phase.PENDING
        ) return
        // Example: a product key at position 2 of HypeVipCatalog.keys gives kind 2. An unknown key
        // gives -1 and the method returns without side effects on the session.
        kind = HypeVipCatalog.keys.indexOf(product.optString("key"))
        days = period; title = product.optString("title")
        if (kind !in 0..5 || days !in HypeVipCatalog.days) return
        // The session is bound to the current token, and modal flags and errors from any earlier
        // attempt are cleared.
        session = HypeServices.token; gifting = gift; giftCommit = false; terms = false; message = ""
        giftPrice = price; giftWas = was; giftPassport = 0
        returnPage = if (fromBenefits) 1 else 13
        // Gifts and grant renewals drop any choice armed on the VIP choices screen.
        if (gift || grant.isNotEmpty()) HypeF1VipChoices.disarm()
        // Gift mode sends nothing yet. The modal first needs a recipient lookup.
        if (gift) { HypeF1.render(); return }
        state.self(current(data), data.optInt("account"), data.optString("name"))
        // The request is sent only if the state accepts starting a quote. Its extra field is
        // "$days:0" for an own purchase, or "$days:$grant" with code 74 for a grant renewal; for
        // example 30 days and no grant gives code 70 with "30:0".
        if (state.startQuote(current(data), kind, days, data.optInt("account"), grant)) {
            HypeServices.send(if (grant.isEmpty()) 70 else 74, kind, if (grant.isEmpty()) "$days:0" else "$days:$grant")
            HypeF1.render()
        }
    }

    /** Validates vip220.purchase and advances the purchase state; returns false when the reply is rejected. */
    fun accept(data: JSONObject): Boolean {
        val owner = data.optJSONObject("vip220") ?: return true
        val root = owner.optJSONObject("purchase") ?: return true
        val buyer = HypeServices.data?.let(::current).orEmpty()
        // A reply is dropped when a session exists and the token moved on, when it names another
        // owner than the current account, or when the current buyer is not a valid UUID.
        if ((session != 0 && session != HypeServices.token) ||
            root.optString("ownerBuyerUUID") != buyer || !HypeVipPurchaseState.uuid(buyer)
        ) return false
        // A recipient reply answers a passport lookup from the gift modal.
        if (root.optString("status") == "recipient") {
            val recipient = HypeVipPurchaseState.recipient(root) ?: return false
            return state.acceptRecipient(recipient)
        }
        val status = root.optString("status")
        // These statuses answer a result query. After "not_committed" the saved request is
        // removed, because the server reported nothing was charged.
        if (status == "unknown" || status == "not_committed") {
            val request = root.optString("requestUUID")
            if (!state.acceptResolution(status, buyer, request)) return false
            if (status == "not_committed") prefs().edit().remove(buyer).commit()
            return true
        }
        val result = HypeVipPurchaseState.parse(root) ?: return false
        if (result.status == "quote") {
            // The quote is stamped with the monotonic clock, which the confirm button later
            // compares with state.deadline.
            if (!state.acceptQuote(result, SystemClock.elapsedRealtime())) return false
            // Only a gift quote requested from the gift modal commits without a second tap.
            if (giftCommit) Handler(Looper.getMainLooper()).post { autoCommit() }
            else { gifting = false; terms = false }
        } else {
            if (!state.acceptResult(result)) return false
            if (state.phase == HypeVipPurchaseState.Phase.COMMITTED) {
                // The sound key combines buyer and request, e.g. "vip:<buyer>:<request>".
                HypeUiAudio.purchase(HypeServices.activity!!, "vip:${result.buyer}:${result.request}")
            }
            // The choices screen is told the outcome only for own purchases and renewals, and only
            // on a terminal phase.
            if (!gifting && (state.phase == HypeVipPurchaseState.Phase.COMMITTED ||
                    state.phase == HypeVipPurchaseState.Phase.NOT_COMMITTED)
            ) HypeF1VipChoices.purchaseResult(
                result.kind,
                state.phase == HypeVipPurchaseState.Phase.COMMITTED
            )
            // A terminal phase ends the need to query, so the persisted request id is deleted
            // synchronously.
            if (state.phase == HypeVipPurchaseState.Phase.COMMITTED ||
                state.phase == HypeVipPurchaseState.Phase.NOT_COMMITTED
            ) prefs().edit().remove(buyer).commit()
            // Gift results are handled here instead of in the result modal. Success toasts and
            // resets everything, while NOT_COMMITTED keeps the gift modal open with an error.
            if (giftCommit && gifting) {
                giftCommit = false
                if (state.phase == HypeVipPurchaseState.Phase.COMMITTED) {
                    HypeNotify.toast(HypeServices.activity!!,
                        "Presente enviado! ${result.recipient.name.replace('_',' ')} recebeu o VIP por ${result.days} dias.")
                    gifting = false; terms = false; message = ""; giftPassport = 0
                    state = HypeVipPurchaseState()
                } else if (state.phase == HypeVipPurchaseState.Phase.NOT_COMMITTED) {
                    message = "O presente não foi enviado. Nenhum diamante foi cobrado."
                    state = HypeVipPurchaseState()
                }
            }
        }
        return true
    }

    /**
     * The modal is rebuilt on every render. Each callback captures the token at build time and
     * does nothing once it has changed.
     */
    private fun giftModal(host: FrameLayout, data: JSONObject) {
        val token = HypeServices.token
        // The modal is locked while a lookup or quote is in flight, while a quote waits for
        // `autoCommit`, and while a commit is pending.
        val busy = state.phase == HypeVipPurchaseState.Phase.LOOKUP ||
            state.phase == HypeVipPurchaseState.Phase.QUOTING ||
            state.phase == HypeVipPurchaseState.Phase.QUOTED ||
            state.phase == HypeVipPurchaseState.Phase.PENDING
        val ui = HypeF1GiftModal.show(host, title, days, giftPrice, giftWas, giftPassport, terms,
            { terms = it },
            { passport ->
                if (token != HypeServices.token) return@show
                val buyer = current(data)
                // The lookup request goes out only when the state accepts it. The passport is kept
                // so the modal can redisplay it.
                if (state.lookup(buyer, passport)) {
                    giftPassport = passport; message = ""; session = token
                    HypeServices.send(73, passport); HypeF1.render()
                }
            },
            {
                val recipient = state.recipient
                if (recipient != null && token == HypeServices.token) {
                    val buyer = current(data)
                    // The quote is for the looked-up recipient's account. For example, 30 days to
                    // account 57 sends "30:57". Setting `giftCommit` makes the quote reply commit
                    // on its own.
                    if (state.startQuote(buyer, kind, days, recipient.account)) {
                        message = ""
                        giftCommit = true
                        session = token
                        HypeServices.send(70, kind, "$days:${recipient.account}")
                        HypeF1.render()
                    }
                }
            },
            {
                // While a gift commit is under way, closing the modal keeps the purchase state.
                if (giftCommit && state.phase != HypeVipPurchaseState.Phase.LOOKUP)
                    return@show
                gifting = false; terms = false; message = ""; giftPassport = 0
                if (state.phase != HypeVipPurchaseState.Phase.PENDING)
                    state = HypeVipPurchaseState()
            },
        )
        // Results, errors and busy status from earlier replies are reapplied to the freshly built
        // modal.
        state.recipient?.let { ui.found(it.name, it.passport, it.online) }
        if (message.isNotEmpty()) ui.error(message)
        if (busy) ui.busy(true)
    }

    /**
     * Uses the passport from the latest lookup when it is for the same account; otherwise uses the
     * one carried in the result.
     */
    private fun shown(r: HypeVipPurchaseState.Recipient) =
        state.recipient?.takeIf { it.account == r.account }?.passport ?: r.passport

    /** True between a sent mutation and the server answer that permits another interactive step. */
    fun awaitingReply() = session == HypeServices.token &&
        (gifting || state.phase in listOf(
            HypeVipPurchaseState.Phase.LOOKUP, HypeVipPurchaseState.Phase.QUOTING,
            HypeVipPurchaseState.Phase.PENDING
        ))

    /**
     * Only reports whether a purchase block is present. `accept` does the validation.
     */
    fun hasReply(data: JSONObject) = data.optJSONObject("vip220")?.has("purchase") == true

    /** Receipt of the last server-confirmed purchase. */
    internal fun confirmedReceipt() = state.receipt

    /**
     * Returns a vertical column already placed inside a ScrollView that fills `host`.
     */
    private fun column(host: FrameLayout) = LinearLayout(HypeServices.activity!!).apply {
        orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(HypeServices.activity!!).apply { isVerticalScrollBarEnabled = false }
        scroll.addView(this); host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Disabled buttons are drawn at half opacity and keep the same 48-unit height and 10-unit gap.
     */
    private fun button(col: LinearLayout, text: String, enabled: Boolean = true, action: () -> Unit) {
        col.addView(HypeF1Frame.button(text, action).apply {
            isEnabled = enabled; alpha = if (enabled) 1f else 0.5f
        }, LinearLayout.LayoutParams(-1, HypeF1Frame.px(48)).apply { bottomMargin = HypeF1Frame.px(10) })
    }

    private fun quoteModal(host: FrameLayout, data: JSONObject, q: HypeVipPurchaseState.Result) {
        // A quote counts as a gift when its recipient account differs from the caller's own
        // account.
        val gift = q.recipient.account != data.optInt("account")
        val dialogTitle = when {
            q.operation == "renew_grant" -> "Renovar VIP"
            gift -> "Confirmar presente"
            else -> "Confirmar compra"
        }
        HypeF1ShopDialogs.show(host, dialogTitle, "Revise os detalhes do pedido", 420, 740) { body, footer, dismissModal ->
            val act = HypeServices.activity!!
            fun divider() = body.addView(View(act).apply {
                setBackgroundColor(0xFF1F1F1F.toInt())
            }, LinearLayout.LayoutParams(-1, HypeF1Frame.px(1)).apply {
                topMargin = HypeF1Frame.px(12)
            })
            // Both rows show q.price. The total row uses white bold text and a coin label 5 points
            // larger.
            fun priceRow(label: String, size: Float, total: Boolean) {
                body.addView(LinearLayout(act).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    val ink = if (total) 0xFFffffff.toInt() else 0xFF888888.toInt()
                    addView(HypeF1Frame.text(label, size, ink, total).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        rightMargin = HypeF1Frame.px(12)
                    })
                    addView(HypeF1Frame.coinLabel("", q.price.toString(),
                        if (total) size + 5f else size))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypeF1Frame.px(12) })
            }

            // Plan summary: artwork, title, duration and, for gifts, the recipient.
            body.addView(LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = HypeF1Frame.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                setPadding(HypeF1Frame.px(16), HypeF1Frame.px(16), HypeF1Frame.px(16), HypeF1Frame.px(16))
                // `kind` maps back to a catalog key for the artwork. If it has no key, `getOrNull`
                // yields empty and the diamond image is used.
                val pkey = HypeVipCatalog.keys.getOrNull(kind).orEmpty()
                addView(HypeF1Frame.assetImage(
                    if (pkey.isEmpty()) "hype_f1/diamond.png" else "hype_f1/vip220/plan_$pkey.webp"
                ).apply {
                    background = HypeF1Frame.background(0xFF151515.toInt(), 10, 0xFF1F1F1F.toInt())
                }, LinearLayout.LayoutParams(HypeF1Frame.px(56), HypeF1Frame.px(56)).apply {
                    rightMargin = HypeF1Frame.px(14)
                })
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(HypeF1Frame.text(title.ifEmpty { "VIP" }, 16f, bold = true))
                    addView(HypeF1Frame.text("${q.days} dias",
                        13f, 0xFF888888.toInt()))
                    if (gift) addView(HypeF1Frame.text(
                        "${q.recipient.name.replace('_',' ')} - #${shown(q.recipient)}",
                        13f, 0xFFDB0202.toInt()))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
            divider()
            priceRow(title.ifEmpty { "VIP" }, 13f, false)
            divider()
            priceRow("Total", 15f, true)

            // Cancelling drops the quote and all modal flags, then navigates back to `returnPage`.
            fun leave() {
                dismissModal(); gifting = false; state = HypeVipPurchaseState(); terms = false; message = ""
                HypeServices.navigateF1(1, returnPage)
            }
            footer.addView(HypeF1Frame.button("Cancelar") { leave() },
                LinearLayout.LayoutParams(HypeF1Frame.px(120), HypeF1Frame.px(46)).apply {
                    rightMargin = HypeF1Frame.px(12)
                })
            val confirm = HypeF1Frame.button(if (gift) "Confirmar presente" else "Confirmar compra") {}.apply {
                setTextColor(0xFFffffff.toInt())
                background = HypeF1Frame.background(0xFFDB0202.toInt(), 5)
                HypeF1ShopStyle.side(this, if (gift) "gift" else "cart-shopping", 0xFFffffff.toInt())
                // The enabled state is fixed when the modal is built, so the click handler checks
                // waiting and the deadline again.
                isEnabled = !(HypeServices.waiting || SystemClock.elapsedRealtime() >= state.deadline)
                alpha = if (!isEnabled) 0.5f else 1f
                setOnClickListener {
                    // Re-check the quote deadline before committing.
                    if (HypeServices.waiting || SystemClock.elapsedRealtime() >= state.deadline) {
                        message = "A cotação expirou. Consulte de novo."; HypeF1.render(); return@setOnClickListener
                    }
                    // The commit only starts inside the same token session and when the state
                    // accepts it at this clock time.
                    if (session != HypeServices.token || !state.startCommit(SystemClock.elapsedRealtime())) {
                        return@setOnClickListener
                    }
                    // Disabled only once the commit has started.
                    isEnabled = false
                    dismissModal()
                    // The request id is stored with a synchronous `commit()` before sending, so a
                    // crash or restart after sending still leaves an id for `restore` and the
                    // result query. If storing fails, nothing is sent and the state rolls back.
                    if (prefs().edit().putString(state.buyer, state.pending).commit())
                        HypeServices.send(71, q.revision, state.pending)
                    else {
                        state.cancelUnsent(); message = "Não foi possível guardar o pedido. Nenhuma compra foi enviada."
                    }
                    HypeF1.render()
                }
            }
            footer.addView(confirm, LinearLayout.LayoutParams(HypeF1Frame.px(220), HypeF1Frame.px(46)))
        }
    }

    /**
     * Artwork keys for the receipt, indexed by receipt.kind.
     */
    private val planKeys = listOf(
        "xp", "money", "houses_and_server_cars", "vehicles", "accessories", "organization_farm"
    )

    /**
     * Always returns false. It only adds the modal for the current phase to `host`, and adds
     * nothing when the flow is idle with no message.
     */
    fun renderActive(host: FrameLayout, data: JSONObject): Boolean {
        restore(data)
        if (!gifting && state.phase == HypeVipPurchaseState.Phase.IDLE && message.isEmpty()) return false
        // A gift commit still in progress keeps the gift modal, shown as busy. A PENDING state
        // restored without `giftCommit` falls through to the result modal.
        if (gifting && (state.phase != HypeVipPurchaseState.Phase.PENDING || giftCommit)) {
            giftModal(host, data)
            return false
        }
        // A quote is confirmed in its own modal. Every other phase, including an IDLE error
        // message, uses the result modal.
        if (state.phase == HypeVipPurchaseState.Phase.QUOTED) {
            val q = state.quote ?: return false
            quoteModal(host, data, q); return false
        }
        resultModal(host, data); return false
    }

    /**
     * Shows the outcome or waiting status of the current phase.
     */
    private fun resultModal(host: FrameLayout, data: JSONObject) {
        val act = HypeServices.activity ?: return
        val phase = state.phase
        val terminal = phase == HypeVipPurchaseState.Phase.COMMITTED ||
            phase == HypeVipPurchaseState.Phase.NOT_COMMITTED
        val headline = when (phase) {
            HypeVipPurchaseState.Phase.COMMITTED -> "Compra concluída"
            HypeVipPurchaseState.Phase.NOT_COMMITTED -> "Compra não concluída"
            HypeVipPurchaseState.Phase.PENDING -> "Aguardando o servidor"
            HypeVipPurchaseState.Phase.IDLE -> "Compra não iniciada"
            else -> "Consultando o servidor"
        }
        // Dismissing a terminal result resets the flow and navigates. Dismissing an IDLE error
        // clears the message so the next `renderActive` returns early.
        HypeF1ShopDialogs.show(host, headline, title, 440, 600, {
            if (terminal) resetPurchase()
            else if (phase == HypeVipPurchaseState.Phase.IDLE) message = ""
        }) { body, footer, dismissModal ->
        fun badge(text: String, color: Int, background: Int) {
            body.addView(FrameLayout(act).apply {
                addView(HypeF1Frame.text(text, 34f, color, true).apply {
                    gravity = Gravity.CENTER
                    this.background = HypeF1Frame.background(background, 40, color)
                }, FrameLayout.LayoutParams(HypeF1Frame.px(76), HypeF1Frame.px(76), Gravity.CENTER))
            }, LinearLayout.LayoutParams(-1, HypeF1Frame.px(86)).apply {
                bottomMargin = HypeF1Frame.px(10)
            })
        }
        fun center(text: String, size: Float, color: Int, bold: Boolean = false) {
            body.addView(HypeF1Frame.text(text, size, color, bold).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypeF1Frame.px(6) })
        }
        when (phase) {
            // IDLE is reached here only through a message left by `failure` or a failed commit.
            HypeVipPurchaseState.Phase.IDLE -> {
                center("Não foi possível iniciar a compra.", 18f, 0xFFffffff.toInt(), true)
                center(message, 14f, 0xFF888888.toInt())
                footer.addView(HypeF1Frame.button("Voltar", dismissModal),
                    LinearLayout.LayoutParams(-1, HypeF1Frame.px(46)))
            }
            HypeVipPurchaseState.Phase.COMMITTED -> {
                val receipt = state.receipt
                badge("✓", 0xFF10B981.toInt(), 0x2210B981)
                center("Compra realizada com sucesso!", 18f, 0xFFffffff.toInt(), true)
                center(
                    if (receipt != null && receipt.recipient.account != data.optInt("account"))
                        "Presente enviado para ${receipt.recipient.name.replace('_',' ')} · #${shown(receipt.recipient)}. Ele resgata em F1 › Recebidos."
                    else "Os benefícios já estão valendo.",
                    14f, 0xFF888888.toInt()
                )
                if (receipt != null) body.addView(LinearLayout(act).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = HypeF1Frame.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                    setPadding(HypeF1Frame.px(14), HypeF1Frame.px(14), HypeF1Frame.px(14), HypeF1Frame.px(14))
                    addView(HypeF1Frame.assetImage(
                        "hype_f1/vip220/plan_${planKeys.getOrNull(receipt.kind).orEmpty()}.webp"
                    ).apply { scaleType = ImageView.ScaleType.CENTER_CROP
                        background = HypeF1Frame.background(0xFF151515.toInt(), 10, 0xFF262626.toInt())
                        clipToOutline = true }, LinearLayout.LayoutParams(
                        HypeF1Frame.px(60), HypeF1Frame.px(60)
                    ).apply { rightMargin = HypeF1Frame.px(14) })
                    addView(LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(HypeF1Frame.text(title, 16f, bold = true))
                        addView(HypeF1Frame.text("${receipt.days} dias", 13f, 0xFF888888.toInt()))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(HypeF1Frame.coinLabel("", receipt.price.toString(), 16f))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypeF1Frame.px(10) })
                // The request id is shown as the receipt reference.
                if (receipt != null) body.addView(HypeF1Frame.text("Comprovante: ${receipt.request}", 11.5f, 0xFF666666.toInt()).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypeF1Frame.px(10) })
                footer.addView(HypeF1Frame.button(
                    if (returnPage == 1) "Ver benefícios ativos" else "Ver meus VIPs", dismissModal
                ).apply {
                    setTextColor(0xFFffffff.toInt()); background = HypeF1Frame.background(0xFFDB0202.toInt(), 6)
                }, LinearLayout.LayoutParams(-1, HypeF1Frame.px(48)))
            }
            HypeVipPurchaseState.Phase.NOT_COMMITTED -> {
                badge("✕", 0xFFE5484D.toInt(), 0x22E5484D)
                center("O pedido não foi concluído.", 18f, 0xFFffffff.toInt(), true)
                center("O servidor confirmou que nada foi cobrado. Você pode tentar de novo.", 14f, 0xFF888888.toInt())
                footer.addView(HypeF1Frame.button(
                    if (returnPage == 1) "Voltar aos benefícios" else "Voltar aos VIPs", dismissModal
                ), LinearLayout.LayoutParams(-1, HypeF1Frame.px(48)))
            }
            HypeVipPurchaseState.Phase.PENDING -> {
                badge("⏳", 0xFFDB0202.toInt(), 0x22DB0202)
                center("Aguardando o resultado do servidor.", 16f, 0xFFffffff.toInt(), true)
                center(
                    if (message.isNotEmpty()) message
                    else "Uma nova compra fica bloqueada até a confirmação.",
                    14f, 0xFF888888.toInt()
                )
                footer.addView(HypeF1Frame.button("Fechar", dismissModal),
                    LinearLayout.LayoutParams(HypeF1Frame.px(130), HypeF1Frame.px(46)).apply {
                        rightMargin = HypeF1Frame.px(12)
                    })
                // Re-sends the pending request id for resolution. It is ignored while another
                // request is waiting, and it rebinds the session so `accept` takes the reply.
                footer.addView(HypeF1Frame.button("Consultar resultado") {
                    if (HypeServices.waiting) return@button
                    session = HypeServices.token; HypeServices.send(72, 0, state.pending)
                }.apply {
                    setTextColor(0xFFffffff.toInt()); background = HypeF1Frame.background(0xFFDB0202.toInt(), 6)
                }, LinearLayout.LayoutParams(HypeF1Frame.px(220), HypeF1Frame.px(46)))
            }
            else -> {
                badge("…", 0xFF888888.toInt(), 0x22FFFFFF)
                center("Consultando o servidor…", 16f, 0xFFffffff.toInt(), true)
                footer.addView(HypeF1Frame.button("Fechar", dismissModal),
                    LinearLayout.LayoutParams(-1, HypeF1Frame.px(46)))
            }
        }
        }
    }

    /**
     * Leaves a finished purchase by clearing all flow state and returning to `returnPage`.
     */
    private fun resetPurchase() {
        // After a purchase started from the VIP list, put that page back to its list view.
        if (state.phase == HypeVipPurchaseState.Phase.COMMITTED && returnPage == 13)
            HypeF1VipPlans.showList()
        gifting = false; state = HypeVipPurchaseState(); terms = false; message = ""
        HypeServices.navigateF1(1, returnPage)
    }

    /**
     * Runs posted from `accept`. It gives up quietly if the gift flow was closed, the quote was
     * replaced, the token changed or a request is in flight.
     */
    private fun autoCommit() {
        if (!giftCommit || state.phase != HypeVipPurchaseState.Phase.QUOTED ||
            session != HypeServices.token || HypeServices.waiting
        ) return
        val q = state.quote ?: return
        // A refused commit means the quote can no longer be used. The whole gift attempt is reset
        // with an error.
        if (!state.startCommit(SystemClock.elapsedRealtime())) {
            giftCommit = false
            message = "A cotação expirou. Tente de novo."
            state = HypeVipPurchaseState()
            HypeF1.render(); return
        }
        // The id is persisted synchronously before sending, as in the confirm button. If the write
        // fails, nothing is sent and the gift attempt is reset with an error.
        if (prefs().edit().putString(state.buyer, state.pending).commit())
            HypeServices.send(71, q.revision, state.pending)
        else {
            state.cancelUnsent(); giftCommit = false; state = HypeVipPurchaseState()
            message = "Não foi possível guardar o pedido. Nenhum presente foi enviado."
        }
        HypeF1.render()
    }
}
