/*
 * Builds and keeps current a barber screen inside an overlay, with category tabs, a photo grid of
 * styles, an intensity slider, colour swatches, undo, cancel and confirm. attach must run first:
 * it fills the lateinit fields, loads photo metadata and hair categories from assets, records a
 * per-category baseline, draws, and starts a 250 ms poll that redraws when the host's status or
 * busy flag changes. draw rebuilds every view from host state on each call, and saves and restores
 * gallery and palette scroll positions across redraws. User changes go through edit, which pushes
 * a host snapshot onto an undo stack before applying them. total and changed compare current host
 * state with the baseline.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import java.util.ArrayDeque
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal object HypeBarberLayout {
    /**
     * One category's look; data class equality means any difference in id, opacity or colour
     * counts as a change in changed and total.
     */
    private data class State(val id: String?, val opacity: Int, val color: Int)
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var host: HypeRetailHost
    private lateinit var panel: RetailPanel
    private lateinit var photos: JSONObject
    /**
     * group indexes keys(), not allKeys, so it is clamped in draw whenever the list shrinks;
     * hairFilter indexes the filter labels in draw; colorMode 0 and 1 pick palette ranges and 2 is
     * the hair-only custom picker.
     */
    private var group = 0; private var hairFilter = 0; private var colorMode = 0
    private var message = ""
    /**
     * grid and photoKey describe the gallery on screen, so saveScroll files its position under the
     * key of what was visible before a redraw replaces it.
     */
    private var grid: GridView? = null; private var photoKey = ""
    /**
     * Maps a photoKey to the first visible position and that row's top offset in pixels.
     */
    private val scrolls = HashMap<String, Pair<Int, Int>>()
    private val colorScrolls = HashMap<String, Int>()
    /**
     * Undo stack of host snapshots, newest last.
     */
    private val history = ArrayDeque<Runnable>()
    /**
     * Baseline per category, in the order keys() returned at attach.
     */
    private val base = linkedMapOf<String, State>()
    private val allKeys = listOf(
        "hair", "eyebrows", "beard", "chestHair", "makeup", "blush",
        "lipstick", "complexion", "freckles"
    )
    private val titles = mapOf(
        "hair" to "Cabelo", "eyebrows" to "Sobrancelhas", "beard" to "Barba",
        "chestHair" to "Pelos corporais", "makeup" to "Maquiagem",
        "blush" to "Blush", "lipstick" to "Batom",
        "complexion" to "Marcas de pele", "freckles" to "Sardas"
    )
    /**
     * Beard is dropped for female characters, and any category with no options is left out.
     */
    private fun keys() = allKeys.filter {
        if (it == "beard" && host.female()) return@filter false
        RetailImages.array(host.options(it)).isNotEmpty()
    }
    private fun state(k: String): State {
        val id = host.selected(k)
        // Hair opacity is pinned to 100, so no opacity value for hair ever registers as a change.
        val opacity = if (k == "hair") 100 else host.opacity(k)
        return State(id, opacity, host.color(k))
    }
    /**
     * Storing the first child's top lets setSelectionFromTop restore the same pixel offset, not
     * just the same row.
     */
    private fun saveScroll() { grid?.let { scrolls[photoKey] = it.firstVisiblePosition to (it.getChildAt(0)?.top ?: 0) } }
    @JvmStatic
    fun attach(activity: Activity, overlay: FrameLayout, binding: HypeRetailHost) {
        // The object is a singleton, so every field is reset here or state from an earlier overlay
        // would carry over.
        this.activity = activity; root = overlay; host = binding
        group = 0; hairFilter = 0; colorMode = 0; message = ""
        history.clear()
        scrolls.clear(); colorScrolls.clear()
        base.clear()
        photos = JSONObject(activity.assets.open("hype_novo/creator/photo-map.json").bufferedReader().use { it.readText() })
            .getJSONObject("genders").getJSONObject(if (host.female()) "female" else "male")
        val categories = JSONObject(activity.assets.open("hype_novo/retail/hair-categories.json").bufferedReader().use { it.readText() })
            .getJSONObject(if (host.female()) "female" else "male")
        // Each hair photo gets a category looked up by sourceId; an unknown id gets an empty
        // string and then appears only under the first filter.
        photos.optJSONArray("hair")?.let { for (i in 0 until it.length()) {
            val item = it.getJSONObject(i)
            item.put("category", categories.optString(item.optString("sourceId")))
        } }
        // Each state is stored as [id, opacity, color] for the session baseline.
        val opening = keys().associateWith { key ->
            val s = state(key)
            // A missing id is stored as JSON null so that the isNull check when reading it back
            // yields null rather than the text "null".
            JSONArray().put(s.id ?: JSONObject.NULL).put(s.opacity).put(s.color).toString()
        }
        // base is filled from what retain returns, not directly from opening.
        HypeRetailSessionBaseline.retain("barber", opening).forEach { (key, value) ->
            val saved = JSONArray(value)
            base[key] = State(if (saved.isNull(0)) null else saved.getString(0), saved.getInt(1), saved.getInt(2))
        }
        host.page("hair")
        draw()
        // busy() is appended as text, so the signature is never empty and the first tick always
        // redraws; for example, an empty status and not busy gives "false".
        var signature = ""
        root.post(object : Runnable {
            override fun run() {
                // The poll ends itself once a later attach replaces root or host or the overlay is
                // detached; otherwise it re-posts every 250 ms.
                if (root !== overlay) return
                if (host !== binding || overlay.parent == null) return
                val current = binding.status() + binding.busy()
                if (current != signature) {
                    signature = current
                    message = binding.status()
                    saveScroll()
                    draw()
                }
                overlay.postDelayed(this, 250)
            }
        })
    }
    /**
     * Looks in the key's array, then in its legacy array; the first entry whose sourceId matches
     * wins, and null means neither has it.
     */
    fun metadata(key: String, id: String): JSONObject? {
        for (name in listOf(key, "legacy-$key")) {
            val items = photos.optJSONArray(name) ?: continue
            for (i in 0 until items.length()) { val item = items.getJSONObject(i); if (item.optString("sourceId") == id) return item }
        }
        return null
    }
    private fun edit(block: () -> Boolean) {
        // While busy, or when no snapshot can be taken, nothing changes and no redraw happens.
        if (host.busy()) return
        val before = host.snapshot() ?: return
        saveScroll()
        // Once 40 entries are held, the oldest is dropped before the new one is added; a failed
        // change adds no undo entry and shows the message instead.
        if (block()) { if (history.size >= 40) history.removeFirst(); history.addLast(before); message = "" }
        else message = "Opção indisponível. Tente novamente."
        draw()
    }
    private fun changed() = base.any { (k, v) -> state(k) != v }
    /**
     * Hair charges separately for a new style and a new colour; other categories charge once for
     * any change under layer_<key>, with chestHair priced as body_chesthair. Any negative price
     * ends the sum with -1. Example: a new hair style, a new hair colour and a changed beard
     * opacity add price("hair") + price("hair_color") + price("layer_beard").
     */
    private fun total(): Int {
        var cents = 0
        base.forEach { (k, old) ->
            val now = state(k)
            if (k == "hair") {
                if (now.id != old.id) { val price = host.price("hair"); if (price < 0) return -1; cents += price }
                if (now.color != old.color) { val price = host.price("hair_color"); if (price < 0) return -1; cents += price }
            } else if (now != old) {
                val key = if (k == "chestHair") "body_chesthair" else "layer_$k"
                val price = host.price(key); if (price < 0) return -1; cents += price
            }
        }
        return cents
    }
    private fun draw() {
        // A detached root draws nothing; a root with zero width retries after layout.
        if (root.parent == null) return
        if (root.width == 0) { root.post { draw() }; return }
        val keys = keys(); if (keys.isEmpty()) return; group = group.coerceIn(0, keys.lastIndex)
        val currentKey = keys[group]
        // A fresh panel is built each time, and every view below is created anew from host state.
        panel = RetailPanel(activity, root)
        panel.put(panel.text("HYPE ONLINE", 10f, 0xFFC93D3D.toInt(), true).apply { letterSpacing = .18f }, 30f, 20f, 470f, 21f)
        panel.put(panel.text("BARBEARIA", 28f, 0xFFFFFFFF.toInt(), true), 30f, 47f, 485f, 42f)
        panel.put(panel.text("Corte, cor e acabamento.", 12f, panel.dim), 30f, 94f, 485f, 25f)
        val scroll = android.widget.HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(activity)
        keys.forEachIndexed { index, key ->
            val button = panel.text(titles.getValue(key).uppercase(Locale.ROOT), 11f, if (index == group) 0xFFFFFFFF.toInt() else panel.dim, index == group)
                .apply {
                    gravity = Gravity.CENTER
                    setPadding(panel.k.px(14f), 0, panel.k.px(14f), 0)
                    background = panel.k.box(if (index == group) ShopKit.c("#663F252B") else ShopKit.c("#5511151B"), 0f, if (index == group) 0xFFC93D3D.toInt() else Color.TRANSPARENT)
                    setOnClickListener {
                        // Scroll is saved before leaving the tab, and colorMode resets because the
                        // mode list differs per category.
                        saveScroll(); group = index; colorMode = 0; host.page(key); draw()
                    }
                }
            row.addView(button, LinearLayout.LayoutParams(-2, panel.k.px(39f)))
        }
        scroll.addView(row); panel.put(panel.horizontal(scroll, "barber-categories"), 30f, 139f, 485f, 40f)
        // Puts the selected tab's left edge one third across the strip, never below zero; a tab at
        // left 600 in a 450-wide strip scrolls to 450.
        scroll.post { row.getChildAt(group).let { scroll.scrollTo((it.left - scroll.width / 3).coerceAtLeast(0), 0) } }
        val options = RetailImages.array(host.options(currentKey))
        val names = listOf("Todos", "Curtos", "Médios", "Longos")
        val displayed = if (currentKey == "hair") {
            names.forEachIndexed { index, label ->
                panel.button(panel.layer, label, 30f + index * 123f, 192f, 116f, 30f, index == hairFilter) {
                    saveScroll(); hairFilter = index; draw()
                }
            }
            // The keep-current option is always shown; other options need their category text to
            // equal the chosen label exactly.
            options.filter {
                val id = it.getString("id")
                hairFilter == 0 || id == "__keep_current__" ||
                    metadata(currentKey, id)?.optString("category") == names[hairFilter]
            }
        } else {
            panel.put(panel.text(titles.getValue(currentKey).uppercase(Locale.ROOT), 12f, panel.dim, true), 30f, 192f, 485f, 30f)
            options
        }
        grid = GridView(activity).apply {
            numColumns = 3; horizontalSpacing = panel.k.px(9f); verticalSpacing = panel.k.px(9f)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH; isVerticalScrollBarEnabled = true; isScrollbarFadingEnabled = false
            setPadding(0, 0, 0, 0)
            adapter = object : BaseAdapter() {
                override fun getCount() = displayed.size
                override fun getItem(position: Int) = displayed[position]
                override fun getItemId(position: Int) = position.toLong()
                // convertView is never reused; each tile is rebuilt, and its selected look
                // reflects host.selected at bind time.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val option = displayed[position]
                    val id = option.getString("id")
                    val selected = id == host.selected(currentKey)
                    val photo = metadata(currentKey, id)
                    val tile = FrameLayout(activity).apply {
                        layoutParams = AbsListView.LayoutParams(-1, panel.k.px(169f))
                        background = panel.k.box(if (selected) ShopKit.c("#663F252B") else ShopKit.c("#CC151B22"))
                        foreground = panel.k.box(0, 0f, if (selected) 0xFFC93D3D.toInt() else ShopKit.c("#22FFFFFF"))
                    }
                    val imageView = ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageBitmap(photo?.optString("photoAsset")?.let { RetailImages.bitmap(activity, it) })
                    }
                    tile.addView(imageView, FrameLayout.LayoutParams(-1, panel.k.px(132f)).apply {
                        setMargins(panel.k.px(4f), panel.k.px(4f), panel.k.px(4f), 0)
                    })
                    panel.put(panel.text(option.getString("label"), 11f, 0xFFFFFFFF.toInt(), selected).apply {
                        gravity = Gravity.CENTER; maxLines = 1
                    }, 3f, 140f, 148f, 26f, tile)
                    return tile
                }
            }
            // Positions index the filtered list, so a click maps to the option actually shown.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                edit { host.choose(currentKey, displayed[position].getString("id")) }
            }
        }
        panel.put(panel.vertical(grid!!, "barber-styles"), 30f, 237f, 485f, 211f)
        // Gender, category and filter all go into the key, so each filter view keeps its own
        // scroll position.
        photoKey = "${host.female()}:$currentKey:$hairFilter"
        // Posted so the restore runs after the grid has laid out its adapter.
        scrolls[photoKey]?.let { saved -> val gallery = grid!!; gallery.post { gallery.setSelectionFromTop(saved.first, saved.second) } }
        val colorTop: Float
        if (currentKey != "hair") {
            panel.put(panel.text("INTENSIDADE", 9.5f, 0xFFFFFFFF.toInt(), true), 30f, 463f, 250f, 20f)
            val value = panel.text("${host.opacity(currentKey)} %", 9f, panel.dim).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            panel.put(value, 365f, 463f, 150f, 20f)
            val opacity = SeekBar(activity).apply {
                max = 100; progress = host.opacity(currentKey); panel.style(this)
            }
            // Per-draw drag state: beforeDrag holds the snapshot taken when the touch starts.
            var beforeDrag: Runnable? = null
            var dragged = false
            opacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Changes apply only for user moves after a snapshot was taken, and the label
                    // updates only when the host accepts the value.
                    if (fromUser && beforeDrag != null && host.opacity(currentKey, progress)) {
                        value.text = "$progress %"; dragged = true
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) { beforeDrag = host.snapshot(); dragged = false }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // A snapshot is pushed only if at least one move was accepted, so a touch that
                    // changes nothing adds no undo step.
                    if (dragged) beforeDrag?.let { if (history.size >= 40) history.removeFirst(); history.addLast(it) }
                    beforeDrag = null
                    if (dragged) { saveScroll(); draw() }
                }
            })
            panel.put(opacity, 30f, 484f, 485f, 24f)
            colorTop = 535f
        } else colorTop = 470f
        colors(currentKey, colorTop)
        HypeRetailCamera.mount(activity, panel.layer, true)
        panel.put(panel.text("Personagem fixo  •  Pinça para zoom", 10f, panel.dim).apply { gravity = Gravity.CENTER }, 630f, 623f, 600f, 27f)
        panel.button(panel.layer, "Cancelar", 30f, 655f, 180f, 50f) { host.cancel() }
        // The newest snapshot is popped only when restore succeeds; a failed restore leaves the
        // stack as it was.
        panel.button(panel.layer, "Desfazer", 225f, 655f, 180f, 50f) { if (history.isNotEmpty() && host.restore(history.peekLast())) { history.removeLast(); draw() } }
        panel.put(panel.text(RetailImages.money(total()), 12f, panel.dim).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }, 920f, 668f, 270f, 30f)
        // Shopping cart icon from the icon font.
        val backToCart = panel.text("\uf07a", 19f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
            typeface = android.graphics.Typeface.createFromAsset(activity.assets, "hype_novo/shop/fonts/hype-icons-solid.ttf")
            background = panel.k.box(ShopKit.c("#BB272E34"), 0f, ShopKit.c("#18FFFFFF"))
            contentDescription = "Abrir carrinho e conferir alterações"
            // Same guard as the confirm button, so both paths save only when something differs
            // from the baseline and the host is idle.
            setOnClickListener { if (changed() && !host.busy()) host.save() }
        }
        panel.put(backToCart, 1205f, 655f, 50f, 50f)
        // The button is enabled only while changed() is true.
        panel.button(panel.layer, if (host.busy()) "Aguarde…" else "Confirmar visual", 1280f, 655f, 290f, 50f, changed()) {
            if (changed() && !host.busy()) host.save()
        }
        panel.put(panel.text(message.ifEmpty { "Valor final confirmado pelo servidor" }, 8.5f, panel.dim), 30f, 710f, 800f, 10f)
        val overlay = panel.layer.parent as FrameLayout
        overlay.isFocusableInTouchMode = true
        overlay.setOnKeyListener { _, code, event -> when (code) {
            // Back and Escape are consumed on both press and release, but cancel runs only on
            // release, so it fires once per key press.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { if (event.action == KeyEvent.ACTION_UP) host.cancel(); true }
            else -> false
        } }
        // Focus is requested after layout so that key events reach the overlay's listener.
        overlay.post { overlay.requestFocus() }
    }
    private fun colors(k: String, y: Float) {
        // For categories the host cannot colour, only a note is shown and no swatches.
        if (!host.canColor(k)) { panel.put(panel.text("Cor original do estilo selecionado", 12f, panel.dim), 30f, y + 6f, 485f, 38f); return }
        val modes = if (k == "hair") listOf("Naturais", "Fantasia", "Livre") else listOf("Naturais", "Fantasia")
        modes.forEachIndexed { index, label -> panel.button(panel.layer, label, 30f + index * 163f, y, 156f, 30f, index == colorMode) { saveScroll(); colorMode = index; draw() } }
        val gender = if (host.female()) "female" else "male"
        // Eyebrows and beard share the hair palette; every other layer except chestHair uses the
        // makeup palette.
        val type = when (k) { "eyebrows", "hair", "beard" -> "hair"; "chestHair" -> "body-hair"; else -> "makeup" }
        // If the palette image is missing, the mode buttons stay but no swatches or picker appear.
        val palette = RetailImages.bitmap(activity, "hype_novo/retail/palettes/$gender-$type.png") ?: return
        if (k == "hair" && colorMode == 2) {
            // An RGB-encoded value is decoded directly; otherwise the value is taken as a palette
            // row and sampled at 75% width, so a 40-pixel-wide palette and value 5 read pixel (30,
            // 5).
            val value = host.color("hair"); val initial = if (HypeHairFree.isRGB(value)) HypeHairFree.argb(value) else palette.getPixel((palette.width * .75f).toInt(), value.coerceIn(0, palette.height - 1))
            // Capturing the token and host lets a late picker result be ignored if the session
            // baseline or the host has changed since.
            val baselineToken = HypeRetailSessionBaseline.token(); val colorTarget = host
            panel.button(panel.layer, "Escolher cor personalizada", 30f, y + 48f, 485f, 45f) {
                if (!HypeRetailSessionBaseline.isCurrent(baselineToken) || host !== colorTarget) return@button
                HypeHairColorPicker.open(activity, panel.layer, initial) { chosen ->
                    if (!HypeRetailSessionBaseline.isCurrent(baselineToken) || host !== colorTarget) return@open
                    edit { colorTarget.color("hair", HypeHairFree.encode(chosen)) }
                }
            }; return
        }
        // Natural colours are rows 0 to 15, or fewer on a shorter image; fantasy colours are row
        // 16 to the end, so a 64-row image gives 48 fantasy swatches in six rows of eight.
        val start = if (colorMode == 0) 0 else 16; val end = if (colorMode == 0) minOf(16, palette.height) else palette.height
        val grid = GridLayout(activity).apply { columnCount = 8 }
        val palettePanel = ScrollView(activity).apply {
            addView(grid); isVerticalScrollBarEnabled = true
        }
        val scrollKey = "$gender:$k:$colorMode"
        // Palette scroll is kept per gender, category and mode, like the gallery scroll.
        palettePanel.setOnScrollChangeListener { _, _, scrollY, _, _ -> colorScrolls[scrollKey] = scrollY }
        palettePanel.post { palettePanel.scrollTo(0, colorScrolls[scrollKey] ?: 0) }
        for (index in start until end) {
            // Each row's swatch colour comes from the 75% column, clamped to the last pixel, and
            // the row index is the value given to host.color.
            val color = palette.getPixel(((palette.width * 0.75f).toInt()).coerceAtMost(palette.width - 1), index)
            val swatch = FrameLayout(activity).apply {
                // A white outline marks the swatch whose index equals the host's current colour.
                background = panel.k.box(0, 0f, if (index == host.color(k)) Color.WHITE else ShopKit.c("#55FFFFFF"))
                setPadding(panel.k.px(4f), panel.k.px(4f), panel.k.px(4f), panel.k.px(4f))
                contentDescription = "Cor ${index + 1}"; setOnClickListener { edit { host.color(k, index) } }
                addView(View(activity).apply { setBackgroundColor(color) }, FrameLayout.LayoutParams(-1, -1))
            }
            grid.addView(swatch, GridLayout.LayoutParams().apply {
                width = panel.k.px(51f); height = panel.k.px(43f)
                setMargins(panel.k.px(5f), panel.k.px(4f), panel.k.px(5f), panel.k.px(4f))
            })
        }
        // The palette area is taller for hair (120) than for other categories (70).
        panel.put(panel.vertical(palettePanel, "barber-colors"), 30f, y + 41f, 485f, if (k == "hair") 120f else 70f)
    }
}
