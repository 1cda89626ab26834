/*
 * Shows a full-screen accessory inventory over the game's activity, built once as a view tree and
 * redrawn from module-level state each time the game sends a state reply. The game pushes JSON
 * through show(), which parses it into the catalog, the owned list, the equipped slots and the
 * family-backpack snapshot. render() then rebuilds the grid, the equipped row and the detail pane
 * from that state. Every button becomes a nativeAction call, and the panel shows the outcome only
 * when the next reply reaches show(). request() and requestQuietly() ask for such a reply, and
 * dismiss() removes the views and restores the HUD.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

// Painel de acessórios: grade à esquerda, equipados e detalhes (validade,
// ações) à direita. Sem `vip` o botão Equipar fica desativado.
object HypeAccPanel {
    /**
     * Non-null once build() has run and until dismiss(); it has a parent only while the panel is
     * on screen, which is the test used by isShowing and show().
     */
    private var root: FrameLayout? = null
    private var grid: GridLayout? = null
    private var countText: TextView? = null
    private var eqRow: LinearLayout? = null
    private var info: LinearLayout? = null
    /**
     * The open renew or delete modal, kept so that a new dialog, closeConfirm() or dismiss() can
     * detach it first.
     */
    private var confirm: View? = null
    /**
     * The activity from the last show(); dismiss() posts to its UI thread, so dismiss() before any
     * show() does nothing.
     */
    private var activity: Activity? = null
    private var style: HypeInventoryStyle? = null

    /**
     * One owned accessory from the "own" array. id identifies the instance for renew and delete,
     * and model drives catalog lookup and equipping. expires is in the same seconds as now(), with
     * 0 or less meaning permanent. days, price and coins describe renewal.
     */
    private class Owned(
        val id: Int, val model: Int, val expires: Long,
        val days: Int, val price: Int, val coins: Int)
    /**
     * A catalog row: nm names the render image file, name is the label shown, and cat is the
     * category text.
     */
    private class Entry(val id: Int, val nm: String, val name: String, val cat: String)

    /**
     * Keyed by model id; filled once by loadCatalog() and kept across dismiss().
     */
    private val catalog = HashMap<Int, Entry>()
    private val owned = ArrayList<Owned>()
    /**
     * The model id per slot 0..2, rewritten whole by every parse; 0 means empty.
     */
    private val equipped = IntArray(3)
    private var familyBackpack: HypeFamilyBackpackPanel429.Snapshot? = null
    /**
     * Nonce of a family-backpack action that has been sent and not yet answered, with 0 meaning
     * none. It is cleared by a snapshot with a different nonce, by the 6 s timeout or by
     * dismiss().
     */
    private var familyWaitingNonce = 0
    /**
     * The item shown in the detail pane. null shows the backpack view or the placeholder. parse()
     * re-points it to the fresh Owned with the same id.
     */
    private var selected: Owned? = null
    private var vip = false
    /**
     * Number of ordinary grid cells, taken from "max" and defaulting to 36.
     */
    private var max = 36
    // Relógio do servidor, avançado pelo relógio monotônico local.
    private var serverNow = 0L
    /**
     * elapsedRealtime in ms at the moment serverNow was read; now() adds the seconds elapsed since
     * then.
     */
    private var receivedAt = 0L
    /**
     * Diamond balance from the last reply; the renew dialog shows it and uses it to allow or block
     * paying in diamonds.
     */
    private var coinBalance = 0
    /**
     * When true, the detail pane shows the three slot choices instead of the normal actions; every
     * selection change resets it.
     */
    private var chooseSlot = false
    /**
     * Deadline in elapsedRealtime ms for a quiet request, with 0 meaning none. request() clears it
     * so its reply opens the panel.
     */
    private var quietUntil = 0L
    /**
     * Hello nonce from the latest parse; when it is positive, show() sends one capability query
     * per opening, guarded by familyHelloSent.
     */
    private var familyHelloNonce = 0
    private var familyHelloSent = false
    /**
     * Callback of the pending quiet request; it runs at most once and is then cleared.
     */
    private var quietDone: (() -> Unit)? = null

    private const val ACCENT = 0xFFC93D3D.toInt()
    private const val TEXT = 0xFFF4F8ED.toInt()
    private const val MUTED = 0xA8F4F8ED.toInt()
    /**
     * Grid columns. With max 36 this gives six rows, or a seventh row started by the extra family
     * cell.
     */
    private const val COLS = 6

    /**
     * True only while root is attached to a parent.
     */
    @JvmStatic
    val isShowing: Boolean
        get() = root?.parent != null

    // Pede ao jogo o estado atual.
    @JvmStatic fun request() {
        // Clearing quietUntil makes this reply open the panel even if a quiet request is still
        // pending.
        HypeFamilyBackpackEditor432.onPanelRequested()
        quietUntil = 0L
        nativeAction(5, 0, 0)
    }

    // Pede o estado sem abrir o painel; `done` roda quando a resposta chega
    // dentro do prazo.
    internal fun requestQuietly(done: () -> Unit) {
        // A new callback replaces an earlier one. The 3000 ms window uses elapsedRealtime, so
        // wall-clock changes don't move it. Example: requested at 10000 ms uptime gives a deadline
        // of 13000. A reply at 12500 runs done, and a reply at 13500 opens the panel instead.
        quietDone = done
        quietUntil = SystemClock.elapsedRealtime() + 3000L
        nativeAction(5, 0, 0)
    }

    // Slot 0..2 → modelo (0 = vazio).
    internal fun equippedModel(slot: Int): Int =
        if (slot in equipped.indices) equipped[slot] else 0
    internal fun equippedName(slot: Int): String? =
        equippedModel(slot).takeIf { it > 0 }?.let { nameOf(it) }
    internal fun equippedThumb(act: Activity, slot: Int): Bitmap? =
        equippedModel(slot).takeIf { it > 0 }?.let { thumb(act, it) }

    // Abre o painel sobre a tela e esconde o HUD padrão enquanto estiver aberto.
    @JvmStatic fun show(act: Activity, json: String) {
        // Checked once here to avoid posting, and again inside because the activity can finish
        // before the posted block runs.
        if (act.isFinishing || act.isDestroyed) return
        act.runOnUiThread {
            if (act.isFinishing || act.isDestroyed) return@runOnUiThread
            // Stored before parsing so that render() and dismiss() use this activity.
            activity = act
            try {
                val protocol = JSONObject(json)
                // When the editor returns true it takes the whole message, and no state here
                // changes.
                if (HypeFamilyBackpackEditor432.onCanonical(act, protocol)) return@runOnUiThread
                // Resposta só de capacidade não abre o painel.
                val capabilityOnly = protocol.optJSONObject("familyBackpack")
                    ?.opt("helloReply") == true
                // A capability-only reply can refresh an open panel through parse and render, but
                // it never opens a closed one.
                if (capabilityOnly && root?.parent == null) return@runOnUiThread
                parse(act, json)
            } catch (_: Throwable) { return@runOnUiThread }
            // Quiet path: the panel is closed and the deadline has not passed, so the reply only
            // refreshed state. The callback runs once, and the panel stays closed.
            if (root?.parent == null &&
                SystemClock.elapsedRealtime() < quietUntil) {
                quietUntil = 0L
                quietDone?.invoke()
                quietDone = null
                return@runOnUiThread
            }
            // The view tree is built only when dismiss() has nulled root or none exists yet;
            // otherwise it is reused.
            if (root == null) build(act)

            val panel = root
            // Attaching the panel and hiding the HUD happen only on the change from closed to
            // open, so replies that arrive while it is open just re-render.
            if (panel?.parent == null) {
                act.addContentView(panel, FrameLayout.LayoutParams(-1, -1))
                // A failure while hiding the HUD is swallowed so the panel still opens. The radial
                // flag sits in its own block, so it is set even if hiding failed.
                runCatching {
                    HypeHudButtons.hide()
                    HypeStatusHud.hide()
                    HypeTopHud.hide()
                    HypeRadarV.hide()
                }
                runCatching {
                    BigMapBridge.nativeSetRadialOpen(true)
                }
                if (panel != null) {
                    // The backdrop's open() is called only when isWanted is false.
                    val backdrop = HypeRadialBackdrop.keepBehind(act, panel, 0xA80B0E11.toInt())
                    if (!backdrop.isWanted) backdrop.open(true)
                }
            }
            render()
            // The capability query goes out at most once per opening. The flag is set before the
            // call and reset only when the bridge returns false or throws, so a later reply can
            // retry after the toast.
            if (!familyHelloSent && familyHelloNonce > 0 && panel?.parent != null) {
                familyHelloSent = true
                val asked = runCatching {
                    FamilyBackpackBridge.nativeCapability(familyHelloNonce)
                }.getOrDefault(false)
                if (!asked) {
                    familyHelloSent = false
                    HypeNotify.toast(act, "Não foi possível verificar a mochila. Tente abrir o painel novamente.")
                }
            }
        }
    }

    /**
     * Detaches the modal and then the panel, and drops the view references so the next show()
     * builds afresh. It resets selection and family state but keeps catalog, owned and equipped.
     * The HUD and the radial flag are restored in separate guarded blocks.
     */
    @JvmStatic fun dismiss() {
        activity?.runOnUiThread {
            confirm?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
            confirm = null
            root?.let { (it.parent as? ViewGroup)?.removeView(it) }
            root = null
            grid = null; eqRow = null; info = null
            selected = null; chooseSlot = false; familyWaitingNonce = 0; familyBackpack = null
            familyHelloNonce = 0; familyHelloSent = false
            // Devolve o HUD padrão.
            runCatching {
                HypeHudButtons.show()
                HypeStatusHud.show()
                HypeTopHud.show()
                HypeRadarV.show()
            }
            runCatching {
                BigMapBridge.nativeSetRadialOpen(false)
            }
        }
    }

    /**
     * Every game-side action goes through here. A bridge failure is swallowed, so the panel shows
     * no error and simply waits for the next state reply.
     */
    private fun nativeAction(op: Int, a: Int, b: Int) {
        runCatching { AccessoryBridge.nativeAccAction(op, a, b) }
    }

    /**
     * Runs only while the map is empty, so a missing asset or an empty items array is retried on
     * the next parse. An entry without an id is stored under 0, a repeated id replaces the earlier
     * entry, and name falls back to nm.
     */
    private fun loadCatalog(act: Activity) {
        if (catalog.isNotEmpty()) return
        runCatching {
            val text = act.assets.open("accessories/store_catalog.json")
                .use { String(it.readBytes(), Charsets.UTF_8) }
            val items = JSONObject(text).optJSONArray("items") ?: return
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = item.optInt("id")
                catalog[id] = Entry(
                    id = id,
                    nm = item.optString("nm"),
                    name = item.optString("name", item.optString("nm")),
                    cat = item.optString("cat", ""))
            }
        }
    }

    /**
     * Overwrites the state from one reply, and missing fields take defaults instead of keeping old
     * values. The previous snapshot nonce must be read before familyBackpack is replaced.
     */
    private fun parse(act: Activity, json: String) {
        loadCatalog(act)
        val data = JSONObject(json)
        familyHelloNonce = HypeFamilyBackpackPanel429.helloNonce(
            data.optJSONObject("familyBackpack"))
        val previousFamilyNonce = familyBackpack?.nonce
        val parsedFamilyBackpack = HypeFamilyBackpackPanel429.parse(
                data.optJSONObject("familyBackpack"))
        familyBackpack = parsedFamilyBackpack
        // Novo snapshot da mochila: descarta a espera pela ação anterior.
        if (parsedFamilyBackpack?.nonce != previousFamilyNonce) {
            familyWaitingNonce = 0
        }
        coinBalance = data.optInt("coins")
        vip = data.optInt("vip", 0) == 1
        max = data.optInt("max", 36)
        // Server time in seconds, falling back to the device clock when "now" is absent.
        serverNow = data.optLong("now", System.currentTimeMillis() / 1000)
        receivedAt = SystemClock.elapsedRealtime()
        val eq = data.optJSONArray("eq")
        // Exactly three slots are read; a missing array or a missing entry gives 0 (empty).
        for (i in 0 until 3) equipped[i] = eq?.optInt(i, 0) ?: 0
        owned.clear()
        val own = data.optJSONArray("own")
        if (own != null) {
            for (i in 0 until own.length()) {
                val entry = own.optJSONObject(i) ?: continue
                owned.add(Owned(entry.optInt("i"), entry.optInt("m"),
                    entry.optLong("e", 0), entry.optInt("d", 0),
                    entry.optInt("p", 0), entry.optInt("c", 0)))
            }
        }
        // The Owned objects are new, and render compares them by identity, so the selection is
        // re-pointed by id. It becomes null if that item is gone.
        selected = selected?.let { chosen -> owned.firstOrNull { it.id == chosen.id } }
    }

    /**
     * Server seconds plus whole local seconds elapsed. Example: serverNow 1000, received at 5000
     * ms, read at 12500 ms gives 1000 + 7500/1000 = 1007.
     */
    private fun now() = serverNow + (SystemClock.elapsedRealtime() - receivedAt) / 1000L

    /**
     * Permanent items never expire, and a dated item counts as expired only once now() is strictly
     * past its timestamp.
     */
    private fun expired(owned: Owned): Boolean =
        owned.expires > 0 && owned.expires < now()

    /**
     * First slot holding the model, or -1; the model > 0 check stops model 0 from matching empty
     * slots.
     */
    private fun slotOf(model: Int): Int =
        equipped.indexOfFirst { it == model && model > 0 }

    /**
     * The family-backpack model gets its own label; otherwise the catalog name is used, or a
     * generic label with the id.
     */
    private fun nameOf(model: Int): String =
        if (model > 0 && familyBackpack?.model == model) "Mochila da família"
        else catalog[model]?.name ?: "Acessório $model"

    /**
     * Returns null when the model has no catalog entry; the image path is built from nm.
     */
    private fun thumb(act: Activity, model: Int): Bitmap? {
        val entry = catalog[model] ?: return null
        return HypeInventory.loadAsset(act, "accessories/render/${entry.nm}.webp")
    }

    /**
     * Creates the views once and stores them in fields for render(). The numeric arguments are
     * positions and sizes passed to HypeInventoryStyle.
     */
    private fun build(act: Activity) {
        val ui = HypeInventoryStyle(act).also { style = it }
        root = FrameLayout(act).apply {
            isClickable = true
            isFocusable = true
            // Bloqueia os toques no HUD embaixo.
            setOnTouchListener { _, _ -> true }
        }
        val canvas = ui.canvas(root!!)
        ui.close(canvas) { dismiss() }

        // Starts from the build-time max; render() rewrites this text.
        countText = ui.heading(canvas, "Acessórios", 140, 62, 624,
            "0 / $max")
        grid = GridLayout(act).apply { columnCount = COLS }
        // The grid sits inside a ScrollView so rows beyond the visible height can scroll.
        ui.place(canvas, ScrollView(act).apply {
            isFillViewport = false
            addView(grid, FrameLayout.LayoutParams(-1, -2))
        }, 140, 102, 624, 640)

        ui.heading(canvas, "Equipados", 820, 62, 830)
        eqRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        ui.place(canvas, eqRow!!, 820, 102, 830, 110)
        info = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.border()
            setPadding(ui.p(16), ui.p(14),
                ui.p(16), ui.p(14))
        }
        ui.place(canvas, info!!, 820, 232, 830, 540)
    }

    /**
     * Rebuilds all three areas from the current state, and is called after every click that
     * changes selection. It does nothing until show() has set activity and build() has set style.
     */
    private fun render() {
        val act = activity ?: return
        val ui = style ?: return
        // The family cell appears only when a snapshot exists and its owned flag is true.
        val familySlot = familyBackpack?.takeIf(HypeFamilyBackpackPanel429.Snapshot::owned)
        countText?.text = "${owned.size} / $max" +
            if (familySlot != null) " + VIP Org" else ""
        val cell = ui.p(98)

        grid?.let { gridView ->
            gridView.removeAllViews()
            // With the family cell the grid has max + 1 cells, and owned items shift by one.
            // Example: max 36 with the family cell gives 37 cells, where cell 0 is the backpack
            // and cell 5 shows owned[4]. Cells past the list stay empty frames with no listener.
            val slots = max + if (familySlot != null) 1 else 0
            for (index in 0 until slots) {
                val specialSlot = familySlot != null && index == 0
                val item = if (specialSlot) null
                    else owned.getOrNull(index - if (familySlot != null) 1 else 0)
                val tile = FrameLayout(act).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = cell
                        height = cell
                        setMargins(ui.p(2), ui.p(2),
                            ui.p(2), ui.p(2))
                    }
                    // The family cell is highlighted while nothing is selected, matching the
                    // detail pane, which then shows the backpack. Items are highlighted by
                    // identity.
                    background = ui.border(
                        (specialSlot && selected == null) ||
                            (item != null && item === selected))
                }
                if (specialSlot) {
                    // When the preview asset is missing, a text label takes its place.
                    val preview = HypeInventory.loadAsset(act, "hud/backpack429/preview.webp")
                    if (preview != null) {
                        tile.addView(ImageView(act).apply {
                            setImageBitmap(preview)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }, FrameLayout.LayoutParams(-1, -1))
                    } else {
                        tile.addView(ui.text("ORG", 24, bold = true).apply {
                            gravity = Gravity.CENTER
                        }, FrameLayout.LayoutParams(-1, -1))
                    }
                    tile.addView(ui.text("Mochila", 12, bold = true).apply {
                        gravity = Gravity.CENTER
                        setBackgroundColor(0xC0101115.toInt())
                    }, FrameLayout.LayoutParams(-1, ui.p(25), Gravity.BOTTOM))
                    // Clearing the selection makes the detail pane switch to the backpack view.
                    tile.setOnClickListener { selected = null; chooseSlot = false; render() }
                } else if (item != null) {
                    fillSlot(act, ui, tile, item, cell)
                    tile.setOnClickListener {
                        selected = item; chooseSlot = false; render()
                    }
                }
                gridView.addView(tile)
            }
        }

        // Each equipped slot is matched to the first owned item with that model; a model with no
        // owned match is drawn as a letter tile.
        eqRow?.let { row ->
            row.removeAllViews()
            for (slot in 0 until 3) {
                val modelId = equipped[slot]
                val entry = owned.firstOrNull { it.model == modelId }
                val tile = FrameLayout(act).apply {
                    background = ui.border(entry != null && entry === selected)
                }
                if (modelId > 0) {
                    if (entry != null) fillSlot(act, ui, tile, entry, cell)
                    else tile.addView(letter(act, ui, nameOf(modelId), cell))
                    // A slot with no owned match responds only when it is the active
                    // family-backpack slot, and then it clears the selection. Empty slots get no
                    // listener at all.
                    tile.setOnClickListener {
                        if (entry == null && !(familyBackpack?.active == true &&
                                familyBackpack?.slot == slot)) return@setOnClickListener
                        selected = entry; chooseSlot = false; render()
                    }
                }
                // The slot number is laid over the tile's content.
                tile.addView(ui.text((slot + 1).toString(), 16, true).apply {
                    setPadding(ui.p(7), ui.p(5), 0, 0)
                }, FrameLayout.LayoutParams(-1, -1))
                row.addView(tile, LinearLayout.LayoutParams(cell, cell).apply {
                    rightMargin = ui.p(12)
                })
            }
            // The hint takes the remaining width through weight 1; non-VIP players get the warning
            // instead.
            row.addView(ui.text(if (vip) "Toque num acessório da grade para equipar."
                else "Apenas VIP pode equipar acessórios.", 16, true).apply {
                setPadding(ui.p(10), 0, 0, 0)
                if (!vip) setTextColor(0xFFF1C40F.toInt())
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }

        info?.let { detail ->
            detail.removeAllViews()
            val item = selected
            if (item == null) {
                val pinnedFamilyBackpack = familyBackpack
                if (pinnedFamilyBackpack != null) {
                    // The snapshot is pinned so the callback acts only while it is still the
                    // current object, this nonce is not already awaited and the panel is open.
                    // This blocks double sends and clicks from a stale view.
                    HypeFamilyBackpackPanel429.render(act, ui, detail,
                        pinnedFamilyBackpack, equipped,
                        familyWaitingNonce == pinnedFamilyBackpack.nonce) { type, slot, nonce ->
                        if (familyBackpack === pinnedFamilyBackpack &&
                            familyWaitingNonce != nonce &&
                            root?.parent != null) {
                            familyWaitingNonce = nonce
                            nativeAction(type, slot, nonce)
                            render()
                            // Sem novo snapshot em 6 s, libera a espera e pede
                            // o estado de novo.
                            val current = root
                            // The timeout is posted on this root and checked against the same
                            // object, so a dismiss or rebuild in between cancels it. It also acts
                            // only while the wait is still for this nonce.
                            if (current != null) {
                                current.postDelayed({
                                    if (root === current && current.parent != null &&
                                        familyWaitingNonce == nonce) {
                                        familyWaitingNonce = 0
                                        nativeAction(5, 0, 0)
                                        render()
                                    }
                                }, 6000L)
                            }
                        }
                    }
                    return@let
                }
                detail.addView(ui.text("Selecione um acessório.", 20, true))
                detail.addView(ui.text(
                    "Acessórios são concedidos pela administração. Os com validade podem ser renovados pelo mesmo prazo e preço.",
                    16, true).apply {
                    maxLines = 4
                }, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = ui.p(10)
                })
                return@let
            }

            // With an item selected, this button leads back to the backpack view.
            if (familyBackpack != null) {
                detail.addView(action(act, ui,
                    "Mochila da família · VIP Org") {
                    selected = null; chooseSlot = false; render()
                })
            }

            detail.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                val icon = ui.p(120)
                // With no thumbnail, a letter tile of the same size stands in.
                thumb(act, item.model)?.let { bitmap ->
                    addView(ImageView(act).apply {
                        setImageBitmap(bitmap)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        background = ui.border()
                    }, LinearLayout.LayoutParams(icon, icon))
                } ?: addView(letter(act, ui, nameOf(item.model), icon),
                    LinearLayout.LayoutParams(icon, icon))
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ui.p(16), 0, 0, 0)
                    addView(ui.text(nameOf(item.model), 22, bold = true))
                    addView(ui.text(catalog[item.model]?.cat ?: "Acessório", 16, true))
                    addView(ui.text(validity(item), 16).apply {
                        setTextColor(if (expired(item)) 0xFFE74C3C.toInt() else TEXT)
                    }, LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = ui.p(8)
                    })
                    // slotOf returns -1 when the model is not in any slot.
                    val slot = slotOf(item.model)
                    addView(ui.text(
                        if (slot >= 0) "Equipado no slot ${slot + 1}" else "Não equipado",
                        16, true), LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = ui.p(4)
                    })
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = ui.p(14)
            })

            // Each slot button sends an equip request with that slot and the item's model, and
            // occupied slots show their occupant's name cut to 12 characters. No render happens
            // here; the next state reply redraws with chooseSlot already false.
            if (chooseSlot) {
                detail.addView(ui.text("Equipar em qual slot?", 17,
                    true), LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = ui.p(6)
                })
                detail.addView(LinearLayout(act).apply {
                    for (slot in 0 until 3) {
                        val occupant = equipped[slot]
                        val label = if (occupant > 0)
                            "Slot ${slot + 1} · ${nameOf(occupant).take(12)}"
                        else "Slot ${slot + 1} · vazio"
                        addView(action(act, ui, label) {
                            chooseSlot = false
                            nativeAction(0, slot, item.model)
                        }, LinearLayout.LayoutParams(0, ui.p(57), 1f).apply {
                            rightMargin = if (slot < 2) ui.p(8) else 0
                        })
                    }
                })
                detail.addView(action(act, ui, "Cancelar") {
                    chooseSlot = false; render()
                })
            } else {
                // Unequip uses the slot the model sits in. Equip is enabled only for VIP players
                // and unexpired items, and it first opens the slot choice.
                val slot = slotOf(item.model)
                if (slot >= 0) {
                    detail.addView(action(act, ui, "Desequipar") {
                        nativeAction(1, slot, 0)
                    })
                } else {
                    detail.addView(action(act, ui, "Equipar", enabled = vip && !expired(item)) {
                        chooseSlot = true; render()
                    })
                }
                // Renewal appears only for items with a duration, and it is enabled when at least
                // one currency has a positive price.
                if (item.days > 0) {
                    val canRenew = item.price > 0 || item.coins > 0
                    detail.addView(action(act, ui,
                        if (!canRenew) "Renovação indisponível"
                        else "Renovar  ·  +${item.days} dias",
                        enabled = canRenew) { askRenew(act, ui, item) })
                }
                if (slot >= 0) {
                    // Sends the position request and then closes the panel, which also restores
                    // the HUD.
                    detail.addView(action(act, ui, "Ajustar posição") {
                        nativeAction(2, slot, 0); dismiss()
                    })
                }
                detail.addView(action(act, ui, "Apagar", danger = true) {
                    askConfirm(act, ui, item)
                })
            }
        }
    }

    /**
     * The thumbnail takes 72% of the cell; without one, a letter tile takes 55%. Both are centred,
     * with a slot badge and a validity bar added on top.
     */
    private fun fillSlot(act: Activity, ui: HypeInventoryStyle, tile: FrameLayout,
                         item: Owned, cell: Int) {
        thumb(act, item.model)?.let { bitmap ->
            tile.addView(ImageView(act).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, FrameLayout.LayoutParams((cell * 0.72f).toInt(), (cell * 0.72f).toInt(),
                Gravity.CENTER))
        } ?: tile.addView(letter(act, ui, nameOf(item.model), (cell * 0.55f).toInt()),
            FrameLayout.LayoutParams((cell * 0.55f).toInt(), (cell * 0.55f).toInt(), Gravity.CENTER))

        val slot = slotOf(item.model)
        if (slot >= 0) {
            tile.addView(ui.text((slot + 1).toString(), 14, bold = true).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(ACCENT); cornerRadius = ui.p(3).toFloat()
                }
            }, FrameLayout.LayoutParams(ui.p(20), ui.p(20),
                Gravity.TOP or Gravity.END).apply {
                topMargin = ui.p(4); rightMargin = ui.p(4)
            })
        }
        tile.contentDescription = nameOf(item.model)

        // Barra com a fração restante da validade.
        if (item.expires > 0) {
            val total = (if (item.days > 0) item.days else 1) * 86400f
            val remaining = ((item.expires - now()) / total).coerceIn(0f, 1f)
            val color = when {
                remaining > 0.6f -> 0xFF2ECC71.toInt()
                remaining > 0.25f -> 0xFFF1C40F.toInt()
                else -> 0xFFE74C3C.toInt()
            }
            val rail = FrameLayout(act).apply { setBackgroundColor(0xFF333333.toInt()) }
            tile.addView(rail, FrameLayout.LayoutParams(-1, ui.p(4),
                Gravity.BOTTOM).apply {
                leftMargin = ui.p(4); rightMargin = ui.p(4)
                bottomMargin = ui.p(4)
            })
            // The fill's width depends on the rail's measured width, so it is added after layout
            // through post.
            rail.post {
                rail.addView(View(act).apply { setBackgroundColor(color) },
                    FrameLayout.LayoutParams((rail.width * remaining).toInt(), -1,
                        Gravity.START))
            }
        }
    }

    private fun letter(act: Activity, ui: HypeInventoryStyle,
                       name: String, size: Int): TextView =
        TextView(act).apply {
            // Only the first character is shown, in upper case, at 40% of the box size in pixels.
            text = name.take(1).uppercase()
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.4f)
            background = GradientDrawable().apply {
                setColor(0xFF3A3F42.toInt()); cornerRadius = ui.p(7).toFloat()
            }
        }

    /**
     * Example: 90061 s left gives 1 day and 3661 s, so "Validade: 1 dia e 1h". 3725 s left gives 0
     * days, so "Validade: 1h 2min".
     */
    private fun validity(item: Owned): String {
        if (item.expires <= 0) return "Permanente"
        val left = item.expires - now()
        if (left <= 0) return "Vencido — renove para usar"
        val days = left / 86400
        val hours = (left % 86400) / 3600
        return if (days > 0) "Validade: $days dia${if (days > 1) "s" else ""} e ${hours}h"
        else "Validade: ${hours}h ${(left % 3600) / 60}min"
    }

    /**
     * Groups thousands with dots, so 1234567 becomes "1.234.567"; the replace makes sure any comma
     * grouping also ends up as a dot.
     */
    private fun money(value: Int) = String.format(Locale("pt", "BR"), "%,d", value).replace(',', '.')

    private fun action(
        act: Activity,
        ui: HypeInventoryStyle,
        label: String,
        danger: Boolean = false,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): Button = Button(act).apply {
        text = label
        isAllCaps = false
        setTextColor(
            if (!enabled) MUTED
            else if (danger) 0xFFEF5964.toInt() else 0xFFFFFFFF.toInt(),
        )
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.p(18).toFloat())
        typeface = Typeface.DEFAULT
        gravity = Gravity.CENTER
        background = ui.border()
        setPadding(0, 0, 0, 0)
        minHeight = 0
        minimumHeight = 0
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.5f
        layoutParams = LinearLayout.LayoutParams(-1, ui.p(57)).apply {
            bottomMargin = ui.p(8)
        }
        setOnClickListener { onClick() }
    }

    // Diálogo de renovação: escolhe a moeda e exige digitar "confirmar".
    private fun askRenew(act: Activity, ui: HypeInventoryStyle,
                         item: Owned) {
        // Only one modal exists at a time, so an earlier one is detached first. The modal goes
        // inside root, so dismiss() removes it along with the panel, and being clickable it blocks
        // touches to the panel beneath.
        val panel = root ?: return
        confirm?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val modal = FrameLayout(act).apply {
            isClickable = true
            setBackgroundColor(0x99000000.toInt())
        }
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xF41C2022.toInt()); cornerRadius = ui.p(6).toFloat()
                setStroke(ui.p(1), 0x66FFFFFF)
            }
            setPadding(ui.p(28), ui.p(24),
                ui.p(28), ui.p(20))
        }
        card.addView(ui.text("Renovar ${nameOf(item.model)}", 22, bold = true))
        card.addView(ui.text("${catalog[item.model]?.cat ?: "Acessório"}  ·  modelo ${item.model}", 16, true))
        card.addView(ui.text("Tempo restante: ${validity(item)}", 16, true))
        card.addView(ui.text("Prazo adicionado: ${item.days} dias", 16, true))

        // Dinheiro em mãos é o padrão quando houver preço.
        var currency = if (item.price > 0) 0 else 1
        val group = RadioGroup(act).apply {
            if (item.price > 0) addView(RadioButton(act).apply {
                id = 100; text = "R$ ${money(item.price)} em mãos"
                setTextColor(TEXT)
            })
            if (item.coins > 0) addView(RadioButton(act).apply {
                id = 101
                text = "${money(item.coins)} diamantes · saldo: ${money(coinBalance)}"
                setTextColor(TEXT)
                isEnabled = coinBalance >= item.coins
            })
            check(100 + currency)
        }
        card.addView(group)
        card.addView(ui.text("O prazo novo começa no vencimento atual; se já venceu, começa agora. Digite confirmar para pagar e renovar.",
            16, true).apply { maxLines = 3 },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.p(10) })
        val input = HypeEditText(act).apply {
            hint = "confirmar"; setHintTextColor(0x66FFFFFF)
            setTextColor(TEXT)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.p(20).toFloat()); background = ui.border()
            setPadding(ui.p(12), ui.p(10),
                ui.p(12), ui.p(10))
            isSingleLine = true
        }
        card.addView(input, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = ui.p(14); bottomMargin = ui.p(14)
        })
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // The click checks the text again before sending the instance id and chosen currency.
        // closeConfirm() re-renders, and the result arrives with the next reply.
        val renewButton = action(act, ui, "Pagar e renovar", enabled = false) {
            if (input.text.toString().trim().equals("confirmar", true)) {
                nativeAction(3, currency, item.id)
                closeConfirm()
            }
        }
        // Ready when the text is "confirmar", ignoring case and surrounding spaces, and the
        // diamond balance covers the price if diamonds are chosen.
        fun update(typed: String) {
            val ready = typed.trim().equals("confirmar", true) &&
                (currency == 0 || coinBalance >= item.coins)
            renewButton.isEnabled = ready
            renewButton.alpha = if (ready) 1f else 0.5f
        }
        // Changing currency re-runs the check, so switching to diamonds with a short balance
        // disables the button again.
        group.setOnCheckedChangeListener { _, checked ->
            currency = if (checked == 101) 1 else 0
            update(input.text.toString())
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                update(s.toString())
            }
        })
        row.addView(action(act, ui, "Cancelar") { closeConfirm() },
            LinearLayout.LayoutParams(0, ui.p(57), 1f).apply {
                rightMargin = ui.p(8)
            })
        row.addView(renewButton, LinearLayout.LayoutParams(0, ui.p(57), 1f))
        card.addView(row)
        modal.addView(card, FrameLayout.LayoutParams(ui.p(640), -2,
            Gravity.CENTER))
        panel.addView(modal, FrameLayout.LayoutParams(-1, -1))
        confirm = modal
        input.requestFocus()
    }

    // Exclusão exige digitar "confirmar".
    private fun askConfirm(act: Activity, ui: HypeInventoryStyle,
                           item: Owned) {
        // Same modal layout as renewal. The delete request carries only the instance id.
        val panel = root ?: return
        confirm?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val modal = FrameLayout(act).apply {
            isClickable = true
            setBackgroundColor(0x99000000.toInt())
        }
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(0xF41C2022.toInt()); cornerRadius = ui.p(6).toFloat()
                setStroke(ui.p(1), 0x66FFFFFF)
            }
            setPadding(ui.p(28), ui.p(24),
                ui.p(28), ui.p(20))
        }
        card.addView(ui.text("Apagar ${nameOf(item.model)}?", 22, bold = true))
        card.addView(ui.text(
            "Isso remove o acessório da sua conta para sempre. Digite confirmar para continuar.",
            16, true).apply { maxLines = 3 },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.p(8)
            })
        val typed = HypeEditText(act).apply {
            hint = "confirmar"; setHintTextColor(0x66FFFFFF)
            setTextColor(TEXT)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.p(20).toFloat()); background = ui.border()
            setPadding(ui.p(12), ui.p(10),
                ui.p(12), ui.p(10))
            isSingleLine = true
        }
        card.addView(typed, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = ui.p(14); bottomMargin = ui.p(14)
        })
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        val dismissButton = action(act, ui, "Apagar", danger = true, enabled = false) {
            if (typed.text.toString().trim().equals("confirmar", true)) {
                nativeAction(4, 0, item.id)
                // The selection is cleared before closeConfirm() re-renders, so the pane falls
                // back to the no-selection view.
                selected = null
                closeConfirm()
            }
        }
        typed.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val ready = s.toString().trim().equals("confirmar", true)
                dismissButton.isEnabled = ready
                dismissButton.alpha = if (ready) 1f else 0.5f
            }
        })
        row.addView(action(act, ui, "Cancelar") { closeConfirm() },
            LinearLayout.LayoutParams(0, ui.p(57), 1f).apply {
                rightMargin = ui.p(8)
            })
        row.addView(dismissButton, LinearLayout.LayoutParams(0, ui.p(57), 1f))
        card.addView(row)
        modal.addView(card, FrameLayout.LayoutParams(ui.p(640), -2,
            Gravity.CENTER))
        panel.addView(modal, FrameLayout.LayoutParams(-1, -1))
        confirm = modal
        typed.requestFocus()
    }

    /**
     * Detaches the modal and re-renders; render() needs the panel's activity and style to still be
     * set.
     */
    private fun closeConfirm() {
        confirm?.let { (it.parent as? ViewGroup)?.removeView(it) }
        confirm = null
        render()
    }

}
