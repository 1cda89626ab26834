/*
 * Holds the state and view helpers for a phone food-ordering screen: a store and product catalog,
 * a cart, delivery-price overrides, order and club fields, and saved scroll offsets per screen
 * key. The `stores` getter rebuilds the full catalog on every read from the fixed base stores, the
 * pizza and market outlets (which reuse base menus), and the current hot-dog stores. Product
 * prices are read live from the shared delivery-price map. For scroll memory, `restoreScroll`
 * records the view weakly with its key, and its listener writes `scrollY` back through
 * `rememberScroll` on scroll changes and on detach.
 */
/*
 * Runs the delivery-food app inside the in-game phone, keeping all of its state in one singleton:
 * server delivery prices, club status, a one-store cart, the pending order, delivery tracking and
 * the current tab. Navigation goes through page, which calls renderPage, which calls showPage;
 * each page builder draws its content inside shell, which adds the cart bar and the footer tabs.
 * Order history is a JSON array in preferences, trimmed to the newest 30 entries. prepareOrder
 * only holds an order in memory; onResult either writes it through confirmOrder or drops it, then
 * settles the newest open entry in the history.
 */
/*
 * Builds the food-delivery home screen of the in-game phone as a tree of Android views created in
 * code, then hands the scrollable result to shell. home stacks a header, a category row, a promo
 * banner strip, a recent-stores strip and a cuisine strip, using section, hscroll, banner and
 * storeCard as the builders. Taps do not pass arguments to the next screen: they first write the
 * shared storeId or query field and then call page with "store" or "search". normalizeSearch
 * reduces text to an accent-free, lowercase form for comparison.
 */
/*
 * Builds the search screen and the store menu screen of the phone's food delivery app as plain
 * Android view trees, and keeps the state they share in singleton fields. The search screen
 * filters the store list against the typed query and shows each hit as a row. Tapping a row stores
 * its id in storeId and switches to the "store" page. storePage then reads storeId back, lists
 * that store's products with delivery prices, and shows cart quantities from cart only when the
 * cart belongs to the same store (cartStore). Because every field lives in the object, the query
 * and the selected store persist across redraws of these screens.
 */
/*
 * Builds the food-delivery app inside the in-game phone: an order confirmation sheet, the order
 * history list and a drone-delivery info page, all driven by state the phone side pushes in.
 * onClub takes a JSON payload and replaces the 16-entry delivery price table and the list of live
 * hotdog stands. It also updates the club fields and redraws the open tab when that data affects
 * it. Product.price reads the shared deliveryPrices map, so displayed prices switch to the
 * official table once a complete one arrives. Confirming an order reserves payment before calling
 * PhoneBridge and rolls both back on failure, while requestClub throttles state requests.
 */
/*
 * Builds screens of an in-game food delivery phone app: a completed-order count, a per-store star
 * rating list and a store map with GPS routing, plus helpers that drive the world waypoint and a
 * courier blip. Ratings are kept as a JSON object keyed by store name in preferences under
 * "ifood_ratings"; they are read fresh on every use and rewritten on each star tap. The map page
 * gets its view from mapBox, which records it in liveMap so list rows can recenter it. Store
 * coordinates all come from storePos, which merges fixed positions, outlet lists and live hotdog
 * positions.
 */
/*
 * Builds two pages of an in-game phone food app: a tracker for the player's own drone order and a
 * courier screen for taking and finishing delivery jobs. Both pages put their views in a vertical
 * column inside a ScrollView and hand it to shell, which draws it into the given FrameLayout. The
 * pages only read the object's fields and show them; player choices are sent through
 * PhoneBridge.phoneAction as numbered food actions. The one place that changes state here is
 * giving up a job, which clears job on the spot.
 */
/*
 * Runs the phone's food-delivery app. `onDelivery` takes server events by action name and updates
 * shared singleton state on the UI thread: tracking, the courier job, offers and the cart. When
 * the app is in front, it then redraws the current tab through `page`. On the customer side,
 * status events replace `track`, move the big-map blip and relabel the last order through
 * `settleLast`. On the courier side, offer, taken and job events keep `offers` and `job` current
 * and set GPS routes and map markers. The cart maps item ids to quantities for a single owning
 * store, and prices are resolved through `products()`.
 */
/*
 * Builds the food app's cart screen and stores a short history of placed orders. cartPage reads
 * the shared cart map (item id to quantity) and cartStore, then draws the header, the cart's
 * store, one quantity stepper per item, the price summary and the pay button. Each stepper or
 * clear tap changes the cart and calls page("cart"), which redraws the whole screen. Paying needs
 * loaded prices and a bank balance read no more than 30 seconds earlier. The cart is emptied only
 * after PhoneBridge accepts the order; if the send fails, the payment is cancelled.
 * addOrderSummary appends one order record and keeps only the newest 30.
 */
/*
 * Builds the profile page of the in-game food delivery phone app and hands it to shell for
 * display. profile stacks a header with the account's initial and name, a payments card, and a
 * list of tappable rows into one vertical column inside a ScrollView. Rows open other pages or
 * phone apps and show unread counts as badges. Product prices read the shared deliveryPrices map
 * on every access. clubOrders and clubKnown are the object-wide state this page reads.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the cart, prices and tab survive closing and reopening the app until
 * resetAccount clears them.
 */
/**
 * Being an object, its fields live for the whole process, so storeId and query keep their last
 * values between calls to home.
 */
/**
 * A singleton, so the club state, price table, hotdog stands and current store survive between
 * page renders and are shared by every page built here.
 */
/**
 * As a Kotlin object, its fields last for the whole process and are shared by every page build, so
 * each build shows whatever values they hold at that moment.
 */
/**
 * App iFood: sacola e pedidos, rastreio da entrega e corridas de entregador.
 */
object HypePhoneFood {
    /**
     * Price is looked up on every read, so filling `deliveryPrices` reprices existing products
     * without rebuilding them; for example, item 1 with counter price 25 and no map entry shows
     * 100.
     */
    class Product(
        val name: String,
        val desc: String,
        private val counterPrice: Int,
        val item: Int,
        val icon: String
    ) {
        // Sem preço de entrega conhecido: quatro vezes o preço de balcão.
        val price: Int
            get() = deliveryPrices[item] ?: counterPrice * 4
    }

    private data class Outlet(val id: Int, val place: String, val x: Float, val y: Float)

    class Store(
        val id: Int, val name: String, val category: String, val color: Int, val eta: String, val fee: String,
        val rating: String, val open: Boolean, val products: List<Product>,
    )

    /**
     * Counts total units, since `cartCount` sums quantities rather than distinct items;
     * `addToCart` also caps each item separately at 10.
     */
    private const val MAX_CART = 20     // máximo de itens por pedido

    /**
     * Colours are packed ARGB ints, written as negative literals because the alpha byte sets the
     * sign bit.
     */
    private const val BG = -0x1
    private const val TEXT = -0xc1c1c2
    private const val DIM = -0x8e8e8f
    private const val LINE = -0x141415
    private const val SOFT = -0xa0a0b
    private const val RED = -0x15e2d4

    private const val PURPLE = -0x84c01c

    /**
     * Keyed by `Product.item`; while an id has no entry here, that product falls back to its
     * counter-price multiple.
     */
    // Preço de entrega vindo do servidor (item -> preço). Até chegar,
    // usa-se um multiplicador sobre o preço do balcão.
    /**
     * Keyed by item number 1 to 16; replaced only by a complete table in onClub.
     */
    private val deliveryPrices = HashMap<Int, Int>()
    /**
     * Until this is true, walletReady refuses every payment, and renderPage keeps requesting club
     * state when the store or cart page is shown.
     */
    private var pricesReady = false
    /**
     * Set back to null by `fdDone` and `fdCancel`.
     */
    private var job: JSONObject? = null     // a minha corrida ativa (fdJob)
    /**
     * Replaced whole on each status event; null means no tracking has arrived yet, which
     * `fdStatus` uses to detect the first update.
     */
    private var track: JSONObject? = null   // última atualização de rastreio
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
    /**
     * Elapsed-realtime timestamp of the last accepted state request; 0 means none has been sent
     * yet.
     */
    private var stateRequestedAt = 0L

    private var clubKnown = false
    private var clubActive = false
    private var clubDays = 0
    /**
     * Shown on the rewards page as the number of completed orders.
     */
    private var clubOrders = 0
    private var clubTrialUsed = false
    private var clubEvery = 6
    private var clubPrice = 15

    /** Fim previsto da entrega por drone, no relógio local (elapsedRealtime). */
    private var droneDeadline = 0L
    private var courierOn = false
    /**
     * Replaced by mapBox every time a map is built; map list rows recenter through it, so a row
     * tap does nothing while it is still null.
     */
    private var liveMap: HypeMapView? = null     // mapa ao vivo das abas track e courier

    /**
     * Store chosen by the last tap on a store card or the market banner; it is written just before
     * page("store") is called.
     */
    private var storeId = 0
    /**
     * Embedded in several page keys, so changing it makes showPage build new home, orders, store,
     * map and cart pages instead of reusing cached ones.
     */
    private var storefrontRevision = 0
    /**
     * Id of the store whose items fill the cart, where 0 means none; every path that empties the
     * cart sets it back to 0.
     */
    private var cartStore = 0
    private var cartBarFor = 0

    /**
     * Each outlet becomes its own `Store` in the `stores` getter, so these ids must stay distinct
     * from base stores 1–5 and pizza outlets 27–34.
     */
    private val marketOutlets = listOf(
        Outlet(6, "Centro LS", 1352.4f, -1759.3f),
        Outlet(7, "Ganton", 2363.5f, -1722.7f),
        Outlet(8, "Mulholland", 1318.3f, -893.0f),
        Outlet(9, "Verona", 937.7f, -1679.6f),
        Outlet(10, "Marina", 606.3f, -1513.3f),
        Outlet(11, "Market", 1028.5f, -1350.2f),
        Outlet(12, "Porto LS", 1930.9f, -2121.8f),
        Outlet(13, "Roca Escalante", 1989.5f, 2101.7f),
        Outlet(14, "Old Venturas", 919.1f, 1976.2f),
        Outlet(15, "Prickle Pine", 2000.6f, 2419.6f),
        Outlet(16, "Pilgrim", 2650.0f, 1292.9f),
        Outlet(17, "Doherty", -2392.2f, -12.3f),
        Outlet(18, "Queens", -1664.4f, 442.7f),
        Outlet(19, "Ocean Flats", -2247.1f, 534.6f),
        Outlet(20, "Juniper Hill", -1672.0f, 1313.8f),
        Outlet(21, "Calton Heights", -1975.6f, 884.9f),
        Outlet(25, "San Fierro", -2442.6f, 754.6f),
        Outlet(26, "Las Venturas", 2194.8977f, 1990.9819f)
    )
    /**
     * Starts empty, so until it is assigned the catalog lists no hot-dog stores.
     */
    private var liveHotdogStores: List<Store> = emptyList()
    /**
     * Merged last into storePos, so an id present here overrides a fixed or outlet position with
     * the same id.
     */
    private var liveHotdogPositions: Map<Int, Pair<Float, Float>> = emptyMap()

    private val pizzaOutlets = listOf(
        Outlet(27, "Palomino Creek", 2333.43f, 75.0488f),
        Outlet(28, "Blueberry", 203.334f, -202.532f),
        Outlet(29, "San Fierro · Centro", -1808.69f, 945.863f),
        Outlet(30, "San Fierro · Porto", -1721.13f, 1359.01f),
        Outlet(31, "Las Venturas · Leste", 2638.58f, 1849.97f),
        Outlet(32, "Las Venturas · Norte", 2756.01f, 2477.05f),
        Outlet(33, "Las Venturas · Centro", 2351.89f, 2532.19f),
        Outlet(34, "Las Venturas · Oeste", 2083.49f, 2224.2f)
    )

    /**
     * Order matters: the `stores` getter takes pizza outlet menus from index 4 and market outlet
     * menus from index 1, so reordering this list changes those menus.
     */
    private val baseStores = listOf(
        Store(1, "Burger Shot", "Lanches", -0xd5700, "2–5 min | VIP 30–60 s", "Grátis", "4,8", true, listOf(
            Product("Hambúrguer", "Pão, carne, queijo e salada.", 25, 1, "inventory/icons/burger.png"),
            Product("Burger Bacon", "Carne, queijo e muito bacon.", 32, 3, "inventory/icons/burger.png"),
            Product("Batata frita", "Porção média, crocante.", 14, 4, "inventory/icons/batata.png"),
            Product("Refrigerante", "Lata 350 ml gelada.", 9, 5, "inventory/icons/cola.png")
        )),
        Store(2, "Mercado 24/7", "Mercado", -0xe470a6, "2–5 min | VIP 30–60 s", "Grátis", "4,6", true, listOf(
            Product("Água mineral", "Garrafa 500 ml gelada.", 8, 2, "inventory/icons/water.png"),
            Product("Sanduíche", "Pão de forma, presunto e queijo.", 18, 6, "inventory/icons/subway.png"),
            Product("Refrigerante", "Lata 350 ml.", 8, 7, "inventory/icons/cola.png")
        )),
        Store(3, "Cluckin' Bell", "Lanches", -0x3fc6d5, "2–5 min | VIP 30–60 s", "Grátis", "4,5", true, listOf(
            Product("Sanduíche de frango", "Frango empanado, alface e maionese.", 20, 8, "inventory/icons/subway.png"),
            Product("Batata frita", "Porção média.", 13, 9, "inventory/icons/batata.png"),
            Product("Refrigerante", "Lata 350 ml.", 9, 10, "inventory/icons/cola.png")
        )),
        Store(4, "The Well Stacked Pizza Co.", "Pizza", -0xd3c1b0, "2–5 min | VIP 30–60 s", "Grátis", "4,7", true, listOf(
            Product("Pizza", "Muçarela, 8 fatias.", 35, 11, "inventory/icons/pizza.png"),
            Product("Refrigerante", "Lata 350 ml.", 9, 12, "inventory/icons/cola.png")
        )),
        Store(5, "The Well Stacked Pizza Co. · Montgomery", "Pizza", -0x71bb53, "2–5 min | VIP 30–60 s", "Grátis", "4,4", true, listOf(
            Product("Pizza grande", "Calabresa, 12 fatias.", 40, 13, "inventory/icons/pizza.png"),
            Product("Água mineral", "Garrafa 500 ml.", 7, 14, "inventory/icons/water.png")
        ))
    )

    /**
     * These products are not attached to any store here but are still searched by `productName`.
     */
    private val hotdogProducts = listOf(
        p(15, "Cachorro-quente", "Pão, salsicha, molho e acompanhamentos.", 22, "salsichao"),
        p(16, "Refrigerante", "Lata gelada.", 8, "cola")
    )

    internal val scrollPositions = HashMap<String, Int>()
    internal var activeScroll: WeakReference<ScrollView>? = null
    internal var activeScrollKey = ""
    /**
     * Records the tab the store was opened from, unless that was store or cart, so the store page
     * key and its way back point to the original tab.
     */
    private var storeBackTab = "home"
    /**
     * Also decides which footer item is highlighted and whether shell shows the cart bar.
     */
    private var tab = "home"   // home | search | orders | profile | store | map | cart | club | track | courier | ratings | rewards
    /**
     * Search text set by category, cuisine, banner and "see more" taps; an empty string is written
     * when the tap carries no filter.
     */
    internal var query = ""

    /**
     * Between this map's keys and `realPhoneStorePhotos`, every store id defined in this object
     * appears exactly once (4 and 6–21 here; the rest in the set).
     */
    // Loja -> foto em hype_f1/places/real/<n>.webp.
    private val placePhotoIds: Map<Int, Int> = mapOf(
        4 to 32, 6 to 5, 7 to 12, 8 to 14, 9 to 15, 10 to 13, 11 to 16, 12 to 17, 13 to 20,
        14 to 21, 15 to 19, 16 to 18, 17 to 26, 18 to 22, 19 to 24, 20 to 25, 21 to 23
    )
    // Lojas com foto própria em hype_food/places/real/store_<id>.webp.
    private val realPhoneStorePhotos: Set<Int> = setOf(1, 2, 3, 5, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34)

    /**
     * Holds at most one offer per job id; cleared when courier mode turns off or when a taken
     * event carries no job.
     */
    private val offers = ArrayList<JSONObject>()  // corridas disponíveis (fdOffer)
    // carrinho: item -> qtd (loja dona do carrinho: trocar de loja limpa)
    /**
     * `LinkedHashMap` keeps entries in insertion order, so iteration follows the order in which
     * keys were first added.
     */
    private val cart = LinkedHashMap<Int, Int>()

    /**
     * Takes the id first and passes it through as `Product.item`, and expands a short image name
     * such as "cola" to "inventory/icons/cola.png".
     */
    private fun p(id: Int, name: String, desc: String, price: Int, img: String): Product =
        Product(name, desc, price, id, "inventory/icons/$img.png")

    /**
     * New `Store` objects are allocated on each access; the order is base, pizza, hot-dog, then
     * market, and lookups using `firstOrNull` return the earliest match in that order.
     */
    private val stores: List<Store>
        get() {
            val base = baseStores
            val pizzas = pizzaOutlets.map {
                Store(
                    it.id, "The Well Stacked Pizza Co. · ${it.place}",
                    "Pizza", -0x71bb53, "2–5 min | VIP 30–60 s", "Grátis", "4,4", true,
                    baseStores[4].products
                )
            }
            val mercados = marketOutlets.map {
                Store(
                    it.id, "Mercado 24/7 · ${it.place}",
                    "Mercado", -0xe470a6, "2–5 min | VIP 30–60 s", "Grátis", "4,6", true,
                    baseStores[1].products
                )
            }
            return base + pizzas + liveHotdogStores + mercados
        }

    /**
     * Item ids repeat across stores because outlets share menus, so the first match wins; for
     * example, id 2 gives "Água mineral" from the base 24/7 market, and an id not found anywhere
     * gives "Pedido".
     */
    private fun productName(id: Int): String =
        (stores.flatMap { it.products } + hotdogProducts).firstOrNull { it.item == id }?.name ?: "Pedido"

    // Usa o ícone do produto; se o asset falhar, mostra uma sacola.
    private fun productImage(a: Activity, pr: Product, size: Int): View =
        runCatching {
            // `use` closes the asset stream once decoding finishes; an exception from opening or
            // decoding falls through to `getOrElse`.
            a.assets.open(pr.icon).use { stream ->
                ImageView(a).apply {
                    setImageBitmap(BitmapFactory.decodeStream(stream))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
            }
        }.getOrElse { icon(a, "bag", size, RED) }

    /**
     * Saves only when the weak reference still holds a view and a key has been set, so a collected
     * view or an empty key leaves the stored offsets unchanged.
     */
    private fun rememberScroll() {
        val view = activeScroll?.get()
        if (view != null && activeScrollKey.isNotEmpty()) {
            scrollPositions[activeScrollKey] = view.scrollY
        }
    }

    /**
     * A key never saved restores to 0. The view and key become the current target for
     * `rememberScroll` before any scrolling happens.
     */
    private fun restoreScroll(view: ScrollView, key: String) {
        val y = scrollPositions[key] ?: 0
        activeScroll = WeakReference(view)
        activeScrollKey = key
        view.isFocusableInTouchMode = true
        view.addOnAttachStateChangeListener(RestoreScrollListener(view, key))
        // Posted so the scroll runs after the view has been laid out; the attached check skips it
        // if the view has already been removed.
        view.post {
            if (view.isAttachedToWindow) view.scrollTo(0, y)
        }
    }

    /**
     * Each account id gets its own private preferences file, so values never mix between accounts.
     */
    private fun prefs(activity: Activity): SharedPreferences =
        activity.getSharedPreferences("hype_phone_${HypePhone.accountId}", Context.MODE_PRIVATE)

    private fun dp(value: Float): Int = HypePhone.dpx(value)
    private fun sw(): Int = HypePhone.sw
    /**
     * Scales with screen width; for example, a width of 1080 gives 49 after integer division.
     */
    private fun pad(): Int = sw() / 22
    private fun money(v: Int): String = HypePhoneApps.money(v)

    private fun t(a: Activity, s: String, size: Float, color: Int = TEXT, bold: Boolean = false): TextView {
        val view = TextView(a)
        view.text = s
        view.textSize = size
        view.setTextColor(color)
        if (bold) view.typeface = Typeface.DEFAULT_BOLD
        return view
    }

    private fun icon(
        a: Activity,
        kind: String,
        size: Int,
        color: Int = TEXT,
        click: (() -> Unit)? = null
    ): HypePhoneIcons.Icon = HypePhoneIcons.make(a, kind, size, color, click)

    private fun circleIcon(
        a: Activity,
        kind: String,
        size: Int,
        bg: Int,
        fg: Int,
        iconFrac: Float = 0.5f
    ): FrameLayout {
        val layout = FrameLayout(a)
        layout.background = HypePhone.rbg(bg, 999f)
        // With size 100 and the default fraction 0.5, the icon is 50 by 50, centred in the layout.
        val iconSize = (size * iconFrac).toInt()
        layout.addView(icon(a, kind, iconSize, fg), FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
        return layout
    }

    private class RestoreScrollListener(
        private val scroll: ScrollView,
        private val key: String
    ) : View.OnAttachStateChangeListener {
        /**
         * Ensures the scroll-change listener is registered at most once while the view is
         * attached; it is removed on detach and added again on the next attach.
         */
        private var active = true
        private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            if (scroll.isAttachedToWindow) rememberScroll()
        }

        override fun onViewAttachedToWindow(v: View) {
            if (!active) return
            active = false
            // The tree observer reports scrolls from any view in the tree, so each one saves this
            // view's offset while it remains attached.
            scroll.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }

        /**
         * Saves on every detach, so the offset is stored even if no scroll event arrived
         * beforehand.
         */
        override fun onViewDetachedFromWindow(v: View) {
            rememberScroll()
            if (!active) {
                scroll.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                active = true
            }
        }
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
    private fun saveOrders(a: Activity, arr: JSONArray) { prefs(a).edit().putString("ifood_orders", arr.toString()).apply(); HypePhone.invalidatePageCache("app:ifood:orders") }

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
     * Ids above 100,000 map to hot-dog photos by offset, so 100,007 becomes hotdog_7. Store 4
     * uses place photo 32. Any other id yields an empty key, which storePhoto leaves as plain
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
        arr.put(JSONObject().put("store", st.name).put("item", pr.name).put("price", pr.price)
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
    internal fun page(kind: String) = renderPage(kind, true, kind == tab) // the page on screen is rebuilt (server pushes redraw it); others come from the cache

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
            "search" -> HypePhone.openPageFresh(::search)
            "orders" -> showPage(kind, fresh, "ifood:orders:$storefrontRevision", ::ordersPage)
            "profile" -> showPage(kind, fresh, "ifood:profile", ::profile)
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

    /**
     * The title gets layout weight 1, so it takes the free width and pushes the red "Ver mais"
     * link to the right edge. The link is added only when more is non-null; the "Culinárias"
     * header has no link.
     */
    private fun section(a: Activity, title: String, more: (() -> Unit)? = null): LinearLayout {
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(14f), pad(), dp(8f)) }
        row.addView(t(a, title, 15f, 0xFF000000.toInt(), bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (more != null) row.addView(t(a, "Ver mais", 11f, 0xFFEA1D2C.toInt()).also { it.setOnClickListener { more() } })
        return row
    }

    /**
     * Spaces items by setting a right margin on each one except the last. With three items and the
     * default gap of 10dp, the first two get 10dp and the last gets 0. Only views that already
     * carry MarginLayoutParams get the gap; views with no layoutParams are added as they are.
     */
    private fun hscroll(a: Activity, items: List<View>, gap: Int = dp(10f)): HorizontalScrollView {
        val scroll = HorizontalScrollView(a); scroll.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(pad(), 0, pad(), 0) }
        items.forEachIndexed { i, v ->
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin = if (i == items.lastIndex) 0 else gap
            row.addView(v)
        }
        scroll.addView(row); return scroll
    }

    /**
     * Uses the device's local hour. Hours 0 to 11 give "Bom dia", 12 to 17 "Boa tarde" and 18 to
     * 23 "Boa noite"; at 12:00 the result is "Boa tarde".
     */
    private fun greeting(): String {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when { h < 12 -> "Bom dia"; h < 18 -> "Boa tarde"; else -> "Boa noite" }
    }

    // ============ HOME ============
    fun home(a: Activity, scr: FrameLayout) {
        // Everything is added to root first; root goes into this ScrollView and shell receives it
        // only at the very end of the method.
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // --- Header: saudacao + endereco + atalhos de mapa/clube + notificacoes
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(4f)) }
        val addr = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Underscores in the account name become spaces, so "Ana_Souza" shows as "Ana Souza". An
        // empty name falls back to "jogador".
        addr.addView(t(a, "${greeting()}, ${HypePhone.accountName.replace('_', ' ').ifEmpty { "jogador" }}", 10.5f, 0xFF717171.toInt()))
        val addrRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        addrRow.addView(t(a, "Seu ponto de entrega", 14f, 0xFF000000.toInt(), bold = true))
        // The cast assumes icon returns a view whose layoutParams are already
        // LinearLayout.LayoutParams; any other type throws ClassCastException here.
        addrRow.addView(icon(a, "down", dp(14f), 0xFF000000.toInt()).apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(4f) })
        addr.addView(addrRow)
        top.addView(addr, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // pino de mapa -> pagina de mapa
        top.addView(icon(a, "map", dp(20f), 0xFFEA1D2C.toInt()) { page("map") }.apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(14f) })
        // gema -> pagina do clube
        top.addView(icon(a, "diamond", dp(20f), 0xFF7B3FE4.toInt()) { page("club") })
        // caixa do sino
        val bell = FrameLayout(a).apply { background = HypePhone.rbg(0xFFF5F5F5.toInt(), 999f); addView(icon(a, "bell", dp(18f), 0xFF000000.toInt()), FrameLayout.LayoutParams(dp(18f), dp(18f), Gravity.CENTER)) }
        // The count is read once, while the screen is built, so the badge stays the same until
        // home runs again.
        val unread = HypePhoneNotify.unread()
        // The red 14dp counter sits at the top-end corner of the bell and is added only when the
        // count is above zero.
        if (unread > 0) bell.addView(t(a, unread.toString(), 8f, 0xFFFFFFFF.toInt(), bold = true).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f) }, FrameLayout.LayoutParams(dp(14f), dp(14f), Gravity.TOP or Gravity.END))
        bell.setOnClickListener { HypePhone.notifications() }
        top.addView(bell, LinearLayout.LayoutParams(dp(34f), dp(34f)).apply { leftMargin = dp(10f) })
        root.addView(top)

        // --- Categorias (atalhos rapidos)
        val cats = listOf(Triple("Lanches", "burger", 0xFFF2A900.toInt()), Triple("Mercados", "basket", 0xFFEA1D2C.toInt()), Triple("Pizza", "plate", 0xFFEA1D2C.toInt()), Triple("Bebidas", "cup", 0xFF16A085.toInt()))
        // The category row holds four cells, each with weight 1, so every cell gets a quarter of
        // the width.
        val catRow = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(), dp(8f), pad(), 0) }
        val catGrid = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        cats.forEach { (name, ico, color) ->
            val cell = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            cell.addView(FrameLayout(a).apply { background = HypePhone.rbg(0xFFF5F5F5.toInt(), 10f); addView(icon(a, ico, dp(24f), color), FrameLayout.LayoutParams(dp(24f), dp(24f), Gravity.CENTER)); if (name == "Promoções") { addView(t(a, "Novo", 7f, 0xFFFFFFFF.toInt(), bold = true).apply { background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f); setPadding(dp(5f), dp(1f), dp(5f), dp(1f)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(3f) }) } }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
            cell.addView(t(a, name, 8.5f, 0xFF3E3E3E.toInt()).apply { gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(3f), 0, 0) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            cell.setOnClickListener {
                when (name) {
                    "Lanches", "Gourmet", "Restaurantes" -> { query = "Lanches"; page("search") }
                    "Pizza" -> { query = "Pizza"; page("search") }
                    "Mercados", "Bebidas" -> { query = "Mercado"; page("search") }
                    "Ver mais" -> { query = ""; page("search") }
                    else -> HypePhone.appToast("${name}: nenhuma loja aberta agora")
                }
            }
            // Width 0 with weight 1 splits the row evenly whatever the label length.
            catGrid.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { bottomMargin = dp(8f) })
        }
        catRow.addView(catGrid); root.addView(catRow)

        // --- Faixa de promocoes com imagem
        root.addView(hscroll(a, listOf(
            banner(a, 0xFFEA1D2C.toInt(), "Melhores da região em Lanches", "Acima de 4,8 estrelas") { query = "Lanches"; page("search") },
            banner(a, 0xFF0F4C4C.toInt(), "Sede? Mercado 24/7", "Água gelada por ${money(8)}") { storeId = 2; page("store") },
            banner(a, 0xFF6C2BD9.toInt(), "Cupom de boas-vindas", "Entrega grátis na primeira loja") { HypePhone.appToast("Cupom aplicado automaticamente") }
        )))

        // --- Ultimas lojas
        root.addView(section(a, "Últimas lojas") { query = ""; page("search") })
        // One card per entry in stores, in list order, inside a horizontal strip.
        root.addView(hscroll(a, stores.map { storeCard(a, it) }))

        // --- Culinarias
        root.addView(section(a, "Culinárias"))
        val cuis = listOf(Triple("Lanches", "burger", 0xFFF2A900.toInt()), Triple("Mercado", "basket", 0xFF1B8F5A.toInt()), Triple("Pizza", "plate", 0xFFC0392B.toInt()), Triple("Bebidas", "cup", 0xFF16A085.toInt()), Triple("Doces", "gift", 0xFFE84393.toInt()), Triple("Saudável", "plate", 0xFF27AE60.toInt()))
        // Each cell fixes its own width of 62dp, which also gives it the margin params hscroll
        // needs to apply the gap.
        root.addView(hscroll(a, cuis.map { (name, ico, color) ->
            LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(circleIcon(a, ico, dp(54f), 0xFFF5F5F5.toInt(), color), LinearLayout.LayoutParams(dp(54f), dp(54f)))
                addView(t(a, name, 9f, 0xFF3E3E3E.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, dp(4f), 0, 0) })
                // The cuisine label itself becomes the query, so the "Mercado" cuisine searches
                // for "Mercado", the same text the Mercados and Bebidas categories write.
                setOnClickListener { query = name; page("search") }
                layoutParams = LinearLayout.LayoutParams(dp(62f), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }))

        root.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))  // respiro final
        scroll.addView(root); shell(a, scr, scroll)
    }

    /**
     * Stacks three full-size layers, and the order of the addView calls sets which one is drawn on
     * top: photo, dark overlay, then text.
     */
    private fun banner(a: Activity, color: Int, title: String, sub: String, click: () -> Unit): View {
        // clipToOutline makes the child photo follow the rounded corners of the background.
        val box = FrameLayout(a).apply { background = HypePhone.rbg(color, dp(12f).toFloat()); clipToOutline = true }
        // foto de fundo escolhida pelo titulo
        val photo = when {
            "Mercado" in title || "cuidado" in title -> storePhotoKey(baseStores[1])
            "Cupom" in title -> "pizzeria"
            else -> storePhotoKey(baseStores[0])
        }
        box.addView(storePhoto(a, photo), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))  // cobre tudo
        box.addView(View(a).apply { setBackgroundColor(0x88000000.toInt()) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))  // escurece pro texto
        box.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
            addView(t(a, title, 13f, 0xFFFFFFFF.toInt(), bold = true))
            addView(t(a, sub, 10f, 0xFFFFFFFF.toInt()).apply { setPadding(0, dp(4f), 0, 0) })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        box.setOnClickListener { click() }
        // Width is 62% of sw() and height 84dp, so on a width of 1000px each banner is 620px wide.
        box.layoutParams = LinearLayout.LayoutParams((sw() * 0.62f).toInt(), dp(84f))
        return box
    }

    // mistura linear de duas cores, canal a canal (f = 0 -> from, f = 1 -> to)
    private fun blend(from: Int, to: Int, f: Float): Int {
        val inv = 1 - f
        return Color.rgb((Color.red(from) * inv + Color.red(to) * f).toInt(), (Color.green(from) * inv + Color.green(to) * f).toInt(), (Color.blue(from) * inv + Color.blue(to) * f).toInt())
    }

    // cartao de loja com foto, selo e nome
    private fun storeCard(a: Activity, st: Store): View {
        val card = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; background = HypePhone.rbg(0xFFF5F5F5.toInt(), 10f); setPadding(dp(8f), dp(10f), dp(8f), dp(8f)) }
        // foto da loja
        val photo = FrameLayout(a).apply { background = HypePhone.rbg(0xFFFFFFFF.toInt(), dp(7f).toFloat()); clipToOutline = true }
        photo.addView(storePhoto(a, storePhotoKey(st)), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        card.addView(photo, LinearLayout.LayoutParams(dp(80f), dp(52f)))
        // selo de promo/status
        val badge = t(a, when { !st.open -> "Fechado"; st.fee == "Grátis" -> "Grátis"; else -> "R$ 5 off" }, 8f, if (st.open) 0xFF1B8F5A.toInt() else 0xFF717171.toInt(), bold = true)
        badge.background = HypePhone.rbg(if (st.open) 0xFFDDF5E6.toInt() else 0xFFEBEBEB.toInt(), 999f)
        badge.setPadding(dp(6f), dp(1f), dp(6f), dp(1f))
        card.addView(badge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6f) })
        card.addView(t(a, st.name, 10.5f, 0xFF000000.toInt(), bold = true).apply { gravity = Gravity.CENTER; maxLines = 2; setPadding(0, dp(4f), 0, 0) })
        // storeId is written before page("store"), so the store page sees the tapped store's id.
        card.setOnClickListener { storeId = st.id; page("store") }
        // The card sets its own fixed 96dp width, which hscroll then uses to add the gap.
        card.layoutParams = LinearLayout.LayoutParams(dp(96f), ViewGroup.LayoutParams.WRAP_CONTENT)
        return card
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes; "  Saudável " becomes "saudavel". Locale.ROOT keeps lowercasing the same on every
     * device language.
     */
    private fun normalizeSearch(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        // remove os acentos (marcas combinantes) antes de comparar
        return Regex("\\p{M}+").replace(decomposed, "").trim().lowercase(Locale.ROOT)
    }

    // ── search: search results ─────────────────────────────────────────────

    /**
     * The query passed in is already normalized by render. Plural shortcuts "mercados" and
     * "bebidas" are folded to their singular before matching.
     */
    private fun matchesSearch(st: Store, q: String): Boolean {
        val term = if (q == "mercados") "mercado" else if (q == "bebidas") "bebida" else q
        // For drinks, matching ignores names and checks product icons instead. For example, an
        // icon path ".../cola.png" reduces to "cola", which is in the set, so the store matches.
        if (term == "bebida") {
            return st.products.any { (it.icon.substringAfterLast('/').substringBeforeLast('.')) in
                setOf("water", "cola", "juice", "beer", "coffee") }
        }
        // A match on the store's name or category is enough. Only when neither matches are the
        // product names checked.
        if (normalizeSearch(st.name).contains(term) || normalizeSearch(st.category).contains(term)) return true
        return st.products.any { normalizeSearch(it.name).contains(term) }
    }

    /**
     * Builds the search page and mounts it on scr through shell. The results list is redrawn in
     * place by the local render function, and the search box itself is never rebuilt.
     */
    internal fun search(a: Activity, scr: FrameLayout) {
        val scroll = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // Search field
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(0xFFF5F5F5.toInt(), 999f)
            setPadding(dp(12f), dp(2f), dp(12f), dp(2f))
        }
        box.addView(icon(a, "search", dp(16f), 0xFF000000.toInt()))
        val input = HypeEditText(a).apply {
            hint = "Mercado perto de mim"
            setHintTextColor(0xFF717171.toInt())
            setTextColor(0xFF000000.toInt())
            textSize = 12.5f
            background = null
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            // Restores the previous query. This runs before the text watcher is attached, so it
            // does not trigger a render by itself.
            setText(query)
            setPadding(dp(8f), dp(8f), 0, dp(8f))
        }
        // Width 0 with weight 1 lets the input fill whatever space the icon leaves.
        box.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), dp(10f), pad(), dp(6f))
        })

        val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Clears the results and rebuilds them from the current query. An empty normalized query
        // shows the shortcut sections, and anything else shows the matching stores.
        fun render() = renderSearch(results, a, input)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // A null Editable is treated as an empty query, which brings back the shortcut
            // sections.
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; render() }
        })
        // First draw. Later draws come only from the watcher.
        render()
        col.addView(results)

        scroll.addView(col); shell(a, scr, scroll)
    }

    internal fun renderSearch(results: LinearLayout, a: Activity, input: HypeEditText) {
        results.removeAllViews()
        val q = normalizeSearch(query)
        if (q.isEmpty()) {
            // Convenience / culinary shortcuts
            results.addView(section(a, "Conveniência"))
            results.addView(searchCircleRow(a, input, listOf(
                Triple("Lanches", "burger", 0xFFF2A900.toInt()),
                Triple("Mercados", "basket", 0xFFEA1D2C.toInt()),
                Triple("Pizza", "plate", 0xFFEA1D2C.toInt()),
                Triple("Bebidas", "cup", 0xFF16A085.toInt()),
            )))

            results.addView(section(a, "Culinárias"))
            results.addView(searchCircleRow(a, input, listOf(
                Triple("Lanches", "burger", 0xFFF2A900.toInt()),
                Triple("Pizza", "plate", 0xFFC0392B.toInt()),
                Triple("Doces", "gift", 0xFFE84393.toInt()),
                Triple("Saudável", "plate", 0xFF27AE60.toInt()),
                Triple("Mercado", "basket", 0xFF1B8F5A.toInt()),
            )))

            results.addView(section(a, "Sugestões para você"))
            results.addView(hscroll(a, listOf(
                banner(a, 0xFFEA1D2C.toInt(), "Melhores da região em Lanches", "Acima de 4,8 estrelas") { query = "Lanches"; input.setText(query) },
                banner(a, 0xFF0F4C4C.toInt(), "Seu cuidado diário", "Água, lanches e mais") { query = "Mercado"; input.setText(query) },
            )))
        } else {
            // Keeps the order of stores. An empty result still gets a header naming the query.
            val matched = stores.filter { matchesSearch(it, q) }
            results.addView(section(a, if (matched.isEmpty()) "Nenhuma loja para \"$q\"" else "Lojas"))
            matched.forEach { results.addView(storeRow(a, it)) }
        }
    }

    /**
     * Each shortcut is a 60dp-wide column with a 50dp circle icon over a one-line label. Tapping
     * it writes the label into the input, and the watcher then runs the search.
     */
    private fun searchCircleRow(a: Activity, input: HypeEditText, items: List<Triple<String, String, Int>>): View = hscroll(a, items.map { (label, key, bg) ->
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(circleIcon(a, key, dp(50f), 0xFFF5F5F5.toInt(), bg),
                LinearLayout.LayoutParams(dp(50f), dp(50f)))
            addView(t(a, label, 8.5f, 0xFF3E3E3E.toInt()).apply {
                gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(4f), 0, 0)
            })
            setOnClickListener { query = label; input.setText(label) }
            layoutParams = LinearLayout.LayoutParams(dp(60f), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }, gap = dp(6f))

    /**
     * One tappable store line: photo, name, rating, category, ETA, and the delivery fee or a
     * closed notice.
     */
    private fun storeRow(a: Activity, st: Store): View {
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(8f), pad(), dp(8f))
        }
        // Store photo
        val photo = storePhoto(a, storePhotoKey(st)).apply {
            background = HypePhone.rbg(0xFFF5F5F5.toInt(), dp(7f).toFloat()); clipToOutline = true
        }
        row.addView(photo, LinearLayout.LayoutParams(dp(58f), dp(46f)))
        val text = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
        }
        text.addView(t(a, st.name, 12.5f, 0xFF000000.toInt(), bold = true))
        val line = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        line.addView(icon(a, "star", dp(10f), 0xFFF2A900.toInt()))
        line.addView(t(a, " ${st.rating} • ${st.category} • ${st.eta}", 9.5f, 0xFF717171.toInt()))
        text.addView(line)
        // The fee line turns green only when the store is open and its fee text is exactly
        // "Grátis". Otherwise it is grey.
        text.addView(t(a, if (st.open) "Entrega ${st.fee}" else "Fechado", 9.5f, if (st.open && st.fee == "Grátis") 0xFF1B8F5A.toInt() else 0xFF717171.toInt()))
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
        // Hands the selected id to storePage through the shared storeId field before switching
        // pages.
        row.setOnClickListener { storeId = st.id; page("store") }
        return row
    }

    // ── store: store menu ─────────────────────────────────────────────
    internal fun storePage(a: Activity, scr: FrameLayout) {
        // An id that matches no store sends the user back to "home" without building anything.
        val st = stores.firstOrNull { it.id == storeId } ?: run { page("home"); return }
        // Records which store's page is on screen in cartBarFor.
        cartBarFor = st.id
        val scroll = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(subHeader(a, "Cardápio", storeBackTab))

        // Hero banner with the store photo
        val hero = FrameLayout(a).apply {
            // Diagonal gradient from the store colour to that colour blended toward black by 0.45.
            // It is visible wherever the photo does not cover the hero.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(st.color, blend(st.color, 0xFF000000.toInt(), 0.45f)))
        }
        hero.addView(storePhoto(a, storePhotoKey(st)), FrameLayout.LayoutParams(-1, -1))
        // A translucent black layer over the photo, under the heart button.
        hero.addView(View(a).apply { setBackgroundColor(0x22000000.toInt()) }, FrameLayout.LayoutParams(-1, -1))
        // Favorite heart button over the photo
        hero.addView(circleIcon(a, "heart", dp(30f), 0x66000000.toInt(), 0xFFFFFFFF.toInt(), 0.6f).apply {
            // Only shows a toast. No favourite state is stored.
            setOnClickListener { HypePhone.appToast("Loja favoritada") }
        }, FrameLayout.LayoutParams(dp(30f), dp(30f), Gravity.END or Gravity.TOP).apply {
            setMargins(0, dp(10f), pad(), 0)
        })
        col.addView(hero, LinearLayout.LayoutParams(-1, dp(90f)))

        // Store info row (initials circle + name + rating)
        val info = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(8f), pad(), dp(4f))
        }
        info.addView(initials(a, st, dp(46f)),
            LinearLayout.LayoutParams(dp(46f), dp(46f)))
        val infoText = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
        }
        infoText.addView(t(a, st.name, 16f, 0xFF000000.toInt(), bold = true))
        val infoSub = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        infoSub.addView(icon(a, "star", dp(11f), 0xFFF2A900.toInt()))
        infoSub.addView(t(a, " ${st.rating} • ${st.category}", 10f, 0xFF717171.toInt()))
        infoText.addView(infoSub)
        info.addView(infoText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(info)

        // Timing + mode chips row
        val chips = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(4f), pad(), dp(8f))
        }
        chips.addView(icon(a, "clock", dp(12f), 0xFF717171.toInt()))
        chips.addView(t(a, " ${st.eta}   ", 10f, 0xFF717171.toInt()))
        chips.addView(icon(a, "car", dp(12f), 0xFF717171.toInt()))
        // Closed stores show "Fechado" in place of the fee, using the same green rule as the store
        // rows.
        chips.addView(t(a, " ${if (st.open) st.fee else "Fechado"}   ", 10f,
            if (st.open && st.fee == "Grátis") 0xFF1B8F5A.toInt() else 0xFF717171.toInt()))
        chips.addView(icon(a, "bag", dp(12f), 0xFF717171.toInt()))
        chips.addView(t(a, " Retire no drone", 10f, 0xFF717171.toInt()))
        col.addView(chips)

        col.addView(View(a).apply { setBackgroundColor(0xFFF5F5F5.toInt()) },
            LinearLayout.LayoutParams(-1, dp(6f)))
        col.addView(section(a, if (st.open) "Cardápio" else "Loja fechada"))
        // Closed stores still list their products below the notice, and tapping a row still calls
        // addToCart.
        if (!st.open) {
            col.addView(t(a, "Esta loja ainda não faz entregas. Volte mais tarde.", 11f, 0xFF717171.toInt()).apply {
                setPadding(pad(), 0, pad(), dp(16f))
            })
        }
        st.products.forEach { pr ->
            // List row: info left, image card right with a + button overlay
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(pad(), dp(10f), pad(), dp(10f))
            }
            val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            info.addView(t(a, pr.name, 13f, 0xFF000000.toInt(), bold = true))
            info.addView(t(a, pr.desc, 10f, 0xFF717171.toInt()).apply {
                maxLines = 2; setPadding(0, dp(2f), 0, dp(4f))
            })
            // Uses the derived delivery price. For example, a counter price of 10 with no
            // deliveryPrices entry displays money(40).
            info.addView(t(a, money(pr.price), 12f, 0xFF3E3E3E.toInt(), bold = true))
            row.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val imgWrap = FrameLayout(a).apply {
                background = HypePhone.rbg(0xFFF5F5F5.toInt(), 8f)
            }
            imgWrap.addView(productImage(a, pr, dp(40f)),
                FrameLayout.LayoutParams(dp(44f), dp(44f), Gravity.CENTER))
            imgWrap.addView(circleIcon(a, "plus", dp(22f), 0xFFEA1D2C.toInt(), 0xFFFFFFFF.toInt(), 0.55f),
                FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.BOTTOM or Gravity.END).apply {
                    setMargins(0, 0, dp(4f), dp(4f))
                })
            row.addView(imgWrap, LinearLayout.LayoutParams(dp(64f), dp(64f)))
            // Qty badge if in cart
            val q = cart[pr.item] ?: 0
            // Requiring cartStore to equal this store keeps a quantity left over from another
            // store's cart off this page.
            if (q > 0 && cartStore == st.id) {
                val b = t(a, q.toString(), 10f, 0xFFFFFFFF.toInt(), bold = true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                }
                imgWrap.addView(b, FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.TOP or Gravity.END))
            }
            // The whole row is the tap target, so the plus icon works through the row's listener.
            row.setOnClickListener { addToCart(a, st, pr) }
            col.addView(row)
            // A 1px divider inset by the page padding on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
                LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        col.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))
        // Scroll position is restored per store with the key "store:<id>", after the view is
        // mounted by shell.
        scroll.addView(col); shell(a, scr, scroll); restoreScroll(scroll, "store:${st.id}")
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
                val store = stores.firstOrNull { it.name == storeName }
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
        if (clubActive) col.addView(t(a, "Cancelar assinatura antiga", 13f, 0xFFEA1D2C.toInt(), true).apply { setPadding(pad(), dp(12f), pad(), dp(12f)); setOnClickListener { sendFoodAction(2, 0) } })
        scroll.addView(col); shell(a, scr, scroll)
    }

    /**
     * A missing key falls back to "{}" and any parse failure yields an empty object, so callers
     * never get an exception and every store then reads as unrated.
     */
    private fun ratings(a: Activity): JSONObject = try { JSONObject(prefs(a).getString("ifood_ratings", "{}") ?: "{}") } catch (e: Throwable) { JSONObject() }
    internal fun rewardsPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Seus pedidos", "profile"))
        col.addView(t(a, "$clubOrders pedidos concluídos", 18f, 0xFF000000.toInt(), true).apply { setPadding(pad(), dp(20f), pad(), dp(10f)) })
        col.addView(t(a, "Consulte os pedidos e acompanhe sua entrega pelo aplicativo.", 12f, 0xFF717171.toInt()).apply { setPadding(pad(), 0, pad(), dp(12f)) })
        shell(a, scr, sc)
    }

    internal fun ratingsPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Avaliações", "profile"))
        // Walks orders from last to first and distinct keeps the first occurrence, so the newest
        // store comes first: stores A, B, A at indexes 0 to 2 become [A, B].
        val past = (orders(a).let { o -> (o.length() - 1 downTo 0).mapNotNull { o.optJSONObject(it)?.optString("store") } }).distinct()
        if (past.isEmpty()) col.addView(t(a, "Faça um pedido para avaliar a loja.", 12f, 0xFF717171.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(pad(), dp(30f), pad(), 0)
        }, LinearLayout.LayoutParams(-1, -2))
        val r = ratings(a)
        for (name in past) {
            // A saved store name with no match in stores still gets a row, just without the
            // initials badge.
            val s = stores.firstOrNull { it.name == name }
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(10f)) }
            if (s != null) row.addView(initials(a, s, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
            val nameCol = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0) }
            nameCol.addView(t(a, name, 13f, 0xFF000000.toInt(), true))
            // estrelas
            val stars = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4f), 0, 0) }
            // optInt falls back to 0, so a store never rated shows five grey stars.
            val cur = r.optInt(name, 0)
            for (i in 1..5) {
                // Star i is lit when i is at most cur; with cur 3, stars 1 to 3 are gold and 4 to
                // 5 grey.
                stars.addView(icon(a, "star", dp(24f), if (i <= cur) 0xFFF2A900.toInt() else 0xFFDDDDDD.toInt()) {
                    // Rereads the saved ratings instead of reusing r, so ratings saved after this
                    // page was built are kept when this store's value is written.
                    val rr = ratings(a); rr.put(name, i); prefs(a).edit().putString("ifood_ratings", rr.toString()).apply()
                    HypePhone.appToast("Obrigado por avaliar $name"); page("ratings")
                }.also { (it.layoutParams as LinearLayout.LayoutParams).rightMargin = dp(4f) })
            }
            nameCol.addView(stars)
            nameCol.addView(t(a, if (cur > 0) "Sua nota: $cur de 5" else "Toque nas estrelas para avaliar", 10f, 0xFF717171.toInt()))
            row.addView(nameCol, LinearLayout.LayoutParams(0, -2, 1f))
            col.addView(row)
            // One-pixel divider inset by the page padding on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        shell(a, scr, sc)
    }

    // posições no mundo de cada loja
    private val storePos: Map<Int, Pair<Float, Float>>
        get() = mapOf(1 to (810.6f to -1616.1f), 2 to (1833.0f to -1842.5f), 3 to (928.9f to -1352.9f),
              4 to (2105.3f to -1806.5f), 5 to (1367.27f to 248.388f)) +
            (marketOutlets + pizzaOutlets).associate { it.id to (it.x to it.y) } +
            liveHotdogPositions

    /**
     * Posts f to the main looper's queue, so it runs later even when called from the main thread.
     */
    private fun ui(f: () -> Unit) { Handler(Looper.getMainLooper()).post { f() } }

    /** Marcador de loja: círculo branco com fundo colorido e ícone branco. */
    private fun markerBmp(kind: String, bg: Int): Bitmap {
        // Marker size is 34 dp converted to pixels, never below 24 px.
        val px = HypePhone.dpx(34f).coerceAtLeast(24)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFFFFFFF.toInt(); cv.drawCircle(px / 2f, px / 2f, px / 2f, p)
        // The inner circle is inset by 8 percent of the size, leaving a white ring; at 40 px the
        // inner radius is 16.8 and the ring 3.2 px wide.
        p.color = bg; cv.drawCircle(px / 2f, px / 2f, px / 2f - px * 0.08f, p)
        val ic = px * 0.56f
        // The icon spans 56 percent of the bitmap with a 22 percent offset on each side, and 0.22
        // + 0.56 + 0.22 = 1, so it sits centered.
        HypePhoneIcons.draw(cv, p, kind, 0xFFFFFFFF.toInt(), false, px * 0.22f, px * 0.22f, ic, ic)
        return bmp
    }

    /** Mapa ao vivo com zoom, marcadores e botão para centralizar no jogador. */
    private fun mapBox(a: Activity, h: Int, points: List<Triple<Float, Float, Bitmap>>,
                       center: Pair<Float, Float>?): FrameLayout {
        val fll = FrameLayout(a)
        fll.background = HypePhone.rbg(0xFF10324A.toInt(), dp(12f).toFloat())
        fll.clipToOutline = true
        // mapa ao vivo
        val m = HypeMapView(a).apply { openAt(1.1f); setShowWorldBlips(false) }
        // With a null center the map keeps whatever position openAt gave it.
        center?.let { m.centerOnWorld(it.first, it.second) }
        setMarkers(m, points)
        fll.addView(m, FrameLayout.LayoutParams(-1, h))
        // The zoom steps are 1.4 and its reciprocal, so one plus tap followed by one minus tap
        // returns to the same scale.
        val eZoom = circleIcon(a, "plus", dp(30f), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()).apply { setOnClickListener { m.zoomBy(1.4f) } }
        val mi = circleIcon(a, "minus", dp(30f), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()).apply { setOnClickListener { m.zoomBy(1f / 1.4f) } }
        val eLoc = circleIcon(a, "location", dp(30f), 0xFFFFFFFF.toInt(), 0xFFEA1D2C.toInt()).apply { setOnClickListener { m.centerOnPlayer() } }
        val colz = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        listOf(eZoom, mi, eLoc).forEach { colz.addView(it, LinearLayout.LayoutParams(dp(30f), dp(30f)).apply { bottomMargin = dp(6f) }) }
        fll.addView(colz, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, dp(8f), dp(8f), 0) })
        // Overwrites any earlier map, so row taps always recenter the map built most recently.
        liveMap = m
        return fll
    }

    private fun setMarkers(m: HypeMapView, points: List<Triple<Float, Float, Bitmap>>) {
        // Flattens points into x, y pairs: point i lands at indexes 2i and 2i + 1.
        val flat = FloatArray(points.size * 2)
        points.forEachIndexed { i, p -> flat[i * 2] = p.first; flat[i * 2 + 1] = p.second }
        // A tapped marker index maps back into points and recenters on it; getOrNull ignores an
        // index outside the list.
        m.setServiceMarkers(flat) { idx -> points.getOrNull(idx)?.let { m.centerOnWorld(it.first, it.second) } }
        m.setServiceIcons(points.map { it.third }.toTypedArray())
    }

    /**
     * only of 0 keeps every store, any other value keeps just that id; stores without a position
     * are dropped, and closed stores get a grey marker instead of their color.
     */
    private fun storeMarkers(only: Int = 0): List<Triple<Float, Float, Bitmap>> {
        val pos = storePos
        return stores.filter { only == 0 || it.id == only }.mapNotNull { s ->
            pos[s.id]?.let { Triple(it.first, it.second, markerBmp("bag", if (s.open) s.color else 0xFF888888.toInt())) }
        }
    }

    internal fun mapPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Lojas no mapa", "home"))
        // The map is 42 percent of sh tall, and the same value is used for both the view and its
        // layout height.
        col.addView(mapBox(a, (HypePhone.sh * 0.42f).toInt(), storeMarkers(), null),
            LinearLayout.LayoutParams(-1, (HypePhone.sh * 0.42f).toInt()).apply { setMargins(pad(), 0, pad(), dp(10f)) })
        val pos = storePos
        for (s in stores) {
            // Stores without a position are skipped here too, so the list matches the markers on
            // the map.
            val p = pos[s.id] ?: continue
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(8f), pad(), dp(8f)) }
            row.addView(initials(a, s, dp(36f)), LinearLayout.LayoutParams(dp(36f), dp(36f)))
            val txt = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0) }
            txt.addView(t(a, s.name, 12.5f, 0xFF000000.toInt(), true))
            txt.addView(t(a, if (s.open) "${s.category} • aberta" else "Fechada", 10f, if (s.open) 0xFF717171.toInt() else 0xFFEA1D2C.toInt()))
            row.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
            // The GPS label sets a route to the store, while a tap elsewhere on the row only
            // recenters the map.
            row.addView(t(a, "GPS", 11f, 0xFFEA1D2C.toInt(), true).apply { setPadding(dp(10f), dp(4f), 0, dp(4f)); setOnClickListener { setGps(p.first, p.second); HypePhone.appToast("Rota até ${s.name} no GPS") } })
            row.setOnClickListener { liveMap?.centerOnWorld(p.first, p.second) }
            col.addView(row)
        }
        shell(a, scr, sc)
    }

    private fun setGps(x: Float, y: Float) {
        // Kotlin-side waypoint fields are set first, and a failing native call is swallowed by
        // runCatching, so the route update below still runs.
        HypeWorldMap.wpX = x; HypeWorldMap.wpY = y; HypeWorldMap.hasWaypoint = true
        runCatching { BigMapBridge.nativeSetWaypoint(x, y, true) }
        HypeWorldMap.updateGpsRoute(true)
    }
    private fun clearGps() {
        // Also removes the "ifood_alvo" blip that courierTarget places, so clearing GPS hides the
        // courier target as well.
        HypeWorldMap.hasWaypoint = false; HypeWorldMap.gpsRoute = null
        runCatching { BigMapBridge.nativeSetWaypoint(0f, 0f, false) }
        HypeBigMap.removeDynamicBlip("ifood_alvo")
    }
    private fun courierTarget(x: Float, y: Float, stage: Int) {
        // Stage 2 passes a different blip value than every other stage.
        HypeBigMap.setDynamicBlip("ifood_alvo", x, y, if (stage == 2) 52 else 280)
    }

    /**
     * Any stage not listed, including 0, 1, 6 and 7, shows the confirming label.
     */
    private fun droneLabel(stage: Int) = when (stage) {
        2 -> "Na fila da cidade"
        3 -> "Drone a caminho"
        4 -> "Drone descendo"
        5 -> "Pronto para retirar"
        8 -> "Prazo encerrado · devolvendo pagamento"
        else -> "Confirmando pedido"
    }

    // ── Acompanhar pedido: posição do drone e contagem regressiva ──────
    internal fun trackPage(a: Activity, scr: FrameLayout) {
        val sv = ScrollView(a); val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        col.addView(subHeader(a, "Acompanhar pedido", "orders"))
        val tr = track
        if (tr == null) {
                val e = t(a, "Nenhum pedido a caminho agora.", 12f, 0xFF717171.toInt())
            e.setPadding(pad(), dp(20f), pad(), 0)
            col.addView(e); sv.addView(col); shell(a, scr, sv); return
        }
        // optInt gives 0 when "stage" is missing, so a track without a stage shows the else text
        // in the countdown.
        val stage = tr.optInt("stage")
        val courier = !tr.has("x") && tr.has("cx")
        val tx = tr.optDouble(if (courier) "cx" else "x").toFloat(); val ty = tr.optDouble(if (courier) "cy" else "y").toFloat()
        // The height is 0.32 of HypePhone.sh, truncated to Int. The same value sizes the layout
        // params, so the map box and its slot stay the same height.
        val mh = (HypePhone.sh * 0.32f).toInt()
            col.addView(mapBox(a, mh, listOf(Triple(tx, ty, markerBmp("drone", 0xFFEA1D2C.toInt()))), Pair(tx, ty)),
            LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), 0, pad(), dp(12f)) })
        val eta = t(a, if (courier) when (stage) {
            1 -> "Procurando entregador"; 2 -> "Entregador indo à loja"; else -> "A caminho"
        } else droneLabel(stage), 17f, Color.BLACK, true)
        eta.setPadding(pad(), dp(8f), pad(), dp(8f)); col.addView(eta)
        val fase = t(a, "", 13f, 0xFFEA1D2C.toInt(), true)
        fase.setPadding(pad(), 0, pad(), dp(12f)); col.addView(fase)
            // Contagem regressiva que atualiza sozinha enquanto a aba está visível.
        fun tick() {
                val now = SystemClock.elapsedRealtime()
            // This rounds the remaining milliseconds up to whole seconds. 1500 ms left gives 2499
            // / 1000 = 2, 1 ms gives 1, and 0 ms gives 0. A deadline already in the past is held
            // at 0 instead of going negative.
            val s = ((droneDeadline - now + 999) / 1000).coerceAtLeast(0)
            fase.text = when (stage) {
                    // The queue position falls back to 1 when the track has no "position" field.
                    2 -> "Posição na fila: ${tr.optInt("position", 1)}"
                    3 -> "Chegada em ${s}s, com a descida incluída"
                    4 -> "Pouso em ${s}s"
                    5 -> "Retire em até ${s}s"
                else -> "Aguarde a confirmação"
            }
            // Rescheduling stops once the label is detached, so the one-second loop ends when the
            // page is replaced.
            if (fase.isAttachedToWindow) fase.postDelayed({ tick() }, 1000)
        }
        // The first tick is posted, not called directly, so it runs after shell has attached the
        // view. A direct call would find the label detached and never schedule the next tick.
        if (!courier) fase.post { tick() }
        // If no store matches the id, the line below shows the fallback label "Loja".
        val store = stores.firstOrNull { it.id == tr.optInt("store") }
        val pedido = t(a, "${store?.name ?: "Loja"} · ${money(tr.optInt("paid"))}", 12f, 0xFF3E3E3E.toInt())
        pedido.setPadding(pad(), 0, pad(), dp(10f)); col.addView(pedido)
            col.addView(t(a, "A entrega fica no local onde você fez o pedido. Quando o drone pousar, feche o telefone e toque em Retirar pedido do drone. Somente você pode pegar. Se não retirar em 30 segundos, o pagamento será devolvido ao banco.", 11f, 0xFF717171.toInt())
            .apply { setPadding(pad(), 0, pad(), dp(18f)) })
        sv.addView(col); shell(a, scr, sv)
    }

    // Envia uma ação do app de comida pela ponte do telefone; falhas são ignoradas.
    private fun sendFoodAction(kind: Int, value: Int = 0) {
        // Catching Throwable means a bridge error never reaches the click handler. The tap simply
        // has no effect and shows no message.
        try { PhoneBridge.phoneAction(3, kind, value, "", "") } catch (_: Throwable) { }
    }

    private fun itemName(id: Int): String = productName(id)

    internal fun courierPage(a: Activity, scr: FrameLayout) {
        val sv = ScrollView(a); val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        col.addView(subHeader(a, "iFood Entregador", "profile"))
        // Ganhos de hoje (zera pela data).
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // The earnings key includes the current date, so each calendar day reads its own counter,
        // starting at 0. Locale.US keeps the date digits the same on every device language.
        val earned = prefs(a).getInt("ifood_earned_$day", 0)
        // Status online/offline, com o ganho do dia ao lado.
        val stat = LinearLayout(a); stat.orientation = LinearLayout.HORIZONTAL
        stat.gravity = Gravity.CENTER_VERTICAL
        stat.setBackground(HypePhone.rbg(if (courierOn) 0xFFE8F6EE.toInt() else 0xFFF5F5F5.toInt(), dp(12f).toFloat()))
        stat.setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
        val left = LinearLayout(a); left.orientation = LinearLayout.VERTICAL
        left.addView(t(a, if (courierOn) "Você está disponível" else "Você está offline", 14f, Color.BLACK, true))
            left.addView(t(a, "Hoje: ${money(earned)} em entregas", 10.5f, 0xFF717171.toInt()))
        stat.addView(left, LinearLayout.LayoutParams(0, -2, 1f))
        val toggle = t(a, if (courierOn) "Ficar offline" else "Ficar disponível", 11.5f, Color.WHITE, true)
        toggle.setBackground(HypePhone.rbg(if (courierOn) 0xFF555555.toInt() else 0xFF1B8F5A.toInt(), 999f))
        toggle.setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
        // The guard only stops going offline while a job is held. Going online is always sent.
        toggle.setOnClickListener {
            // Com uma corrida ativa, avisa em vez de trocar o status.
            if (courierOn && job != null) {
                HypePhone.appToast("Termine ou desista da corrida antes")
                return@setOnClickListener
            }
            // Value 1 asks to go online and 0 asks to go offline. courierOn is not changed here,
            // so the status shown stays the same until that field changes.
            if (!courierOn) sendFoodAction(4, 1) else sendFoodAction(4, 0)
        }
        stat.addView(toggle)
        col.addView(stat, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(12f)) })

        val j = job
        if (j != null) {
            val stg = j.optInt("stage"); val store = stores.firstOrNull { it.id == j.optInt("store") }
            val tx = j.optDouble("tx").toFloat(); val ty = j.optDouble("ty").toFloat()
            val mh = (HypePhone.sh * 0.34f).toInt()
            // At stage 2 the marker is a bag in the store's colour, falling back to red if there
            // is no store. Any other stage shows a green person marker at the same tx/ty target.
            col.addView(mapBox(a, mh,
                listOf(Triple(tx, ty, markerBmp(if (stg == 2) "bag" else "person", if (stg == 2) (store?.color ?: 0xFFEA1D2C.toInt()) else 0xFF1B8F5A.toInt()))),
                Pair(tx, ty)),
                LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), 0, pad(), dp(10f)) })
            // Underscores in the buyer name are shown as spaces.
            col.addView(t(a, if (stg == 2) "Retire na loja: ${store?.name ?: "Loja"}" else "Entregue para ${j.optString("buyer").replace('_',' ')}", 15f, Color.BLACK, true).apply { setPadding(pad(), 0, pad(), dp(2f)) })
            col.addView(t(a, "1x ${itemName(j.optInt("item"))} • você ganha ${money(j.optInt("pay"))}", 11f, 0xFF717171.toInt())
                .apply { setPadding(pad(), 0, pad(), dp(10f)) })
            col.addView(courierButton(a, "Rota no GPS", 0xFFF5F5F5.toInt(), Color.BLACK) {
                setGps(tx, ty); HypePhone.appToast("Rota marcada no GPS")
            }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(8f)) })
            col.addView(courierButton(a, if (stg == 2) "Retirei o pedido" else "Entreguei o pedido", 0xFFEA1D2C.toInt(), Color.WHITE) {
                    // The same button sends action 6 at stage 2 and action 7 at any other stage.
                    sendFoodAction(if (stg == 2) 6 else 7)
                }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(8f)) })
            val undo = t(a, "Desistir da corrida", 11.5f, 0xFFEA1D2C.toInt(), true)
            undo.gravity = Gravity.CENTER; undo.setPadding(0, dp(6f), 0, dp(16f))
            // job is cleared locally before page("courier") runs. Any rebuild of courierPage after
            // this takes the branch without a job, even before the bridge answers.
            undo.setOnClickListener { sendFoodAction(8); job = null; clearGps(); page("courier") }
            col.addView(undo, LinearLayout.LayoutParams(-1, -2))
        } else if (courierOn) {
            col.addView(t(a, "Corridas disponíveis", 14f, Color.BLACK, true)
                .apply { setPadding(pad(), dp(4f), pad(), dp(6f)) })
            if (offers.isEmpty()) col.addView(t(a, "Aguardando pedidos… Quando alguém pedir, a corrida aparece aqui.", 11f, 0xFF717171.toInt())
                .apply { setPadding(pad(), dp(4f), pad(), dp(8f)) })
            // Lista as corridas recebidas com o botão de aceitar.
            for (o in offers.toList()) {
                val store = stores.firstOrNull { it.id == o.optInt("store") }
                val row = LinearLayout(a); row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL; row.setPadding(pad(), dp(8f), pad(), dp(8f))
                // Offers whose store is not found get no initials badge, and their text starts at
                // the row's left edge.
                if (store != null) row.addView(initials(a, store, dp(38f)),
                    LinearLayout.LayoutParams(dp(38f), dp(38f)))
                val info = LinearLayout(a); info.orientation = LinearLayout.VERTICAL
                info.setPadding(dp(10f), 0, dp(6f), 0)
                info.addView(t(a, "${store?.name ?: "Loja"} • ${money(o.optInt("pay"))}", 12.5f, Color.BLACK, true))
                info.addView(t(a, "1x ${itemName(o.optInt("item"))}", 10f, 0xFF717171.toInt()))
                row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
                // Aceitar envia a corrida escolhida.
                row.addView(t(a, "Aceitar", 11.5f, Color.WHITE, true).apply {
                    background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                    setPadding(dp(14f), dp(7f), dp(14f), dp(7f))
                    // The offer's "job" number is passed as the action value. An offer without
                    // that field sends 0.
                    setOnClickListener { sendFoodAction(5, o.optInt("job")) }
                })
                col.addView(row)
            }
            val mh = (HypePhone.sh * 0.30f).toInt()
            // While online with no job, the map shows all store markers and is given no centre
            // point.
            col.addView(mapBox(a, mh, storeMarkers(), null),
                LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), dp(8f), pad(), dp(16f)) })
        } else {
            // The earnings shown per delivery are a fixed 15 passed to money, not read from any
            // offer.
            col.addView(t(a, "Fique disponível para receber corridas de quem pede pelo iFood. Retire o pedido na loja e leve até o cliente: você ganha ${money(15)} por entrega.", 11.5f, 0xFF717171.toInt())
                .apply { setPadding(pad(), 0, pad(), dp(16f)) })
        }
        sv.addView(col); shell(a, scr, sv)
    }

    /**
     * Builds a centred, rounded action button. The click runs the given lambda, which keeps each
     * action's logic at its call site.
     */
    private fun courierButton(a: Activity, text: String, bg: Int, fg: Int, onClick: () -> Unit): TextView =
        t(a, text, 13f, fg, true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(bg, dp(10f).toFloat())
            setPadding(0, dp(12f), 0, dp(12f))
            setOnClickListener { onClick() }
        }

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
                    (stores.firstOrNull { s -> s.id == p.optInt("store") }?.name ?: "Loja") +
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
    private fun products(): List<Product> = (stores.flatMap { it.products } + hotdogProducts).distinctBy { it.item }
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
                .setMessage("Sua sacola tem itens de ${stores.firstOrNull { it.id == cartStore }?.name ?: "outra loja"}. Para pedir aqui, a sacola será esvaziada.")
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

    /**
     * Rebuilds the entire view tree on every call; no control updates in place, and each change
     * goes through page("cart").
     */
    internal fun cartPage(a: Activity, scr: FrameLayout) {
        // Asks for a new balance on every redraw; bankDataAt stays 0 until the first answer
        // arrives.
        HypePhoneApps.requestBank()
        val root = ScrollView(a)
        val page = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // ===== Header: voltar (pra loja da sacola) + "Sacola" + Limpar
        val header = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(12f), pad(), dp(10f))
        }
        header.addView(backControl(a, 0xFFEA1D2C.toInt()) {
            // Goes back to the cart's store, or home when the cart has no store.
            if (cartStore != 0) { storeId = cartStore; page("store") } else page("home")
        })
        header.addView(t(a, "Sacola", 15f, 0xFF000000.toInt(), true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(t(a, "Limpar", 12f, 0xFFEA1D2C.toInt(), true).apply {
            // Clears both the items and cartStore so the cart no longer belongs to any store.
            setOnClickListener { cart.clear(); cartStore = 0; page("cart") }
        })
        page.addView(header)

        // If cartStore matches no store, st is null and the screen shows the empty message even
        // when cart still holds entries.
        val st = stores.firstOrNull { it.id == cartStore }
        if (cart.isEmpty() || st == null) {
            page.addView(t(a, "Sua sacola está vazia", 14f, 0xFF000000.toInt(), true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(40f), 0, dp(6f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            page.addView(t(a, "Adicione itens de uma loja para pedir.", 11f, 0xFF717171.toInt()).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // This early return skips restoreScroll, which runs only for a non-empty cart.
            root.addView(page); shell(a, scr, root); return
        }
        // ===== Loja da sacola ("Adicionar mais" abre o cardápio dela)
        page.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(4f), pad(), dp(10f))
            addView(initials(a, st, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                addView(t(a, st.name, 13.5f, 0xFF000000.toInt(), true))
                addView(t(a, "Entrega ${st.eta} • ${st.fee}", 10f, 0xFF717171.toInt()))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(t(a, "Adicionar mais", 11f, 0xFFEA1D2C.toInt(), true).apply {
                setOnClickListener { storeId = st.id; page("store") }
            })
        })
        page.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6f)))
        // ===== Itens (cada item e cada seletor dentro do próprio QUADRO)
        page.addView(t(a, "Itens adicionados", 13f, 0xFF000000.toInt(), true).apply {
            setPadding(pad(), dp(12f), pad(), dp(4f))
        })
        // Loops over a copied list of entries rather than the live map.
        for ((item, qty) in cart.entries.toList()) {
            // An item with no matching product gets no row but stays in cart, so it still goes
            // into the encoded order when paying.
            val p = products().firstOrNull { it.item == item } ?: continue
            page.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(pad(), dp(10f), pad(), dp(10f))
                addView(FrameLayout(a).apply {
                    background = HypePhone.rbg(0xFFF5F5F5.toInt(), 8f)
                    addView(productImage(a, p, dp(34f)), FrameLayout.LayoutParams(dp(38f), dp(38f), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(50f), dp(50f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
                    addView(t(a, p.name, 12.5f, 0xFF000000.toInt(), true))
                    addView(t(a, money(p.price * qty), 11.5f, 0xFF3E3E3E.toInt()))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Seletor compacto dentro de um quadro branco (− qty +); descer de 1 remove o
                // item, e com 1 o ícone vira lixeira.
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = GradientDrawable().apply {
                        cornerRadius = dp(8f).toFloat(); setStroke(dp(1f), 0xFFEBEBEB.toInt()); setColor(0xFFFFFFFF.toInt())
                    }
                    setPadding(dp(6f), dp(4f), dp(6f), dp(4f))
                    // qty is captured when the screen is drawn; at 1 the trash icon removes the
                    // item, and removing the last item also resets cartStore.
                    addView(icon(a, if (qty == 1) "trash" else "minus", dp(18f), 0xFFEA1D2C.toInt()) {
                        if (qty <= 1) cart.remove(item) else cart[item] = qty - 1
                        if (cart.isEmpty()) cartStore = 0; page("cart")
                    })
                    addView(t(a, qty.toString(), 13f, 0xFF000000.toInt(), true).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(dp(26f), LinearLayout.LayoutParams.WRAP_CONTENT))
                    // The plus button is capped at 10 of one item and 20 items in total through
                    // cartCount(); when capped it turns grey and a tap does nothing, so with qty
                    // 10 it stays 10.
                    addView(icon(a, "plus", dp(18f),
                        if (qty >= 10 || cartCount() >= 20) 0xFFEBEBEB.toInt() else 0xFFEA1D2C.toInt()) {
                        if (qty < 10 && cartCount() < 20) { cart[item] = qty + 1; page("cart") }
                    })
                })
            })
        }
        // ===== Valores
        val total = cartTotal(); val pay = cartPay(total)
        page.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6f)).apply { topMargin = dp(8f) })
        page.addView(t(a, "Resumo de valores", 13f, 0xFF000000.toInt(), true).apply {
            setPadding(pad(), dp(12f), pad(), dp(4f))
        })
        fun line(l: String, v: String, c: Int = 0xFF3E3E3E.toInt(), b: Boolean = false) {
            page.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(pad(), dp(4f), pad(), dp(4f))
                addView(t(a, l, 12f, c, b), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(t(a, v, 12f, c, b))
            })
        }
        line("Subtotal", money(total))
        line("Taxa de entrega", "Grátis", 0xFF1B8F5A.toInt())
        // The discount line appears only when pay differs from total; nextIsFree() picks the
        // loyalty-reward label or the 10% club label, so total 200 and pay 180 show "-" plus
        // money(20).
        if (pay != total)
            line(if (nextIsFree()) "Recompensa de fidelidade" else "Clube iFood (10%)",
                "-${money(total - pay)}",
                if (nextIsFree()) 0xFF1B8F5A.toInt() else 0xFF7B3FE4.toInt(), true)
        line("Total", money(pay), 0xFF000000.toInt(), true)
        // A bankDataAt of 0 means no balance answer has arrived yet.
        line("Saldo bancário", if (HypePhoneApps.bankDataAt == 0L) "Consultando..."
            else money(HypePhoneApps.bankSaldo), 0xFF717171.toInt())

        // ===== Pagamento: débito em conta
        page.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat(); setStroke(dp(1f), 0xFFEBEBEB.toInt())
            }
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            addView(icon(a, "card", dp(20f), 0xFF000000.toInt()))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
                addView(t(a, "Pagamento", 10f, 0xFF717171.toInt()))
                addView(t(a, "Débito em conta (pago agora)", 12.5f, 0xFF000000.toInt(), true))
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), dp(12f), pad(), dp(6f))
        })
        page.addView(t(a,
            "Entrega por drone: 120 a 300 segundos (VIP: 30 a 60 segundos) após a fila, com a descida incluída. Retirada exclusiva por 30 segundos no local do pedido. Preços: 4× o balcão.",
            10f, 0xFF717171.toInt()).apply {
            setPadding(pad(), 0, pad(), dp(10f))
        })

        // ===== Faz o pedido (saldo consultado há no máximo 30 s)
        val balanceFresh = HypePhoneApps.bankDataAt > 0L &&
            SystemClock.elapsedRealtime() - HypePhoneApps.bankDataAt <= 30_000L
        val canPay = balanceFresh && HypePhoneApps.bankSaldo >= pay
        // Checks run in order: prices, then balance freshness, then funds; with a balance of 50
        // and pay of 80 the button shows the shortfall money(30).
        page.addView(t(a, when {
            !pricesReady -> "Atualizando cardápio..."
            !balanceFresh -> "Consultando saldo..."
            !canPay -> "Saldo insuficiente · faltam ${money(pay - HypePhoneApps.bankSaldo)}"
            else -> "Pagar e pedir • ${if (pay == 0) "Grátis" else money(pay)}"
        }, 13f, 0xFFFFFFFF.toInt(), true).apply {
            // The button is enabled only when the balance covers pay and prices are loaded, but
            // its red colour depends on canPay alone.
            isEnabled = canPay && pricesReady; gravity = Gravity.CENTER
            background = HypePhone.rbg(if (canPay) 0xFFEA1D2C.toInt() else 0xFF717171.toInt(), dp(10f).toFloat())
            setPadding(dp(8f), dp(14f), dp(8f), dp(14f))
            setOnClickListener {
                // walletReady and beginPayment are checked again at tap time; if either fails, the
                // tap does nothing.
                if (!walletReady(pay) || !HypePhoneApps.beginPayment()) return@setOnClickListener
                // Encodes the cart as "id:qty" pairs joined by commas, so {12:2, 7:1} becomes
                // "12:2,7:1".
                val itemsEnc = cart.entries.joinToString(",") { "${it.key}:${it.value}" }
                // Readable text such as "2x Name, 1x Name"; an item with no product gets a blank
                // name.
                val summary = cart.entries.joinToString(", ") { (item, qty) ->
                    "${qty}x ${products().firstOrNull { it.item == item }?.name ?: ""}"
                }
                // The order is prepared before sending; a thrown exception counts as a failed
                // send, which clears pendingOrder and cancels the payment.
                prepareOrder(st, summary, pay)
                val enviado = try { PhoneBridge.phoneAction(3, 9, st.id, itemsEnc, "") } catch (_: Throwable) { false }
                if (!enviado) { pendingOrder = null; HypePhoneApps.cancelPayment(); return@setOnClickListener }
                // The cart is emptied only after a successful send, so a failed send keeps the
                // user's items.
                cart.clear(); cartStore = 0
                HypePhone.appToast("Pedido enviado para ${st.name}"); page("orders")
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), 0, pad(), dp(16f))
        })
        root.addView(page); shell(a, scr, root)
        // The scroll key includes cartStore, so each store's cart keeps its own scroll position.
        restoreScroll(root, "cart:${cartStore}")
    }

    /**
     * Adds a record with the store name, item text, price, current epoch-millis time and the
     * starting status "Em preparo".
     */
    private fun Activity.addOrderSummary(st: Store, items: String, price: Int) {
        val all = orders(this)
        all.put(JSONObject().put("store", st.name).put("item", items).put("price", price)
            .put("ts", System.currentTimeMillis()).put("status", "Em preparo"))
        // Copies only the last 30 entries into a new array, so with 35 stored, indices 5 to 34 are
        // saved and the oldest five are dropped.
        saveOrders(this, JSONArray().also { trim -> for (i in maxOf(0, all.length() - 30) until all.length()) trim.put(all.get(i)) })
    }

    private fun finalPrice(p: Int): Int = p

    private fun cartPay(total: Int): Int = total

    private fun nextIsFree(): Boolean = false

    fun profile(a: Activity, scr: FrameLayout) {
        // requestClub runs only while clubKnown is false, and before any view is built.
        if (!clubKnown) requestClub()
        val sv = ScrollView(a)
        val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        val head = LinearLayout(a); head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL; head.setPadding(pad(), dp(16f), pad(), dp(14f))
        head.addView(FrameLayout(a).apply {
            background = HypePhone.rbg(0xFFFFC9D1.toInt(), 999f)
            // The first character is upper-cased, so "joao_silva" shows "J". An empty name falls
            // back to "H".
            addView(t(a, HypePhone.accountName.take(1).uppercase().ifEmpty { "H" }, 20f, 0xFFEA1D2C.toInt(), bold = true)
                .apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(dp(50f), dp(50f)))
        // Width 0 with weight 1 lets the name column take all space left beside the 50dp avatar.
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        head.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
            // Underscores become spaces, so "joao_silva" shows "joao silva". An empty name shows
            // "Jogador".
            addView(t(a, HypePhone.accountName.replace('_', ' ').ifEmpty { "Jogador" }, 16f, 0xFF000000.toInt(), bold = true))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(t(a, "Entrega por drone", 11.5f, 0xFF7B3FE4.toInt()))
                addView(icon(a, "chevron_right", dp(12f), 0xFF7B3FE4.toInt()))
                // The listener is on the whole text-and-chevron row, so either part opens the club
                // page.
                setOnClickListener { page("club") }
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(head)
        col.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 12f); elevation = dp(2f).toFloat()
            setPadding(dp(12f), dp(12f), dp(12f), dp(6f))
            addView(t(a, "Pagamentos", 9f, 0xFFEA1D2C.toInt(), bold = true))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(10f), 0, dp(10f))
                addView(icon(a, "card", dp(20f), 0xFF000000.toInt()))
                addView(t(a, "Débito em conta", 13f, 0xFF000000.toInt()).apply { setPadding(dp(12f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
                setOnClickListener { HypePhone.launchApp("Banco") }
            })
            addView(t(a, "Os pedidos são pagos com o dinheiro que você carrega.", 9.5f, 0xFF717171.toInt()))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(12f)) })

        // Local helper that appends to col, so the call order below is the on-screen order. Each
        // call adds the row and then a divider under it.
        fun rowItem(icoName: String, title: String, detail: String?, count: Int, act: () -> Unit) {
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(12f), pad(), dp(12f))
                addView(icon(a, icoName, dp(20f), 0xFF000000.toInt()))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(14f), 0, dp(6f), 0)
                    addView(t(a, title, 13f, 0xFF000000.toInt())); if (detail != null) addView(t(a, detail, 9.5f, 0xFF717171.toInt()))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The badge appears only for counts above zero, and its number is drawn inside an
                // 18dp circle.
                if (count > 0) addView(t(a, "$count", 8.5f, 0xFFFFFFFF.toInt(), bold = true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                }, LinearLayout.LayoutParams(dp(18f), dp(18f)).apply { rightMargin = dp(8f) })
                addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
                setOnClickListener { act() }
            })
            // The divider is 1 raw pixel tall, not 1dp, and is inset by pad() on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        rowItem("comment", "Conversas", null, HypePhone.unreadChats()) { HypePhone.messages() }
        rowItem("bell", "Notificações", null, HypePhoneNotify.unread()) { HypePhone.notifications() }
        rowItem("bag", "Como funciona a entrega", "Preços e prazos", 0) { page("club") }
        rowItem("bag", "Pedidos concluídos", "$clubOrders entregas", 0) { page("rewards") }
        rowItem("person", "Conta", "Nome, telefone e favoritos", 0) { HypePhone.appToast("Conta: ${HypePhone.accountName} • ${HypePhone.accountPhone}") }
        rowItem("star", "Avaliações", "Avalie as lojas onde pediu", 0) { page("ratings") }
        rowItem("map", "Lojas no mapa", "Veja onde ficam as lojas", 0) { page("map") }

        // Empty 16dp spacer so the last divider does not touch the bottom edge.
        col.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))
        // col becomes the ScrollView's only direct child, which ScrollView requires.
        sv.addView(col); shell(a, scr, sv)
    }
}
