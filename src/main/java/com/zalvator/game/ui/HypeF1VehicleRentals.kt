/*
 * Runs a diamond-priced vehicle rental screen. accept checks incoming server pages and moves the
 * rental state forward. render rebuilds the catalog, quote or pending view from that state and the
 * page data. Both read and write module-level fields, and both call restore first. restore resets
 * everything when the account changes and reloads a stored pending commit key from
 * SharedPreferences. A quote is requested with QUOTE, confirmed with COMMIT only after its key is
 * persisted, and an unanswered commit is looked up with RECOVER using the saved key. Taps change
 * the fields and then call HypeF1.render to rebuild.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONObject

object HypeF1VehicleRentals {
    /**
     * Request codes passed as the first argument of HypeServices.send for quoting, committing and
     * recovering.
     */
    private const val QUOTE = 24
    private const val COMMIT = 25
    private const val RECOVER = 26

    /**
     * Holds the flow's phase, account, quote and pending key. It is replaced with a fresh
     * instance, not edited field by field, whenever the flow is discarded or the account changes.
     */
    private var state = HypeVehicleRentalState()
    /**
     * The catalog or owned entry the current quote was requested for. Only its title is read back,
     * and "Veículo" is shown when it is null.
     */
    private var selected: JSONObject? = null
    /**
     * Period chosen in the selector. It starts at 30 and the selector buttons only set 30, 60 or
     * 90.
     */
    private var days = 30
    /**
     * Consent toggle state. It is cleared whenever a period or a new quote is chosen, so agreement
     * never carries over to another price.
     */
    private var terms = false
    /**
     * Banner shown at the top of the next render; an empty string shows nothing.
     */
    private var message = ""
    /**
     * The !! throws if HypeServices.activity is null, so every member that builds views or opens
     * preferences needs a live activity.
     */
    private val activity: Activity get() = HypeServices.activity!!
    private val ui: HypeF1Frame get() = HypeF1Frame

    /**
     * Uses Brazilian Portuguese digit grouping, for example 12500 becomes "12.500".
     */
    private fun amount(value: Long) =
        NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(value)

    private fun label(text: String) = ui.text(text, 16f, Color.GRAY).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        maxLines = 6
    }

    /**
     * Converts 44dp to pixels and rounds up; at density 2.75 this gives 121.
     */
    private fun touchHeight() =
        ceil(44f * activity.resources.displayMetrics.density).toInt()

    private fun actionButton(text: String, action: () -> Unit): TextView =
        ui.button(text, action).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            minimumHeight = touchHeight()
            // Keeps the horizontal padding set by ui.button and replaces the vertical padding with
            // 6dp, rounded up.
            setPadding(
                paddingLeft,
                ceil(6f * activity.resources.displayMetrics.density).toInt(),
                paddingRight,
                ceil(6f * activity.resources.displayMetrics.density).toInt(),
            )
        }

    /**
     * Maps an account UUID to its pending request key, so one pending commit per account survives
     * a restart of the process.
     */
    private fun prefs() =
        activity.getSharedPreferences("hype_vehicle_rental_pending", Activity.MODE_PRIVATE)

    /**
     * optString yields an empty string when the key is missing, which the uuid checks in restore
     * and render then reject.
     */
    private fun currentAccount(data: JSONObject) = data.optString("accountUUID")

    // Exactly one offer must exist for the period, with a valid revision and price.
    private fun offer(product: JSONObject, period: Int): JSONObject? {
        val array = product.optJSONArray("offers") ?: return null
        var found: JSONObject? = null
        for (i in 0 until array.length()) {
            val offer = array.optJSONObject(i) ?: continue
            if (offer.optInt("days") != period) continue
            // A second offer for the same period makes that period unusable instead of one offer
            // being picked.
            if (found != null) return null
            found = offer
        }
        // Example: a single 60-day offer with revision 3 and price 4500 is returned, while the
        // same offer with price 0 or revision 0 gives null.
        val price = found?.optLong("priceDiamantes", -1L) ?: -1L
        return found?.takeIf { it.optInt("revision") > 0 && price in 1L..100_000_000L }
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; the confirm button
     * checks this before sending.
     */
    private fun savePending(): Boolean =
        prefs().edit().putString(state.accountUuid, state.pendingKey).commit()

    private fun clearPending() {
        prefs().edit().remove(state.accountUuid).commit()
    }

    private fun restore(data: JSONObject) {
        val currentAccount = currentAccount(data)
        if (!HypeVehicleRentalState.uuid(currentAccount)) return
        // Another account's quote, selection, consent and banner are dropped so nothing leaks
        // between accounts.
        if (state.accountUuid.isNotEmpty() && state.accountUuid != currentAccount) {
            state = HypeVehicleRentalState()
            selected = null
            terms = false
            message = ""
        }
        // A pending commit already in memory wins over the stored key.
        if (state.phase == HypeVehicleRentalState.Phase.PENDING) return
        val saved = prefs().getString(currentAccount, "").orEmpty()
        if (saved.isNotEmpty()) state.restorePending(currentAccount, saved)
    }

    /**
     * Does nothing while a commit is pending, so the key needed for recovery is kept.
     */
    fun discardUnsubmittedQuote() {
        if (state.phase == HypeVehicleRentalState.Phase.PENDING) return
        state = HypeVehicleRentalState()
        selected = null
        terms = false
        message = ""
    }

    /**
     * Only a pending commit gets this banner; other phases keep their current message.
     */
    fun transportFailure() {
        if (state.phase == HypeVehicleRentalState.Phase.PENDING) {
            message = "Confirmação pendente. Consulte o resultado antes de tentar novamente."
        }
    }

    /**
     * Pages other than 21 are passed through as accepted without touching state. A wrong
     * contractVersion, or a quote or result that fails checks, returns false. The quote block and
     * the result block are independent and can both apply to one page.
     */
    fun accept(data: JSONObject): Boolean {
        if (data.optInt("page") != 21) return true
        if (data.optInt("contractVersion") != 218) return false
        restore(data)
        val currentAccount = currentAccount(data)
        val quote = data.optJSONObject("rentalQuote")
        if (quote != null) {
            val serverTime = data.optLong("serverTime", -1L)
            val expires = quote.optLong("quoteExpiresAt", -1L)
            // Without serverTime the TTL is -1, which makes the deadline below -1 too.
            val ttl = if (serverTime < 0) -1L else expires - serverTime
            val ownedId = quote.optInt("ownedId", -1)
            // The declared operation must agree with ownedId: a positive id means "renew",
            // anything else "purchase", and a mismatch refuses the page.
            val operation = if (ownedId > 0) "renew" else "purchase"
            if (quote.optString("operation") != operation) return false
            // The TTL is kept only when serverTime exists and the TTL lies in 1..300, then
            // multiplied by 1000. For example, serverTime 1000 and quoteExpiresAt 1120 give 120
            // and 120000, while a TTL of 400 gives -1.
            val draft = HypeVehicleRentalState.Quote(
                currentAccount,
                quote.optString("requestKey"),
                quote.optInt("model"),
                quote.optInt("ownedId", -1),
                quote.optString("instanceUuid"),
                quote.optInt("days"),
                quote.optLong("priceDiamantes", -1L),
                quote.optInt("revision"),
                ttl.takeIf { serverTime >= 0 && it in 1L..300L }?.times(1_000) ?: -1L,
            )
            // Passes the monotonic elapsedRealtime clock, the same clock that render and
            // startCommit compare against.
            if (!state.acceptQuote(draft, SystemClock.elapsedRealtime())) {
                message = "Cotação inválida ou desatualizada."
                return false
            }
        }
        val result = data.optJSONObject("rentalResult")
        if (result != null) {
            if (result.optString("state") == "confirmed") {
                // A confirmation needs a positive ownedId, a UUID instance, a positive expiresAt
                // and a non-negative balance; otherwise the page is refused.
                if (
                    result.optInt("ownedId") <= 0 ||
                    !HypeVehicleRentalState.uuid(result.optString("instanceUuid")) ||
                    result.optLong("expiresAt") <= 0 ||
                    result.optLong("balanceDiamantes", -1L) < 0
                ) return false
                val quote = state.quote
                // For a renewal, the confirmation must name the same owned vehicle and instance as
                // the quote held in state.
                if (
                    quote != null &&
                    quote.ownedId > 0 &&
                    (result.optInt("ownedId") != quote.ownedId ||
                        result.optString("instanceUuid") != quote.instanceUuid)
                ) return false
            }
            // Because && short-circuits, rejectQuote runs only for a "rejected" result from the
            // account that holds the state.
            val rejected = result.optString("state") == "rejected" &&
                currentAccount == state.accountUuid && state.rejectQuote()
            val accepted = if (result.optString("state") == "confirmed") {
                state.acceptConfirmed(
                    currentAccount,
                    result.optString("requestKey"),
                    result.optInt("ownedId"),
                    result.optString("instanceUuid"),
                )
            } else {
                state.acceptResult(currentAccount, result.optString("requestKey"), result.optString("state"))
            }
            // The result is refused unless the rejection path or the accept path reported success.
            if (!rejected && !accepted) return false
            // Terminal phases clear the stored key and the selection; every other phase keeps the
            // pending banner.
            message = when (state.phase) {
                HypeVehicleRentalState.Phase.CONFIRMED -> {
                    clearPending()
                    selected = null
                    "Veículo confirmado na sua garagem."
                }
                HypeVehicleRentalState.Phase.REJECTED -> {
                    clearPending()
                    selected = null
                    "Operação não concluída. Atualize o catálogo."
                }
                else -> "Confirmação pendente. Consulte o resultado antes de tentar novamente."
            }
        }
        return true
    }

    /**
     * Rebuilds the whole screen inside host on each call. It shows the banner, then a refresh
     * button for CONFIRMED or REJECTED. After that it shows the pending view, the quote view or
     * the catalog, returning early after the first two.
     */
    fun render(host: FrameLayout, data: JSONObject) {
        restore(data)
        val currentAccount = currentAccount(data)
        val catalog = data.optJSONObject("rentalCatalog")
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(root)
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        root.addView(ui.text("Veículos", 22f, Color.WHITE, true), LinearLayout.LayoutParams(-1, -2))
        root.addView(
            label("Alugue por 30, 60 ou 90 dias com diamantes. Veículos exclusivos de VIP não fazem parte deste catálogo.").apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = ui.px(12)
                    bottomMargin = ui.px(20)
                }
            },
        )
        if (message.isNotEmpty()) {
            root.addView(
                label(message).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(14) }
                },
            )
        }
        if (
            state.phase == HypeVehicleRentalState.Phase.CONFIRMED ||
            state.phase == HypeVehicleRentalState.Phase.REJECTED
        ) {
            root.addView(
                actionButton("Atualizar catálogo") {
                    // The finished flow is reset before navigating, so the next render starts
                    // without a quote.
                    discardUnsubmittedQuote()
                    HypeServices.navigateF1(1, 21)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
        // The pending view is shown only to the account that owns it; another account falls
        // through to the views below.
        if (state.phase == HypeVehicleRentalState.Phase.PENDING && state.accountUuid == currentAccount) {
            root.addView(label("Seu pedido aguarda confirmação. Uma nova compra fica bloqueada até consultar o resultado."))
            if (state.canRecover(currentAccount)) {
                root.addView(
                    actionButton("Consultar resultado") {
                        // Taps while HypeServices.waiting are ignored, so repeated taps do not
                        // queue several lookups.
                        if (!HypeServices.waiting) HypeServices.send(RECOVER, 0, state.pendingKey)
                    },
                    LinearLayout.LayoutParams(-1, -2),
                )
            }
            return
        }

        if (state.phase == HypeVehicleRentalState.Phase.QUOTED) {
            val quote = state.quote ?: return
            root.addView(
                actionButton("‹ Voltar ao catálogo") {
                    discardUnsubmittedQuote()
                    HypeServices.navigateF1(1, 21)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            root.addView(ui.text(selected?.optString("title") ?: "Veículo", 22f, Color.WHITE, true))
            root.addView(label("${quote.days} dias · ${if (quote.ownedId > 0) "Renovação" else "Novo aluguel"}"))
            root.addView(
                ui.coinLabel("Total", amount(quote.price), 22f),
                LinearLayout.LayoutParams(-1, ui.px(56)),
            )
            // Flips consent and rebuilds the screen; the checkbox icon reflects the value at build
            // time.
            root.addView(
                actionButton("Li e concordo com o período do aluguel") {
                    terms = !terms
                    HypeF1.render()
                }.also { HypeF1ShopStyle.side(it, if (terms) "square-check" else "square") },
                LinearLayout.LayoutParams(-1, -2),
            )
            // Computed once per render, so the button stays enabled until the next rebuild even if
            // the deadline passes. The click handler re-checks the account and consent, and passes
            // the current time to startCommit.
            val enabled = currentAccount == quote.accountUuid && terms &&
                SystemClock.elapsedRealtime() < state.deadline && !HypeServices.waiting
            root.addView(
                ui.priceButton("Confirmar por", amount(quote.price)) {
                    if (
                        currentAccount == quote.accountUuid && terms &&
                        state.startCommit(SystemClock.elapsedRealtime())
                    ) {
                        // The pending key is stored before sending so the result can be recovered later.
                        if (savePending()) {
                            // Sent only after the key is durably stored, so a lost reply can still
                            // be recovered with RECOVER.
                            HypeServices.send(COMMIT, 0, state.pendingKey)
                            HypeF1.render()
                        } else {
                            // If the write failed, the commit started above is rolled back and
                            // nothing is sent.
                            state.cancelUnsentCommit()
                            message = "Não foi possível guardar a confirmação. Nenhuma compra foi enviada."
                            HypeF1.render()
                        }
                    }
                }.apply {
                    minimumHeight = touchHeight()
                    // Applies 16sp to each TextView child of the price button.
                    for (i in 0 until childCount) {
                        (getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    }
                    isEnabled = enabled
                    alpha = if (enabled) 1f else 0.4f
                    background = ui.background(0xFFDB0202.toInt(), 12)
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            return
        }

        // The catalog is used only when it is enabled and priced in "diamantes".
        if (
            catalog == null || !catalog.optBoolean("enabled") ||
            catalog.optString("currency") != "diamantes"
        ) {
            root.addView(label("Nenhum veículo disponível para aluguel no momento."))
            return
        }
        val periods = catalog.optJSONArray("days")
        // Periods must be exactly [30, 60, 90] in that order; anything else asks the user to
        // refresh.
        if (
            periods == null || periods.length() != 3 || periods.optInt(0) != 30 ||
            periods.optInt(1) != 60 || periods.optInt(2) != 90
        ) {
            root.addView(label("Catálogo indisponível. Atualize o painel."))
            return
        }
        if (!HypeVehicleRentalState.uuid(currentAccount)) {
            root.addView(label("Não foi possível validar sua conta. Reabra o painel."))
            return
        }
        // Entries may be either plain model ids or objects carrying a model id.
        val vip = catalog.optJSONArray("vipExclusive")?.let { values ->
            buildSet {
                for (i in 0 until values.length()) {
                    // optJSONObject returns null for a plain number, so the entry falls back to
                    // optInt. For example, [512, {"model": 610}] gives {512, 610}.
                    add(values.optJSONObject(i)?.optInt("model") ?: values.optInt(i))
                }
            }
        }.orEmpty()
        val products = catalog.optJSONArray("standard")?.let { values ->
            (0 until values.length()).mapNotNull { values.optJSONObject(it) }
        }.orEmpty().filter {
            // Products are kept when kind is 8, model is positive, they are VIP by neither list
            // nor flag, and they have a valid offer for at least one period. A product can
            // therefore appear with its button disabled for the chosen period.
            it.optInt("kind") == 8 && it.optInt("model") > 0 &&
                it.optInt("model") !in vip && !it.optBoolean("vipExclusive") &&
                listOf(30, 60, 90).any { period -> offer(it, period) != null }
        }
        root.addView(LinearLayout(activity).apply {
            listOf(30, 60, 90).forEach { period ->
                addView(
                    actionButton("$period dias") {
                        days = period
                        terms = false
                        HypeF1.render()
                    }.apply {
                        // Marks the currently chosen period.
                        if (days == period) background = ui.background(0xFFDB0202.toInt(), 6)
                    },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(8) },
                )
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(20) })
        val owned = catalog.optJSONArray("owned")
        for (i in 0 until (owned?.length() ?: 0)) {
            val vehicle = owned?.optJSONObject(i) ?: continue
            val model = vehicle.optInt("model")
            val ownedId = vehicle.optInt("ownedId")
            val instance = vehicle.optString("instanceUuid")
            val renewal = offer(vehicle, days)
            val enabled = renewal != null && model !in vip && !vehicle.optBoolean("vipExclusive")
            // Owned entries are skipped unless ownedId is positive, origin is "f1_rental",
            // instance is a UUID and expiresAt is positive.
            if (
                ownedId <= 0 || vehicle.optString("origin") != "f1_rental" ||
                !HypeVehicleRentalState.uuid(instance) ||
                vehicle.optLong("expiresAt") <= 0
            ) {
                continue
            }
            root.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = ui.background(0xFF141414.toInt(), 12, 0xFF292929.toInt())
                setPadding(ui.px(14), ui.px(14), ui.px(14), ui.px(14))
                addView(
                    ui.text(vehicle.optString("title").ifEmpty { "Veículo $model" }, 19f, Color.WHITE, true),
                )
                addView(
                    label(
                        if (enabled) "Alugado · renovar por $days dias"
                        else "Renovação indisponível para este veículo no catálogo atual.",
                    ),
                )
                addView(
                    actionButton("Consultar renovação") {
                        // renewal!! is reached only when enabled is true, and enabled requires a
                        // non-null renewal.
                        if (
                            enabled && !HypeServices.waiting && state.startQuote(
                                currentAccount,
                                model,
                                ownedId,
                                days,
                                renewal!!.optInt("revision"),
                                instance,
                            )
                        ) {
                            selected = vehicle
                            terms = false
                            message = ""
                            // Payload is "ownedId|days", for example "15|60".
                            HypeServices.send(QUOTE, model, "$ownedId|$days")
                        }
                    }.apply {
                        isEnabled = enabled && !HypeServices.waiting
                        alpha = if (isEnabled) 1f else 0.4f
                    },
                    LinearLayout.LayoutParams(-1, -2),
                )
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(14) })
        }
        if (products.isEmpty()) {
            root.addView(label("Nenhum veículo disponível para novo aluguel no momento."))
        }
        // When host has not been laid out yet, the screen width minus 364dp is used instead of the
        // host's inner width.
        val available = if (host.width > 0) host.width - host.paddingLeft - host.paddingRight
        else activity.resources.displayMetrics.widthPixels - ui.px(320) - ui.px(44)
        val minCell = ceil(220f * activity.resources.displayMetrics.density).toInt()
        // Example: 900px available at density 2 gives minCell 440 and 2 columns; any width below
        // one cell still gives 1, and the result is capped at 3.
        val columns = (available.coerceAtLeast(1) / minCell).coerceIn(1, 3)
        products.chunked(columns).forEach { row ->
            root.addView(LinearLayout(activity).apply {
                row.forEach { vehicle ->
                    val model = vehicle.optInt("model")
                    val quoted = offer(vehicle, days)
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = ui.background(0xFF141414.toInt(), 12, 0xFF292929.toInt())
                        setPadding(ui.px(14), ui.px(14), ui.px(14), ui.px(14))
                        val asset = "hud/vehicles/$model.webp"
                        // Fall back to a generic icon when the vehicle image asset is missing.
                        addView(
                            runCatching { activity.assets.open(asset).use { } }
                                .map { ui.assetImage(asset) as View }
                                .getOrElse { HypeF1ShopStyle.icon("car", 48, Color.GRAY) },
                            LinearLayout.LayoutParams(-1, ui.px(160)),
                        )
                        addView(
                            ui.text(vehicle.optString("title"), 19f, Color.WHITE, true).apply {
                                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                                maxLines = 3
                            },
                            LinearLayout.LayoutParams(-1, -2),
                        )
                        addView(label("$days dias"), LinearLayout.LayoutParams(-1, -2))
                        addView(
                            actionButton("Consultar valor") {
                                if (
                                    quoted != null && !HypeServices.waiting &&
                                    state.startQuote(currentAccount, model, 0, days, quoted.optInt("revision"))
                                ) {
                                    selected = vehicle
                                    terms = false
                                    message = ""
                                    HypeServices.send(QUOTE, model, "0|$days")
                                }
                            }.apply {
                                isEnabled = quoted != null && !HypeServices.waiting
                                alpha = if (isEnabled) 1f else 0.4f
                            },
                            LinearLayout.LayoutParams(-1, -2).apply {
                                topMargin = ui.px(12)
                            },
                        )
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(12) })
                }
                // Fills a short last row with weighted Spaces so cells keep the same width; for
                // example, 5 products in 2 columns leave one Space.
                repeat(columns - row.size) {
                    addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(20) })
        }
        // The button appears only for a nextCursor in 1..20000; it sends request code 1 with 21
        // and the cursor as text.
        catalog.optInt("nextCursor", 0).takeIf { it in 1..20_000 }?.let { cursor ->
            root.addView(
                actionButton("Mais veículos") {
                    if (!HypeServices.waiting) HypeServices.send(1, 21, cursor.toString())
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
    }
}
