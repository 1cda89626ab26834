/*
 * A modal shop overlay that a server drives through ShopBridge messages. request opens a
 * placeholder screen, sends op 20 with a fresh session token and arms a 15-second timeout. receive
 * checks each token-prefixed reply, parses the catalog JSON within strict bounds and renders a
 * backpack grid beside a product grid. Choosing a product shows quantity controls, and submit
 * sends op 21 with a rising sequence number, then waits for a catalog reply that echoes it. All
 * state sits in this singleton's fields and is used on the main thread; dismiss resets it and
 * tells the server, and a token of 0 means the shop is closed.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HypeShop {
    /**
     * One catalog entry, created only after parse has checked every field's range, so the rest of
     * the code trusts these bounds.
     */
    private data class Product(
        val id: Int,
        val name: String,
        val image: String,
        val price: Int,
        val stock: Int,
        val limit: Int,
        val tutorialFree: Boolean
    )

    /**
     * seq echoes the purchase sequence the server answered; it is 0 for the first catalog of a
     * session.
     */
    private data class Catalog(
        val title: String,
        val balance: Int,
        val bank: Int,
        val seq: Int,
        val items: List<Product>
    )
    /**
     * Packed ARGB colour ints, written as negative literals because the alpha byte sets the sign
     * bit.
     */
    private const val PANEL = -0xfe5e5e0
    private const val RED = -0x36c2c3
    private const val WHITE = -0xb0b0a
    private const val MUTED = -0x4f4f48

    /**
     * Brazilian Portuguese currency formatting, used for every price, total and balance shown.
     */
    private val currency = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var confirmation: FrameLayout? = null
    private val handler = Handler(Looper.getMainLooper())
    private var selected: Product? = null
    private var quantity = 1
    private var query = ""
    /**
     * Default height until request reads the real display height; every px size scales from it.
     */
    private var screenHeight = 1080
    private var catalog: Catalog? = null
    private var quantityView: TextView? = null
    private var totalView: TextView? = null
    private var status: TextView? = null
    private var buyButton: TextView? = null
    /**
     * Highest purchase sequence sent or acknowledged in this session; the next purchase uses this
     * plus one.
     */
    private var requestSequence = 0
    /**
     * Counter that supplies each session's token; request wraps it from Int.MAX_VALUE back to 1,
     * so a new token is never 0 or negative.
     */
    private var sessionSequence = 0
    private var token = 0
    /**
     * Sequence of the purchase awaiting a reply, or 0 when no purchase is pending.
     */
    private var waitingSequence = 0
    /**
     * True while a server reply is outstanding; it blocks selection, quantity changes and submit,
     * and lets the timeout fire.
     */
    private var waiting = false
    private var timeout: Runnable? = null

    @JvmStatic
    fun requestFood(activity: Activity) = request(activity)

    /**
     * True from request until dismiss, including while the first catalog is still loading.
     */
    @JvmStatic
    fun isShowing() = token != 0

    /**
     * Turns a fraction of screen height into pixels, at least 1; for example 0.019 at a height of
     * 1080 gives 20.
     */
    private fun px(value: Float) = (screenHeight * value).toInt().coerceAtLeast(1)

    private fun money(value: Long) = currency.format(value)

    private fun bg(color: Int, radius: Float = 0.009f) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = screenHeight * radius
    }

    /**
     * size is a fraction of screen height, converted through px into an exact pixel text size.
     */
    private fun text(activity: Activity, value: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) = TextView(activity).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
        typeface = HypeOrgStyle.face(context, bold)
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
    }

    /**
     * The view's own sound effect is off, so a click plays only the HypeUiAudio sound before the
     * action runs.
     */
    private fun button(activity: Activity, value: String, action: () -> Unit) = text(activity, value, 0.017f, WHITE, true).apply {
        gravity = Gravity.CENTER
        background = bg(RED)
        isFocusable = true
        setPadding(px(0.014f), px(0.012f), px(0.014f), px(0.012f))
        isSoundEffectsEnabled = false
        setOnClickListener {
            HypeUiAudio.click(activity)
            action()
        }
    }
    /**
     * Replaces any pending timeout. The callback keeps the token it was armed with, so after 15 s
     * it acts only if the same session is still waiting; it shows a no-response toast and
     * dismisses. A later session or an answered request makes it do nothing.
     */
    private fun armTimeout() {
        timeout?.let { handler.removeCallbacks(it) }
        val callbackToken = token
        val callback = Runnable {
            if (token == callbackToken && waiting) {
                activity?.let {
                    HypeNotify.toast(it, "Sem resposta. Reabra a loja e confira sua mochila antes de tentar novamente.")
                }
                dismiss()
            }
        }
        timeout = callback
        handler.postDelayed(callback, 15_000L)
    }

    @JvmStatic
    fun request(activity: Activity) {
        // Opening is refused while any other overlay, including this shop, is showing.
        if (HypeRequests.isShowing ||
            isShowing() || HypeServices.isShowing ||
            HypeIdentity.isShowing || HypeNpcDialog.isShowing() ||
            HypeCharacterCreator.isShowing() || HypeClothingShop.isShowing() ||
            HypePauseMenu.isShowing || HypeRegister.isShowing ||
            HypeSpawnScreen.isShowing || HypeDeathScreen.isShowing ||
            HypeInventory.isShowing() || HypePhone.isShowing()
        ) return
        HypeShop.activity = activity
        screenHeight = activity.resources.displayMetrics.heightPixels
        // Wraps to 1 instead of overflowing, which keeps 0 free to mean no session.
        sessionSequence = if (sessionSequence == Int.MAX_VALUE) 1 else sessionSequence + 1
        token = sessionSequence
        // With catalog null and waiting true, receive will accept only an op 20 reply carrying seq
        // 0.
        requestSequence = 0
        waitingSequence = 0
        waiting = true
        query = ""
        catalog = null
        HypePcControls.stop()
        HypeKeyboardControls.reset()
        // 20: ask the server for the catalog
        if (!ShopBridge.send(20, token, 0, 0, 0, 0)) {
            // token is already set here, so dismiss also sends the op 22 close for this session.
            HypeNotify.toast(activity, "Não foi possível abrir a loja.")
            dismiss()
            return
        }
        // Loading placeholder; being clickable, it takes the touches so they don't reach the views
        // beneath it.
        val layout = FrameLayout(activity).apply {
            isClickable = true
            setBackgroundColor(-0x50000000)
            addView(text(activity, "Consultando loja…", 0.026f).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(-1, -1))
        }
        root = layout
        activity.addContentView(layout, FrameLayout.LayoutParams(-1, -1))
        // Set to true here; dismiss sets it back to false only when root exists.
        BigMapBridge.nativeSetRadialOpen(true)
        armTimeout()
    }
    /**
     * Throws on any missing field, wrong type or out-of-range value, and receive then drops the
     * whole message. For example, an item with limit 30 fails its require and nothing from that
     * reply is shown.
     */
    private fun parse(body: String): Catalog {
        val json = JSONObject(body)
        require(json.getInt("version") == 1)
        val title = json.getString("title")
        require(title.length in 1..32 && '\n' !in title)
        // Read as Long so the range check sees the full value before it is narrowed with toInt.
        val balance = json.getLong("balance")
        require(balance in 0..Int.MAX_VALUE.toLong())
        val bank = json.getLong("bank")
        require(bank in 0..Int.MAX_VALUE.toLong())
        val responseSequence = json.getInt("seq")
        require(responseSequence in 0..1_000_000)
        val array = json.getJSONArray("items")
        require(array.length() in 1..24)
        val ids = HashSet<Int>()
        val items = ArrayList<Product>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val id = item.getInt("id")
            // HashSet.add returns false for an id already seen, so a duplicate id rejects the
            // catalog.
            require(id in 1..65535 && ids.add(id))
            val name = item.getString("name")
            require(name.length in 1..32 && '\n' !in name)
            val image = item.getString("image")
            // Image paths must sit in one of the listed folders and use lowercase letters, digits
            // and underscores with a .png ending.
            require(image.matches(Regex("(?:icons|miner|items329|items344|items517)/[a-z0-9_]+\\.png")))
            val price = item.getInt("price")
            require(price in 1..1_000_000)
            val stock = item.getInt("stock")
            require(stock in 0..1_000_000)
            val limit = item.getInt("limit")
            require(limit in 1..25)
            val tutorialFree = item.optBoolean("tutorialFree", false)
            // Only product id 6 may be marked free.
            require(!tutorialFree || id == 6)
            items.add(Product(id, name, image, price, stock, limit, tutorialFree))
        }
        return Catalog(title, balance.toInt(), bank.toInt(), responseSequence, items)
    }

    @JvmStatic
    fun receive(activity: Activity, op: Int, payload: String) {
        // Oversized payloads are dropped before any parsing.
        if (payload.length > 8191) return
        // Payload is "<token>\n<body>"
        val separator = payload.indexOf('\n')
        // separator below 1 rejects a payload with no newline (-1) or an empty token (0); token 0
        // means no open session.
        if (separator < 1 || token == 0) return
        val responseToken = payload.substring(0, separator).toIntOrNull()
        val currentToken = token
        // A token that won't parse becomes null, which never equals the current token, so stale or
        // foreign replies are dropped.
        if (responseToken != currentToken) return
        val body = payload.substring(separator + 1)
        // 23: the server closed the shop, optionally with a message
        if (op == 23) {
            // The server's message is shown only when it is a short single line; the shop closes
            // either way.
            if (body.isNotEmpty() && body.length <= 256 && '\n' !in body) HypeNotify.toast(activity, body)
            dismiss()
            return
        }
        // 22: error message
        if (op == 22) {
            // A malformed error body is ignored entirely, so waiting and the timeout stay in
            // place.
            if (body.isEmpty() || body.length >= 257 || '\n' in body) return
            HypeUiAudio.error(activity)
            waiting = false
            waitingSequence = 0
            timeout?.let { handler.removeCallbacks(it) }
            // An error before any catalog has arrived closes the shop; after that it only shows
            // the text and turns the buy button back on.
            if (catalog == null) {
                HypeNotify.toast(activity, body)
                dismiss()
            } else {
                status?.text = body
                buyButton?.isEnabled = true
                buyButton?.text = "COMPRAR"
            }
            return
        }
        // 20: initial catalog, 21: catalog after a purchase
        if (op != 20 && op != 21) return
        // A reply that fails to parse is dropped silently and the timeout keeps running.
        val parsed = try {
            parse(body)
        } catch (_: Exception) {
            return
        }
        // The first catalog is accepted once, only while nothing is loaded and its seq is 0. A
        // purchase reply must match the pending sequence: after submit sends 3, a late reply with
        // seq 2 is dropped and waiting continues.
        if (op == 20 && !(catalog == null && waiting && parsed.seq == 0) ||
            op == 21 && !(waiting && waitingSequence > 0 && parsed.seq == waitingSequence)
        ) return
        waiting = false
        waitingSequence = 0
        timeout?.let { handler.removeCallbacks(it) }
        if (op == 21) {
            // The sound key combines token and seq, so each completed purchase gets its own key.
            HypeUiAudio.purchase(activity, "shop:$token:${parsed.seq}")
        } else {
            HypeUiAudio.open(activity)
        }
        catalog = parsed
        // Never lowers the counter, so the next purchase always uses a higher sequence than any
        // seen.
        requestSequence = maxOf(requestSequence, parsed.seq)
        // This clears selected as well, so after a purchase the view goes back to showing no
        // product.
        closeConfirmation()
        render(activity)
        // Set after render because render makes a new status view each time.
        status?.text = if (op == 21) "Compra concluída. Item entregue na mochila." else "Escolha um produto para comprar."
    }
    private fun icon(activity: Activity, product: Product) = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = product.name
        val path = HypeWeaponVisuals.image(activity, 0, product.image)
        val bitmap = path?.let { HypeInventory.loadAsset(activity, it) }
        if (bitmap != null) setImageBitmap(bitmap) else setImageResource(android.R.drawable.ic_menu_gallery)
    }

    private fun chip(activity: Activity, ui: HypeInventoryStyle, label: String, selected: Boolean, action: () -> Unit) = ui.text(label, 16, singleLine = true).apply {
        gravity = Gravity.CENTER
        background = ui.border(selected)
        isFocusable = true
        isSoundEffectsEnabled = false
        setOnClickListener {
            HypeUiAudio.click(activity)
            action()
        }
    }

    /**
     * Rebuilds the whole screen from catalog and backpack data, at fixed coordinates in
     * HypeInventoryStyle's place units (x, y, width, height). It does nothing without a catalog or
     * root. Each call replaces the references to status, quantity, total and buy views.
     */
    private fun render(activity: Activity) {
        val data = catalog ?: return
        val content = root ?: return
        HypeRadialBackdrop.keepBehind(activity, content, -1475670511)
        HypeRadialBackdrop.clearContent(content)
        content.setBackgroundColor(0x00000000)
        val ui = HypeInventoryStyle(activity)
        val frame = ui.canvas(content)
        ui.close(frame) { dismiss() }
        // Backpack JSON read below for weight, maxWeight, items and maxSlots; missing keys fall
        // back to opt defaults.
        val backpack = HypeInventory.shopSnapshot()

        fun panel(x: Int, width: Int): FrameLayout {
            val view = FrameLayout(activity).apply { background = bg(-0xdededee, 0f) }
            ui.place(frame, view, x, 66, width, 740)
            return view
        }

        val playerPanel = panel(302, 588)
        val shopPanel = panel(900, 588)
        fun label(target: FrameLayout, value: String, width: Int) {
            ui.place(target, ui.text(value, 19, singleLine = true), 14, 12, width - 28, 30)
            ui.place(target, View(activity).apply { setBackgroundColor(0x35FFFFFF) }, 14, 46, width - 28, 1)
        }
        label(playerPanel, "MOCHILA", 588)
        label(shopPanel, data.title.uppercase(Locale.forLanguageTag("pt-BR")), 588)
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        val weightText = String.format(Locale.ROOT, "%.2f / %d kg", backpack.optDouble("weight"), backpack.optInt("maxWeight"))
        ui.place(
            playerPanel,
            ui.text(weightText, 14, bold = true).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END },
            300, 12, 270, 30
        )

        ui.place(shopPanel, ui.text("Produtos.", 15, bold = true), 14, 52, 560, 26)
        // The lambdas below capture this product, so each can check that the selection has not
        // changed since render.
        val chosen = selected
        if (chosen != null) {
            ui.place(shopPanel, ui.text(chosen.name, 21, singleLine = true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, 14, 550, 560, 30)
            val unitText = if (chosen.tutorialFree) "Grátis nesta missão" else "${money(chosen.price.toLong())} cada"
            ui.place(shopPanel, ui.text(unitText, 14, bold = true), 14, 584, 560, 26)
            fun quantityButton(text: String, x: Int, action: () -> Unit) {
                ui.place(shopPanel, button(activity, text, action).apply { background = ui.border() }, x, 620, 44, 42)
            }
            quantityButton("−", 14) { changeQuantity(quantity - 1) }
            val amountView = button(activity, quantity.toString()) {
                // Typed input is skipped while waiting and for free products, whose quantity is
                // fixed at 1.
                if (waiting || chosen.tutorialFree) return@button
                // The numeric dialog may answer after the session, selection or waiting state has
                // changed; the callback then does nothing. Its length of 2 allows up to 99, and
                // changeQuantity still checks the range.
                val expectedToken = token
                HypeTextInput.openNumeric(activity, "Quantidade", quantity.toString(), 2) { value ->
                    if (token != expectedToken || selected?.id != chosen.id || waiting) return@openNumeric
                    value.toIntOrNull()?.let { changeQuantity(it) }
                }
            }.apply {
                background = ui.border(true)
                contentDescription = "Quantidade"
            }
            quantityView = amountView
            ui.place(shopPanel, amountView, 64, 620, 100, 42)
            quantityButton("+", 170) { changeQuantity(quantity + 1) }
            val total = ui.text("", 15, singleLine = true)
            totalView = total
            ui.place(shopPanel, total, 230, 612, 196, 54)
            // Disabled while a reply is pending, so a second purchase can't be sent.
            val buy = button(activity, if (waiting) "AGUARDE…" else "COMPRAR") { submit() }.apply {
                isEnabled = !waiting
            }
            buyButton = buy
            ui.place(shopPanel, buy, 438, 620, 136, 42)
            refreshTotal()
        } else {
            ui.place(
                shopPanel,
                ui.text("Escolha um item para informar a quantidade e comprar.", 16, bold = true).apply {
                    maxLines = 2
                },
                14, 550, 560, 64
            )
        }
        ui.place(shopPanel, ui.text("Dinheiro  ${money(data.balance.toLong())}", 16, bold = true), 14, 667, 560, 26)
        val statusView = ui.text("", 14, bold = true).apply { maxLines = 2 }
        status = statusView
        ui.place(shopPanel, statusView, 14, 697, 560, 38)
        val leftGrid = scrollGrid(activity, ui, playerPanel, 60, 664)
        val inventoryItems = backpack.optJSONArray("items") ?: JSONArray()
        val invItems = mutableListOf<JSONObject>()
        for (index in 0 until inventoryItems.length()) {
            inventoryItems.optJSONObject(index)?.let { invItems.add(it) }
        }
        // If several items share a slot the last one wins; items with no slot map to -1 and are
        // never drawn.
        val slotMap = invItems.associateBy { it.optInt("slot", -1) }
        // Slot count is kept between 30 and 60, and is 30 when the key is missing.
        val totalInv = backpack.optInt("maxSlots", 30).coerceIn(30, 60)
        for (index in 0 until totalInv) {
            val cell = tile(activity, ui, leftGrid)
            val slotItem = slotMap[index]
            if (slotItem != null) {
                val iconPath = HypeWeaponVisuals.image(activity, slotItem.optInt("skinModel"), slotItem.optString("image"))
                val bitmap = iconPath?.let { HypeInventory.loadAsset(activity, it) }
                val imageView = android.widget.ImageView(activity).apply {
                    setImageBitmap(bitmap); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                    contentDescription = slotItem.optString("name")
                }
                cell.addView(imageView, FrameLayout.LayoutParams(ui.p(64), ui.p(64), Gravity.CENTER))
                cell.addView(ui.text("x" + slotItem.optInt("amount"), 13).apply {
                    gravity = Gravity.END
                }, FrameLayout.LayoutParams(-1, ui.p(22), Gravity.TOP).apply { rightMargin = ui.p(5) })
            }
        }
        val grid = scrollGrid(activity, ui, shopPanel, 86, 450)
        val columns = 6
        // At least 36 tiles, rounded up to full rows of 6. With at most 24 items the rounded count
        // is at most 24, so 36 is always used; 10 items round to 12, which is still below 36.
        val shopSlots = maxOf(36, ((data.items.size + columns - 1) / columns) * columns)
        for (index in 0 until shopSlots) {
            val product = data.items.getOrNull(index)
            val isSelected = product != null && selected?.id == product.id
            val cell = tile(activity, ui, grid, isSelected)
            // Tiles without a product are still added so the grid keeps its full size.
            if (product == null) continue
            val empty = product.stock <= 0
            cell.alpha = if (empty) 0.4f else 1f
            cell.addView(icon(activity, product), FrameLayout.LayoutParams(ui.p(64), ui.p(62), Gravity.CENTER))
            val productLabel = ui.text(product.name, 10, singleLine = true).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setBackgroundColor(0x88000000.toInt())
            }
            cell.addView(productLabel, FrameLayout.LayoutParams(-1, ui.p(20), Gravity.TOP))
            val price = ui.text(when {
                empty -> "Esgotado"
                product.tutorialFree -> "Grátis"
                else -> money(product.price.toLong())
            }, 12, singleLine = true).apply {
                gravity = Gravity.CENTER
                setTextColor(if (empty) MUTED else RED)
                setBackgroundColor(0x99000000.toInt())
            }
            cell.addView(price, FrameLayout.LayoutParams(-1, ui.p(22), Gravity.BOTTOM))
            cell.contentDescription = "${product.name}, ${money(product.price.toLong())}"
            cell.isSoundEffectsEnabled = false
            cell.setOnClickListener {
                // Taps on sold-out products, or while a reply is pending, do nothing.
                if (!empty && !waiting) {
                    HypeUiAudio.click(activity)
                    select(product.id)
                }
            }
        }
    }

    /**
     * A vertical scroll box holding a 6-column grid, placed inside the given panel at the given
     * top and height.
     */
    private fun scrollGrid(activity: Activity, ui: HypeInventoryStyle, parent: FrameLayout, top: Int, height: Int): GridLayout {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = true }
        ui.place(parent, scroll, 14, top, 564, height)
        val grid = GridLayout(activity).apply { columnCount = 6 }
        scroll.addView(grid)
        return grid
    }

    private fun tile(activity: Activity, ui: HypeInventoryStyle, parent: GridLayout, selected: Boolean = false) = FrameLayout(activity).apply {
        background = ui.border(selected)
        parent.addView(this, GridLayout.LayoutParams().apply {
            width = ui.p(88)
            height = ui.p(88)
            setMargins(ui.p(2), ui.p(2), ui.p(2), ui.p(2))
        })
    }

    /**
     * Only an in-stock product from the current catalog can be chosen. closeConfirmation runs
     * first, which also clears the old selection, then quantity goes back to 1 and the screen is
     * rebuilt.
     */
    private fun select(id: Int) {
        if (waiting) return
        val current = activity ?: return
        val data = catalog ?: return
        val product = data.items.firstOrNull { it.id == id && it.stock > 0 } ?: return
        closeConfirmation()
        selected = product
        quantity = 1
        render(current)
    }

    /**
     * The allowed range is 1 up to the smaller of stock and the per-product limit, or 1 for a free
     * product. For example, stock 3 and limit 10 allow 1 to 3; asking for 5 shows the allowed
     * range and keeps the old quantity.
     */
    private fun changeQuantity(value: Int) {
        if (waiting) return
        val product = selected ?: return
        val limit = minOf(product.stock, if (product.tutorialFree) 1 else product.limit)
        if (value !in 1..limit) {
            status?.text = "Quantidade permitida: 1 a ${minOf(product.stock, if (product.tutorialFree) 1 else product.limit)}."
            return
        }
        quantity = value
        status?.text = ""
        refreshTotal()
    }

    private fun refreshTotal() {
        val product = selected ?: return
        quantityView?.text = quantity.toString()
        // The total is computed in Long, so price times quantity can't overflow Int.
        totalView?.text = "Valor total\n${if (product.tutorialFree && quantity == 1) "Grátis na missão" else money(product.price.toLong() * quantity)}"
    }

    /**
     * Re-checks quantity and money before sending, because the catalog may have changed since the
     * controls were drawn. Only money in hand counts, not the bank: price 1500 times 4 is 6000,
     * which fails against a balance of 5000.
     */
    private fun submit() {
        if (waiting) return
        val product = selected ?: return
        val limit = minOf(product.stock, if (product.tutorialFree) 1 else product.limit)
        if (quantity !in 1..limit) return
        val balance = catalog?.balance ?: 0
        if (!product.tutorialFree && product.price.toLong() * quantity > balance) {
            status?.text = "Dinheiro insuficiente em mãos."
            return
        }
        val next = requestSequence + 1
        // 21: purchase request
        if (next > 1_000_000 || !ShopBridge.send(21, token, next, product.id, quantity, 0)) {
            status?.text = "Falha ao enviar. Tente novamente."
            return
        }
        requestSequence = next
        waitingSequence = next
        waiting = true
        buyButton?.isEnabled = false
        buyButton?.text = "AGUARDE…"
        status?.text = "Confirmando compra com o servidor…"
        armTimeout()
    }

    /**
     * Closes any open text input only when a confirmation view exists, and drops the selection
     * with every view reference tied to it, so later updates to them do nothing.
     */
    private fun closeConfirmation() {
        if (confirmation != null) HypeTextInput.close()
        confirmation?.let { (it.parent as? ViewGroup)?.removeView(it) }
        confirmation = null
        selected = null
        quantityView = null
        totalView = null
        buyButton = null
    }
    /**
     * Consumes both press and release of Escape or Back while the shop shows, but acts only on
     * release. It closes an open text input first, then clears a selection when nothing is
     * pending, and otherwise closes the shop.
     */
    @JvmStatic
    fun onKey(event: KeyEvent): Boolean {
        if (!isShowing()) return false
        if (event.keyCode != KeyEvent.KEYCODE_ESCAPE && event.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) {
            when {
                HypeTextInput.isShowing -> HypeTextInput.close()
                selected != null && !waiting -> {
                    closeConfirmation()
                    activity?.let { render(it) }
                }
                else -> dismiss()
            }
        }
        return true
    }

    /**
     * Safe to call more than once: it sends the op 22 close only while a session is active.
     * Setting token to 0 first makes pending timeouts and input callbacks see a mismatch and do
     * nothing.
     */
    @JvmStatic
    fun dismiss() {
        val activeToken = token
        // 22: tell the server the shop was closed
        if (activeToken != 0) ShopBridge.send(22, activeToken, 0, 0, 0, 0)
        token = 0
        waiting = false
        waitingSequence = 0
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        closeConfirmation()
        root?.let {
            HypeTextInput.close()
            (it.parent as? ViewGroup)?.removeView(it)
            BigMapBridge.nativeSetRadialOpen(false)
        }
        root = null
        status = null
        catalog = null
        activity = null
    }
}
