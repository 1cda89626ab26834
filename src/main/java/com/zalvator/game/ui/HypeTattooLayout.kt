/*
 * Builds a tattoo shop screen over an Android FrameLayout. attach loads a JSON catalog from assets
 * and keeps only the entries for the player's gender that the host allows, while draw rebuilds the
 * whole panel from current state each time it runs. The host owns the actual selection; this
 * object keeps only the active region, the last toggled id, scroll positions per region and a
 * bounded stack of host snapshots for undo. Edits, region switches, undo and a 250 ms poll of the
 * host's busy flag and status all end in draw. attach must run before draw, because draw reads the
 * lateinit fields.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.ArrayDeque
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeTattooLayout {
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var host: HypeRetailHost
    private lateinit var panel: RetailPanel
    private var grid: GridView? = null

    /**
     * rows are the allowed catalog entries for the current gender; regions keep only the region
     * entries that at least one row points to.
     */
    private var rows: List<JSONObject> = emptyList()
    private var regions: List<JSONObject> = emptyList()
    /**
     * The default is replaced in attach when no row belongs to it.
     */
    private var region = "chest"
    /**
     * The id last toggled. draw prefers it when picking which selected tattoo to show next to
     * Remover, and an empty value falls back to the last selected one.
     */
    private var focused = ""
    /**
     * Tattoo ids worn when the session began; changed and price measure against this set.
     */
    private var base = emptySet<String>()
    private var message = ""
    /**
     * Maps a region id to a pair of first visible grid index and that child's top offset in
     * pixels.
     */
    private val positions = HashMap<String, Pair<Int, Int>>()
    /**
     * Holds host snapshots, newest last; Desfazer restores from the tail.
     */
    private val history = ArrayDeque<Runnable>()

    @JvmStatic
    fun attach(activity: Activity, overlay: FrameLayout, binding: HypeRetailHost) {
        this.activity = activity
        root = overlay
        host = binding
        // Reset so a second attach starts without the earlier session's undo steps, scroll
        // positions or grid.
        history.clear()
        positions.clear()
        grid = null
        focused = ""
        // Only the keys of the map returned by retain become the baseline; the "1" values are
        // ignored.
        base = HypeRetailSessionBaseline.retain("tattoo", RetailImages.ids(host.tattoos()).associateWith { "1" }).keys.toSet()
        message = ""

        val catalog = JSONObject(activity.assets.open("hype_novo/retail/tattoo/catalog.json").bufferedReader().use { it.readText() })
        val source = catalog.getJSONArray(if (host.female()) "female" else "male")
        rows = (0 until source.length()).map { source.getJSONObject(it) }.filter { host.tattooAllowed(it.getString("id")) }
        val regionSource = catalog.getJSONArray("regions")
        regions = (0 until regionSource.length()).map { regionSource.getJSONObject(it) }.filter { item -> rows.any { it.getString("region") == item.getString("id") } }
        // When no region is left, region becomes empty and the gallery shows nothing.
        if (regions.none { it.getString("id") == region }) region = regions.firstOrNull()?.getString("id").orEmpty()
        rows.firstOrNull { it.getString("region") == region }?.let { host.tattooFocus(it.getString("id")) }
        draw()

        // Redraw while this overlay stays mounted whenever the host's busy flag or status text changes.
        val mountedRoot = root
        val mountedHost = host
        // Seeded with current values, so the first tick redraws only if something changed after
        // attach.
        var lastBusy = host.busy()
        var lastMessage = host.status()
        root.postDelayed(object : Runnable {
            override fun run() {
                // Stops without reposting once attach has swapped root or host or the overlay is
                // detached, which ends this loop.
                if (root !== mountedRoot || host !== mountedHost || mountedRoot.parent == null) return
                val currentBusy = host.busy()
                val currentMessage = host.status()
                if (currentBusy != lastBusy || currentMessage != lastMessage) {
                    lastBusy = currentBusy
                    lastMessage = currentMessage
                    message = currentMessage
                    draw()
                }
                mountedRoot.postDelayed(this, 250L)
            }
        }, 250L)
    }

    // Stores the gallery's scroll position for the current region.
    private fun remember() {
        // Example: if the seventh item is first visible and scrolled 20 px up, this stores (6,
        // -20).
        grid?.let { positions[region] = it.firstVisiblePosition to (it.getChildAt(0)?.top ?: 0) }
    }

    private fun edit(id: String) {
        // Edits are ignored while the host is busy. remember runs first so the redraw can put the
        // gallery back where it was.
        if (host.busy()) return
        remember()
        // The snapshot is taken before the toggle but pushed only if the toggle succeeds, so a
        // refused toggle adds no undo step.
        val undo = host.snapshot()
        if (host.tattooToggle(id)) {
            // Undo history keeps at most 40 steps.
            history.addLast(undo)
            while (history.size > 40) history.removeFirst()
            focused = id
            draw()
        }
    }

    /**
     * Set comparison, so order does not matter; removing a baseline tattoo also counts as a
     * change.
     */
    private fun changed(): Boolean = RetailImages.ids(host.tattoos()) != base

    private fun price(): Int {
        // Only additions are charged and removals are free. Example: base {a,b}, current {b,c,d}
        // gives 2 additions, and at a unit of 150 the price is 300.
        val additions = RetailImages.ids(host.tattoos()).count { it !in base }
        val unit = host.price("tattoo_add")
        // With no additions the result is 0 even if the unit price is negative. A negative unit
        // with additions yields -1.
        return if (additions == 0) 0 else if (unit < 0) -1 else additions * unit
    }

    private fun draw() {
        // No-op once the overlay has been detached.
        if (root.parent == null) return
        panel = RetailPanel(activity, root)
        val visible = rows.filter { it.getString("region") == region }
        val selected = RetailImages.ids(host.tattoos())
        val current = regions.firstOrNull { it.getString("id") == region }?.getString("label") ?: "Tatuagens"

        panel.put(panel.text("HYPE ONLINE", 10f, 0xFFC93D3D.toInt(), true).apply { letterSpacing = 0.2f }, 30f, 22f, 400f, 20f)
        // The span starts at index 11, the first letter of TATUAGEM, so only that word is red.
        val heading = SpannableString("EST\u00daDIO DE TATUAGEM").apply { setSpan(ForegroundColorSpan(0xFFC93D3D.toInt()), 11, length, 0) }
        panel.put(panel.text("", 27f, bold = true).apply { text = heading }, 30f, 45f, 610f, 42f)
        panel.put(panel.text("Escolha sua arte. Deixe sua marca.", 10f, panel.dim), 30f, 91f, 500f, 22f)
        panel.put(panel.text(current.uppercase(), 12f, bold = true), 30f, 136f, 300f, 30f)
        panel.put(panel.text("${visible.size} tatuagens", 10f, panel.dim).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END }, 318f, 136f, 142f, 30f)

        val grid = GridView(activity).apply {
            numColumns = 3
            columnWidth = panel.k.px(136f)
            horizontalSpacing = panel.k.px(11f)
            verticalSpacing = panel.k.px(10f)
            stretchMode = GridView.NO_STRETCH
            isVerticalScrollBarEnabled = true
            selector = ColorDrawable(Color.TRANSPARENT)
            contentDescription = "Tatuagens de $current"
            adapter = object : BaseAdapter() {
                override fun getCount() = visible.size
                override fun getItem(position: Int) = visible[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, recycled: View?, parent: ViewGroup?): View {
                    val item = visible[position]
                    // Checks against selected as it was when draw ran; every edit redraws, so
                    // cells stay current.
                    val enabled = item.getString("id") in selected
                    val cell = FrameLayout(activity).apply {
                        // The recycled view is ignored; each call builds a fresh cell.
                        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, panel.k.px(167f))
                        background = panel.k.box(ShopKit.c(if (enabled) "#603B252B" else "#AA14181F"), 0f,
                            if (enabled) 0xFFC93D3D.toInt() else ShopKit.c("#24FFFFFF"))
                        contentDescription = item.getString("label")
                    }
                    // substringAfter returns the whole string when the marker is absent, so such
                    // paths are used unchanged.
                    val photo = item.getString("photo").substringAfter("ped/tattoo/")
                    panel.put(ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(RetailImages.bitmap(activity, "hype_novo/retail/tattoo/$photo")) }, 1f, 1f, 134f, 112f, cell)
                    panel.put(panel.text(item.getString("label"), 9.5f, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, 9f, 118f, 118f, 19f, cell)
                    // Every cell shows the unit add price, whether or not the tattoo is already
                    // worn.
                    panel.put(panel.text(RetailImages.money(host.price("tattoo_add")), 10f, panel.dim), 9f, 139f, 118f, 20f, cell)
                    if (enabled) panel.put(panel.text("\u2713", 12f, bold = true).apply { gravity = Gravity.CENTER; setBackgroundColor(0xFFC93D3D.toInt()) }, 107f, 7f, 22f, 22f, cell)
                    return cell
                }
            }
            setOnItemClickListener { _, _, position, _ -> edit(visible[position].getString("id")) }
        }
        panel.put(panel.vertical(grid, "tattoo-styles"), 30f, 181f, 430f, 420f)
        this.grid = grid
        // Posted so the saved position is applied after the new grid has been laid out.
        positions[region]?.let { (index, top) -> grid.post { grid.setSelectionFromTop(index, top) } }

        val focus = visible.filter { it.getString("id") in selected }
        // The focused tattoo if it is selected in this region, otherwise the last selected one in
        // gallery order.
        val selectedItem = focus.firstOrNull { it.getString("id") == focused } ?: focus.lastOrNull()
        panel.put(panel.text("NESTA REGI\u00c3O \u00b7 ${focus.size}", 9f, panel.dim, true), 30f, 620f, 280f, 21f)
        panel.put(panel.text(selectedItem?.getString("label") ?: "Nenhuma tatuagem", 12f, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, 30f, 647f, 290f, 27f)
        // The item is already selected, so toggling it removes it.
        if (selectedItem != null) panel.button(panel.layer, "Remover", 333f, 633f, 126f, 37f) { edit(selectedItem.getString("id")) }

        val zones = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        regions.forEach { item ->
            zones.addView(panel.text(item.getString("label"), 12f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                background = panel.k.box(if (region == item.getString("id")) 0xFFC93D3D.toInt() else ShopKit.c("#CC161A21"))
                setOnClickListener {
                    // remember runs before region changes, so the position is stored under the
                    // region being left.
                    remember()
                    region = item.getString("id")
                    rows.firstOrNull { it.getString("region") == region }?.let { host.tattooFocus(it.getString("id")) }
                    draw()
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panel.k.px(35f)).apply { bottomMargin = panel.k.px(8f) })
        }
        val zonePanel = panel.vertical(ScrollView(activity).apply { addView(zones); isVerticalScrollBarEnabled = true }, "tattoo-regions")
        panel.put(zonePanel, 1380f, 142f, 190f, 344f)
        panel.button(panel.layer, "Voltar", 1380f, 90f, 190f, 36f) { host.cancel() }

        panel.put(panel.text("SUA SELE\u00c7\u00c3O", 10f, panel.dim, true), 1310f, 506f, 260f, 22f)
        panel.put(panel.text("${selected.size} ${if (selected.size == 1) "tatuagem" else "tatuagens"}", 12f), 1310f, 536f, 260f, 24f)
        panel.put(panel.text(RetailImages.money(price()), 25f, bold = true), 1310f, 565f, 260f, 37f)
        panel.button(panel.layer, "Desfazer", 1310f, 610f, 260f, 32f) {
            // The step is popped only when restore succeeds, so a failed undo keeps it for another
            // try.
            if (history.isNotEmpty() && host.restore(history.peekLast())) {
                history.removeLast()
                remember()
                draw()
            }
        }
        // Busy takes priority over the changed label. The click also rechecks both conditions,
        // because the button was built with the state at draw time.
        panel.button(panel.layer, if (host.busy()) "Aguarde\u2026" else if (changed()) "Aplicar tatuagens" else "Selecione uma tatuagem",
            1310f, 652f, 260f, 40f, changed()) { if (changed() && !host.busy()) host.save() }
        HypeRetailCamera.mount(activity, panel.layer, false)
        panel.put(panel.text("Arraste para girar \u00b7 Pin\u00e7a para zoom", 10f, panel.dim).apply { gravity = Gravity.CENTER }, 630f, 623f, 600f, 27f)
        panel.put(panel.text(if (message.isEmpty()) "Valor final confirmado pelo servidor" else message, 8.5f, panel.dim), 30f, 691f, 900f, 18f)

        val full = panel.layer.parent as FrameLayout
        full.isFocusableInTouchMode = true
        full.setOnKeyListener { _, key, event ->
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) { if (event.action == KeyEvent.ACTION_UP) host.cancel(); true } else false
        }
        // Posted so focus is requested after the view is attached; otherwise the back and escape
        // keys would not reach this listener.
        full.post { full.requestFocus() }
    }
}
