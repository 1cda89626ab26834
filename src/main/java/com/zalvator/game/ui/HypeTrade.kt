/*
 * Builds the trade screen from the JSON in HypeServices.data: a scrollable backpack grid on the
 * left, and on the right both players' offers, each with item tiles and cash boxes. Taps never
 * change local state. They send numbered requests through HypeServices.send: 1 adds a bag slot
 * with the typed quantity, 2 removes an offered slot, 4 comes from the confirm button in both of
 * its states, and 5 and 6 set clean and dirty cash. render rebuilds the whole layout on each call.
 * It first carries the typed quantity over from the previous EditText, then closes that field. The
 * quantity field and the art cache are the only state kept between renders, and reset drops the
 * field.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

object HypeTrade {
    /**
     * Keyed by asset path. A null value marks a path that failed to load, so it is not read again.
     * Nothing here ever clears the cache.
     */
    private val artCache = HashMap<String, Bitmap?>()
    private var amountInput: EditText? = null
    /**
     * Closes the field and forgets it, so the next render starts with a quantity draft of "1".
     */
    fun reset() { HypeQuantityInput.close(amountInput); amountInput = null }

    /**
     * Resolves the path from the skin model and the item's image name through HypeWeaponVisuals,
     * and returns null when that yields no path.
     */
    private fun art(activity: Activity, name: String, skinModel: Int): Bitmap? {
        val path = HypeWeaponVisuals.image(activity, skinModel, name) ?: return null
        // Only plain relative asset paths are loaded
        if (path.contains("..") || path.startsWith("/")) return null
        // Failed loads are cached as null as well
        if (!artCache.containsKey(path)) artCache[path] = HypeInventory.loadAsset(activity, path)
        return artCache[path]
    }
    /**
     * Shared background for tiles, the quantity field and cash boxes. filled gives occupied tiles
     * a slightly lighter fill. radius is scaled through ui.p.
     */
    private fun cell(ui: HypeInventoryStyle, filled: Boolean = false, radius: Int = 7) =
        GradientDrawable().apply { setColor(if (filled) 0xFF202020.toInt() else 0xFF1C1C1C.toInt()); cornerRadius = ui.p(radius).toFloat(); setStroke(ui.p(1), 0xFF262626.toInt()) }
    /**
     * Creates a dark rounded frame at x, y, w, h on canvas and returns it, so callers position
     * children relative to the panel.
     */
    private fun panel(ui: HypeInventoryStyle, canvas: FrameLayout, x: Int, y: Int, w: Int, h: Int): FrameLayout {
        val surface = FrameLayout(ui.activity).apply { background = GradientDrawable().apply { setColor(0xF2121212.toInt()); cornerRadius = ui.p(10).toFloat() } }
        ui.place(canvas, surface, x, y, w, h)
        return surface
    }
    private fun tile(
        ui: HypeInventoryStyle,
        item: JSONObject?,
        size: Int = 98,
        action: (() -> Unit)? = null
    ): FrameLayout {
        // An empty slot gets only the plain background and returns before any click handler is
        // attached, so action is ignored for null items.
        val root = FrameLayout(ui.activity).apply { background = cell(ui, item != null) }
        if (item == null) return root
        val skinModel = item.optInt("skinModel", 0)
        // The name resolved from the skin model wins over the JSON name, with "Item" as the last
        // fallback.
        val name = HypeWeaponVisuals.name(ui.activity, skinModel) ?: item.optString("name", "Item")
        root.contentDescription = "$name, ${item.optInt("amount", 1)} unidades"
        val bitmap = art(ui.activity, item.optString("image"), skinModel)
        if (bitmap != null) {
            // Art is inset by a sixth of the size on each side. For size 98 that is an offset of
            // 16 and a width of 65, using integer division.
            ui.place(root, ImageView(ui.activity).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER }, size / 6, size / 6, size * 2 / 3, size * 2 / 3)
        } else {
            // Without art, the first letter of the name stands in as a large centered glyph.
            ui.place(root, ui.text(name.take(1), 30, centered = true).apply { gravity = Gravity.CENTER }, 10, 10, size - 20, size - 20)
        }
        ui.place(root, ui.text(item.optInt("amount", 1).toString(), 14, true, true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }, 7, size - 26, size - 14, 21)
        // Taps are dropped while a request is pending (HypeServices.waiting).
        action?.let { onTap -> root.setOnClickListener { if (!HypeServices.waiting) onTap() } }
        return root
    }

    fun render() {
        val activity = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        val ui = HypeInventoryStyle(activity)
        // Read before the old field is closed, so a quantity typed before a refresh survives the
        // rebuild.
        val amountDraft = amountInput?.text?.toString() ?: "1"
        HypeQuantityInput.close(amountInput)
        val shell = HypeServices.tradeShell(ui)
        val you = data.optJSONObject("you") ?: JSONObject()
        val peer = data.optJSONObject("peer") ?: JSONObject()
        val bag = data.optJSONArray("bag") ?: JSONArray()

        val left = panel(ui, shell, 245, 46, 648, 730)
        val right = panel(ui, shell, 903, 46, 642, 730)
        ui.place(left, ui.text("MOCHILA", 19, centered = true), 14, 12, 300, 30)
        ui.place(left, ui.text("Quantidade", 15, bold = true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }, 330, 12, 150, 30)
        ui.place(right, ui.text("PROPOSTA DE TROCA", 19, centered = true), 14, 12, 320, 30)
        ui.place(right, ui.text("${data.optString("youName", "Você").replace('_', ' ')} [Você]", 16, bold = true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }, 334, 12, 294, 30)

        val grid = GridLayout(activity).apply { columnCount = 6 }
        // Entries that are not JSON objects are skipped.
        val items = buildList { for (i in 0 until bag.length()) bag.optJSONObject(i)?.let(::add) }
        // For duplicate slots the last item wins. Items without a slot map to -1 and are never
        // shown, because the grid starts at 0.
        val bySlot = items.associateBy { it.optInt("slot", -1) }
        val configured = data.optInt("maxSlots", 30)
        // Example: highest slot 37 gives ((37+6)/6)*6 = 42, so 42 cells when maxSlots is 30. An
        // empty bag gives -1, so (5/6)*6 = 0 and 30 cells.
        val highest = bySlot.keys.maxOrNull() ?: -1
        // Whole rows of 6 covering the highest used slot, between 30 and 60 cells
        val visibleSlots = maxOf(30, configured, ((highest + 6) / 6) * 6).coerceAtMost(60)
        for (slot in 0 until visibleSlots) {
            val item = bySlot[slot]
            grid.addView(tile(ui, item, 98) {
                item?.let {
                    // Reads the live field at tap time, not amountDraft. Empty or non-numeric text
                    // counts as 1.
                    val amount = amountInput?.text?.toString()?.toIntOrNull() ?: 1
                    // Example: typing 50 on a stack of 12 sends "12". A stack amount of 0 or less
                    // still allows 1.
                    val clamped = amount.coerceIn(1, it.optInt("amount", 1).coerceAtLeast(1))
                    HypeServices.send(1, it.optInt("slot"), clamped.toString())
                }
            }, GridLayout.LayoutParams().apply { width = ui.p(98); height = ui.p(98); setMargins(ui.p(2), ui.p(2), ui.p(2), ui.p(2)) })
        }
        // The custom scrollbar thumb is set only from API 29, where that setter exists.
        ui.place(left, ScrollView(activity).apply { isVerticalScrollBarEnabled = true; isScrollbarFadingEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; if (Build.VERSION.SDK_INT >= 29) verticalScrollbarThumbDrawable = HypeServices.bg(0xFFC93D3D.toInt(), 0f); addView(grid) }, 14, 52, 620, 664)
        val quantity = HypeEditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.p(18).toFloat()); background = cell(ui); setPadding(0, 0, 0, 0)
            setText(amountDraft)
            contentDescription = "Quantidade para oferecer"
        }
        // Captured so the binding below stops accepting input once a newer screen replaces this
        // token.
        val quantityToken = HypeServices.token
        // The field is only active while the screen shows service 100 with this same token and no
        // request is pending.
        HypeQuantityInput.bind(activity, quantity) { HypeServices.isShowing && HypeServices.service == 100 && HypeServices.token == quantityToken && !HypeServices.waiting }
        amountInput = quantity
        ui.place(left, quantity, 490, 8, 144, 38)

        // Only your own offer is editable and receives the available cash as limits. The peer's
        // offer gets 0 for both.
        offerSection(ui, right, 58, "Você", you, true, data.optInt("cleanAvail"), data.optInt("dirtyAvail"))
        offerSection(ui, right, 346, "[${data.optInt("peerId")}] ${data.optString("peerName", "Jogador").replace('_', ' ')}", peer, false, 0, 0)

        // Each side counts 1 when confirmed, and the total is shown as "n de 2".
        val mine = if (you.optBoolean("confirmed")) 1 else 0
        val theirs = if (peer.optBoolean("confirmed")) 1 else 0
        ui.place(right, ui.text("Selecione e confirme os itens\n${mine + theirs} de 2", 15, bold = true), 14, 656, 300, 58)
        val cancel = ui.text("Cancelar", 16, centered = true).apply { gravity = Gravity.CENTER; background = cell(ui, radius = 8) }
        cancel.setOnClickListener { HypeServices.dismiss() }
        ui.place(right, cancel, 328, 664, 124, 48)
        val confirm = ui.text(if (mine == 1) "Desfazer" else "Confirmar itens", 16, centered = true).apply { gravity = Gravity.CENTER; background = GradientDrawable().apply { setColor(if (mine == 1) 0xFF333333.toInt() else 0xFFC93D3D.toInt()); cornerRadius = ui.p(8).toFloat() } }
        // The same request 4 is sent whether the label reads Confirmar or Desfazer. Only the text
        // and color follow your confirmation state.
        confirm.setOnClickListener { if (!HypeServices.waiting) HypeServices.send(4, 0, "") }
        ui.place(right, confirm, 460, 664, 168, 48)
    }

    /**
     * Lays out one offer block starting at y: the title, a status line with a check glyph when
     * confirmed, a horizontal row of item tiles, and two cash boxes 211 units below.
     */
    private fun offerSection(ui: HypeInventoryStyle, canvas: FrameLayout, y: Int, name: String, offer: JSONObject, editable: Boolean, cleanAvail: Int, dirtyAvail: Int) {
        ui.place(canvas, ui.text(name, 19, centered = true), 14, y, 614, 26)
        ui.place(canvas, ui.text(if (offer.optBoolean("confirmed")) "Itens confirmados" else "Selecionando itens", 16, bold = true).apply {
            if (offer.optBoolean("confirmed")) HypeGlyph.side(this, "check")
        }, 14, y + 27, 614, 23)
        val itemArea = FrameLayout(ui.activity).apply { background = cell(ui, radius = 9) }
        ui.place(canvas, itemArea, 14, y + 56, 614, 138)
        val row = LinearLayout(ui.activity)
        val offered = offer.optJSONArray("items") ?: JSONArray()
        // Always at least 5 tiles, so an empty offer still shows five empty slots. Extra items
        // extend the scrollable row.
        for (i in 0 until maxOf(5, offered.length())) {
            val item = offered.optJSONObject(i)
            // Removing sends the item's offerSlot, or -1 when missing. Tiles in the peer's offer
            // get no action.
            row.addView(tile(ui, item, 106, if (editable && item != null) ({ HypeServices.send(2, item.optInt("offerSlot", -1), "") }) else null), LinearLayout.LayoutParams(ui.p(106), ui.p(106)).apply { marginEnd = ui.p(12) })
        }
        ui.place(itemArea, HorizontalScrollView(ui.activity).apply { isHorizontalScrollBarEnabled = true; addView(row) }, 17, 16, 584, 112)
        cashBox(ui, canvas, 14, y + 211, 126, "R$", offer.optInt("cleanCash"), cleanAvail, editable, 5)
        cashBox(ui, canvas, 154, y + 211, 126, "", offer.optInt("dirtyCash"), dirtyAvail, editable, 6)
    }

    /**
     * kind is both the request code sent and the label switch: 5 means clean cash and any other
     * value means dirty.
     */
    private fun cashBox(ui: HypeInventoryStyle, canvas: FrameLayout, x: Int, y: Int, width: Int, prefix: String, amount: Int, avail: Int, editable: Boolean, kind: Int) {
        val box = FrameLayout(ui.activity).apply { background = cell(ui) }
        box.contentDescription = (if (kind == 5) "Dinheiro limpo" else "Dinheiro sujo") + ": $amount"
        if (editable) box.setOnClickListener { if (!HypeServices.waiting) {
            val token = HypeServices.token
            // The entered number is clamped to 0..avail, and text that is not a number sends 0.
            // Example: avail 500 and input 800 send 500. A negative avail allows only 0.
            HypeTextInput.openNumeric(ui.activity, (if (kind == 5) "Dinheiro limpo" else "Dinheiro sujo") + " oferecido (máx $avail)", amount.toString(), 9) { text ->
                // Ignore input that arrives after the trade screen changed
                if (HypeServices.token == token && HypeServices.service == 100) HypeServices.send(kind, (text.toIntOrNull() ?: 0).coerceIn(0, avail.coerceAtLeast(0)), "")
            }
        } }
        // An empty prefix shows the cash glyph instead of text, as used for the dirty-cash box.
        val prefixView = if (prefix.isEmpty()) HypeGlyph.set(ui.text("", 16, bold = true), "cash", scale = 0.7f) else ui.text(prefix, 16, bold = true)
        ui.place(box, prefixView.apply { gravity = Gravity.CENTER }, 7, 8, 31, 30)
        ui.place(box, ui.text(amount.toString(), 16, bold = true).apply { gravity = Gravity.CENTER }, 38, 0, width - 76, 46)
        // The edit glyph marks only the boxes that respond to taps.
        if (editable) ui.place(box, HypeGlyph.set(ui.text("", 16, bold = true), "edit", scale = 0.65f), width - 34, 8, 27, 30)
        ui.place(canvas, box, x, y, width, 46)
    }
}
