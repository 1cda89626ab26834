/*
 * Runs the phone's food-delivery app. `onDelivery` takes server events by action name and updates
 * shared singleton state on the UI thread: tracking, the courier job, offers and the cart. When
 * the app is in front, it then redraws the current tab through `page`. On the customer side,
 * status events replace `track`, move the big-map blip and relabel the last order through
 * `settleLast`. On the courier side, offer, taken and job events keep `offers` and `job` current
 * and set GPS routes and map markers. The cart maps item ids to quantities for a single owning
 * store, and prices are resolved through `products()`.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * App iFood: sacola e pedidos, rastreio da entrega e corridas de entregador.
 */
internal object HypePhoneFood {

    /**
     * Counts total units, since `cartCount` sums quantities rather than distinct items;
     * `addToCart` also caps each item separately at 10.
     */
    private const val MAX_CART = 20     // máximo de itens por pedido

    /**
     * `price` reads `deliveryPrices` on every access, so for example a counter price of 25 with no
     * entry yields 100.
     */
    class Product(val name: String, val desc: String, private val counterPrice: Int, val item: Int, val icon: String) {
        // Preço de entrega por item; sem ele, estima 4× o preço de balcão.
        val price: Int get() = deliveryPrices[item] ?: counterPrice * 4
    }

    // Catálogo extra, só na build debug.
    private val hotdogProducts: List<Product> = if (HypePhone.isDebugBuild) listOf(
        Product("Combo Hotdog", "Hotdog tradicional + refri", 25, 14, "ic_Burger.png"),
        Product("Hotdog tradicional", "Salsicha na pernambucana", 18, 1, "ic_Burger.png"),
        Product("Hotdog especial", "Com tudo: milho, batata e cheddar", 22, 2, "ic_Burger.png")
    ) else emptyList()

    /**
     * Compared against "track", "orders" and "courier" to decide which events redraw; tapping an
     * offer notification forces it to "courier".
     */
    private var tab = "inicio"

    /**
     * Replaced whole on each status event; null means no tracking has arrived yet, which
     * `fdStatus` uses to detect the first update.
     */
    private var track: JSONObject? = null   // última atualização de rastreio
    /**
     * Set back to null by `fdDone` and `fdCancel`.
     */
    private var job: JSONObject? = null     // a minha corrida ativa (fdJob)
    /**
     * Holds at most one offer per job id; cleared when courier mode turns off or when a taken
     * event carries no job.
     */
    private val offers = ArrayList<JSONObject>()  // corridas disponíveis (fdOffer)
    private var liveMap: HypeMapView? = null     // mapa ao vivo das abas track e courier
    private var courierOn = false

    // carrinho: item -> qtd (loja dona do carrinho: trocar de loja limpa)
    private val cart = LinkedHashMap<Int, Int>()
    /**
     * 0 means no store owns the cart, so `addToCart` lets any store claim it.
     */
    private var cartStore = 0

    /** Fim previsto da entrega por drone, no relógio local (elapsedRealtime). */
    private var droneDeadline = 0L

    /**
     * Unknown actions fall through silently; with no activity, state still updates but
     * confirmations, labels and prefs are skipped.
     */
    fun onDelivery(action: String, p: JSONObject) { ui {
        val a = HypePhone.activity()
        val onA = HypePhoneApps.currentApp == "ifood"
        when (action) {
            "fdStatus" -> {
                if (a != null) confirmOrder(a)
                // From stage 2 on the courier is moving, so the blip is shown; earlier stages
                // remove it.
                if (p.optInt("stage") >= 2) {
                    HypeBigMap.setDynamicBlip("ifood_entregador", p.optDouble("cx").toFloat(), p.optDouble("cy").toFloat(), 97)
                } else HypeBigMap.removeDynamicBlip("ifood_entregador")
                // Both values must be read before `track` is overwritten below.
                val first = track == null; val lastStage = track?.optInt("stage") ?: 0
                track = p
                if (a != null) settleLast(a, when (p.optInt("stage")) {
                    1 -> "Procurando entregador"; 2 -> "Entregador indo à loja"; else -> "A caminho"
                })
                // Only the first update opens the track tab; later ones on that tab just move
                // markers and fully redraw only when the stage changes.
                when {
                    // primeiro rastreio: abre a aba de rastreio
                    first && onA -> page("track")
                    onA && tab == "track" -> {
                        val m = liveMap
                        if (m != null && m.isAttachedToWindow && p.optInt("stage") >= 2)
                            // marcadores da loja + posição do entregador
                            setMarkers(m, ArrayList(storeMarkers(p.optInt("store"))).also {
                                it.add(Triple(p.optDouble("cx").toFloat(), p.optDouble("cy").toFloat(), markerBmp("moto", 0xFFEA1D2C.toInt())))
                            })
                        if (p.optInt("stage") != lastStage) page("track")   // avançou de etapa
                    }
                    onA && tab == "orders" -> page("orders")
                }
            }
            "fdDroneStatus" -> {
                val lastStage = track?.optInt("stage") ?: 0
                if (a != null) confirmOrder(a)
                track = p
                droneDeadline = SystemClock.elapsedRealtime() + p.optInt("seconds").coerceAtLeast(0) * 1000L
                HypeBigMap.setDynamicBlip("ifood_entregador", p.optDouble("x").toFloat(), p.optDouble("y").toFloat(), 618)
                if (a != null) settleLast(a, droneLabel(p.optInt("stage")))
                // With a last stage of 0 on the orders tab this shows track; with a last stage of
                // 2 it stays on orders.
                if (onA && (lastStage != p.optInt("stage") || tab == "orders")) page(if (tab == "orders" && lastStage != 0) "orders" else "track")
            }
            "fdDroneRefund" -> {
                p.optString("msg").let { m -> onResult(a, false, m) }
                HypePhone.appToast(p.optString("msg"))
                if (onA && tab == "track") page("orders")
            }
            "fdDone" -> {
                job = null
                clearGps()
                if (a != null) {
                    // ganho acumulado do dia
                    val dk = "ifood_earned_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                    // A Locale.US date key keeps one total per day, and pay adds to it starting
                    // from 0, so an existing 40 plus a pay of 15 stores 55.
                    prefs(a).edit().putInt(dk, prefs(a).getInt(dk, 0) + p.optInt("pay")).apply()
                }
                HypePhone.appToast("Entrega concluída! +${money(p.optInt("pay"))}")
                if (onA) page("courier")
            }
            "fdCancel" -> {
                job = null
                clearGps()
                HypePhone.appToast(p.optString("msg").ifEmpty { "Corrida cancelada" })
                if (onA) page("courier")
            }
            "foodPaid" -> {
                if (a != null) confirmOrder(a)
                if (a != null) settleLast(a, "Pago · aguardando drone")
                HypePhone.appToast("Pagamento feito. Acompanhe a entrega por drone.")
                if (onA) page("track")
            }
            "fdCourier" -> {
                courierOn = p.optInt("on") == 1
                if (!courierOn) offers.clear()
                if (onA && tab == "courier") page("courier")
            }
            "fdOffer" -> {
                // A repeated job id is not added again, but a notification is still posted for it.
                if (offers.none { it.optInt("job") == p.optInt("job") }) offers.add(p)
                HypePhoneNotify.post(
                    "iFood", "ic_IfoodIcon.png", "Nova corrida",
                    (getStores().firstOrNull { s -> s.id == p.optInt("store") }?.name ?: "Loja") +
                        " • ${money(p.optInt("pay"))}"
                ) { tab = "courier"; HypePhone.launchApp("iFood"); page("courier") }
                if (onA && tab == "courier") page("courier")
            }
            "fdTaken" -> {
                // With a job id only that offer goes; without one the server refused this courier,
                // so every offer is dropped.
                if (p.has("job")) offers.removeAll { it.optInt("job") == p.optInt("job") }
                else { HypePhone.appToast("Outro entregador pegou essa corrida"); offers.clear() }
                if (onA && tab == "courier") page("courier")
            }
            "fdJob" -> {
                // Is 0 when there is no job, so the first `fdJob` always counts as a stage change
                // and sets the route.
                val stageWas = job?.optInt("stage") ?: 0
                job = p
                offers.removeAll { it.optInt("job") == p.optInt("job") }
                val tx = p.optDouble("tx").toFloat(); val ty = p.optDouble("ty").toFloat()
                courierTarget(tx, ty, p.optInt("stage"))   // o alvo do pino depende da etapa
                val stageChanged = stageWas != p.optInt("stage")
                when {
                    // avançou de etapa: destino mudou
                    stageChanged -> {
                        setGps(tx, ty)
                        HypePhone.appToast(if (p.optInt("stage") == 2)                        "Vá até a loja: rota marcada no radar" else "Pedido retirado. Leve até o cliente: rota marcada no radar")
                        if (onA) page("courier")
                    }
                    // mesma etapa: reaplica a rota se o GPS aponta longe do destino
                    p.optInt("stage") == 3 && (abs(HypeWorldMap.wpX - tx) > 8f || abs(HypeWorldMap.wpY - ty) > 8f) -> setGps(tx, ty)
                    // mesma etapa e GPS intacto: só atualiza o marcador do mapa
                    onA && tab == "courier" -> {
                        val m = liveMap
                        if (m != null && m.isAttachedToWindow) setMarkers(m, listOf(
                            Triple(p.optDouble("tx").toFloat(), p.optDouble("ty").toFloat(), markerBmp("person", 0xFF1B8F5A.toInt()))
                        ))
                    }
                }
            }
            "fdError" -> {
                HypePhone.appToast(p.optString("msg").ifEmpty { "Não foi possível" })
            }
        }
    } }

    /** Todos os produtos das lojas e do catálogo extra, sem item repetido. */
    private fun products(): List<Product> = (getStores().flatMap { it.products } + hotdogProducts).distinctBy { it.item }
    private fun cartCount() = cart.values.sum()
    /**
     * Items missing from `products()` count as 0; for example 2 units at 100 plus 1 at 80 totals
     * 280.
     */
    private fun cartTotal() = cart.entries.sumOf { (id, q) -> (products().firstOrNull { it.item == id }?.price ?: 0) * q }

    // --- carrinho ----------------------------------------------------------------------------
    private fun addToCart(a: Activity, st: Store, pr: Product) {
        if (!st.open) { HypePhone.appToast("Loja fechada"); return }
        // Switching stores with a non-empty cart asks first; confirming leaves only one unit of
        // the new product, and cancelling keeps the cart untouched.
        if (cartStore != 0 && cartStore != st.id && cart.isNotEmpty()) {
            HypeSheet.Builder(a).setTitle("Trocar de loja?")
                .setMessage("Sua sacola tem itens de ${getStores().firstOrNull { it.id == cartStore }?.name ?: "outra loja"}. Para pedir aqui, a sacola será esvaziada.")
                .setPositiveButton("Esvaziar e adicionar") { _, _ -> cart.clear(); cartStore = st.id; cart[pr.item] = 1; page("store") }
                .setNegativeButton("Cancelar", null).show()
            return
        }
        // Checked before adding, so at 20 units nothing more goes in.
        if (cartCount() >= MAX_CART) { HypePhone.appToast("Máximo de $MAX_CART itens por pedido"); return }
        cartStore = st.id
        // At 10 units the quantity stays at 10 silently, yet the store still claims the cart and
        // the page redraws.
        cart[pr.item] = ((cart[pr.item] ?: 0) + 1).coerceAtMost(10)
        page("store")
    }
}
