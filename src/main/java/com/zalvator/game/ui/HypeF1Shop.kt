/*
 * Implements the game's shop screen as one object that keeps its own state between redraws.
 * `render` decides what the host frame shows from the page number in the server data: an ID-change
 * screen, a disabled notice, the received-items list, VIP plans, a product grid, or the detail of
 * the selected product. Every control only changes a field here (`selected`, `selectedPage`,
 * `period`, `models`, `accepted`, `search`, `order`, `category`) and then calls `HypeF1.render()`,
 * which rebuilds the whole view from that state. Purchases and gifts both pass through `validate`
 * and then `purchase`, which sends the product id with a period, target and vehicle payload. Gift
 * recipient lookups are asynchronous: `gift` stores `recipientCallback`, and the reply comes back
 * through `acceptRecipient` or `recipientFailed`.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

object HypeF1Shop {
/**
 * Pairs of vehicle model id and display name offered in the "Veículos" group of kind-1 packages.
 * `confirmPurchase` also concatenates this list with the armored one to show the names of the
 * chosen models.
 */
private val normalVehicles = listOf(
        400 to "Landstalker", 560 to "Sultan", 522 to "NRG-500",
        613 to "Mercedes G63 AMG", 614 to "Audi RS6", 793 to "BMW M8"
    )
    /**
     * Armored group of kind-1 packages. `validate` counts a selected model as armored only if its
     * id appears here, and counts every other selected id as normal.
     */
    private val armoredVehicles = listOf(427 to "Enforcer", 428 to "Securicar")
    /**
     * Page on which `selected` was chosen, with -1 meaning none. `render` clears the selection
     * when the current page differs. `backAction`, `giftCurrent` and the confirm dialog compare
     * against this value.
     */
    private var selectedPage = -1
    /**
     * Product whose detail view is shown instead of the grid. Gift and confirm dialogs compare it
     * by identity (`===`), so any new `choose` or `openFromHome` call makes an already open dialog
     * refuse to act.
     */
    private var selected: JSONObject? = null
    /**
     * Vehicle ids picked for a kind-1 package across both groups. The set keeps insertion order,
     * and `purchase` joins it in that order into the payload.
     */
    private val models = LinkedHashSet<Int>()
    /**
     * State of the terms checkbox in the detail view. `validate` rejects every buy or gift while
     * this is false, and it is cleared whenever another product is opened.
     */
    private var accepted = false
    /**
     * True only while the detail view was opened through `openFromHome`. Leaving the detail then
     * returns to the home screen instead of redrawing the product grid.
     */
    private var fromHome = false
    /**
     * Text of the grid search, matched case-insensitively against product titles. The empty string
     * matches every title.
     */
    private var search = ""
    /**
     * Grid sort mode, cycled 0 → 1 → 2 → 0: 0 keeps server order, 1 sorts by ascending `p30`, 2
     * sorts by descending `p30`.
     */
    private var order = 0
    /**
     * Category filter for the grid. The empty string means every category, and that is also the
     * value when the saved category no longer exists in the data.
     */
    private var category = ""

    /**
     * Every view in this object is built on the current `HypeServices.activity`, so that activity
     * must be set before any render or dialog runs.
     */
    private val a: Activity get() = HypeServices.activity!!
    /**
     * Short alias for the shared widget factory, used in every builder below.
     */
    private val ui: HypeF1Frame get() = HypeF1Frame

    /**
     * Opens a product's detail directly from the home screen. It resets the same per-product state
     * as `choose`, but also marks `fromHome` so that Back returns home. It does nothing while a
     * server request is pending.
     */
    fun openFromHome(product: JSONObject) {
        if (HypeServices.waiting) return
        // The JSON round trip stores a separate copy of the product. The identity checks against
        // `selected` then refer to this copy and not to the home screen's object.
        selected = JSONObject(product.toString())
        // Uses the product's own page when it has one, and 14 otherwise.
        selectedPage = product.optInt("page", 14)
        period = 30
        models.clear()
        accepted = false
        fromHome = true
        HypeF1Home.active = false
        // Puts the page into a copy of the shared data. Without this, the following render would
        // see a different page number and clear `selected`, and the grid would appear instead of
        // the detail.
        HypeServices.data = JSONObject(HypeServices.data.toString()).put("page", selectedPage)
        HypeF1.render()
    }

    // Rotation vehicles use two id ranges.
    fun isRotation(p: JSONObject) = p.optInt("kind") == 2 && (
        p.optInt("id") in 27000..27099 || p.optInt("id") in 27200..27999
    )

    /**
     * A vehicle is permanent if it is a rotation vehicle or has kind 2 with an id in 28500..28999.
     * For example, id 28600 is permanent, and id 27150 is neither rotation nor in that range, so
     * it is treated as temporary.
     */
    private fun isPermanentVehicle(product: JSONObject) =
        isRotation(product) ||
            (product.optInt("kind") == 2 && product.optInt("id") in 28500..28999)

    /**
     * Brown badge for temporary vehicles. The small form is the short label at 9sp for grid cards,
     * and the full form adds the explanation at 14sp for the detail side panel.
     */
    private fun temporaryBadge(small: Boolean) = ui.text(
        if (small) "TEMPORÁRIO" else "TEMPORÁRIO  ·  válido pelo período escolhido",
        if (small) 9f else 14f, Color.WHITE, true,
    ).apply {
        gravity = Gravity.CENTER
        setPadding(ui.px(8), ui.px(4), ui.px(8), ui.px(4))
        background = ui.background(0xFF80501B.toInt(), 6)
    }
    /**
     * Green badge for permanent vehicles. The small variant uses a tighter corner radius and
     * padding so it fits on a card row next to the struck-through days.
     */
    fun permanentBadge(small: Boolean) = ui.text(
        if (small) "PERMANENTE" else "PERMANENTE  ·  o veículo é seu para sempre",
        if (small) 9f else 14f, Color.WHITE, true,
    ).apply {
        gravity = Gravity.CENTER
        background = ui.background(
            0xFF10B981.toInt(),
            if (small) 4 else 10,
        )
        setPadding(ui.px(if (small) 6 else 14), ui.px(4), ui.px(if (small) 6 else 14), ui.px(4))
    }
    /**
     * Gray, struck-through list of the catalog periods. For catalog days 30, 60 and 90 it reads
     * "30 · 60 · 90 dias", showing that period choices do not apply.
     */
    private fun struckDays(size: Float) = ui.text(
        HypeVipCatalog.days.joinToString(" · ") + " dias", size, Color.GRAY
    ).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
    /**
     * Formats an integer with Brazilian Portuguese grouping. For example, 12500 becomes "12.500".
     * It is used for every price shown in this shop.
     */
    private fun amount(value: Long) =
        NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(value)

    /**
     * Brings the whole shop back to the grid with no filters. It also closes open dialogs and the
     * VIP helpers, and drops any pending recipient callback so that a late lookup reply invokes
     * nothing.
     */
    fun reset() {
        fromHome = false
        recipientCallback = null
        HypeF1ShopDialogs.close()
        HypeF1VipPlans.reset()
        HypeF1VipPurchase.close()
        selected = null
        selectedPage = -1
        models.clear()
        accepted = false
        search = ""
        order = 0
        category = ""
    }

    /**
     * Adds a full-size vertical ScrollView to the host and returns its inner column. Every screen
     * in this object builds its rows into that column.
     */
    private fun column(host: FrameLayout): LinearLayout {
        val scroll = ScrollView(a).apply { isVerticalScrollBarEnabled = false }
        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(content)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        return content
    }

    /**
     * Standard button recolored with white text on the red call-to-action background. It is used
     * for the main action of cards and dialogs.
     */
    private fun mainButton(title: String, action: () -> Unit) =
        ui.button(title, action).apply {
            setTextColor(Color.WHITE)
            background = ui.background(0xFFDB0202.toInt(), 5)
        }

    /**
     * Opens a product from the grid. It resets period, vehicle picks and terms acceptance so that
     * nothing carries over from the previous product, and then re-renders, so that `render`
     * reaches `detail`.
     */
    private fun choose(product: JSONObject, page: Int) {
        fromHome = false
        selected = product
        selectedPage = page
        period = 30
        models.clear()
        accepted = false
        HypeF1.render()
    }

    /**
     * Returns the Back handler for the given page. A null result means this shop has nothing to
     * undo on that page. Page 13 defers to the VIP plans screen, and otherwise a handler exists
     * only while a product selected on this same page is open.
     */
    fun backAction(page: Int): (() -> Unit)? {
        if (page == 13) return HypeF1VipPlans.backAction()
        return if (selected == null || selectedPage != page) null else {
            {
                // When `close` reports that a dialog was open, the first Back press only dismisses
                // that dialog. The next press leaves the detail, either to the home screen or to a
                // grid redraw.
                if (!HypeF1ShopDialogs.close()) {
                    selected = null
                    if (fromHome) {
                        fromHome = false; HypeServices.showF1Home()
                    } else HypeF1.render()
                }
            }
        }
    }

    /**
     * Entry point for drawing the shop into `host` from the server data. The branches are checked
     * in order: page 17, disabled pages, page 2, page 13, an open product detail, and finally the
     * filterable product grid.
     */
    fun render(host: FrameLayout, data: JSONObject) {
        // Skin data is merged before any branch, so every screen drawn afterwards sees it.
        HypeF1SkinsAll.merge(data)
        val page = data.optInt("page")
        // A selection belongs to one page, so switching pages always falls back to the grid.
        if (page != selectedPage) HypeF1Shop.selected = null
        // Page 17 shows the passport screen when `idShop` is set, and otherwise an unavailable
        // notice. Product selection is cleared here.
        if (page == 17) {
            HypeF1Shop.selected = null
            val content = column(host)
            if (data.optBoolean("idShop")) HypeF1Passport.render(content, data)
            else content.addView(ui.text(
                "Troca de ID temporariamente indisponível.", 18f, Color.GRAY
            ))
            return
        }
        // Page 15, or any page flagged `shopDisabled`, only shows the unavailable notice.
        if (page == 15 || data.optBoolean("shopDisabled")) {
            HypeF1Shop.selected = null
            val content = column(host)
            content.addView(ui.text(
                "Categoria temporariamente indisponível.", 18f, Color.GRAY
            ))
            return
        }
        // Page 2 is the received-items list, or the house picker when the data has a pending house
        // gift.
        if (page == 2) return received(host, data)
        // Page 13 hands the whole frame to the VIP plans screen.
        if (page == 13) {
            HypeF1Shop.selected = null
            HypeF1VipPlans.render(host, data)
            return
        }
        // While a product is selected on this page, its detail replaces the grid entirely.
        selected?.let { return detail(host, it) }
        val content = column(host)
        val controls = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        controls.addView(
            ui.button(search.ifEmpty { "Pesquisar produto" }) {
                HypeTextInput.open(a, "Pesquisar produto", search, 48, false) {
                    search = it
                    HypeF1.render()
                }
            },
            LinearLayout.LayoutParams(ui.px(230), ui.px(42)).apply { rightMargin = ui.px(8) },
        )
        val rawRows = data.optJSONArray("rows")
        // Entries of `rows` that are not JSON objects are skipped instead of failing.
        val allRows = (0 until (rawRows?.length() ?: 0)).mapNotNull { rawRows?.optJSONObject(it) }
        val categories = (listOf("") + allRows.map { it.optString("category") }).distinct()
        // A category saved from an earlier page that is missing from the new data is reset to all
        // categories.
        if (category !in categories) category = ""
        controls.addView(
            ui.button(category.ifEmpty { "Todos" }) {
                category = categories[(categories.indexOf(category) + 1) % categories.size]
                HypeF1.render()
            },
            LinearLayout.LayoutParams(ui.px(188), ui.px(42)).apply { rightMargin = ui.px(8) },
        )
        controls.addView(
            ui.button(
                listOf("Ordenar por", "Menor preço", "Maior preço")[order]
            ) {
                // Cycles the sort mode 0 → 1 → 2 → 0. The label comes from the same index in the
                // list above.
                order = (order + 1) % 3
                HypeF1.render()
            },
            LinearLayout.LayoutParams(ui.px(190), ui.px(42)),
        )
        // Hands the filled control row to the frame, which decides where it is placed.
        ui.shopControls(controls)
        // The pager appears only when the data has an accessory offset and there is either a
        // previous page (offset > 0) or a next offset (`accessoryNext` ≥ 0).
        if (data.has("accessoryOffset")) {
            val offset = data.optInt("accessoryOffset").coerceAtLeast(0)
            val next = data.optInt("accessoryNext", -1)
            if (offset > 0 || next >= 0) {
                // Accessory pages are requested as 1000 + offset.
                val pager = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
                if (offset > 0) pager.addView(
                    ui.button("‹ Anterior") {
                        // Steps back 24 items and clamps at zero. For example, offset 24 requests
                        // 1000 and offset 10 also requests 1000.
                        HypeServices.send(1, (offset - 24).coerceAtLeast(0) + 1000)
                    },
                    LinearLayout.LayoutParams(ui.px(130), ui.px(40)),
                )
                if (next >= 0) pager.addView(
                    ui.button("Próxima ›") { HypeServices.send(1, next + 1000) },
                    LinearLayout.LayoutParams(ui.px(130), ui.px(40)),
                )
                content.addView(pager, LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = ui.px(10)
                })
            }
        }
        // Filters by title text and category first, and then sorts by 30-day price if a sort mode
        // is chosen. The sort is stable, so products with the same price keep their server order.
        val rows = allRows.filter {
            it.optString("title").contains(search, ignoreCase = true) &&
                (category.isEmpty() || it.optString("category") == category)
        }.let { source ->
            when (order) {
                1 -> source.sortedBy { it.optLong("p30") }
                2 -> source.sortedByDescending { it.optLong("p30") }
                else -> source
            }
        }
        // When nothing passes the filters, a single message replaces the grid.
        if (rows.isEmpty()) return content.addView(
            ui.text("Nenhum produto encontrado.", 14.5f, Color.GRAY)
        )
        // `groupBy` keeps groups in order of first appearance. Products without a category are
        // grouped under the page title.
        for ((category, products) in rows.groupBy {
            it.optString("category").ifEmpty { ui.pageTitle(page) }
        }) {
            content.addView(
                ui.text("$category  (${products.size})", 16.3f, bold = true),
                LinearLayout.LayoutParams(-1, ui.px(40)),
            )
            // Products are laid out four per row with equal weights.
            for (batch in products.chunked(4)) {
                val line = LinearLayout(a)
                for (product in batch) {
                    val card = LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        contentDescription = "Produto: ${product.optString("title")}"
                        isFocusable = true
                        // Tapping anywhere on the card, its image or its price button opens the
                        // same product detail.
                        setOnClickListener { choose(product, page) }
                    }
                    // Products without an image path show the diamond placeholder at the same
                    // height.
                    val imagePath = product.optString("image")
                    if (imagePath.isNotEmpty()) {
                        val productImage = ui.assetImage(imagePath).apply {
                            setOnClickListener { choose(product, page) }
                        }
                        card.addView(productImage, LinearLayout.LayoutParams(
                            -1, ui.px(if (page == 13) 453 else 180)
                        ))
                    } else {
                        card.addView(
                            ui.assetImage("hype_f1/diamond.png"),
                            LinearLayout.LayoutParams(-1, ui.px(180)),
                        )
                    }
                    card.addView(ui.text(product.optString("title"), 21.75f, bold = true),
                        LinearLayout.LayoutParams(-1, ui.px(60)).apply { leftMargin = ui.px(18) })
                    // Vehicles (kind 2) get a permanent or temporary badge. Rotation vehicles also
                    // show the struck-through period list beside it.
                    if (product.optInt("kind") == 2) {
                        val badgeRow = LinearLayout(a).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            addView(
                                if (isPermanentVehicle(product)) permanentBadge(true) else temporaryBadge(true),
                                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = ui.px(10) },
                            )
                            if (isRotation(product)) addView(struckDays(12f))
                        }
                        card.addView(
                            badgeRow,
                            LinearLayout.LayoutParams(-1, ui.px(28)).apply { leftMargin = ui.px(18) },
                        )
                    }
                    // Kind 11 products carry a fixed explanatory text built from their `value`
                    // amount.
                    if (product.optInt("kind") == 11) {
                        card.addView(
                            ui.text(
                                "${HypeServices.money(product.optLong("value"))} " +
                                    "no banco a cada 1 hora JOGANDO ativo, por 30 dias. " +
                                    "30 segundos parado sem se mexer pausa a contagem. " +
                                    "Offline não recebe.",
                                13f, Color.GRAY,
                            ),
                            LinearLayout.LayoutParams(-1, -2).apply {
                                leftMargin = ui.px(18)
                                rightMargin = ui.px(18)
                                bottomMargin = ui.px(10)
                            },
                        )
                    }
                    // When `discountRow` returns null, an empty Space of the same 30px height is
                    // added. This keeps the price buttons of neighbouring cards aligned.
                    card.addView(
                        ui.discountRow(
                            product.optLong("was"), product.optLong("p30"), 14f,
                        ) ?: Space(a),
                        LinearLayout.LayoutParams(-1, ui.px(30)).apply { leftMargin = ui.px(18) },
                    )
                    val stock = product.optInt("stock")
                    // A stock of exactly 0 shows a sold-out button that does nothing. Any other
                    // stock, including -1, shows the price button with the 30-day price.
                    val cta = if (stock == 0) ui.button("Esgotado") {} else ui.priceButton(
                        if (product.isPermanentCard1208()) "Permanente" else "A partir de",
                        amount(product.optLong("p30")),
                    ) { choose(product, page) }
                    card.addView(
                        cta,
                        LinearLayout.LayoutParams(-1, ui.px(49)).apply {
                            setMargins(ui.px(18), 0, ui.px(18), 0)
                        },
                    )
                    // Zero width with weight 1 gives every card in the row an equal share of the
                    // width.
                    line.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        rightMargin = ui.px(14)
                    })
                }
                // Pads a short final row with weighted spaces so its cards keep the width of a
                // full row. For example, a batch of 3 gets one space.
                repeat(4 - batch.size) {
                    line.addView(Space(a), LinearLayout.LayoutParams(0, 1, 1f))
                }
                content.addView(line, LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = ui.px(30)
                })
            }
        }
    }

    /**
     * Draws the received-items list. A pending house gift takes over the screen instead.
     */
    private fun received(host: FrameLayout, data: JSONObject) {
        if (data.optInt("houseGift") > 0) return houses(host, data)
        val content = column(host)
        content.addView(
            ui.text("Recebidos", 21.75f, bold = true),
            LinearLayout.LayoutParams(-1, ui.px(44)),
        )
        content.addView(
            ui.button("Conferir compra pendente") { HypeF1GiftReceipt.recover() },
            LinearLayout.LayoutParams(ui.px(300), ui.px(44)).apply { bottomMargin = ui.px(12) },
        )
        // A missing `rows` array shows the empty message and ends here. An empty array is handled
        // after the loop.
        val rows = data.optJSONArray("rows")
            ?: return content.addView(ui.text("Você não possui produtos recebidos.", 14.5f, Color.GRAY))
        for (i in 0 until rows.length()) {
            rows.optJSONObject(i)?.let { row ->
                val card = LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = ui.background()
                    setPadding(
                        ui.px(18), ui.px(16), ui.px(18), ui.px(16)
                    )
                }
                val mainImage = ui.assetImage(
                    row.optString("image").ifEmpty { "hype_f1/diamond.png" }
                )
                // The image of an already claimed row is passed to `claimedImage` before it is
                // added to the card.
                if (row.optInt("claimed") > 0) ui.claimedImage(mainImage)
                card.addView(
                    mainImage,
                    LinearLayout.LayoutParams(ui.px(72), ui.px(72)).apply {
                        rightMargin = ui.px(20)
                    },
                )
                val text = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
                text.addView(ui.text(row.optString("title"), 18f, bold = true))
                text.addView(ui.text(row.optString("detail"), 14.5f, Color.GRAY))
                card.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
                // Unclaimed rows get one action button. Kind 7 is labelled "Abrir caixa" and every
                // other kind "Resgatar".
                if (row.optInt("claimed") == 0) card.addView(
                    mainButton(
                        if (row.optInt("kind") == 7) "Abrir caixa" else "Resgatar"
                    ) {
                        // Kind 5 rows send action 4, and every other kind sends action 3. Both
                        // send the row id.
                        HypeServices.send(if (row.optInt("kind") == 5) 4 else 3, row.optInt("id"))
                    },
                    LinearLayout.LayoutParams(ui.px(160), ui.px(44)),
                ) else if (row.optInt("kind") == 13) {
                    card.addView(mainButton("Usar skin") {
                        if (!HypeServices.waiting) {
                            HypeServices.send(75, -1, "use:${row.optInt("value")}")
                        }
                    }, LinearLayout.LayoutParams(ui.px(140), ui.px(44))
                        .apply { rightMargin = ui.px(8) })
                    card.addView(ui.button("Meu personagem") {
                        if (!HypeServices.waiting) {
                            HypeServices.send(75, -1, "use:0")
                        }
                    }, LinearLayout.LayoutParams(ui.px(170), ui.px(44)))
                } else card.addView(ui.text("Resgatado", 14.5f, Color.GRAY))
                content.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = ui.px(12)
                })
            }
        }
        // An array that is present but empty produces the same empty message below the header and
        // the pending-purchase button.
        if (rows.length() == 0) {
            content.addView(
                ui.text("Você não possui produtos recebidos.", 14.5f, Color.GRAY),
            )
        }
    }

    /**
     * Turns a bundle's contents into bullet lines, each line keyed in an ordered map. Weapon rows
     * share a key per weapon so their quantities add up, and every other row gets a unique key. A
     * fixed delivery note is always appended last.
     */
    private fun bundleBullets(product: JSONObject): List<String> {
        // Without a `contents` array, the bundle's `detail` becomes the only bullet, or no bullet
        // at all if that detail is blank.
        val rows = product.optJSONArray("contents") ?: return listOf(product.optString("detail"))
            .filter { it.isNotBlank() }
        val items = LinkedHashMap<String, String>()
        val weapons = HashMap<String, Long>()
        val products = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        for (row in products) {
            // Drops any parenthesized suffix from the title. For example, "Fuzil (x2)" becomes
            // "Fuzil".
            val name = row.optString("title").substringBefore(" (").trim()
            val stock = row.optInt("stock")
            when (row.optInt("kind")) {
                // Item quantities of the same kind are summed into one line.
                3 -> if (row.optInt("value") == 1)
                    // Kind-3 rows with value 1 are money. Their quantity is formatted as currency
                    // on its own line.
                    items["l${items.size}"] = "${HypeServices.money(row.optLong("qty"))} em dinheiro"
                else {
                    // Other kind-3 rows are summed per value. For example, two rows of value 82
                    // with quantities 2 and 3 end as a single "5x name" line, and the line keeps
                    // the position where that weapon first appeared.
                    val key = "i${row.optInt("value")}"
                    weapons[key] = (weapons[key] ?: 0L) + row.optLong("qty")
                    items[key] = "${weapons[key]}x $name"
                }
                // The skin name depends on the player's gender field in the shared data: 1 selects
                // one name, and any other value the other.
                13 -> items["l${items.size}"] =
                    "Skin ${if (HypeServices.data?.optInt("gender") == 1) "Arlequina" else "Coringa"} (permanente)"
                10 -> items["l${items.size}"] =
                    "$name em ${row.optInt("qty")} armas (permanente)"
                // Kind 2 and kind 8 rows show "permanente" when their stock is 0, and otherwise
                // the stock value as a number of days.
                2, 8 -> items["l${items.size}"] =
                    if (stock == 0) "$name (permanente)" else "$name por $stock dias"
                else -> items["l${items.size}"] = row.optString("title")
            }
        }
        // The delivery note is always the last bullet, even when the bundle has no rows.
        return items.values.toList() + "Tudo chega em Recebidos (a skin de arma libera na hora)"
    }

    /**
     * Lists the houses the player may pick for a house gift. Each row has a Locate button and a
     * Choose button.
     */
    private fun houses(host: FrameLayout, data: JSONObject) {
        val content = column(host)
        content.addView(
            ui.button("‹  Recebidos") { HypeServices.send(1, 2) },
            LinearLayout.LayoutParams(ui.px(160), ui.px(40)),
        )
        content.addView(
            ui.text("Escolha sua residência", 21.75f, bold = true),
            LinearLayout.LayoutParams(-1, ui.px(54)),
        )
        val rows = data.optJSONArray("rows")
        if (rows == null || rows.length() == 0) return content.addView(ui.text(
            "Nenhuma residência disponível. Seu recebido permanece guardado.", 14.5f, Color.GRAY
        ))
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val card = LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = ui.background()
                setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(16))
            }
            card.addView(ui.text(row.optString("title"), 18f, bold = true),
                LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(ui.button("Localizar") {
                // Leaves the shop UI first, then marks the house coordinates on the world map and
                // opens the big map.
                HypeF1.leave {
                    HypeWorldMap.markWaypoint(
                        row.optDouble("x").toFloat(), row.optDouble("y").toFloat()
                    ); HypeBigMap.open()
                }
            }, LinearLayout.LayoutParams(ui.px(120), ui.px(44)).apply { rightMargin = ui.px(12) })
            card.addView(
                mainButton("Escolher") {
                    // Sends action 3 with the house-gift id and the chosen house id as a string.
                    HypeServices.send(
                        3, data.optInt("houseGift"), row.optInt("id").toString()
                    )
                },
                LinearLayout.LayoutParams(ui.px(160), ui.px(44)),
            )
            content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(12) })
        }
    }

    /**
     * Selected rental period in days. It forms the price key "p<period>" everywhere in the detail
     * view, goes into the gift dialogs and the purchase payload, and is reset to 30 whenever a
     * product is opened.
     */
    private var period = 30
    /**
     * Pending handler for one gift-recipient lookup. It is set by `gift`, and `acceptRecipient` or
     * `recipientFailed` consume it once.
     */
    private var recipientCallback: ((JSONObject?) -> Unit)? = null

    /**
     * Clears the per-detail choices and the VIP choices draft, so that a VIP plan opens with
     * period 30, no terms accepted and no picks.
     */
    fun resetVipDetail() {
        period = 30
        accepted = false
        models.clear()
        HypeF1VipChoices.clearDraft()
    }

    /**
     * Shows a VIP plan with the same detail layout as ordinary products. It builds a product-like
     * card from the plan and catalog prices, then calls `detail` with the VIP data so the VIP
     * branches apply. If the catalog has no plan with the source key, nothing is drawn.
     */
    fun renderVipDetail(host: FrameLayout, data: JSONObject, source: JSONObject) {
        val product = HypeVipCatalog.parse(data)
            ?.firstOrNull { it.key == source.optString("key") } ?: return
        // A plan counts as active only after its commercial terms are confirmed and `benefitValue`
        // is not null. Otherwise the detail shows a placeholder text.
        val active = source.optBoolean("commercialTermsConfirmed") &&
            !source.isNull("benefitValue")
        // The card uses kind 0 and stock -1, so the stock label reads "Estoque disponível" and
        // none of the vehicle, package or bundle branches of `detail` run.
        val card = JSONObject()
            .put("kind", 0).put("stock", -1)
            .put("title", "Vip ${HypeF1VipChoices.titles[source.optString("key")]
                ?: source.optString("title")}")
            .put("was", source.optLong("listPrice"))
            .put("image", "hype_f1/vip220/plan_${source.optString("key")}.webp")
            .put("detail", if (active) {
                source.optString("description").ifBlank { "Descrição em breve." }
            } else "Em breve. Os benefícios deste VIP ainda serão definidos.")
        // Each catalog price is stored as "p<days>". For example, a 90-day price becomes `p90`,
        // which the period rows and totals then read.
        product.prices.forEach { (period, amount) -> card.put("p$period", amount) }
        // A period left over from another product that the catalog does not offer falls back to 30
        // days.
        if (period !in HypeVipCatalog.days) period = 30
        detail(host, card, data, source)
    }

    /**
     * Builds the product detail: a header, a left column with benefits and options, and a right
     * column with the period, summary, terms and buy/gift buttons. Passing both `vip` and
     * `vipPlan` switches to the VIP flow, which changes availability, benefits and the buy action.
     */
    private fun detail(
        host: FrameLayout,
        product: JSONObject,
        vip: JSONObject? = null,
        vipPlan: JSONObject? = null,
    ) {
        val vipFlow = vip != null && vipPlan != null
        // For ordinary products, buying needs stock other than 0, a positive price for the current
        // period and `available` at 1 (a missing field counts as 1). VIP plans ask
        // `HypeF1VipPurchase` instead.
        val purchaseEnabled = if (vipFlow) HypeF1VipPurchase.available(vip!!, vipPlan!!)
        else product.optInt("stock") != 0 && product.optLong("p$period") > 0 &&
            product.optInt("available", 1) == 1
        // Only the "organization_farm" plan can carry a blocking reason. A non-empty reason
        // disables buying and is shown under the buttons.
        val unavailableReason = if (vipFlow && vipPlan!!.optString("key") == "organization_farm") {
            vip!!.optJSONObject("vip220")?.optString("playerOrgBlockedReason").orEmpty()
        } else ""
        host.setBackgroundColor(0xFF141414.toInt())
        val content = column(host)
        content.addView(LinearLayout(a).apply {
            gravity = Gravity.TOP
            addView(ui.assetImage(product.optString("image").ifEmpty { "hype_f1/diamond.png" })
                .apply {
                    background = ui.background(0xFF0D0D0D.toInt(), 12, 0xFF262626.toInt())
                    clipToOutline = true
                },
                LinearLayout.LayoutParams(ui.px(85), ui.px(85)).apply { rightMargin = ui.px(20) })
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text(product.optString("title"), 21.75f, bold = true))
                addView(ui.coinLabel("", amount(product.optLong("p$period")), 21.75f), LinearLayout.LayoutParams(-1, ui.px(43)))
                // The list price is scaled to the chosen period for VIP plans and kinds 2 and 8,
                // and left as is for other kinds. For example, `was` 100 with period 90 gives 300,
                // which is compared with `p90`.
                ui.discountRow(
                    product.optLong("was") *
                        if (!vipFlow && product.optInt("kind") != 2 && product.optInt("kind") != 8)
                            1 else (period / 30), product.optLong("p$period"), 15f
                )?.let {
                    addView(it, LinearLayout.LayoutParams(-1, ui.px(32)))
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // A VIP plan that cannot be bought shows "Em breve". Otherwise, stock -1 means
            // unlimited and any other value is printed as the stock count.
            addView(ui.text(
                if (vipFlow && !purchaseEnabled) "Em breve"
                else if (product.optInt("stock") == -1) "Estoque disponível"
                else "${product.optInt("stock")} em estoque", 12f, Color.GRAY
            ).apply {
                background = ui.background(0xFF0D0D0D.toInt(), 8, 0xFF1A1A1A.toInt())
                setPadding(ui.px(12), ui.px(6), ui.px(12), ui.px(6))
            }, LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2))
        val detailContent = LinearLayout(a)
        val main = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Benefits chosen in the VIP choices draft take priority. For kind 1 the product and its
        // fixed backpack extras are listed, each lasting the chosen period. Bundles use their
        // bullet lines, and other kinds get one row whose text depends on the kind.
        val selectedVipBenefits = if (vipFlow) {
            HypeF1VipChoices.benefits(vipPlan!!.optString("key"))
        } else emptyList()
        val detailBenefits = when {
            selectedVipBenefits.isNotEmpty() ->
                selectedVipBenefits.map { it to "Enquanto o VIP estiver ativo" }
            product.optInt("kind") == 1 -> listOf(
                product.optString("title") to "$period dias",
                "+24 slots na mochila" to "$period dias",
                "+30 kg na mochila" to "$period dias",
            )
            product.optInt("kind") == 12 ->
                bundleBullets(product).map { it to "" }
            else -> listOf(
                product.optString("title") to when (product.optInt("kind")) {
                    2 -> if (isPermanentVehicle(product))
                        "Veículo PERMANENTE na sua garagem. Limite de 10 veículos por conta."
                    else "Veículo temporário na sua garagem pelo período escolhido (30, 60 ou 90 dias). Limite de 10 veículos por conta."
                    3 -> if (product.optInt("value") == 224)
                        "Roupas em branco: 5 usos. O primeiro USAR grava a roupa atual do portador e gasta 1 uso (restam 4). Os demais usos vestem o traje gravado, somente no mesmo sexo. Transferível; não copia corpo, cabelo ou acessórios."
                    else if (product.optInt("value") == 1)
                        "${HypeServices.money(product.optLong("qty"))} em dinheiro"
                    else "${product.optInt("qty")} unidade(s) entregues na mochila"
                    5 -> "Escolha uma residência disponível ao resgatar"
                    6 -> "1 alteração de nome da conta"
                    7 -> "70%: R$ 10.000 · 30%: 25 diamantes"
                    8 -> "Acessório pelo período escolhido (30, 60 ou 90 dias). Equipe pelo painel de acessórios."
                    10 -> "Desbloqueio permanente imediato para a conta. Aplique pela arma sem skin na mochila."
                    11 -> "${HypeServices.money(product.optLong("value"))} depositados no banco a cada 1 hora " +
                        "JOGANDO. O tempo só conta com você ativo: 30 segundos parado " +
                        "sem se mexer (inclusive dentro de veículo parado) pausa a contagem, " +
                        "que volta assim que você se mexe. A contagem de 1 hora recomeça " +
                        "quando você entra e não corre com o jogo fechado. Vale por 30 " +
                        "dias após o resgate; não é um pagamento único."
                    else -> product.optString("detail")
                }
            )
        }
        // A VIP plan with no chosen benefits shows a plain "Descrição" header and no count.
        // Otherwise the header counts the rows in `detailBenefits`.
        section(
            main,
            if (vipFlow && selectedVipBenefits.isEmpty()) "Descrição" else "Benefícios inclusos",
            if (vipFlow && selectedVipBenefits.isEmpty()) "" else "${detailBenefits.size} benefícios",
            0xFF34D399.toInt(),
        )
        // VIP benefits and bundle contents are shown as a bullet list instead of cards.
        val bullets = when {
            // Only VIP benefits and bundles become a single bullet block. Every other product
            // falls through to the per-benefit cards below.
            vipFlow && selectedVipBenefits.isNotEmpty() -> selectedVipBenefits
            product.optInt("kind") == 12 -> bundleBullets(product)
            else -> emptyList()
        }
        if (bullets.isNotEmpty()) {
            main.addView(ui.text(bullets.joinToString("\n") {
                "• $it"
            }, 14f, Color.GRAY).apply {
                background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(16))
                setLineSpacing(ui.px(6).toFloat(), 1f)
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
            // Bundles also get an image gallery under their bullets.
            if (product.optInt("kind") == 12) bundleGallery(main, product, host)
        } else for ((title, detail) in detailBenefits) {
            // One card per benefit: the title, with the duration or description in green beside a
            // clock icon, and a dot marker in the top-right corner.
            main.addView(
                FrameLayout(a).apply {
                    background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                    setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16))
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(0, 0, ui.px(18), 0)
                        addView(ui.text(title, 15f, bold = true))
                        addView(HypeF1ShopStyle.side(
                            ui.text(detail, 13f, 0xFF34D399.toInt()), "clock"
                        ),
                            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(6) })
                    }, FrameLayout.LayoutParams(-1, -2))
                    addView(ui.text("●", 10f, 0xFF10B981.toInt()),
                        FrameLayout.LayoutParams(ui.px(10), ui.px(12), Gravity.TOP or Gravity.END))
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) },
            )
        }
        // Vehicle specifications appear only for the fields present in the product, three per row,
        // padded with spaces like the grid.
        if (product.optInt("kind") == 2) {
            val specs = buildList {
                product.optString("category").takeIf { it.isNotBlank() }?.let {
                    add("Classe" to it)
                }
                if (product.has("seats")) add("Assentos" to product.optInt("seats").toString())
                if (product.has("trunk")) add("Porta-malas" to "${product.optInt("trunk")} kg")
                if (product.has("glovebox")) add("Porta-luvas" to "${product.optInt("glovebox")} kg")
                if (product.has("tank")) add("Tanque" to "${product.optInt("tank")} L")
                if (product.has("speed")) add("Velocidade máxima" to "${product.optInt("speed")} km/h")
            }
            if (specs.isNotEmpty()) {
                section(main, "Ficha do veículo", "")
                specs.chunked(3).forEach { batch ->
                    main.addView(LinearLayout(a).apply {
                        batch.forEach { (title, value) ->
                            addView(LinearLayout(a).apply {
                                orientation = LinearLayout.VERTICAL
                                background = ui.background(
                                    0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt()
                                )
                                setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12))
                                addView(ui.text(title, 12f, Color.GRAY))
                                addView(ui.text(value, 16f, bold = true),
                                    LinearLayout.LayoutParams(-1, -2).apply {
                                        topMargin = ui.px(5)
                                    })
                            }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                                rightMargin = ui.px(8)
                            })
                        }
                        repeat(3 - batch.size) { addView(Space(a),
                            LinearLayout.LayoutParams(0, 1, 1f).apply { rightMargin = ui.px(8) }) }
                    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
                }
            }
        }
        // Kind-1 packages get one picker tile for each group whose count is positive. The groups
        // are placed in a four-column row.
        if (product.optInt("kind") == 1) {
            section(main, "Selecione seus veículos", "")
            main.addView(LinearLayout(a).apply {
                vehicleGroup(this, host, "Veículos", product.optInt("normal"), normalVehicles)
                vehicleGroup(this, host, "Blindados", product.optInt("armored"), armoredVehicles)
                // Fills the columns left over. For example, with both groups present two spaces
                // are added, and with only normal vehicles three are added.
                repeat(4 - (if (product.optInt("normal") > 0) 1 else 0) -
                    (if (product.optInt("armored") > 0) 1 else 0)) {
                    addView(Space(a), LinearLayout.LayoutParams(0, 1, 1f))
                }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // VIP plans append the editable choices draft for the plan's index in the catalog key
        // list.
        if (vipFlow) {
            HypeF1VipChoices.renderDraft(
                main, vip!!, HypeVipCatalog.keys.indexOf(vipPlan!!.optString("key"))
            )
        }
        detailContent.addView(main, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(60) })
        val resume = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // For permanent vehicles, period choice is replaced by a badge and disabled rows.
        val permanentRecord = isPermanentVehicle(product)
        if (permanentRecord) {
            // Fixing the period at 30 makes every price, summary and purchase payload below use
            // `p30`.
            period = 30
            section(resume, "Período", "Permanente", 0xFFDB0202.toInt())
            resume.addView(permanentBadge(false),
                LinearLayout.LayoutParams(-1, ui.px(48)).apply { bottomMargin = ui.px(8) })
            // Lists each catalog period as a dimmed, struck-through, non-clickable row, making it
            // clear the choice does not apply.
            HypeVipCatalog.days.forEach { days ->
                resume.addView(
                    LinearLayout(a).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                        alpha = 0.5f
                        contentDescription = "$days dias: indisponível, veículo permanente"
                        addView(View(a).apply { setBackgroundColor(0xFF1A1A1A.toInt()) },
                            LinearLayout.LayoutParams(ui.px(4), -1))
                        addView(ui.text("$days dias", 16f, Color.GRAY, true).apply {
                            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(ui.px(20), 0, 0, 0)
                        }, LinearLayout.LayoutParams(0, -1, 1f))
                        addView(ui.text("não se aplica", 13f, Color.GRAY).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, 0, ui.px(16), 0)
                        }, LinearLayout.LayoutParams(-2, -1))
                    },
                    LinearLayout.LayoutParams(-1, ui.px(52)).apply { bottomMargin = ui.px(8) },
                )
            }
        }
        // Temporary vehicles show the full temporary badge above the period choice.
        if (product.optInt("kind") == 2 && !permanentRecord)
            resume.addView(temporaryBadge(false),
                LinearLayout.LayoutParams(-1, ui.px(48)).apply {
                    bottomMargin = ui.px(8)
                })
        // Period selection is offered for kinds 1, 2, 8 and VIP plans, unless the vehicle is
        // permanent.
        if ((product.optInt("kind") == 1 || product.optInt("kind") == 2 ||
                product.optInt("kind") == 8 || vipFlow) && !permanentRecord) {
            section(resume, "Selecione o período", "3 opções", 0xFFDB0202.toInt())
            // VIP plans and kinds 2 and 8 offer the catalog periods, and kind-1 packages offer 30,
            // 90 and 180 days.
            val periodOptions = when {
                vipFlow -> HypeVipCatalog.days
                product.optInt("kind") == 2 || product.optInt("kind") == 8 -> HypeVipCatalog.days
                else -> listOf(30, 90, 180)
            }
            for (days in periodOptions) {
                // A period with no price key reads as 0.
                val price = product.optLong("p$days")
                resume.addView(
                    LinearLayout(a).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = ui.background(
                            if (period == days) 0xFF111111.toInt() else 0xFF0A0A0A.toInt(),
                            12,
                            if (period == days) 0xFFDB0202.toInt() else 0xFF1A1A1A.toInt()
                        )
                        contentDescription = "Período $days dias"
                        isFocusable = true
                        // Choosing a period only stores it and redraws. The price header,
                        // discount, summary and buy button then all read the new "p<days>" key.
                        // The tap is ignored while a request is pending.
                        setOnClickListener {
                            if (!HypeServices.waiting) {
                                period = days
                                HypeF1.render()
                            }
                        }
                        addView(View(a).apply {
                            setBackgroundColor(
                                if (period == days) 0xFFDB0202.toInt() else 0xFF1A1A1A.toInt()
                            )
                        }, LinearLayout.LayoutParams(ui.px(4), -1))
                        addView(selectionMark(period == days), LinearLayout.LayoutParams(ui.px(56), -1))
                        addView(ui.text("$days dias", 16f, bold = true),
                            LinearLayout.LayoutParams(0, -1, 1f))
                        addView(LinearLayout(a).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            setPadding(0, 0, ui.px(16), 0)
                            // Price the period would cost at the 30-day rate, shown struck through.
                            val was = if (days == 30) 0L
                            else product.optLong("p30") * (days / 30)
                            // The struck-through value appears only when the period is cheaper
                            // than its 30-day multiple. For example, `p30` 100 and `p90` 250 give
                            // 300, which is struck through next to 250, while the 30-day row never
                            // shows one.
                            if (was > price) addView(ui.text(amount(was), 12f, Color.GRAY).apply {
                                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            })
                            addView(ui.coinLabel("", amount(price), 16f))
                        })
                    },
                    LinearLayout.LayoutParams(-1, ui.px(67)).apply { bottomMargin = ui.px(8) },
                )
            }
        }
        // The summary has two rows, the item and the total, and both show the same single-product
        // price for the chosen period.
        section(resume, "Resumo do Pedido", "")
        resume.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
            clipToOutline = true
            for (total in listOf(false, true)) {
                addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(ui.px(16), 0, ui.px(16), 0)
                    if (total) {
                        setBackgroundColor(0xFF080808.toInt())
                    }
                    addView(ui.text(if (total) "Total" else product.optString("title"), 15f,
                        if (total) Color.GRAY else Color.WHITE,
                        !total),
                        LinearLayout.LayoutParams(0, -1, 1f))
                    addView(ui.coinLabel("", amount(product.optLong("p$period")),
                        if (total) 23f else 16f))
                }, LinearLayout.LayoutParams(-1, ui.px(51)))
            }
        })
        resume.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The checkbox flips `accepted` and redraws, which changes its icon and color.
            // `validate` blocks buying and gifting until it is checked.
            val check = ui.text("", 28f, if (accepted) 0xFFDB0202.toInt() else Color.GRAY).apply {
                HypeF1ShopStyle.center(
                    this, if (accepted) "square-check" else "square",
                    if (accepted) 0xFFDB0202.toInt() else Color.GRAY, ui.px(12)
                )
                gravity = Gravity.CENTER
                contentDescription = "Aceitar termos da compra"
                isFocusable = true
                setOnClickListener {
                    if (!HypeServices.waiting) {
                        accepted = !accepted
                        HypeF1.render()
                    }
                }
            }
            addView(check, LinearLayout.LayoutParams(ui.px(48), ui.px(52)))
            addView(ui.text(
                "Li e concordo com os Termos e Condições", 13f, Color.GRAY
            ).apply {
                // Only the span from "Termos" to the end of the sentence is styled as a red
                // underlined link. Both the span and a tap on the whole label open the terms
                // dialog.
                val fullText = "Li e concordo com os Termos e Condições"
                val start = fullText.indexOf("Termos")
                val clickable = SpannableString(fullText).apply {
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            HypeF1ShopDialogs.terms(host)
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = true
                            ds.color = 0xFFDB0202.toInt()
                        }
                    }, start, fullText.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                text = clickable
                movementMethod = LinkMovementMethod.getInstance()
                contentDescription = "Termos e Condições"
                setOnClickListener { HypeF1ShopDialogs.terms(host) }
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }, LinearLayout.LayoutParams(-1, ui.px(44)).apply { topMargin = ui.px(8) })
        // The buy button has two paths. VIP plans first check the blocking reason, then
        // `validate`, then whether the plan's choices are complete, and only then arm the choices
        // and start the VIP purchase as a non-gift. Every other product opens the confirmation
        // dialog.
        resume.addView(ui.priceButton(
            "Comprar por", amount(product.optLong("p$period"))
        ) {
            if (vipFlow) {
                val index = HypeVipCatalog.keys.indexOf(
                    vipPlan!!.optString("key")
                )
                if (unavailableReason.isNotEmpty()) {
                    HypeServices.status?.text = unavailableReason
                } else if (validate(product)) {
                    if (!HypeF1VipChoices.ready(vip!!, index)) {
                        HypeServices.status?.text = "Escolha os itens do VIP antes de comprar."
                    } else {
                        HypeF1VipChoices.arm(vip, index)
                        HypeF1VipPurchase.begin(vip, vipPlan, period, false)
                    }
                }
            } else confirmPurchase(host, product)
        }.apply {
            background = ui.background(0xFFDB0202.toInt(), 12)
            contentDescription = "Comprar produto"
            // The cart icon is inserted at position 0, and child 1 is then recolored white if it
            // is a TextView.
            addView(
                HypeF1ShopStyle.icon("cart-shopping", 14, Color.WHITE),
                0, LinearLayout.LayoutParams(ui.px(14), ui.px(14)).apply {
                    rightMargin = ui.px(10)
                },
            )
            (getChildAt(1) as? TextView)?.setTextColor(Color.WHITE)
            // Besides `purchaseEnabled`, the button is disabled while a blocking reason exists or
            // a request is pending, and a disabled button is drawn at 40% opacity.
            isEnabled = purchaseEnabled && unavailableReason.isEmpty() && !HypeServices.waiting
            alpha = if (isEnabled) 1f else 0.4f
        }, LinearLayout.LayoutParams(-1, ui.px(48)))
        if (unavailableReason.isNotEmpty()) resume.addView(
            ui.text(unavailableReason, 13f, 0xFFEC827B.toInt()),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) },
        )
        // A bundle with `available` 0 shows the one-per-account note. The gift button below stays
        // usable for it.
        if (product.optInt("kind") == 12 && product.optInt("available", 1) == 0)
            resume.addView(
                ui.text("Você já tem este pacote (1 por conta). Ainda pode enviar de presente para quem não tem.", 13f, 0xFFEC827B.toInt()),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) },
            )
        // Gifting runs the same `validate` as buying. VIP plans start the VIP purchase as a gift,
        // passing the period price and the list price scaled by period / 30. Other products open
        // the recipient dialog.
        resume.addView(ui.button("Presentear") {
            if (validate(product)) {
                if (vipFlow) HypeF1VipPurchase.begin(
                    vip!!, vipPlan!!, period, true, "", product.optLong("p$period"),
                    product.optLong("was") * period / 30
                ) else gift(host, product)
            }
        }.apply {
            contentDescription = "Presentear produto"
            HypeF1ShopStyle.side(this, "gift", 0xFF666666.toInt())
            // A bundle with a positive price can be gifted even when it cannot be bought, because
            // `&&` binds tighter than `||`. A pending request disables gifting in every case.
            isEnabled = (purchaseEnabled || product.optInt("kind") == 12 &&
                product.optLong("p$period") > 0) && !HypeServices.waiting
            alpha = if (isEnabled) 1f else 0.4f
            background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
        }, LinearLayout.LayoutParams(-1, ui.px(48)).apply { topMargin = ui.px(12) })
        detailContent.addView(
            resume, LinearLayout.LayoutParams(0, -2, 1f)
        )
        content.addView(detailContent, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(16) })
    }

    /**
     * Round selection indicator for period rows: a 20px ring, filled red with a check icon when
     * selected, and an empty gray outline otherwise.
     */
    private fun selectionMark(selected: Boolean) = FrameLayout(a).apply {
        addView(FrameLayout(a).apply {
            background = ui.background(
                if (selected) 0xFFDB0202.toInt() else 0, 100,
                if (selected) 0xFFDB0202.toInt() else 0xFF333333.toInt()
            )
            if (selected) addView(
                HypeF1ShopStyle.icon("check", 10, Color.WHITE),
                FrameLayout.LayoutParams(ui.px(10), ui.px(10), Gravity.CENTER))
        }, FrameLayout.LayoutParams(ui.px(20), ui.px(20), Gravity.CENTER))
    }

    /**
     * Builds preview entries for a bundle's gallery as (title, thumbnail, images shown when
     * opened). Weapon rows map their value through the local table to a thumbnail path. Rows of
     * kind 10 preview all weapon skins found in the bundle at once.
     */
    private fun bundlePreviews(product: JSONObject): List<Triple<String, String, List<String>>> {
        val rows = product.optJSONArray("contents") ?: return emptyList()
        val harley = HypeServices.data?.optInt("gender") == 1
        val weapons = mapOf(
            221 to "carbinemk2", 83 to "m4", 82 to "ak", 209 to "aug", 208 to "qbz",
            213 to "fiveseven", 210 to "glock", 212 to "amt380", 206 to "g36",
        )
        val rawRows = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        // Only kind-3 rows whose value is in the table count as weapon skins.
        val skins = rawRows.filter { it.optInt("kind") == 3 && weapons.containsKey(it.optInt("value")) }
        fun assetPath(id: Int) = "hype_thumbs/armas/hw740_${weapons[id]}.webp"
        // Distinct thumbnail paths of those skins, in content order. An ascension (kind 10) entry
        // opens all of them.
        val allSkins = skins.map { assetPath(it.optInt("value")) }.distinct()
        val result = mutableListOf<Triple<String, String, List<String>>>()
        val seenWeapons = mutableSetOf<Int>()
        for (row in rawRows) {
            val kind = row.optInt("kind")
            val value = row.optInt("value")
            val title = row.optString("title").substringBefore(" (").trim()
            // The skin row (kind 13) picks its thumbnail by gender. Kind 3 rows missing from the
            // table fall through every branch and get no preview.
            when {
                kind == 13 -> {
                    val image = if (harley) "hype_thumbs/skins/harly.webp"
                    else "hype_thumbs/skins/joke.webp"
                    result += Triple(if (harley) "Skin Arlequina" else "Skin Coringa", image, listOf(image))
                }
                // A kind-10 row is dropped when the bundle contains no mapped weapons, since there
                // would be nothing to show.
                kind == 10 -> if (allSkins.isNotEmpty()) result += Triple(
                    "Skin Ascensão", allSkins.first(), allSkins
                )
                kind == 3 && weapons.containsKey(value) -> {
                    // Each weapon appears once, however many rows repeat it.
                    if (seenWeapons.add(value)) {
                        val image = assetPath(value); result += Triple(title, image, listOf(image))
                    }
                }
                kind != 3 -> {
                    val image = row.optString("image").ifEmpty { "hype_f1/diamond.png" }
                    result += Triple(title, image, listOf(image))
                }
            }
        }
        return result
    }

    /**
     * Adds the "Prévia dos itens" section, with preview tiles four per row. Tapping a tile opens
     * that item's preview dialog unless a request is pending. Nothing is added when there are no
     * previews.
     */
    private fun bundleGallery(parent: LinearLayout, product: JSONObject, host: FrameLayout) {
        val previews = bundlePreviews(product)
        if (previews.isEmpty()) return
        section(parent, "Prévia dos itens", "toque para ver", 0xFF34D399.toInt())
        for (batch in previews.chunked(4)) {
            parent.addView(LinearLayout(a).apply {
                batch.forEach { (title, image, imagesForItem) ->
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        background = ui.background(
                            0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt()
                        )
                        setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8))
                        isFocusable = true
                        contentDescription = "Prévia: $title"
                        setOnClickListener {
                            if (!HypeServices.waiting) bundlePreview(host, title, imagesForItem)
                        }
                        addView(ui.assetImage(image).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }, LinearLayout.LayoutParams(-1, ui.px(86)))
                        addView(ui.text(title, 12f, Color.GRAY).apply {
                            gravity = Gravity.CENTER
                            maxLines = 2
                        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(6) })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(8) })
                }
                repeat(4 - batch.size) {
                    addView(Space(a), LinearLayout.LayoutParams(0, 1, 1f).apply {
                        rightMargin = ui.px(8)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
        }
    }

    /**
     * Shows a preview dialog. Several images are laid out two per row at 150px, and a lone image
     * fills a 360px row. An odd last image gets a spacer so it keeps half width.
     */
    private fun bundlePreview(
        host: FrameLayout, title: String, images: List<String>
    ) {
        HypeF1ShopDialogs.show(host, title, if (images.size > 1)
            "Prévia: ${images.size} armas com a skin" else "Prévia do item do pacote",
            760, 640) { body, foot, closePreview ->
                images.chunked(if (images.size > 1) 2 else 1).forEach { batch ->
                    body.addView(LinearLayout(a).apply {
                        batch.forEach { image ->
                            addView(ui.assetImage(image).apply {
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                background = ui.background(
                                    0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt()
                                )
                            }, LinearLayout.LayoutParams(
                                0, ui.px(if (images.size > 1) 150 else 360), 1f
                            ).apply { rightMargin = ui.px(8) })
                        }
                        if (batch.size < 2 && images.size > 1) addView(Space(a),
                            LinearLayout.LayoutParams(0, 1, 1f))
                    }, LinearLayout.LayoutParams(-1, -2).apply {
                        bottomMargin = ui.px(8)
                    })
                }
                foot.addView(ui.button("Fechar", closePreview).apply {
                    contentDescription = "Fechar prévia"
                }, LinearLayout.LayoutParams(ui.px(140), ui.px(46)))
            }
    }

    /**
     * Tile that summarizes one vehicle group of a kind-1 package and opens its picker. Nothing is
     * drawn for a count of 0 or less.
     */
    private fun vehicleGroup(
        parent: LinearLayout, host: FrameLayout, title: String,
        count: Int, list: List<Pair<Int, String>>
    ) {
        if (count <= 0) return
        // Keeps the group's list order, so the tile shows the first listed picked vehicle and not
        // the first one tapped.
        val selectedInGroup = list.filter { it.first in models }
        parent.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.background(
                if (selectedInGroup.isEmpty()) 0xFF0A0A0A.toInt() else 0xFF111111.toInt(),
                12, if (selectedInGroup.isEmpty()) 0xFF1A1A1A.toInt() else 0xFFDB0202.toInt()
            )
            clipToOutline = true
            contentDescription = "Selecionar veículos: $title"
            isFocusable = true
            setOnClickListener {
                if (!HypeServices.waiting) vehiclePicker(host, title, count, list)
            }
            addView(FrameLayout(a).apply {
                if (selectedInGroup.isEmpty()) addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    addView(HypeF1ShopStyle.icon("plus", 20, 0xFF333333.toInt()),
                        LinearLayout.LayoutParams(ui.px(20), ui.px(20)))
                    addView(ui.text("Clique para selecionar", 11f, 0xFF666666.toInt()).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(-1, ui.px(28)))
                }, FrameLayout.LayoutParams(-1, -1)) else {
                    addView(vehicleImage(selectedInGroup.first().first),
                        FrameLayout.LayoutParams(-1, -1))
                    // With more than one pick, a red "+N" badge counts the others. For example, 3
                    // picks show "+2".
                    if (selectedInGroup.size > 1) addView(
                        ui.text("+${selectedInGroup.size - 1}", 11f, Color.WHITE, true).apply {
                            background = ui.background(0xFFDB0202.toInt(), 100); setPadding(ui.px(7), ui.px(3), ui.px(7), ui.px(3))
                        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                            topMargin = ui.px(8); rightMargin = ui.px(8)
                        })
                }
            }, LinearLayout.LayoutParams(-1, ui.px(112)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12))
                addView(ui.text(
                    selectedInGroup.firstOrNull()?.second ?: title, 15f, bold = true
                ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                // Shows picks against the required count and the current period. For example, "1/2
                // selecionados · 30 dias".
                addView(ui.text(
                    "${selectedInGroup.size}/$count selecionados · $period dias", 12f,
                    Color.GRAY
                ), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(5) })
            })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(8) })
    }

    /**
     * Picker dialog for one vehicle group. It edits a draft copy of the picks, so Cancel leaves
     * `models` untouched, and writes back only when exactly `count` vehicles are chosen.
     */
    private fun vehiclePicker(
        host: FrameLayout, title: String, count: Int, list: List<Pair<Int, String>>
    ) {
        // The draft starts from the picks already made in this group only.
        val draft = list.map { it.first }.filter { it in models }.toMutableSet()
        HypeF1ShopDialogs.show(host, "Selecione um veículo", title, 812, 850) { body, foot, closePicker ->
            val selectionLabel = ui.text("", 14f, 0xFFDB0202.toInt()).also {
                body.addView(it, LinearLayout.LayoutParams(-1, ui.px(32)))
            }
            var query = ""
            body.addView(ui.button("Buscar veículo…") {
                HypeTextInput.open(a, "Buscar veículo", query, 48, false) {
                    // The text input can return after the dialog or shop has closed. In that case
                    // the query is ignored instead of redrawing detached views.
                    if (!host.isAttachedToWindow || !body.isAttachedToWindow) return@open
                    query = it
                    body.findViewWithTag<LinearLayout>("vehicle-list")?.let { grid ->
                        drawVehicleChoices(grid, list, draft, count, query, selectionLabel)
                    }
                }
            }.apply {
                contentDescription = "Buscar veículo"
                HypeF1ShopStyle.side(this, "magnifying-glass")
            }, LinearLayout.LayoutParams(-1, ui.px(46)).apply { bottomMargin = ui.px(14) })
            val grid = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                tag = "vehicle-list"
            }
            body.addView(grid)
            drawVehicleChoices(grid, list, draft, count, query, selectionLabel)
            foot.addView(ui.button("Limpar seleção") {
                draft.clear()
                drawVehicleChoices(grid, list, draft, count, query, selectionLabel)
            }, LinearLayout.LayoutParams(0, ui.px(46), 1f).apply {
                rightMargin = ui.px(12)
            })
            foot.addView(ui.button("Cancelar", closePicker),
                LinearLayout.LayoutParams(ui.px(120), ui.px(46)).apply { rightMargin = ui.px(12) })
            foot.addView(mainButton("Confirmar") {
                // Confirm stays open and shows a hint until the draft size equals the required
                // count. For example, a group of 2 with one pick is refused.
                if (draft.size != count) return@mainButton selectionLabel.setText(
                    "Selecione $count veículo(s)."
                )
                if (!host.isAttachedToWindow) return@mainButton
                // Replaces only this group's ids in `models`, so the other group's picks survive,
                // and then redraws the detail.
                models.removeAll(list.map { it.first }.toSet()); models += draft; closePicker()
                HypeF1.render()
            }.apply {
                contentDescription = "Confirmar seleção de veículos"
                background = ui.background(0xFF059669.toInt(), 12)
                HypeF1ShopStyle.side(this, "check", Color.WHITE)
            }, LinearLayout.LayoutParams(ui.px(150), ui.px(46)))
        }
    }

    /**
     * Rebuilds the choice grid and counter from the draft, filtered by the query. Every tap
     * mutates the draft and calls this again, so the grid always mirrors it.
     */
    private fun drawVehicleChoices(
        list: LinearLayout, available: List<Pair<Int, String>>, draft: MutableSet<Int>,
        quantity: Int, query: String, count: TextView
    ) {
        list.removeAllViews()
        count.text = "Selecionados: ${draft.size}/$quantity"
        val visible = available.filter { it.second.contains(query, ignoreCase = true) }
        if (visible.isEmpty()) list.addView(
            ui.text("Nenhum veículo encontrado", 16f, Color.GRAY)
        )
        for (batch in visible.chunked(4)) {
            list.addView(LinearLayout(a).apply {
                batch.forEach { (id, name) ->
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        clipToOutline = true
                        background = ui.background(
                            if (id in draft) 0xFF111111.toInt() else 0xFF0A0A0A.toInt(), 12,
                            if (id in draft) 0xFFDB0202.toInt() else 0xFF262626.toInt()
                        )
                        contentDescription = "Selecionar $name"
                        isFocusable = true
                        // Once a multi-vehicle group is full, the unpicked tiles are dimmed and
                        // taps on them do nothing. A single-vehicle group is never dimmed because
                        // a tap swaps the choice.
                        alpha = if (id !in draft && draft.size >= quantity && quantity > 1) 0.5f else 1f
                        setOnClickListener {
                            // A single-vehicle group swaps the choice; others fill up to the quantity.
                            if (id in draft) draft.remove(id)
                            else if (quantity == 1) { draft.clear(); draft += id }
                            else if (draft.size < quantity) draft += id
                            drawVehicleChoices(list, available, draft, quantity, query, count)
                        }
                        addView(vehicleImage(id),
                            LinearLayout.LayoutParams(-1, ui.px(112)))
                        addView(ui.text(
                            "${if (id in draft) "●" else "○"}  $name", 14f, bold = true
                        ).apply {
                            setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(8))
                            maxLines = 2
                        }, LinearLayout.LayoutParams(-1, ui.px(54)))
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(12) })
                }
                repeat(4 - batch.size) { addView(Space(a), LinearLayout.LayoutParams(0, 1, 1f)) }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(12) })
        }
    }

    /**
     * Only the listed ids have image assets. Landstalker (400) and Securicar (428) get a car glyph
     * instead.
     */
    private fun vehicleImage(id: Int): View = if (id in listOf(427, 560, 522, 613, 614, 793))
        ui.assetImage("hud/vehicles/$id.webp") else HypeGlyph.set(ui.text(""), "car")

    /**
     * Section header row with an icon chosen by the exact title text, where unknown titles get the
     * car icon. The optional note is right-aligned in the given color.
     */
    private fun section(parent: LinearLayout, title: String, note: String, color: Int = Color.GRAY) {
        parent.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(HypeF1ShopStyle.icon(
                when (title) {
                    "Benefícios inclusos" -> "gift"
                    "Total" -> "receipt"
                    "Selecione o período" -> "calendar-days"
                    "Resumo do Pedido" -> "receipt"
                    else -> "car"
                }, 14
            ), LinearLayout.LayoutParams(
                ui.px(14), ui.px(14)
            ).apply { rightMargin = ui.px(8) })
            addView(ui.text(title, 15f, Color.GRAY, true),
                LinearLayout.LayoutParams(0, -1, 1f))
            if (note.isNotEmpty()) addView(ui.text(note, 13f, color))
        }, LinearLayout.LayoutParams(-1, ui.px(48)))
    }

/**
 * Handles a server reply that contains `giftRecipient`. The callback is cleared before it runs, so
 * one reply triggers it at most once. The method returns true whenever the field is present, even
 * if no lookup was pending.
 */
fun acceptRecipient(json: JSONObject): Boolean {
        if (!json.has("giftRecipient")) return false
        recipientCallback.also { recipientCallback = null }?.invoke(
            json.optJSONObject("giftRecipient")
        )
        return true
    }

    /**
     * Ends a pending recipient lookup with null and shows the message. It returns false when
     * nothing was waiting, leaving the message to the caller.
     */
    fun recipientFailed(message: String): Boolean {
        val callback = recipientCallback ?: return false
        recipientCallback = null
        callback(null)
        HypeServices.status?.text = message
        return true
    }

    /**
     * Opens the gift dialog. The account and page are captured now, so every later step can check
     * that the same player still views the same product. A recipient is confirmed by lookup first,
     * and the purchase is sent for that recipient only after confirmation.
     */
    private fun gift(host: FrameLayout, product: JSONObject) {
        val data = HypeServices.data ?: return
        val playerId = data.optInt("account")
        // Page id sent with the lookup and compared again before buying.
        val id = selectedPage
        var confirmedId = 0
        var confirmedAccount = 0
        var dialog: HypeF1GiftModal.Handle? = null
        // The dialog receives the period only for non-permanent kinds 1, 2 and 8 (0 otherwise),
        // plus the period price and the list price scaled by period / 30 for kinds 2 and 8. Its
        // cancel handler drops the pending lookup.
        dialog = HypeF1GiftModal.show(
            host, product.optString("title") + when {
                isPermanentVehicle(product) -> " · Permanente"
                product.optInt("kind") == 2 -> " · Temporário"
                else -> ""
            }, if (intArrayOf(1, 2, 8).contains(product.optInt("kind")) && !isPermanentVehicle(product)) period else 0,
            product.optLong("p$period"),
            product.optLong("was") * (if (product.optInt("kind") == 2 || product.optInt("kind") == 8) period / 30 else 1),
            0, false,
            { }, { value ->
                confirmedId = 0
                confirmedAccount = 0
                dialog?.busy?.invoke(true)
                // Each lookup clears the previous confirmation and waits for the reply. The reply
                // is ignored if the player, product or page changed in the meantime.
                recipientCallback = { recipient ->
                    if (giftCurrent(host, playerId, product, id)) {
                        dialog?.busy?.invoke(false)
                        // A reply counts only if it is found and both `requestedId` and `id` equal
                        // the typed value, so an answer to an earlier lookup cannot confirm a
                        // different player.
                        if (recipient?.optBoolean("found") == true &&
                            recipient.optInt("requestedId") == value &&
                            recipient.optInt("id") == value
                        ) {
                            confirmedId = value
                            // The account to purchase for falls back to the typed id when the
                            // reply has no account field.
                            confirmedAccount = recipient.optInt("account", value)
                            dialog?.found?.invoke(
                                recipient.optString("name"), value, null
                            )
                        } else dialog?.error?.invoke("Jogador não encontrado")
                    }
                }
                // Sends action 19 with the typed id and "gift:" plus the captured page id.
                HypeServices.send(19, value, "gift:$id")
            }, {
                // Buying requires a confirmed recipient and an unchanged context. The dialog is
                // then closed and the purchase sent with the recipient id and account.
                if (confirmedId > 0 &&
                    giftCurrent(host, playerId, product, id)
                ) {
                    HypeF1ShopDialogs.close()
                    purchase(product, confirmedId, confirmedAccount)
                }
            }, { recipientCallback = null }
        )
    }

    // The gift flow is only valid while the same account still views the same product.
    private fun giftCurrent(host: FrameLayout, playerId: Int, product: JSONObject, id: Int) =
        host.isAttachedToWindow && HypeServices.data?.optInt("account") == playerId &&
            selected === product && selectedPage == id

    /**
     * Confirmation dialog before a purchase is sent. It rejects invalid state up front and
     * captures the account and page, so the confirm button can refuse if either has changed while
     * the dialog was open. A target of 0 means buying for oneself.
     */
    private fun confirmPurchase(
        host: FrameLayout, product: JSONObject, target: Int = 0, recipientName: String = ""
    ) {
        if (!validate(product)) return
        val data = HypeServices.data ?: return
        val playerId = data.optInt("account")
        val id = selectedPage
        HypeF1ShopDialogs.show(
            host, if (target == 0) "Confirmar compra" else "Confirmar presente",
            "Revise os detalhes do pedido", 420, 740
        ) { body, foot, dismiss ->
            body.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16))
                addView(ui.assetImage(
                    product.optString("image").ifEmpty { "hype_f1/diamond.png" }
                ).apply {
                    background = ui.background(0xFF151515.toInt(), 10, 0xFF1F1F1F.toInt())
                }, LinearLayout.LayoutParams(ui.px(56), ui.px(56)).apply {
                    rightMargin = ui.px(14)
                })
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.text(product.optString("title"), 16f, bold = true))
                    if (isPermanentVehicle(product)) addView(LinearLayout(a).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(permanentBadge(true),
                            LinearLayout.LayoutParams(-2, -2).apply {
                                rightMargin = ui.px(8)
                            })
                        if (isRotation(product)) addView(struckDays(12f))
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.px(4) })
                    else if (product.optInt("kind") == 12) {
                        addView(ui.text("Compra única", 13f, Color.GRAY))
                    } else if (product.optInt("kind") in listOf(1, 2, 8))
                        addView(ui.text("$period dias", 13f, Color.GRAY))
                    if (target > 0) addView(ui.text(
                        "$recipientName · #$target", 14f, 0xFFDB0202.toInt()
                    ))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
            // Chosen vehicles are listed in the order of the two catalog lists, two per row, with
            // a spacer for an odd last vehicle.
            if (models.isNotEmpty()) {
                section(body, "Veículos selecionados", "${models.size}")
                val chosen = (normalVehicles + armoredVehicles)
                    .filter { it.first in models }
                for (row in chosen.chunked(2)) body.addView(LinearLayout(a).apply {
                    for ((id, name) in row) addView(LinearLayout(a).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = ui.background(
                            0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt()
                        )
                        setPadding(
                            ui.px(12), ui.px(12), ui.px(12), ui.px(12)
                        )
                        addView(vehicleImage(id), LinearLayout.LayoutParams(
                            ui.px(48), ui.px(32)
                        ).apply { rightMargin = ui.px(12) })
                        addView(
                            ui.text(name, 13f).apply { maxLines = 2 },
                            LinearLayout.LayoutParams(0, -2, 1f),
                        )
                    }, LinearLayout.LayoutParams(0, ui.px(64), 1f).apply {
                        rightMargin = ui.px(8)
                    })
                    repeat(2 - row.size) { addView(Space(a),
                        LinearLayout.LayoutParams(0, 1, 1f)) }
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
            }
            // The item row and the total row both show the single-product price for the current
            // period.
            val total = amount(product.optLong("p$period"))
            fun row(label: String, value: String, size: Float, totalRow: Boolean) {
                body.addView(View(a).apply { setBackgroundColor(0xFF1F1F1F.toInt()) },
                    LinearLayout.LayoutParams(-1, ui.px(1)).apply { topMargin = ui.px(12) })
                body.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ui.text(label, size,
                        if (totalRow) Color.WHITE else Color.GRAY, totalRow).apply {
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(12) })
                    addView(ui.coinLabel("", value, if (totalRow) size + 5f else size))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(12) })
            }
            row(product.optString("title"), total, 13f, false)
            row("Total", total, 15f, true)
            foot.addView(ui.button("Cancelar", dismiss).apply {
                contentDescription = "Cancelar compra"
            }, LinearLayout.LayoutParams(ui.px(120), ui.px(46)).apply {
                rightMargin = ui.px(12)
            })
            val confirm = mainButton(
                if (target == 0) "Confirmar compra" else "Confirmar presente"
            ) {}.apply {
                contentDescription = if (target == 0) "Confirmar compra" else "Confirmar presente"
                HypeF1ShopStyle.side(
                    this, if (target == 0) "cart-shopping" else "gift", Color.WHITE
                )
                // Confirm is ignored while detached, while a request is pending, or after another
                // product, page or account took over since the dialog opened.
                setOnClickListener {
                    if (!host.isAttachedToWindow || HypeServices.waiting) return@setOnClickListener
                    if (HypeServices.data?.optInt("account") != playerId ||
                        selected !== product || selectedPage != id
                    ) return@setOnClickListener
                    // The button is disabled before the purchase is sent, so a second tap cannot
                    // send it twice.
                    isEnabled = false; dismiss(); purchase(product, target)
                }
            }
            foot.addView(confirm, LinearLayout.LayoutParams(ui.px(220), ui.px(46)))
        }
    }

    /**
     * Shared gate for buying and gifting. It writes the first failing reason to the status line.
     * The checks run in order: no pending request, terms accepted, vehicle picks matching both
     * group counts for kind 1, and stock other than 0.
     */
    private fun validate(product: JSONObject): Boolean {
        if (HypeServices.waiting) return false
        if (!accepted) { HypeServices.status?.text = "Confirme os termos da compra."; return false }
        // Anything not in the armored list counts as normal. For example, picks {560, 427} give
        // normal 1 and armored 1.
        val normal = models.count { it !in armoredVehicles.map { item -> item.first }.toSet() }
        val armored = models.size - normal
        if (product.optInt("kind") == 1 && (
                normal != product.optInt("normal") || armored != product.optInt("armored"))) {
            HypeServices.status?.text = "Selecione os veículos de cada grupo."; return false
        }
        if (product.optInt("stock") == 0) {
            HypeServices.status?.text = "Produto esgotado."; return false
        }
        return true
    }

    /**
     * Re-validates, opens a receipt for the receiving account, and only then sends action 2 with
     * the product id. For example, period 30, target 0 and picks 560 then 522 produce
     * "30|0|560,522". When the receipt cannot start, nothing is sent.
     */
    private fun purchase(product: JSONObject, target: Int, account: Int = target) {
        if (!validate(product)) return
        // `account` defaults to `target`, so a self-purchase passes 0.
        if (!HypeF1GiftReceipt.begin(account)) {
            HypeServices.status?.text = "Identidade da conta indisponível. Reabra a loja."; return
        }
        // Payload: period|target|comma-separated vehicle models.
        HypeServices.send(
            2, product.optInt("id"),
            "$period|$target|${models.joinToString(",")}"
        )
    }

    /**
     * Chooses the "Permanente" price label on grid cards: permanent vehicles and kinds 10 and 13.
     */
    private fun JSONObject.isPermanentCard1208() =
        isPermanentVehicle(this) || optInt("kind") in listOf(10, 13)
}
