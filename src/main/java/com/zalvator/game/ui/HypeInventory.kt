/*
 * The backpack screen (inventoryShow / inventoryUpdate from native code). The snapshot is
 * {accountId, name, gender, weight, maxWeight, maxSlots, slots, items[{slot,id,name,image,
 * skinModel,amount,weight,category,condition,expires,expired,using,weapon,equipped,skins,serial,
 * legal,registeredAccount,durability,ammo,price}], hotbar[{bagSlot}], acc[3]{name,image}, hand,
 * ground[{id,name,image,amount}], storage{title,weight,maxWeight,items[]}, nearby[{id,name}],
 * weaponSkins{weaponName,skins[]}, notify{…}}. It is drawn on the HypeInventoryStyle 1790×825
 * grid: MOCHILA, PERSONAGEM (accessories, silhouette), ATALHOS, CHÃO or ARMAZENAMENTO, and the
 * craft panel. Item actions go out through InventoryBridge.nativeSendInventoryAction; the same
 * snapshot feeds the quick slots, item notices, the hand item and the weapon skin picker.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalvator.game.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.jvm.JvmStatic

/** Mochila do jogador. */
object HypeInventory {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by accept and build; update is ignored until a show or preload has stored an activity
     * here.
     */
    private var activity: Activity? = null
    private var ui: HypeInventoryStyle? = null
    private var root: FrameLayout? = null
    /**
     * Last accepted snapshot, replaced whole on each accept (never merged); an empty object before
     * the first one, so every reader falls back to its defaults.
     */
    private var state = JSONObject()
    /**
     * Bag slot of the chosen item, or -1 for none; accept clears it when the slot no longer holds
     * an item.
     */
    private var selected = -1
    /**
     * Count used by the action bar; render clamps it to 1..the selected stack's amount before use.
     */
    private var amount = 1
    /**
     * Toggled by the Craft button and cleared by close; a new snapshot leaves it as it is, so the
     * craft panel stays open across updates.
     */
    private var craftOpen = false
    /**
     * The player picker layer now on screen, if any; render and close drop it because
     * removeAllViews detaches it anyway.
     */
    private var overlay: View? = null
    /**
     * Sized in bytes (12 MiB) because sizeOf returns byteCount: a 256×256 ARGB_8888 bitmap costs
     * 262,144 bytes, so about 48 of them fit before the least recently used are evicted.
     */
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Step of one slot in pixels (wheel scrolling moves this much). */
    var slotSize = 150f
        private set

    /** Null until the first snapshot says whether the item is carried. */
    var hasPhone: Boolean? = null
        private set
    var hasCuffs: Boolean? = null
        private set
    var hasRope: Boolean? = null
        private set
    /**
     * Keeps its previous value when a snapshot has no "name" key, through the optString fallback.
     */
    var playerAccountName = ""
        private set

    @JvmStatic
    fun show(a: Activity, json: String) = main.post {
        // An activity that is finishing or destroyed is dropped before the snapshot is even
        // stored.
        if (a.isFinishing || a.isDestroyed) return@post
        // Malformed JSON leaves state and the screen untouched.
        if (!accept(a, json)) return@post
        // A panel is reused only when it was built for this same activity; otherwise build
        // replaces it and closes the old one.
        val panel = root?.takeIf { it.context === a } ?: build(a)
        // A preloaded panel is already attached; a freshly built one is not.
        if (panel.parent == null) a.addContentView(panel, FrameLayout.LayoutParams(-1, -1))
        // The fade, the HUD hiding and the native open flags run only on the hidden-to-visible
        // change, so repeated show calls while open only re-render.
        if (panel.visibility != View.VISIBLE) {
            panel.visibility = View.VISIBLE
            panel.alpha = 0f
            panel.animate().alpha(1f).setDuration(160).start()
            // The four hides share one runCatching: if one throws, the ones after it in this block
            // are skipped, but the bridge calls below still run.
            runCatching { HypeHudButtons.hide(); HypeStatusHud.hide(); HypeTopHud.hide(); HypeRadarV.hide() }
            runCatching { BigMapBridge.nativeSetRadialOpen(true) }
            runCatching { InventoryBridge.nativeSetInventoryOpen(true) }
            HypeHandItem.onInventory(true)
        }
        render()
    }

    @JvmStatic
    fun update(json: String) = main.post {
        // Without a stored activity there is nowhere to deliver the quick slot, notice and hand
        // item updates, so the snapshot is dropped.
        val a = activity ?: return@post
        // Hidden or not, the snapshot is accepted, so quick slots, notices and the hand item
        // follow it even with the backpack closed.
        if (!accept(a, json)) return@post
        if (isShowing()) render()
    }

    @JvmStatic
    fun dismiss() = main.post { close(true) }

    @JvmStatic
    fun isShowing(): Boolean = root?.let { it.parent != null && it.visibility == View.VISIBLE } == true

    /** Builds the screen hidden so the first opening only animates. */
    @JvmStatic
    fun preload(a: Activity) = main.post {
        // Already built for this activity: nothing to do.
        if (root?.context === a) return@post
        // build closes any panel built for another activity before making this one.
        val panel = build(a)
        panel.visibility = View.GONE
        a.addContentView(panel, FrameLayout.LayoutParams(-1, -1))
    }

    /** Op 78: the craft recipes for the panel. */
    fun receiveCraft(a: Activity, json: String) = HypeInventoryCraft.receive(a, json)

    fun loadAsset(a: Activity, path: String): Bitmap? {
        // An empty path returns null without touching the cache.
        if (path.isEmpty()) return null
        cache.get(path)?.let { return it }
        // Two item paths come from bundled drawables rasterised by drawable(); the rest are
        // decoded from assets, and a missing or undecodable file gives null.
        val bitmap = when (path) {
            "inventory/icons/money.xml" -> drawable(a, R.drawable.hype_item_money)
            "inventory/icons/taser.png" -> drawable(a, R.drawable.hype_item_taser)
            else -> runCatching { a.assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
        } ?: return null
        // Only successful loads are cached, so a failed path is tried again on the next request.
        cache.put(path, bitmap)
        return bitmap
    }

    /** The backpack as the NPC shop shows it. */
    fun shopSnapshot(): JSONObject = JSONObject()
        .put("weight", state.optDouble("weight", 0.0))
        .put("maxWeight", state.optDouble("maxWeight", 0.0))
        .put("maxSlots", state.optInt("maxSlots"))
        .put("items", JSONArray().also { out ->
            items().forEach {
                // Copies only the fields the shop reads; absent numbers become 0 and absent
                // strings empty.
                out.put(JSONObject().put("slot", it.optInt("slot")).put("name", it.optString("name"))
                    .put("image", it.optString("image")).put("skinModel", it.optInt("skinModel"))
                    .put("amount", it.optInt("amount")))
            }
        })

    /** Hand-item menu: eat/drink/use (1, extra 77), store (1, extra 78), drop (7). */
    fun handAction(action: Int, slot: Int, amount: Int, extra: Int) {
        // Failures of the native call are swallowed, so the menu never throws.
        runCatching { InventoryBridge.nativeSendInventoryAction(action, slot.toString(), amount, extra) }
    }

    /** Hand-item menu "Enviar": picks a nearby player for the held item. */
    fun sendFromHand(slot: Int) {
        // Needs a stored activity and an item in that slot; otherwise nothing opens.
        val a = activity ?: return
        val item = items().firstOrNull { it.optInt("slot") == slot } ?: return
        // The picker goes on the activity's content root, because the backpack panel may not be
        // open when the hand menu is used.
        val host = a.findViewById<ViewGroup>(android.R.id.content) as? FrameLayout ?: return
        pickPlayer(a, host, item, 1)
    }

    private fun accept(a: Activity, json: String): Boolean {
        // Parsing comes first, so a bad string returns false before any state changes.
        val snapshot = runCatching { JSONObject(json) }.getOrNull() ?: return false
        activity = a
        state = snapshot
        val list = items()
        // The three carried flags are derived from item ids, so after the first valid snapshot
        // none of them is null again.
        val ids = list.map { it.optString("id") }
        hasPhone = "phone" in ids
        hasCuffs = "handcuffs" in ids
        hasRope = "rope" in ids
        playerAccountName = snapshot.optString("name", playerAccountName)
        // Quick slots get the raw string, the other consumers the parsed object.
        HypeQuickSlots.update(a, json)
        HypeItemNotify.accept(a, snapshot)
        // No "hand" key gives -1, which matches no slot, so the hand item is hidden.
        val hand = snapshot.optInt("hand", -1)
        val held = list.firstOrNull { it.optInt("slot") == hand }
        if (held == null) HypeHandItem.hide()
        else HypeHandItem.update(a, hand, held.optString("name"), held.optString("image"),
            held.optString("category"), held.optString("id"))
        // The skin picker only opens while a panel root exists.
        snapshot.optJSONObject("weaponSkins")?.let { skins ->
            val host = root ?: return@let
            // The slot is captured now, so applying a skin targets the item selected when the
            // skins arrived, not one chosen later.
            val slot = selected
            HypeWeaponSkinPicker.show(a, host, skins, { model ->
                runCatching { InventoryBridge.nativeSendInventoryAction(InventoryBridge.ACTION_APPLY_WEAPON_SKIN, slot.toString(), model, 0) }
            }) {}
        }
        // Runs after the picker capture; if the selected slot emptied, the selection and count
        // start over.
        if (list.none { it.optInt("slot") == selected }) { selected = -1; amount = 1 }
        return true
    }

    private fun items(): List<JSONObject> {
        // A missing "items" array gives an empty list, and non-object entries are skipped.
        val array = state.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun build(a: Activity): FrameLayout {
        // Closes the old panel without notifying native code, since a new one takes its place.
        close(false)
        activity = a
        val style = HypeInventoryStyle(a)
        ui = style
        // slotSize follows the style's scaling: with p(150) at 1.2 it would be 180 px.
        slotSize = style.p(150).toFloat()
        return FrameLayout(a).apply {
            setBackgroundColor(0xE60B0E11.toInt())
            isClickable = true
            // root is set but not attached; show or preload adds it to the activity.
            root = this
        }
    }

    private fun close(notify: Boolean) {
        val panel = root ?: return
        // Read before detaching, since isShowing depends on the panel having a parent.
        val wasShowing = isShowing()
        HypeWeaponSkinPicker.dismiss()
        HypeInventoryCraft.clear()
        craftOpen = false
        overlay = null
        panel.removeAllViews()
        (panel.parent as? ViewGroup)?.removeView(panel)
        root = null
        // A panel that was never visible (preloaded, or replaced before showing) skips the HUD
        // restore and native flags, so these only undo what show did.
        if (!wasShowing) return
        HypeHandItem.onInventory(false)
        runCatching { HypeHudButtons.show(); HypeStatusHud.show(); HypeTopHud.show(); HypeRadarV.show() }
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
        runCatching { InventoryBridge.nativeSetInventoryOpen(false) }
        // Only dismiss and the close button notify; build passes false.
        if (notify) runCatching { InventoryBridge.nativeSendInventoryAction(InventoryBridge.ACTION_CLOSE, "", 0, 0) }
    }

    private fun label(key: String) = HypeLot2InventoryText.label(activity, key)

    /**
     * Every change rebuilds the whole screen from state, selected, amount and craftOpen.
     */
    private fun render() {
        val a = activity ?: return
        val style = ui ?: return
        val panel = root ?: return
        // The craft panel is cleared and rebuilt each render, along with every other view.
        HypeInventoryCraft.clear()
        panel.removeAllViews()
        overlay = null
        val canvas = style.canvas(panel)
        style.close(canvas) { close(true) }
        val list = items()
        // Locale.ROOT keeps a dot separator: weight 12.345 and maxWeight 40 give "12.3/40 kg".
        val weight = String.format(Locale.ROOT, "%.1f/%.0f kg", state.optDouble("weight", 0.0), state.optDouble("maxWeight", 0.0))

        // MOCHILA
        style.heading(canvas, label("MOCHILA"), 40, 62, 900, weight)
        // Without "maxSlots" the grid has as many cells as items; the value is held to 0..200.
        val maxSlots = state.optInt("maxSlots", list.size).coerceIn(0, 200)
        // Slots at or past "slots" are locked: maxSlots 30 and slots 24 lock cells 24 to 29.
        val open = state.optInt("slots", maxSlots)
        val grid = GridLayout(a).apply { columnCount = 6 }
        for (slot in 0 until maxSlots) {
            val item = list.firstOrNull { it.optInt("slot") == slot }
            // Tapping an empty cell does nothing; tapping an item selects it and resets the count
            // to 1.
            grid.addView(cell(a, style, item, slot >= open, slot == selected) {
                if (item != null) { selected = slot; amount = 1; render() }
            }, GridLayout.LayoutParams().apply { width = style.p(140); height = style.p(140); setMargins(style.p(5), style.p(5), style.p(5), style.p(5)) })
        }
        style.place(canvas, HypeInventoryScroller(a).apply { isVerticalScrollBarEnabled = false; addView(grid) }, 40, 106, 900, 520)

        // PERSONAGEM: accessories beside the silhouette, then ATALHOS (hotbar).
        style.heading(canvas, label("PERSONAGEM"), 980, 62, 360)
        // Either "F" or 1 counts as female; optInt on "F" yields 0, so the two checks don't clash.
        val female = state.optString("gender") == "F" || state.optInt("gender") == 1
        style.place(canvas, style.text(label(if (female) "Silhueta feminina" else "Silhueta masculina"), 14, muted = true).apply {
            gravity = Gravity.CENTER; background = style.border()
        }, 980, 106, 200, 300)
        val acc = state.optJSONArray("acc")
        // Three accessory cells are always drawn; their click does nothing.
        for (i in 0 until 3) {
            val piece = acc?.optJSONObject(i)
            val cell = cell(a, style, piece, false, false) {}
            cell.contentDescription = if (piece == null) HypeLot2InventoryText.format(a, "inventory.acc_empty", i + 1)
                else HypeLot2InventoryText.format(a, "inventory.acc", i + 1, piece.optString("name"))
            style.place(canvas, cell, 1200, 106 + i * 102, 94, 94)
        }
        style.heading(canvas, label("ATALHOS"), 980, 420, 360)
        val hotbar = state.optJSONArray("hotbar")
        for (i in 0 until 5) {
            // A missing hotbar entry or bagSlot gives -1, so that shortcut shows empty.
            val bag = hotbar?.optJSONObject(i)?.optInt("bagSlot", -1) ?: -1
            val item = list.firstOrNull { bag >= 0 && it.optInt("slot") == bag }
            val cell = cell(a, style, item, false, false) {
                // With an item selected the shortcut takes it; otherwise the shortcut is cleared.
                if (selected >= 0) send(InventoryBridge.ACTION_EQUIP_HOTBAR, selected.toString(), i, 0)
                else if (item != null) send(InventoryBridge.ACTION_UNEQUIP_HOTBAR, i.toString(), 0, 0)
            }
            cell.contentDescription = HypeLot2InventoryText.format(a, "inventory.hotbar", i + 1)
            style.place(canvas, cell, 980 + i * 72, 464, 66, 66)
        }
        style.place(canvas, button(style, label("Lixeira")) { send(InventoryBridge.ACTION_OPEN_TRASH, "", 0, 0) }, 980, 560, 170, 50)
        // Only flips the flag and re-renders; the right column decides what to draw.
        style.place(canvas, button(style, label("Craft")) { craftOpen = !craftOpen; render() }, 1170, 560, 170, 50)

        // Right column: craft, storage or the ground.
        val side = FrameLayout(a)
        style.place(canvas, side, 1380, 62, 380, 700)
        val storage = state.optJSONObject("storage")
        // Craft takes the right column first, then vehicle storage, and only otherwise the ground.
        if (craftOpen) {
            HypeInventoryCraft.build(a, style, side, 380, 700)
            // The recipes are requested again on every render while the craft panel is open.
            HypeInventoryCraft.request()
        } else if (storage != null) {
            style.heading(side, storage.optString("title").ifEmpty { label("ARMAZENAMENTO") }, 0, 0, 380,
                String.format(Locale.ROOT, "%.0f/%.0f kg", storage.optDouble("weight", 0.0), storage.optDouble("maxWeight", 0.0)))
            // Storage rows are taken by slot number, ground rows by item id; both fall back to
            // amount 1.
            rows(a, style, side, storage.optJSONArray("items")) { item ->
                send(InventoryBridge.ACTION_TAKE_VEHICLE, item.optInt("slot").toString(), item.optInt("amount", 1), 0)
            }
        } else {
            style.heading(side, label("CHÃO"), 0, 0, 380)
            style.place(side, style.text(label("Itens a até 3 metros"), 14, muted = true), 0, 40, 380, 24)
            rows(a, style, side, state.optJSONArray("ground")) { item ->
                send(InventoryBridge.ACTION_PICKUP, item.optString("id"), item.optInt("amount", 1), 0)
            }
        }

        // Actions for the selected item.
        val item = list.firstOrNull { it.optInt("slot") == selected } ?: return
        val slot = selected.toString()
        // A stack with no or zero amount still counts as 1.
        val max = item.optInt("amount", 1).coerceAtLeast(1)
        // Keeps the count valid when the stack shrank: count 7 on a stack now holding 3 becomes 3.
        amount = amount.coerceIn(1, max)
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        fun add(text: String, action: () -> Unit) = bar.addView(button(style, text, action),
            LinearLayout.LayoutParams(-2, style.p(50)).apply { rightMargin = style.p(8) })
        bar.addView(style.text(item.optString("name"), 18, bold = true, singleLine = true), LinearLayout.LayoutParams(style.p(220), -2))
        // Both steppers clamp and re-render, so the count never leaves 1..max.
        add("-") { amount = (amount - 1).coerceIn(1, max); render() }
        bar.addView(style.text("$amount", 18, centered = true), LinearLayout.LayoutParams(style.p(60), -2))
        add("+") { amount = (amount + 1).coerceIn(1, max); render() }
        add(label("Usar")) { send(InventoryBridge.ACTION_USE, slot, amount, -1) }
        add(label("Enviar")) { pickPlayer(a, panel, item, amount) }
        add(label("Dropar")) { send(InventoryBridge.ACTION_TRASH, slot, amount, -1) }
        // Splitting only appears for stacks above 1.
        if (max > 1) add(label("Dividir")) { send(InventoryBridge.ACTION_SPLIT, slot, amount, 0) }
        add(label("Info")) { info(a, panel, item) }
        // Showing needs a weapon with a serial; selling needs a price above 0.
        if (item.optBoolean("weapon") && item.optString("serial").isNotEmpty()) add(label("Mostrar arma")) { pickPlayer(a, panel, item, amount, InventoryBridge.ACTION_SHOW_WEAPON) }
        if (item.optLong("price") > 0) add(label("Vender")) { pickPlayer(a, panel, item, amount, InventoryBridge.ACTION_SELL) }
        if (item.optBoolean("weapon") && item.optBoolean("equipped")) add(label("Desarmar")) { send(InventoryBridge.ACTION_UNEQUIP, slot, 0, 0) }
        // The picker first shows a loading state; the skins come back in a later snapshot's
        // weaponSkins, which accept hands to the picker.
        if (item.optBoolean("skins")) add(label("Trocar skin")) {
            HypeWeaponSkinPicker.loading(a, panel, item.optString("name")) {}
            send(InventoryBridge.ACTION_WEAPON_SKINS, slot, 0, 0)
        }
        // Storing only appears while a storage is open.
        if (storage != null) add(label("Guardar")) { send(InventoryBridge.ACTION_STORE_VEHICLE, slot, amount, 0) }
        style.place(canvas, HorizontalBar(a, bar), 40, 650, 1320, 60)
    }

    private fun send(action: Int, payload: String, v1: Int, v2: Int) {
        // Like handAction, native failures are swallowed.
        runCatching { InventoryBridge.nativeSendInventoryAction(action, payload, v1, v2) }
    }

    private fun cell(a: Activity, style: HypeInventoryStyle, item: JSONObject?, locked: Boolean, chosen: Boolean, click: () -> Unit) =
        FrameLayout(a).apply {
            background = style.border(chosen)
            // Locked cells get no click listener and never show an item.
            if (locked) {
                addView(style.text(label("Slot indisponível"), 12, muted = true, centered = true), FrameLayout.LayoutParams(-1, -1))
                return@apply
            }
            setOnClickListener { click() }
            // Empty unlocked cells stay clickable, which the hotbar cells need to take the
            // selected item.
            if (item == null) return@apply
            // The image path can depend on the skin model; a null path or a failed load leaves the
            // cell without a picture.
            val path = HypeWeaponVisuals.image(a, item.optInt("skinModel"), item.optString("image"))
            path?.let { loadAsset(a, it) }?.let { bitmap ->
                addView(ImageView(a).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER },
                    FrameLayout.LayoutParams(style.p(80), style.p(80), Gravity.CENTER))
            }
            addView(style.text("${item.optInt("amount", 1)}x", 13).apply { gravity = Gravity.END },
                FrameLayout.LayoutParams(-1, style.p(22), Gravity.TOP).apply { setMargins(style.p(6), style.p(4), style.p(6), 0) })
            if (item.optBoolean("using")) addView(style.text(label("USANDO"), 11, centered = true),
                FrameLayout.LayoutParams(-1, style.p(20), Gravity.BOTTOM))
            // Screen readers hear either the expired notice or the name with its amount.
            contentDescription = if (item.optBoolean("expired"))
                HypeLot2InventoryText.format(a, "inventory.extra_expired", item.optString("name"))
            else HypeLot2InventoryText.format(a, "inventory.item_amount", item.optString("name"), item.optInt("amount", 1))
        }

    private fun button(style: HypeInventoryStyle, text: String, action: () -> Unit) =
        style.text(text, 16, centered = true).apply {
            background = style.border()
            setPadding(style.p(14), 0, style.p(14), 0)
            setOnClickListener { action() }
        }

    private fun rows(a: Activity, style: HypeInventoryStyle, host: FrameLayout, array: JSONArray?, take: (JSONObject) -> Unit) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // A null array runs no rows, so the !! below is only reached when the array exists.
        for (i in 0 until (array?.length() ?: 0)) {
            val item = array!!.optJSONObject(i) ?: continue
            val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = style.border() }
            row.addView(style.text("${item.optInt("amount", 1)}x ${item.optString("name")}", 15, singleLine = true),
                LinearLayout.LayoutParams(0, style.p(56), 1f).apply { leftMargin = style.p(10) })
            row.addView(button(style, label("Pegar")) { take(item) }, LinearLayout.LayoutParams(-2, style.p(44)).apply { rightMargin = style.p(6) })
            box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.p(6) })
        }
        // The list sits under the column heading and scrolls within the column.
        style.place(host, ScrollView(a).apply { addView(box) }, 0, 72, 380, 620)
    }

    private fun info(a: Activity, host: FrameLayout, item: JSONObject) {
        val picture = HypeWeaponVisuals.image(a, item.optInt("skinModel"), item.optString("image"))?.let { loadAsset(a, it) }
        // Weapons with a serial show their record instead of the generic details.
        if (item.optBoolean("weapon") && item.optString("serial").isNotEmpty()) {
            HypeItemConversation.attachWeaponDocument(a, host, item, picture) {}
            return
        }
        // Details are built by appending formatted pieces to the base text.
        var details = HypeLot2InventoryText.format(a, "inventory.info", item.optString("category"),
            String.format(Locale.ROOT, "%.2f", item.optDouble("weight", 0.0)), item.optInt("amount", 1))
        // Condition shows whenever the key exists, even with a value of 0.
        if (item.has("condition")) details += HypeLot2InventoryText.format(a, "inventory.condition", item.optInt("condition"))
        if (item.optString("expires").isNotEmpty()) details += HypeLot2InventoryText.format(a, "inventory.expiry",
            item.optString("expires"), if (item.optBoolean("expired")) label(" (Vencido)") else "")
        if (item.optString("description").isNotEmpty()) details += HypeLot2InventoryText.format(a, "inventory.effect", item.optString("description"))
        HypeItemConversation.attach(a, host, item.optString("name"), item.optString("category"), details, picture) {}
    }

    /**
     * Nearby players (up to 3 m) for sending (9), selling at the item's fixed price (18, the player
     * must accept) or showing a weapon's record (25); confirmation sends the action with the player's id.
     */
    private fun pickPlayer(a: Activity, host: FrameLayout, item: JSONObject, count: Int, action: Int = InventoryBridge.ACTION_SEND) {
        // Works even before build has set a style, by making a fresh one.
        val style = ui ?: HypeInventoryStyle(a)
        // Only one picker is on screen at a time; a new one replaces the last.
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val layer = FrameLayout(a).apply { setBackgroundColor(0x99000000.toInt()); isClickable = true }
        overlay = layer
        // overlay is only cleared while it still points to this layer, so closing an old layer
        // leaves a newer one tracked.
        fun closeLayer() { (layer.parent as? ViewGroup)?.removeView(layer); if (overlay === layer) overlay = null }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(style.p(24), style.p(20), style.p(24), style.p(20))
            background = GradientDrawable().apply { setColor(0xF0141414.toInt()); cornerRadius = style.p(10).toFloat() }
        }
        val name = item.optString("name")
        // Unit price times count: 250 × 4 gives 1000 to format.
        val price = HypeServices.money(item.optLong("price") * count)
        box.addView(style.text(when (action) {
            InventoryBridge.ACTION_SELL -> HypeLot2InventoryText.format(a, "inventory.sell", count, name)
            InventoryBridge.ACTION_SHOW_WEAPON -> HypeLot2InventoryText.format(a, "inventory.show", name)
            else -> HypeLot2InventoryText.format(a, "inventory.send", count, name)
        }, 20, bold = true))
        // The nearby list comes from the last snapshot and is not refreshed here, hence the hint
        // to reopen the backpack.
        val nearby = state.optJSONArray("nearby")
        if (nearby == null || nearby.length() == 0) {
            box.addView(style.text(label("Nenhum jogador próximo. Feche e abra a mochila para atualizar."), 15, muted = true))
        } else {
            box.addView(style.text(if (action == InventoryBridge.ACTION_SELL) HypeLot2InventoryText.format(a, "inventory.sell_price", price)
                else label("Escolha um jogador a até 3 m:"), 15, muted = true))
            for (i in 0 until nearby.length()) {
                val player = nearby.optJSONObject(i) ?: continue
                val id = player.optInt("id")
                val who = player.optString("name")
                // Tapping a player swaps the box's contents for a confirmation step.
                box.addView(button(style, "$who ($id)") {
                    box.removeAllViews()
                    box.addView(style.text(when (action) {
                        InventoryBridge.ACTION_SELL -> HypeLot2InventoryText.format(a, "inventory.sell_confirm", count, name, who, id, price)
                        InventoryBridge.ACTION_SHOW_WEAPON -> HypeLot2InventoryText.format(a, "inventory.show_confirm", name, who)
                        else -> HypeLot2InventoryText.format(a, "inventory.send_confirm", count, name, who, id)
                    }, 16))
                    box.addView(button(style, label(when (action) {
                        InventoryBridge.ACTION_SELL -> "Enviar oferta"
                        InventoryBridge.ACTION_SHOW_WEAPON -> "Mostrar para alguém próximo"
                        else -> "Confirmar envio"
                    })) {
                        // Showing a weapon sends a count of 0; the other actions send the chosen
                        // count, and the player's id goes last.
                        send(action, item.optInt("slot").toString(), if (action == InventoryBridge.ACTION_SHOW_WEAPON) 0 else count, id)
                        closeLayer()
                    }, LinearLayout.LayoutParams(-1, style.p(50)).apply { topMargin = style.p(12) })
                    box.addView(button(style, label("Cancelar")) { closeLayer() }, LinearLayout.LayoutParams(-1, style.p(50)).apply { topMargin = style.p(8) })
                }, LinearLayout.LayoutParams(-1, style.p(50)).apply { topMargin = style.p(8) })
            }
        }
        // This Cancel belongs to the first step and is removed when the confirmation replaces the
        // box.
        box.addView(button(style, label("Cancelar")) { closeLayer() }, LinearLayout.LayoutParams(-1, style.p(50)).apply { topMargin = style.p(12) })
        layer.addView(box, FrameLayout.LayoutParams(style.p(620), -2, Gravity.CENTER))
        host.addView(layer, FrameLayout.LayoutParams(-1, -1))
    }

    private fun drawable(a: Activity, id: Int): Bitmap? {
        val d = ContextCompat.getDrawable(a, id) ?: return null
        // Drawables with no intrinsic size (reported as -1) are rasterised at 96×96.
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: 96
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            d.setBounds(0, 0, w, h)
            d.draw(Canvas(it))
        }
    }

    /** The action bar scrolls sideways when its buttons don't fit. */
    @Suppress("FunctionName")
    private fun HorizontalBar(a: Activity, bar: LinearLayout) =
        android.widget.HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(bar) }
}
