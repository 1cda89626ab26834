/*
 * Builds the food-delivery app inside the in-game phone: an order confirmation sheet, the order
 * history list and a drone-delivery info page, all driven by state the phone side pushes in.
 * onClub takes a JSON payload and replaces the 16-entry delivery price table and the list of live
 * hotdog stands. It also updates the club fields and redraws the open tab when that data affects
 * it. Product.price reads the shared deliveryPrices map, so displayed prices switch to the
 * official table once a complete one arrives. Confirming an order reserves payment before calling
 * PhoneBridge and rolls both back on failure, while requestClub throttles state requests.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the club state, price table, hotdog stands and current store survive between
 * page renders and are shared by every page built here.
 */
object HypePhoneFood {
    // Types de données
    class Product(val name: String, val desc: String, private val counterPrice: Int, val item: Int, val icon: String) {
        // Preço oficial da entrega; sem ele, quatro vezes o preço do balcão
        val price: Int get() = deliveryPrices[item] ?: (counterPrice * 4)
    }
    /**
     * finalPrice turns the listed price into the amount actually charged, and the sheet shows the
     * gap between them. If they are equal, no discount row appears. A result of 0 shows the
     * free-order reward. Any other difference shows as a club discount; a 40 listed price charged
     * at 30 shows "-" followed by money(10).
     */
    private fun confirm(a: Activity, st: Store, pr: Product) {
        val localPrice = finalPrice(pr.price)
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(10f), dp(16f), dp(4f))
            addView(t(a, pr.name, 15f, Color.BLACK, true))
            addView(t(a, "${st.name} • ${st.eta}", 11f, 0xFF717171.toInt()).apply { setPadding(0, dp(2f), 0, dp(8f)) })
            addView(t(a, "Subtotal  ${money(pr.price)}", 12f, 0xFF3E3E3E.toInt()))
            if (localPrice != pr.price) addView(t(a, if (localPrice == 0) "Recompensa  pedido grátis" else "Clube iFood  -${money(pr.price - localPrice)}", 12f, if (localPrice == 0) 0xFF1B8F5A.toInt() else 0xFF7B3FE4.toInt(), true))
            addView(t(a, "Entrega  ${st.fee}", 12f, 0xFF3E3E3E.toInt()))
            addView(t(a, "Pagamento  débito em conta (agora)", 12f, 0xFF3E3E3E.toInt()).apply { setPadding(0, 0, 0, dp(6f)) })
            addView(t(a, "O drone chega em 120 a 300 segundos (VIP: 30 a 60 segundos) após sair da fila e desce no local deste pedido. Retire em até 30 segundos.", 10f, 0xFF717171.toInt()))
        }
        HypeSheet.Builder(a).setTitle("Confirmar pedido").setView(body)
            .setPositiveButton("Pagar e pedir • ${if (localPrice == 0) "Grátis" else money(localPrice)}") { _, _ ->
                // Processamos o pagamento antes; se reprovar, o bridge não executa nada
                if (!walletReady(localPrice) || !HypePhoneApps.beginPayment()) return@setPositiveButton
                // The pending order is recorded before the bridge call, so the failure branch
                // below has something to clear.
                prepareOrder(st, "1x ${pr.name}", localPrice)
                // An exception from the bridge is treated the same as a false return.
                val ok = try { PhoneBridge.phoneAction(3, 1, pr.item, st.id.toString(), "") } catch (_: Throwable) { false }
                // Undoes both earlier steps, clearing pendingOrder and cancelling the reserved
                // payment, so a rejected request leaves no order or payment behind.
                if (!ok) {
                    pendingOrder = null
                    HypePhoneApps.cancelPayment()
                    return@setPositiveButton
                }
                HypePhone.appToast("Pedido enviado para ${st.name}")
                page("orders")
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // MARK: - Pedidos
    internal fun ordersPage(a: Activity, scr: FrameLayout) {
        val scroll = ScrollView(a).apply { isFillViewport = true }
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // An empty history shows the centred empty state; otherwise one row per stored order is
        // drawn.
        val list = orders(a)
        if (list.length() == 0) {
            col.gravity = Gravity.CENTER
            // Estado vazio
            col.addView(FrameLayout(a).apply {
                background = HypePhone.rbg(0xFFFCE4EA.toInt(), 60f)
                addView(icon(a, "bag", dp(56f), 0xFFF19CB3.toInt()), FrameLayout.LayoutParams(dp(56f), dp(56f), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(120f), dp(120f)))
            col.addView(t(a, "Poxa, você não tem nenhum pedido", 14f, Color.BLACK, true).apply {
                gravity = Gravity.CENTER; setPadding(pad(), dp(18f), pad(), dp(6f)) })
            col.addView(t(a, "Seus pedidos vão aparecer aqui quando você fizer.\nQue tal aproveitar as ofertas pra pedir agora?", 10.5f, 0xFF717171.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(pad(), 0, pad(), dp(18f)) })
            col.addView(t(a, "Fazer pedido", 13f, 0xFFEA1D2C.toInt(), true).apply {
                gravity = Gravity.CENTER; setOnClickListener { page("home") } })
        } else {
            col.addView(t(a, "Pedidos", 20f, Color.BLACK, true).apply { setPadding(pad(), dp(12f), pad(), dp(8f)) })
            // Walks the array backwards, so the last stored entry is drawn at the top.
            for (i in (list.length() - 1) downTo 0) {
                // Entries that are not JSON objects are skipped without drawing a row.
                val o = list.optJSONObject(i) ?: continue
                val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(10f)) }
                val storeName = o.optString("store")
                // Orders keep only the store name, so the store is looked up by name in the
                // current list; a stand that has since disappeared gives null, which hides the
                // avatar and disables the reorder button.
                val store = getStores().firstOrNull { it.name == storeName }
                if (store != null) row.addView(initials(a, store, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
                val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0) }
                info.addView(t(a, storeName, 12.5f, Color.BLACK, true))
                // Item text without a leading count gets one added: "Hot dog" becomes "1x Hot
                // dog", while "2x Hot dog" is kept as is.
                val normalizedItem = o.optString("item").let { if (Regex("^[0-9]+x ").containsMatchIn(it)) it else "1x $it" }
                info.addView(t(a, "$normalizedItem • ${money(o.optInt("price"))}", 10.5f, 0xFF717171.toInt()).apply { maxLines = 2 })
                val status = o.optString("status")
                // "Entregue" is green, "Cancelado" and anything starting with "Não realizado" are
                // red, and every other status is amber.
                val statusColor = when { status == "Entregue" -> 0xFF1B8F5A.toInt(); status == "Cancelado" -> 0xFFEA1D2C.toInt(); status.startsWith("Não realizado") -> 0xFFEA1D2C.toInt(); else -> 0xFFF2A900.toInt() }
                val statusRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                statusRow.addView(View(a).apply { background = HypePhone.rbg(statusColor, 999f) }, LinearLayout.LayoutParams(dp(6f), dp(6f)).apply { rightMargin = dp(4f) })
                // ts is read as epoch milliseconds and shown as day/month hour:minute in Brazilian
                // Portuguese format.
                statusRow.addView(t(a, "$status • ${SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).format(Date(o.optLong("ts")))}", 9.5f, statusColor))
                info.addView(statusRow)
                // Width 0 with weight 1 lets the text column take the space left between the
                // avatar and the reorder button.
                row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
                // Repetir o pedido abre a loja de novo, se ela ainda existir.
                row.addView(t(a, if (store == null) "Loja indisponível" else "Pedir de novo", 10f, 0xFFEA1D2C.toInt(), true).apply {
                    isEnabled = store != null
                    // Sets storeId before switching page, so the store page opens on this order's
                    // store.
                    setOnClickListener { if (store != null) { storeId = store.id; page("store") } }
                })
                col.addView(row)
                // A 1-pixel full-width divider, inset by the page padding on both sides.
                col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
            }
        }
        scroll.addView(col, FrameLayout.LayoutParams(-1, -1))
        shell(a, scr, scroll)
    }

    // MARK: - Estado vindo do celular
    private var clubKnown = false
    private var clubActive = false
    private var clubDays = 0
    private var clubPrice: Int
    private var clubEvery: Int
    private var clubOrders = 0

    private var clubTrialUsed = false
    /**
     * Elapsed-realtime timestamp of the last accepted state request; 0 means none has been sent
     * yet.
     */
    private var stateRequestedAt = 0L
    private var pendingOrder: JSONObject? = null
    private var pricesReady = false
    /**
     * Store shown by the "store" page; written when an order is repeated.
     */
    private var storeId = 0
    /**
     * Bumped only when the set of live hotdog stands changes.
     */
    private var storefrontRevision = 0
    /**
     * Keyed by item number 1 to 16; replaced only by a complete table in onClub.
     */
    private val deliveryPrices = HashMap<Int, Int>()
    private var liveHotdogStores: List<Store>
    private var liveHotdogPositions: Map<Int, Pair<Float, Float>>
    private val hotdogProducts: List<Product>
    private var tab: String

    /**
     * Returns false and keeps the current stands when the payload has no "hotdogs" key. A present
     * but null or non-array value becomes an empty array, which clears every stand. At most the
     * first 32 rows are read.
     */
    private fun applyRealHotdogs(p: JSONObject): Boolean {
        if (!p.has("hotdogs")) return false
        val rows = p.optJSONArray("hotdogs") ?: JSONArray()
        val stores = ArrayList<Store>()
        val positions = LinkedHashMap<Int, Pair<Float, Float>>()
        for (i in 0 until minOf(rows.length(), 32)) {
            val row = rows.optJSONObject(i) ?: continue
            val id = row.optInt("id")
            val standId = row.optInt("standId")
            val x = row.optDouble("x", Double.NaN)
            val y = row.optDouble("y", Double.NaN)
            // Só aceita barracas com id coerente e coordenadas finitas
            if (standId > 0 && standId <= 2147383647 && id == 100000 + standId && abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE) {
                val fx = x.toFloat()
                // A finite double can still overflow to infinity when narrowed to Float, so both
                // coordinates are checked again after conversion.
                if (abs(fx) <= Float.MAX_VALUE) {
                    val fy = y.toFloat()
                    // When an id repeats, only the first valid row is kept.
                    if (abs(fy) <= Float.MAX_VALUE && !positions.containsKey(id)) {
                        positions[id] = fx to fy
                        stores.add(Store(id, "Hotdog #$standId", "Lanches", 0xFFE7A31C.toInt(), "2–5 min | VIP 30–60 s", "Grátis", "4,7", true, hotdogProducts))
                    }
                }
            }
        }
        // A change means a stand was added, removed, reordered or moved, since both the position
        // map and the ordered id list are compared.
        val changed = liveHotdogPositions != positions || liveHotdogStores.map { it.id } != stores.map { it.id }
        liveHotdogStores = stores
        liveHotdogPositions = positions
        if (changed) storefrontRevision++
        return changed
    }

    fun onClub(p: JSONObject) {
        // Só a tabela completa de preços altera o catálogo; dados incompletos são ignorados.
        val priceRows = p.optJSONArray("deliveryPrices")
        val parsedPrices = HashMap<Int, Int>()
        // Only an array of exactly 16 entries is parsed. Entry i is stored under item i + 1, and
        // only if it lies between 1 and 4,000,000.
        if (priceRows != null && priceRows.length() == 16) {
            for (i in 0 until priceRows.length()) {
                val price = priceRows.optInt(i)
                if (price in 1..4_000_000) parsedPrices[i + 1] = price
            }
        }
        // One zero or out-of-range entry leaves fewer than 16 parsed prices. The whole table is
        // then ignored, and both deliveryPrices and pricesReady stay as they were.
        val pricesChanged = parsedPrices.size == 16 && parsedPrices != deliveryPrices
        if (parsedPrices.size == 16) { deliveryPrices.clear(); deliveryPrices.putAll(parsedPrices); pricesReady = true }
        // Os hotdogs são validados à parte; linhas inválidas são ignoradas.
        val hotdogsChanged = applyRealHotdogs(p) || pricesChanged

        clubActive = p.optInt("active") == 1
        clubDays = p.optInt("daysLeft")
        clubTrialUsed = p.optInt("trialUsed") == 1
        clubOrders = p.optInt("orders")
        // Defaults to 6 and is never lower than 2.
        clubEvery = p.optInt("every", 6).coerceAtLeast(2)
        clubPrice = p.optInt("price", 15)
        clubKnown = true
        if (HypePhoneApps.currentApp == "ifood") {
            // As telas do clube mudam com o estado do clube; as do catálogo, quando
            // a tabela de preços ou os hotdogs mudam. A aba atual é redesenhada.
            val activeTab = tab
            // Club-related tabs are redrawn on every update, catalog tabs only when stands or
            // prices changed, and any other tab is left alone.
            when {
                activeTab in listOf("club", "rewards", "profile", "home") ->
                    renderPage(activeTab, requestState = false, fresh = true)
                hotdogsChanged && activeTab in listOf("search", "orders", "cart", "map", "store") ->
                    renderPage(activeTab, requestState = false, fresh = true)
            }
        }
    }

    private fun requestClub() {
        // Pede o estado no máximo uma vez a cada 500 ms.
        val now = SystemClock.elapsedRealtime()
        // The time is stored only when the bridge returns true, so a failed request can be retried
        // at once. With a success at 1000 ms, a call at 1300 ms is skipped and one at 1500 ms goes
        // out.
        if (stateRequestedAt == 0L || now - stateRequestedAt >= 500L) {
            try { if (PhoneBridge.phoneAction(3, 3, 0, "", "")) stateRequestedAt = now } catch (_: Throwable) {}
        }
    }

    // MARK: - Clube iFood
    private fun backControl(a: Activity, color: Int = Color.BLACK, go: () -> Unit) = FrameLayout(a).apply {
        contentDescription = "Voltar no iFood"
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(dp(40f), dp(40f))
        addView(icon(a, "chevron_left", dp(24f), color), FrameLayout.LayoutParams(dp(24f), dp(24f), Gravity.CENTER))
        setOnClickListener { go() }
    }

    /**
     * The back arrow opens the page named by back.
     */
    private fun subHeader(a: Activity, title: String, back: String) = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(12f), pad(), dp(10f))
        addView(backControl(a) { page(back) })
        addView(t(a, title, 15f, Color.BLACK, true).apply { setPadding(dp(8f), 0, 0, 0) })
    }

    internal fun clubPage(a: Activity, scr: FrameLayout) {
        val scroll = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(subHeader(a, "Entrega por drone", "profile"))
        col.addView(t(a, "Do céu até o seu pedido", 18f, Color.BLACK, true).apply { setPadding(pad(), dp(20f), pad(), dp(12f)) })
        col.addView(t(a, "O valor dos produtos é quatro vezes o preço do balcão. Aguarde a fila da sua cidade e de 120 a 300 segundos (VIP: 30 a 60 segundos) de viagem. O drone desce no local onde você pediu; só você pode retirar a comida, em até 30 segundos após o pouso.", 12f, 0xFF3E3E3E.toInt()).apply { setPadding(pad(), 0, pad(), dp(18f)) })
        // The cancellation row appears only while clubActive is true.
        if (clubActive) col.addView(t(a, "Cancelar assinatura antiga", 13f, 0xFFEA1D2C.toInt(), true).apply { setPadding(pad(), dp(12f), pad(), dp(12f)); setOnClickListener { fd(2, 0) } })
        scroll.addView(col); shell(a, scr, scroll)
    }

}
