/*
 * Builds and redraws a full-screen clothing shop overlay in code, placing every view in a 1600 by
 * 720 design space through ShopKit. attach binds a Host, loads and filters the catalog, and works
 * out which product and variant each of the five slots currently wears. It then draws and starts a
 * 250 ms poll that redraws whenever host prices, status or busy state change. All state lives in
 * this singleton and survives redraws, because draw throws away and rebuilds the whole view tree
 * each time, so scroll positions are saved before a redraw and reapplied after it. showOpening
 * draws a loading or failure screen and unbinds any earlier host, and detaching the overlay also
 * unbinds it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HypeShopLayout {
    /**
     * Callbacks into the owner, keyed by the names in slots. As used here, current returns a
     * sourceId, where an empty string means an empty accessory slot. A negative price means the
     * value is unknown. pick and restore return false when the host refuses. busy and status feed
     * the buy button and the change poll.
     */
    interface Host {
        fun female(): Boolean
        fun current(slot: String): String?
        fun price(slot: String): Int
        fun allowed(slot: String, id: String): Boolean
        fun pick(slot: String, id: String): Boolean
        fun page(index: Int)
        fun yaw(delta: Float)
        fun zoom(value: Int)
        fun restore(): Boolean
        fun save()
        fun cancel()
        fun busy(): Boolean
        fun status(): String
    }

    /**
     * host and parent are non-null only while a shop is attached; the poll and the detach listener
     * compare against them to tell whether their overlay is still the current one.
     */
    private var host: Host? = null
    private var parent: FrameLayout? = null
    private var catalog: JSONObject? = null
    private var male = true
    /**
     * Index into slots for the slot whose pieces fill the grid.
     */
    internal var category = 0
    /**
     * Key from types for the chip in use; draw swaps it for the first present category when the
     * slot has no products of this kind.
     */
    private var type = "camiseta"
    /**
     * typeX, firstVisible and gridTop carry the chip row's scrollX and the grid's first item and
     * its top offset across redraws.
     */
    private var typeX = 0
    private var firstVisible = 0
    private var gridTop = 0
    private var zoom = 0
    private var message = ""
    /**
     * Order matters: indices 0 to 2 are clothing, and 3 and 4 are accessories, the only slots that
     * may hold -2 (empty). titles is parallel to this list.
     */
    private val slots = listOf("jbib", "lowr", "feet", "berd", "p_eyes")
    private val titles = listOf("Parte de cima", "Parte de baixo", "Calçados", "Máscaras", "Óculos")
    /**
     * Each entry of selected, saved and sessionSaved is a pair of indices into the filtered
     * product array and its variants. -1 means the worn id is not in the filtered catalog, and -2
     * means an accessory left empty. saved is the state at attach, which Desfazer restores.
     * sessionSaved is the baseline that total and changed compare against.
     */
    private val opening = arrayOfNulls<String>(5)
    internal val selected = Array(5) { intArrayOf(0, 0) }
    private val saved = Array(5) { intArrayOf(0, 0) }
    private val sessionSaved = Array(5) { intArrayOf(-1, 0) }
    internal val photos = PhotoCache()
    /**
     * A linked map keeps insertion order, which sets the order of the category chips.
     */
    private val types = linkedMapOf(
        "regata" to "Regatas", "camiseta" to "Camisas", "social" to "Sapatos sociais",
        "polo" to "Polos", "mangalonga" to "Blusas", "moletom" to "Moletons",
        "jaqueta" to "Jaquetas", "blazer" to "Blazers", "calca" to "Calças",
        "jeans" to "Jeans", "esportiva" to "Calças esportivas", "short" to "Shorts",
        "bermuda" to "Bermudas", "cropped" to "Cropped", "saia" to "Saias",
        "vestido" to "Vestidos", "maio" to "Maiôs", "sutia" to "Sutiãs",
        "top" to "Tops", "jardineira" to "Jardineiras", "macacao" to "Macacões",
        "time" to "Camisas de time", "tenis" to "Tênis", "chinelo" to "Chinelos",
        "sandalia" to "Sandálias", "bota" to "Botas", "meia" to "Meias",
        "meiacalca" to "Meias-calças", "mascara" to "Máscaras",
        "oculos" to "Óculos", "outros" to "Outros"
    )

    @JvmStatic
    fun attach(activity: Activity, overlay: FrameLayout, binding: Host) {
        // host must be set before products() runs below, because data() filters variants through
        // host.allowed; catalog is nulled so it is reloaded for this host and gender.
        host = binding
        parent = overlay
        catalog = null
        male = !binding.female()
        category = 0
        type = "camiseta"
        typeX = 0
        firstVisible = 0
        gridTop = 0
        zoom = 0
        message = ""
        // The slot-to-current-id map is handed over under "shop", and the returned map is read by
        // slot name to place sessionSaved.
        val baseline = HypeRetailSessionBaseline.retain(
            "shop",
            slots.associateWith { binding.current(it).orEmpty() }
        )
        for (i in slots.indices) {
            opening[i] = binding.current(slots[i])
            selected[i][0] = -1
            selected[i][1] = 0
            sessionSaved[i][0] = -1
            sessionSaved[i][1] = 0
            // If an id occurs in more than one variant, the last match wins. An id the filter
            // removed leaves the slot at -1.
            val rows = products(activity, i)
            for (p in 0 until rows.length()) {
                val variants = rows.getJSONObject(p).getJSONArray("variants")
                for (v in 0 until variants.length()) {
                    val id = variants.getJSONObject(v).getString("sourceId")
                    if (id == opening[i]) {
                        selected[i][0] = p
                        selected[i][1] = v
                    }
                    if (id == baseline[slots[i]]) {
                        sessionSaved[i][0] = p
                        sessionSaved[i][1] = v
                    }
                }
            }
            // -2 marks an accessory slot that is explicitly left empty
            if (i >= 3 && opening[i] == "") {
                selected[i][0] = -2
                selected[i][1] = 0
            }
            if (i >= 3 && baseline[slots[i]] == "") {
                sessionSaved[i][0] = -2
                sessionSaved[i][1] = 0
            }
            // The snapshot is taken after the -2 adjustment, so Desfazer brings back an explicitly
            // empty accessory as empty.
            saved[i][0] = selected[i][0]
            saved[i][1] = selected[i][1]
        }
        binding.page(0)
        draw(activity)

        // Polls the host and redraws whenever prices, status or busy state change
        var last = ""
        overlay.post(object : Runnable {
            override fun run() {
                // Stops rescheduling once detach, showOpening or a newer attach has replaced
                // parent or host.
                if (parent !== overlay || host !== binding) return
                // The first run always redraws because last starts empty. Later runs redraw only
                // when something changes, for example busy turning from false to true.
                val state = slots.joinToString { binding.price(it).toString() } +
                    binding.status() + binding.busy()
                if (state != last) {
                    last = state
                    message = binding.status()
                    draw(activity)
                }
                overlay.postDelayed(this, 250)
            }
        })
        overlay.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                // The identity check stops a late detach of an old overlay from clearing a shop
                // already attached to another overlay.
                if (parent === overlay) {
                    parent = null
                    host = null
                    catalog = null
                    photos.evictAll()
                }
            }
        })
    }

    /**
     * Loads the asset once and caches it until catalog is nulled. Only the current gender's groups
     * are filtered, in place, so later calls return the already filtered arrays.
     */
    private fun data(activity: Activity): JSONObject {
        if (catalog == null) {
            val text = activity.assets.open("hype_novo/shop/catalog.json")
                .bufferedReader().use { it.readText() }
            catalog = JSONObject(text)
            val groups = catalog!!.getJSONObject(if (male) "male" else "female")
                .getJSONObject("groups")
            // Keep only the variants the host allows, dropping products left without any
            for (slot in slots) {
                // A missing slot array becomes empty, so every slot always has an array, possibly
                // of length zero.
                val source = groups.optJSONArray(slot) ?: JSONArray()
                val filtered = JSONArray()
                for (p in 0 until source.length()) {
                    val product = source.getJSONObject(p)
                    val variants = product.getJSONArray("variants")
                    val accepted = JSONArray()
                    for (v in 0 until variants.length()) {
                        val item = variants.getJSONObject(v)
                        // With no host the comparison is false, so nothing is accepted and every
                        // slot ends up empty.
                        if (host?.allowed(slot, item.getString("sourceId")) == true) {
                            accepted.put(item)
                        }
                    }
                    if (accepted.length() > 0) {
                        product.put("variants", accepted)
                        filtered.put(product)
                    }
                }
                groups.put(slot, filtered)
            }
        }
        return catalog!!.getJSONObject(if (male) "male" else "female")
    }

    private fun products(activity: Activity, i: Int) =
        data(activity).getJSONObject("groups").getJSONArray(slots[i])

    /**
     * Needs selected[i][0] >= 0; with -1 or -2, org.json throws on the negative index, so callers
     * check first.
     */
    private fun product(activity: Activity, i: Int) =
        products(activity, i).getJSONObject(selected[i][0])

    private fun variant(activity: Activity, i: Int) =
        product(activity, i).getJSONArray("variants").getJSONObject(selected[i][1])

    /**
     * -1 stands for an unknown price when no host is bound.
     */
    private fun displayPrice(slot: Int) = host?.price(slots[slot]) ?: -1

    /**
     * After a pick all five slots are re-resolved from host.current, not only the picked one, so
     * selected always mirrors what the host reports.
     */
    private fun syncSelection(activity: Activity) {
        for (i in slots.indices) {
            selected[i][0] = -1
            selected[i][1] = 0
            val id = host?.current(slots[i])
            val rows = products(activity, i)
            for (p in 0 until rows.length()) {
                val variants = rows.getJSONObject(p).getJSONArray("variants")
                for (v in 0 until variants.length()) {
                    if (variants.getJSONObject(v).getString("sourceId") == id) {
                        selected[i][0] = p
                        selected[i][1] = v
                    }
                }
            }
            if (i >= 3 && id == "") {
                selected[i][0] = -2
                selected[i][1] = 0
            }
        }
    }

    // A dress covers the bottom slot, so it is left out
    private fun activeSlots(activity: Activity): List<Int> =
        if (selected[0][0] >= 0 && product(activity, 0).optBoolean("dress"))
            listOf(0, 2, 3, 4) else listOf(0, 1, 2, 3, 4)

    /**
     * Only slots that differ from the session baseline are charged, and -1 or -2 cost nothing.
     * Example: top changed at 120, shoes changed at 80, bottom unchanged gives 200. Negative
     * prices count as 0 here, while draw shows "Consultar valor" instead.
     */
    private fun total(activity: Activity) = activeSlots(activity).sumOf {
        if (selected[it][0] < 0 || selected[it].contentEquals(sessionSaved[it])) 0
        else displayPrice(it).coerceAtLeast(0)
    }

    /**
     * A -1 slot never counts. A -2 slot counts when the baseline held a real piece, for example
     * selected [-2,0] against sessionSaved [1,0].
     */
    private fun changed(activity: Activity) = activeSlots(activity).count {
        !(selected[it][0] < 0 && selected[it][0] != -2) &&
            !selected[it].contentEquals(sessionSaved[it])
    }

    /**
     * pt-BR integer grouping, so 1500 becomes "R$ 1.500".
     */
    private fun money(value: Int): String =
        "R$ " + NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(value)

    internal fun priceText(slot: Int): String {
        val value = displayPrice(slot)
        return if (value < 0) "Consultar valor" else money(value)
    }

    private fun label(
        k: ShopKit,
        s: String,
        size: Float = 12f,
        color: Int = Color.WHITE,
        bold: Boolean = false
    ) = k.text(s, size, color, if (bold) 700 else 400).apply {
        typeface = k.muller(if (bold) 700 else 400)
    }

    private fun button(
        k: ShopKit,
        l: FrameLayout,
        s: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        accent: Boolean = false,
        action: () -> Unit
    ) {
        // An accent button gets the filled background and no border; the others get the dark box
        // with a thin outline.
        val b = label(k, s, 12f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = k.box(
                if (accent) 0xFFC93D3D.toInt() else ShopKit.c("#CC161A21"),
                0f,
                if (accent) Color.TRANSPARENT else ShopKit.c("#28FFFFFF")
            )
            setOnClickListener { action() }
        }
        k.place(l, b, x, y, w, h)
    }

    private fun resetGrid() {
        firstVisible = 0
        gridTop = 0
    }

    internal data class Card(
        val image: ImageView,
        val name: TextView,
        val price: TextView,
        val check: TextView
    )

    /**
     * Rebuilds everything from state. Until the parent has been laid out its width is 0, so
     * drawing is retried on the next message-loop turn.
     */
    private fun draw(activity: Activity) {
        val p = parent ?: return
        if (p.width == 0) {
            p.post { draw(activity) }
            return
        }
        /**
         * Positions below are in the 1600 by 720 design space.
         */
        val k = ShopKit(activity, p, 1600f, 720f)
        k.clear()
        val l = k.layer(0)
        (l.parent as FrameLayout).addView(
            View(activity).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(ShopKit.c("#FF0C1016"), ShopKit.c("#6610151C"), 0, 0)
                )
            },
            0,
            FrameLayout.LayoutParams(-1, -1)
        )
        k.place(
            l,
            label(k, "HYPE ONLINE", 10f, 0xFFC93D3D.toInt(), true).apply {
                letterSpacing = 0.2f
            }, 30f, 22f, 400f, 20f
        )
        k.place(
            l,
            label(k, "", 28f, bold = true).apply {
                text = SpannableString("LOJA DE ROUPAS").apply {
                    // Characters 8 to 14 cover "ROUPAS", which gets the accent color.
                    setSpan(ForegroundColorSpan(0xFFC93D3D.toInt()), 8, 14, 0)
                }
                typeface = k.titleFont()
            },
            30f, 45f, 500f, 40f
        )
        k.place(l, label(k, "Seu estilo, do seu jeito.", 10f, ShopKit.c("#A1A4AE")), 30f, 90f, 440f, 20f)

        val rows = products(activity, category)
        /**
         * Products with no category field are listed under "outros".
         */
        val present = (0 until rows.length()).map {
            rows.getJSONObject(it).optString("category", "outros")
        }.distinct()
        // Known categories keep the table's order, unknown ones follow
        val ordered = types.keys.filter { it in present } + present.filter { it !in types }
        /**
         * Empty when the slot has no products, and then nothing matches below.
         */
        if (type !in ordered) type = ordered.firstOrNull().orEmpty()
        val visible = ArrayList<Pair<Int, Int>>()
        for (p in 0 until rows.length()) {
            if (rows.getJSONObject(p).optString("category", "outros") == type) {
                val variants = rows.getJSONObject(p).getJSONArray("variants")
                for (v in 0 until variants.length()) visible.add(p to v)
            }
        }
        /**
         * Accessory slots get a leading (-2, 0) entry that stands for wearing none; it is also
         * counted in the pieces total.
         */
        if (category >= 3) visible.add(0, -2 to 0)
        k.place(l, label(k, (types[type] ?: "Outros").uppercase(Locale.ROOT), 12f, bold = true), 30f, 126f, 310f, 28f)
        k.place(
            l,
            label(k, "${visible.size} peças", 10f, ShopKit.c("#8A8D97")).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
            }, 350f, 126f, 108f, 28f
        )
        val typeScroller = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            scrollBarSize = k.px(3f).coerceAtLeast(2)
            isHorizontalFadingEdgeEnabled = true
            setFadingEdgeLength(k.px(18f))
        }
        val typeRow = LinearLayout(activity)
        for (key in ordered) {
            val name = types[key] ?: "Outros"
            typeRow.addView(
                label(k, name, 11f, if (type == key) Color.WHITE else ShopKit.c("#A1A4AE"), type == key).apply {
                    gravity = Gravity.CENTER
                    setPadding(k.px(14f), 0, k.px(14f), 0)
                    background = k.box(
                        if (type == key) ShopKit.c("#663F252B") else ShopKit.c("#AA14181F"),
                        0f,
                        if (type == key) 0xFFC93D3D.toInt() else ShopKit.c("#24FFFFFF")
                    )
                    setOnClickListener {
                        // The scroll offset is read before the redraw replaces this row, so the
                        // new row can return to the same place.
                        typeX = typeScroller.scrollX
                        type = key
                        resetGrid()
                        draw(activity)
                    }
                },
                LinearLayout.LayoutParams(-2, k.px(36f)).apply { rightMargin = k.px(7f) }
            )
        }
        typeScroller.addView(typeRow)
        k.place(
            l,
            HypePreviewWidgets.HorizontalOverflow(activity, typeScroller, "shop-categories", k.px(1000f) / 1000f),
            30f, 163f, 430f, 37f
        )
        /**
         * scrollTo is posted because the new row has no width until it is laid out.
         */
        val keepType = typeX
        typeScroller.post { typeScroller.scrollTo(keepType, 0) }
        val typeHint = label(
            k, "‹  Deslize para ver mais categorias  ›", 9f, ShopKit.c("#C7CAD2")
        ).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        k.place(l, typeHint, 30f, 200f, 430f, 15f)
        fun updateTypeHint() {
            // The hint is hidden when every chip fits and the row cannot scroll either way.
            typeHint.visibility = if (
                typeScroller.canScrollHorizontally(-1) || typeScroller.canScrollHorizontally(1)
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
        typeScroller.setOnScrollChangeListener { _, _, _, _, _ -> updateTypeHint() }
        typeScroller.post { updateTypeHint() }

        val grid = GridView(activity).apply {
            selector = ColorDrawable(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            clipToPadding = false
            numColumns = 3
            columnWidth = k.px(136f)
            horizontalSpacing = k.px(11f)
            verticalSpacing = k.px(10f)
            stretchMode = GridView.NO_STRETCH
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            scrollBarSize = k.px(4f).coerceAtLeast(2)
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(k.px(16f))
        }
        val keepFirst = firstVisible
        val keepTop = gridTop
        /**
         * Grid indices map one-to-one onto visible, which the click handler relies on.
         */
        grid.adapter = ShopGridAdapter(visible, activity, k, rows)
        grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ ->
            firstVisible = grid.firstVisiblePosition
            gridTop = grid.getChildAt(0)?.top ?: 0
            val (item, variant) = visible[index]
            // Choosing the none entry sends an empty id, which the host treats as clearing the
            // accessory.
            val id = if (item == -2) "" else rows.getJSONObject(item)
                .getJSONArray("variants").getJSONObject(variant).getString("sourceId")
            if (host?.pick(slots[category], id) != true) {
                // Set without a redraw, so it appears on the next draw, for example when the poll
                // sees a status change.
                message = "Peça indisponível. Tente novamente."
                return@OnItemClickListener
            }
            syncSelection(activity)
            message = ""
            draw(activity)
        }
        val gridHint = label(
            k, "↓  Role para ver mais peças  ↓", 9f, ShopKit.c("#C7CAD2")
        ).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        k.place(
            l,
            HypePreviewWidgets.VerticalOverflow(activity, grid, "shop-pieces", k.px(1000f) / 1000f),
            30f, 215f, 430f, 387f
        )
        /**
         * setSelection restores the first item at once; the posted zero-duration scroll then
         * applies the saved pixel offset after layout.
         */
        grid.setSelection(keepFirst)
        grid.post { grid.smoothScrollToPositionFromTop(keepFirst, keepTop, 0) }
        fun updateItemHint() {
            val below = grid.canScrollVertically(1)
            val above = grid.canScrollVertically(-1)
            // The text points down while more items lie below and up once the bottom is reached;
            // the hint is hidden when the grid does not scroll.
            gridHint.text = if (below) {
                "↓  Role para ver mais peças  ↓"
            } else {
                "↑  Role para voltar às peças anteriores  ↑"
            }
            gridHint.visibility = if (below || above) View.VISIBLE else View.INVISIBLE
        }
        k.place(l, gridHint, 30f, 603f, 430f, 16f)
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(
                view: AbsListView,
                first: Int,
                visibleItems: Int,
                totalItems: Int
            ) = updateItemHint()
        })
        grid.post { updateItemHint() }

        k.place(l, label(k, "PEÇA SELECIONADA", 9f, ShopKit.c("#8A8D97"), true), 30f, 620f, 430f, 21f)
        k.place(
            l,
            label(
                k,
                when {
                    // The order of these cases matters: variant() must only be reached with an
                    // index of 0 or more.
                    selected[category][0] == -2 ->
                        if (category == 3) "Nenhuma" else "Nenhum"
                    selected[category][0] < 0 ->
                        if (category >= 3) "Atual" else "Roupa atual"
                    else -> variant(activity, category).optString(
                        "label",
                        product(activity, category).getString("label")
                    )
                },
                12f,
                bold = true
            ).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, 30f, 647f, 430f, 27f
        )
        k.place(l, label(k, "Arraste para girar", 10f, ShopKit.c("#8A8D97")).apply { gravity = Gravity.CENTER }, 1040f, 682f, 220f, 22f)
        for (i in slots.indices)
            /**
             * Slot buttons are 49 units apart, so slot 2 sits at y 288. The current slot is drawn
             * with the accent.
             */
            button(k, l, titles[i], 1310f, 190f + i * 49f, 260f, 40f, category == i) {
                category = i
                host?.page(i)
                resetGrid()
                // An empty type makes draw select the new slot's first category; chip and grid
                // scroll start over.
                type = ""
                typeX = 0
                draw(activity)
            }
        button(k, l, "Voltar", 1310f, 90f, 260f, 40f) {
            host?.cancel()
        }

        HypeRetailCamera.mount(activity, l, false)
        k.place(l, label(k, "SEU LOOK", 10f, ShopKit.c("#8A8D97"), true), 1310f, 443f, 250f, 24f)
        k.place(l, label(k, if (changed(activity) == 0) "Nenhuma alteração" else "${changed(activity)} ${if (changed(activity) == 1) "peça selecionada" else "peças selecionadas"}", 12f), 1310f, 479f, 260f, 24f)
        /**
         * If any active slot has an unknown price, the total is not shown at all.
         */
        k.place(l, label(k, if (activeSlots(activity).any { displayPrice(it) < 0 }) "Consultar valor" else money(total(activity)), 27f, bold = true), 1310f, 514f, 260f, 45f)
        button(k, l, "Desfazer", 1310f, 580f, 260f, 40f) {
            restore()
            draw(activity)
        }
        /**
         * The accent follows whether anything changed, and the click is checked again because the
         * button can always be pressed.
         */
        button(k,
            l,
            when {
                changed(activity) == 0 -> "Selecione uma peça"
                host?.busy() == true -> "Confirmando…"
                else -> "Comprar look"
            },
            1310f,
            638f,
            260f,
            48f,
            changed(activity) > 0) {
            // Buying is left to the host, and the poll picks up the busy and status changes it
            // causes.
            if (changed(activity) > 0) host?.save()
        }
        k.place(l, label(k, message.ifEmpty { "Valor final confirmado pelo servidor" }, 8.5f, ShopKit.c("#777A84")).apply { letterSpacing = 0.05f }, 30f, 691f, 580f, 18f)
    }

    private fun restore() {
        // selected changes only after the host accepts; it then returns to the snapshot taken at
        // attach, not to the session baseline.
        if (host?.restore() != true) return
        for (slot in slots.indices) {
            selected[slot][0] = saved[slot][0]
            selected[slot][1] = saved[slot][1]
        }
    }

    @JvmStatic
    fun showOpening(
        activity: Activity,
        overlay: FrameLayout,
        failed: Boolean,
        retry: Runnable,
        close: Runnable
    ) {
        // Clearing parent and host stops the poll of any earlier attach and turns its detach
        // listener into a no-op.
        parent = null
        host = null
        catalog = null
        if (overlay.width == 0 || overlay.height == 0) {
            // Retries after layout, but only while the overlay is still attached to a parent, so a
            // removed overlay stops retrying.
            overlay.post { if (overlay.parent != null) showOpening(activity, overlay, failed, retry, close) }
            return
        }
        val k = ShopKit(activity, overlay, 1600f, 720f)
        k.clear()
        val l = k.layer(0)
        (l.parent as FrameLayout).addView(
            View(activity).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(ShopKit.c("#FF0C1016"), ShopKit.c("#6610151C"), 0, 0)
                )
            },
            0,
            FrameLayout.LayoutParams(-1, -1)
        )
        k.place(l, label(k, "HYPE ONLINE", 10f, 0xFFC93D3D.toInt(), true).apply { letterSpacing = 0.2f }, 30f, 22f, 400f, 20f)
        k.place(l, label(k, "", 28f, bold = true).apply {
            text = SpannableString("LOJA DE ROUPAS").apply { setSpan(ForegroundColorSpan(0xFFC93D3D.toInt()), 8, 14, 0) }
            typeface = k.titleFont()
        }, 30f, 45f, 500f, 40f)
        k.place(l, label(k, "Seu estilo, do seu jeito.", 10f, ShopKit.c("#A1A4AE")), 30f, 90f, 440f, 20f)
        k.place(l, label(k, if (failed) "Não foi possível carregar o catálogo." else "Carregando suas roupas…", 12f, ShopKit.c("#A1A4AE")).apply { gravity = Gravity.CENTER }, 30f, 330f, 430f, 40f)
        // On failure the caller's retry is offered; otherwise a spinner is shown in the same
        // place.
        if (failed) button(k, l, "Tentar novamente", 110f, 390f, 270f, 44f, true) { retry.run() }
        else k.place(l, ProgressBar(activity), 222f, 390f, 44f, 44f)
        button(k, l, "Voltar", 1310f, 90f, 260f, 40f) { close.run() }
    }
}
