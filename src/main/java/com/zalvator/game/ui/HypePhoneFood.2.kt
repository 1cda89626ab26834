/*
 * Runs the delivery-food app inside the in-game phone, keeping all of its state in one singleton:
 * server delivery prices, club status, a one-store cart, the pending order, delivery tracking and
 * the current tab. Navigation goes through page, which calls renderPage, which calls showPage;
 * each page builder draws its content inside shell, which adds the cart bar and the footer tabs.
 * Order history is a JSON array in preferences, trimmed to the newest 30 entries. prepareOrder
 * only holds an order in memory; onResult either writes it through confirmOrder or drops it, then
 * settles the newest open entry in the history.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the cart, prices and tab survive closing and reopening the app until
 * resetAccount clears them.
 */
object HypePhoneFood {
    // Preço de entrega vindo do servidor (item -> preço). Até chegar,
    // usa-se um multiplicador sobre o preço do balcão.
    private val deliveryPrices = HashMap<Int, Int>()
    /**
     * Until this is true, walletReady refuses every payment, and renderPage keeps requesting club
     * state when the store or cart page is shown.
     */
    private var pricesReady = false
    private var stateRequestedAt = 0L
    private var clubKnown = false
    private var clubActive = false
    private val offers = ArrayList<JSONObject>()
    private var job: JSONObject? = null
    private var track: JSONObject? = null
    private var droneDeadline = 0L
    /**
     * Held only in memory until a successful onResult passes it to confirmOrder; a failed result
     * discards it without writing history.
     */
    private var pendingOrder: JSONObject? = null
    /**
     * Set when confirmOrder stores an order, so that onResult knows a history entry must get a
     * final status even after pendingOrder is gone.
     */
    private var activeLocalOrder = false
    // Carrinho de uma loja só (cartStore).
    private val cart = LinkedHashMap<Int, Int>()
    private var cartStore = -1
    private val scrollPositions = HashMap<String, Int>()
    private var activeScroll: WeakReference<ScrollView>? = null
    private var activeScrollKey = ""
    /**
     * Also decides which footer item is highlighted and whether shell shows the cart bar.
     */
    private var tab = "home"   // home | search | orders | profile | store | map | cart | club | track | courier | ratings | rewards
    private var storeId = 0
    /**
     * Records the tab the store was opened from, unless that was store or cart, so the store page
     * key and its way back point to the original tab.
     */
    private var storeBackTab = "home"
    /**
     * Embedded in several page keys, so changing it makes showPage build new home, orders, store,
     * map and cart pages instead of reusing cached ones.
     */
    private var storefrontRevision = 0
    // Lojas com foto própria em hype_food/places/real/store_<id>.webp.
    private val realPhoneStorePhotos = setOf(9, 11, 33, 85, 86, 99)
    // Loja -> foto em hype_f1/places/real/<n>.webp.
    private val placePhotoIds = mapOf(
        31 to 28, 45 to 28, 52 to 36, 53 to 36,
        54 to 18, 55 to 14, 56 to 38,
        61 to 14, 62 to 14, 73 to 5)

    class Product(private val name: String, private val desc: String,
                  private val counterPrice: Int, private val item: Int,
                  private val icon: String) {
        fun getName(): String = name
        fun getDesc(): String = desc
        // Preço do servidor; sem ele, quatro vezes o preço do balcão.
        fun getPrice(): Int = deliveryPrices[item] ?: (counterPrice * 4)
        fun getIcon(): String = icon
        fun getItem(): Int = item
    }

    /**
     * Takes the first letter of up to two non-empty words, so "pizza da vila" gives "PD". The text
     * size is 36% of size, so size 100 gives 36 px.
     */
    private fun initials(a: Activity, st: Store, size: Int) = t(a, st.name.split(' ')
        .filter { it.isNotEmpty() }.take(2).joinToString("") { it.substring(0, 1) }.uppercase(), 13f, -1, true).apply {
        gravity = Gravity.CENTER
        background = HypePhone.rbg(st.color, 999f)
        // id de recurso usado como chave da tag
        setTag(2131689473, true)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .36f)
    }

    /**
     * An unparseable stored value reads as an empty history instead of throwing.
     */
    private fun orders(a: Activity): JSONArray = try { JSONArray(prefs(a).getString("ifood_orders", "[]")) } catch (e: Throwable) { JSONArray() }
    private fun saveOrders(a: Activity, arr: JSONArray) { prefs(a).edit().putString("ifood_orders", arr.toString()).apply() }

    /**
     * Checks run in order: menu prices, then bank data fresh within 30,000 ms, then balance. Each
     * failed check shows a toast, and the first two also start a refresh, so the player must retry
     * once the data arrives. Example: balance 50 and pay 80 reports a shortfall of 30.
     */
    private fun walletReady(pay: Int): Boolean {
        if (!pricesReady) {
            requestClub()
            HypePhone.appToast("Aguarde o cardápio atualizado.")
            return false
        }
        if (SystemClock.elapsedRealtime() - HypePhoneApps.bankDataAt > 30_000L) {
            HypePhoneApps.requestBank()
            HypePhone.appToast("Consultando saldo bancário. Aguarde um instante.")
            return false
        }
        if (HypePhoneApps.bankSaldo < pay) {
            HypePhone.appToast("Saldo bancário insuficiente: faltam ${money(pay - HypePhoneApps.bankSaldo)}")
            return false
        }
        return true
    }

    /**
     * Ids above 100,000 map to hot-dog photos by offset, so 100,007 becomes hotdog_7. Store 31
     * uses place photo 28. Any other id yields an empty key, which storePhoto leaves as plain
     * background.
     */
    private fun storePhotoKey(st: Store): String = when {
        st.id > 100_000 -> "hype_food/places/real/hotdog_${st.id - 100_000}.webp"
        st.id in realPhoneStorePhotos -> "hype_food/places/real/store_${st.id}.webp"
        else -> placePhotoIds[st.id]?.let { "hype_f1/places/real/$it.webp" }.orEmpty()
    }
    // Foto da loja a partir dos assets; sem chave válida fica só o fundo cinza.
    private fun storePhoto(a: Activity, key: String) = ImageView(a).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(0xFFF5F5F5.toInt())
        // Only keys in the two photo folders, plus the literal "pizzeria", load an image. Any
        // other key, including an empty one, shows only the grey background.
        val source = when {
            key.startsWith("hype_f1/places/real/") ||
                key.startsWith("hype_food/places/real/") -> key
            key == "pizzeria" -> "hype_f1/places/real/32.webp"
            else -> ""
        }
        // A missing or undecodable asset is ignored, and the grey background stays.
        if (source.isNotBlank()) try {
            a.assets.open(source).use { setImageBitmap(BitmapFactory.decodeStream(it)) }
        } catch (e: Throwable) { }
        contentDescription = "Foto real do estabelecimento"
    }

    private fun prepareOrder(st: Store, items: String, price: Int) {
        pendingOrder = JSONObject().put("store", st.name).put("item", items).put("price", price)
            .put("ts", System.currentTimeMillis()).put("status", "Em preparo")
    }
    /**
     * Clearing pendingOrder first means a second call does nothing. The copy keeps the last 30
     * entries: with 31 entries, indexes 1 to 30 are kept.
     */
    private fun confirmOrder(a: Activity) {
        val o = pendingOrder ?: return
        pendingOrder = null
        activeLocalOrder = true
        val arr = orders(a)
        arr.put(o)
        val out = JSONArray()
        for (i in Math.max(0, arr.length() - 30) until arr.length()) out.put(arr.get(i))
        saveOrders(a, out)
    }
    @Throws(JSONException::class)
    private fun addOrder(a: Activity, st: Store, pr: Product) {
        val arr = orders(a)
        arr.put(JSONObject().put("store", st.name).put("item", pr.getName()).put("price", pr.getPrice())
            .put("ts", System.currentTimeMillis()).put("status", "Em preparo"))
        val out = JSONArray(); for (i in Math.max(0, arr.length() - 30) until arr.length()) out.put(arr.get(i)); saveOrders(a, out)
    }
    // Marca o último pedido ainda em aberto com o status final.
    private fun settleLast(a: Activity, status: String) {
        val arr = orders(a)
        // Scans from newest to oldest and changes at most one entry. Entries marked "Entregue",
        // "Cancelado" or "Não realizado…" are final and are skipped.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            val current = o.optString("status")
            if (current != "Entregue" && current != "Cancelado" &&
                !current.startsWith("Não realizado")) {
                o.put("status", status)
                break
            }
        }
        // The array is saved even when no entry matched.
        saveOrders(a, arr)
    }

    // Resultado da entrega.
    fun onResult(a: Activity?, ok: Boolean, reason: String = "") {
        // Tracking and the courier blip are cleared even when there is no activity; in that case
        // pendingOrder and activeLocalOrder stay as they were.
        track = null
        HypeBigMap.removeDynamicBlip("ifood_entregador")
        if (a == null) return
        // Captured before confirmOrder or the failure branch clears pendingOrder, because
        // otherwise a failed pending order would never be settled.
        val tracked = activeLocalOrder || pendingOrder != null
        if (ok) confirmOrder(a) else pendingOrder = null
        if (tracked) {
            // A blank reason gives "Não realizado: pedido recusado".
            val status = if (ok) "Entregue" else "Não realizado: ${reason.ifBlank { "pedido recusado" }}"
            settleLast(a, status)
        }
        activeLocalOrder = false
        // Redraws only while the orders tab of this app is on screen.
        if (HypePhoneApps.currentApp == "ifood" && tab == "orders") page("orders")
    }

    /**
     * Returns every piece of shared state to its empty values and removes the courier blip, so
     * nothing carries over to another account.
     */
    fun resetAccount() {
        scrollPositions.clear()
        activeScroll = null
        activeScrollKey = ""
        storeBackTab = "home"
        deliveryPrices.clear()
        pricesReady = false
        stateRequestedAt = 0L
        track = null
        droneDeadline = 0L
        pendingOrder = null
        activeLocalOrder = false
        cart.clear()
        cartStore = 0
        clubKnown = false
        clubActive = false
        offers.clear()
        job = null
        HypeBigMap.removeDynamicBlip("ifood_entregador")
    }

    /**
     * Always starts on home with a fresh back tab, and requests club and bank data so that prices
     * and balance can arrive before checkout.
     */
    fun open(a: Activity, scr: FrameLayout) {
        HypePhoneApps.currentApp = "ifood"
        tab = "home"
        storeBackTab = "home"
        requestClub()
        HypePhoneApps.requestBank()
        home(a, scr)
    }
    // Reconstrói a sacola quando o saldo bancário muda.
    fun onWalletUpdated() {
        if (HypePhoneApps.currentApp == "ifood" && tab == "cart") page("cart")
    }
    internal fun page(kind: String) = renderPage(kind, true, false)

    private fun renderPage(kind: String, requestState: Boolean, fresh: Boolean) {
        // Runs before tab changes, so the scroll position is stored for the page being left.
        rememberScroll()
        // Pede o estado do clube nas abas que dependem dele, ou enquanto os preços não chegaram.
        if (requestState && (kind in listOf("home", "club", "rewards", "profile") ||
                (!pricesReady && kind in listOf("store", "cart")))) requestClub()
        // Must run before tab is overwritten, because it reads the previous tab.
        if (kind == "store" && tab !in setOf("store", "cart"))
            storeBackTab = tab
        tab = kind
        // Search always builds a new page and never uses a cache key.
        when (kind) {
            "home" -> showPage(kind, fresh, "ifood:home:$storefrontRevision", ::home)
            "search" -> HypePhone.openPageFresh(::searchPage)
            "orders" -> showPage(kind, fresh, "ifood:orders:$storefrontRevision", ::ordersPage)
            "profile" -> showPage(kind, fresh, "ifood:profile", ::profilePage)
            "store" -> showPage(kind, fresh, "ifood:store:$storeId:$storefrontRevision:$storeBackTab", ::storePage)
            "map" -> showPage(kind, fresh, "ifood:map:$storefrontRevision", ::mapPage)
            "cart" -> showPage(kind, fresh, "ifood:cart:$storefrontRevision", ::cartPage)
            "club" -> showPage(kind, fresh, "ifood:club", ::clubPage)
            "track" -> showPage(kind, fresh, "ifood:track", ::trackPage)
            "courier" -> showPage(kind, fresh, "ifood:courier", ::courierPage)
            "ratings" -> showPage(kind, fresh, "ifood:ratings", ::ratingsPage)
            "rewards" -> showPage(kind, fresh, "ifood:rewards", ::rewardsPage)
        }
    }

    // Loja e sacola sempre abrem do zero; as demais reaproveitam a página pela chave, salvo se fresh.
    private fun showPage(kind: String, fresh: Boolean, key: String, build: (Activity, FrameLayout) -> Unit) {
        if (kind == "store" || kind == "cart") {
            HypePhone.openBuilderFresh(key, build)
        } else if (fresh) {
            HypePhone.openPageFresh(build)
        } else {
            HypePhone.openBuilder(key, build)
        }
    }

    // ---- Casca (abas + carrinho flutuante) ----
    // Rodapé de abas: Início | Busca | Pedidos | Perfil; a barra da sacola aparece acima quando há itens.
    private fun shell(a: Activity, scr: FrameLayout, content: View) {
        val screen = LinearLayout(a)
        screen.orientation = LinearLayout.VERTICAL
        screen.setBackgroundColor(-1)
        screen.setPadding(0, 0, 0, HypePhone.bottomGestureInset)
        screen.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        // The bar is hidden on the cart tab itself, and tapping it opens the cart through page.
        if (cartCount() > 0 && tab != "cart") {
            val bar = LinearLayout(a); bar.orientation = LinearLayout.HORIZONTAL; bar.gravity = Gravity.CENTER_VERTICAL
            bar.background = HypePhone.rbg(0xFFEA1D2C.toInt(), dp(10f).toFloat())
            bar.setPadding(dp(14f), dp(11f), dp(14f), dp(11f))
            val c = t(a, cartCount().toString(), 11f, 0xFFEA1D2C.toInt(), true).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(-1, 999f) }
            bar.addView(c, LinearLayout.LayoutParams(dp(22f), dp(22f)))
            bar.addView(t(a, "Ver sacola", 13f, -1, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
            bar.addView(t(a, money(cartTotal()), 13f, -1, true))
            bar.setOnClickListener { page("cart") }
            val lp = LinearLayout.LayoutParams(-1, -2); lp.setMargins(pad(), dp(6f), pad(), dp(6f))
            screen.addView(bar, lp)
        }
        val divider = View(a); divider.setBackgroundColor(0xFFEBEBEB.toInt()); screen.addView(divider, LinearLayout.LayoutParams(-1, 1))
        val tabs = LinearLayout(a); tabs.orientation = LinearLayout.HORIZONTAL; tabs.setBackgroundColor(-1); tabs.setPadding(0, dp(8f), 0, dp(6f))
        for ((key, label, iconName) in listOf(Triple("home", "Início", "home"), Triple("search", "Busca", "search"), Triple("orders", "Pedidos", "receipt"), Triple("profile", "Perfil", "person"))) {
            val active = tab == key
            val item = LinearLayout(a); item.orientation = LinearLayout.VERTICAL; item.gravity = Gravity.CENTER_HORIZONTAL
            // Only the active orders icon is drawn filled.
            item.addView(icon(a, iconName, dp(25f), if (active) -16777216 else 0xFF717171.toInt()).apply { fill = active && key == "orders" })
            item.addView(t(a, label, 10.5f, if (active) -16777216 else 0xFF717171.toInt(), active).apply {
                gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(3f), 0, 0)
            }, LinearLayout.LayoutParams(-1, -2))
            item.setOnClickListener { page(key) }
            tabs.addView(item, LinearLayout.LayoutParams(0, -2, 1f))
        }
        screen.addView(tabs)
        scr.addView(screen, FrameLayout.LayoutParams(-1, -1))
    }

}
