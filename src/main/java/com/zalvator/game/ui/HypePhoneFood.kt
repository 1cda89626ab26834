/*
 * Holds the state and view helpers for a phone food-ordering screen: a store and product catalog,
 * a cart, delivery-price overrides, order and club fields, and saved scroll offsets per screen
 * key. The `stores` getter rebuilds the full catalog on every read from the fixed base stores, the
 * pizza and market outlets (which reuse base menus), and the current hot-dog stores. Product
 * prices are read live from the shared delivery-price map. For scroll memory, `restoreScroll`
 * records the view weakly with its key, and its listener writes `scrollY` back through
 * `rememberScroll` on scroll changes and on detach.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference
import org.json.JSONObject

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
    private val deliveryPrices = HashMap<Int, Int>()
    private var pricesReady = false
    private var job: JSONObject? = null
    private var track: JSONObject? = null
    private var pendingOrder: JSONObject? = null
    private var activeLocalOrder = false
    private var stateRequestedAt = 0L

    private var clubKnown = false
    private var clubActive = false
    private var clubDays = 0
    private var clubOrders = 0
    private var clubTrialUsed = false
    private var clubEvery = 6
    private var clubPrice = 15

    private var droneDeadline = 0L
    private var courierOn = false
    private var liveMap: HypeMapView? = null

    private var storeId = 0
    private var storefrontRevision = 0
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

    private val scrollPositions = HashMap<String, Int>()
    private var activeScroll: WeakReference<ScrollView>? = null
    private var activeScrollKey = ""
    private var storeBackTab = "home"
    private var tab = "home"
    private var query = ""

    /**
     * Between this map's keys and `realPhoneStorePhotos`, every store id defined in this object
     * appears exactly once (4 and 6–21 here; the rest in the set).
     */
    private val placePhotoIds: Map<Int, Int> = mapOf(
        4 to 32, 6 to 5, 7 to 12, 8 to 14, 9 to 15, 10 to 13, 11 to 16, 12 to 17, 13 to 20,
        14 to 21, 15 to 19, 16 to 18, 17 to 26, 18 to 22, 19 to 24, 20 to 25, 21 to 23
    )
    private val realPhoneStorePhotos: Set<Int> = setOf(1, 2, 3, 5, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34)

    private val offers = ArrayList<JSONObject>()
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
         * Ensures the scroll-change listener is registered only on the first attach, even if the
         * view is detached and attached again.
         */
        private var active = true

        override fun onViewAttachedToWindow(v: View) {
            if (!active) return
            active = false
            // The tree observer reports scrolls from any view in the tree, so each one saves this
            // view's offset while it remains attached.
            scroll.viewTreeObserver.addOnScrollChangedListener {
                if (scroll.isAttachedToWindow) rememberScroll()
            }
        }

        /**
         * Saves on every detach, so the offset is stored even if no scroll event arrived
         * beforehand.
         */
        override fun onViewDetachedFromWindow(v: View) {
            rememberScroll()
        }
    }
}
