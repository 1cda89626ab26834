/*
 * Builds and refreshes a crafting panel inside an inventory overlay. build lays out the views at
 * fixed design coordinates through the style helper. request asks the native side for recipes, and
 * receive parses the JSON reply into recipes and item info before posting a redraw. render
 * rebuilds the recipe list, grouped into tier tabs at a bench, then calls renderGrid to draw the
 * selected recipe's 3x3 grid and result, and renderInfo to update the status line and button. All
 * state lives in this singleton: clear drops the view references, while recipes, selection and lot
 * count survive until the next build.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import com.zalvator.launcher.util.logging.Log
import org.json.JSONObject

/**
 * Painel de fabricação do inventário: lista de receitas (com abas por categoria
 * na bancada), grade 3x3 da receita selecionada e controles de lotes.
 */
object HypeInventoryCraft {

    /**
     * Codes passed first to InventoryBridge.nativeSendInventoryAction: request sends ACTION_LIST,
     * and make sends ACTION_MAKE with the recipe id and lot count.
     */
    const val ACTION_LIST = 20
    const val ACTION_MAKE = 21

    /**
     * SLOT fills every cell drawable, SLOT_LINE borders unselected cells and ACCENT borders
     * selected ones.
     */
    private const val SLOT = 0xFF1C1C1C.toInt()
    private const val SLOT_LINE = 0xFF262626.toInt()
    private const val ACCENT = 0xFFC93D3D.toInt()
    /**
     * OK and MISSING colour ingredient borders, row status text and the info line depending on
     * whether amounts are covered.
     */
    private const val OK = 0xFF4CAF50.toInt()
    private const val MISSING = 0xFFEF5964.toInt()

    /**
     * grid always holds 18 ints read as nine (item, count) pairs row by row, where item 0 is an
     * empty slot; can is compared with lots to allow crafting, and max caps the lot count.
     */
    private class Recipe(
        val id: Int,
        val item: Int,
        val qty: Int,
        val max: Int,
        val can: Int,
        val grid: IntArray,
    )

    /**
     * Captions in pt, es, en order, handed to HypeLanguage.text for the tab labels.
     */
    private enum class WeaponTier(val pt: String, val es: String, val en: String) {
        LIGHT("Leves", "Ligeras", "Light"),
        MEDIUM("Médias", "Medianas", "Medium"),
        HEAVY("Pesadas", "Pesadas", "Heavy"),
        OTHER("Outros", "Otros", "Other"),
        ;

        companion object {
            private const val LIGHT_BLUEPRINT = 187
            private const val MEDIUM_BLUEPRINT = 188
            private const val HEAVY_BLUEPRINT = 189

            /**
             * Reads only even indexes (item ids) and returns the tier of the first blueprint id
             * found, so a grid with 188 at index 4 and 187 at index 10 is MEDIUM; outside a bench
             * every recipe is OTHER.
             */
            fun fromGrid(bench: Boolean, grid: IntArray): WeaponTier {
                if (!bench) return OTHER
                for (index in 0 until grid.size step 2) {
                    when (grid[index]) {
                        LIGHT_BLUEPRINT -> return LIGHT
                        MEDIUM_BLUEPRINT -> return MEDIUM
                        HEAVY_BLUEPRINT -> return HEAVY
                    }
                }
                return OTHER
            }
        }
    }

    /**
     * have is the carried amount that renderGrid compares against needed totals; image is the path
     * used by icon.
     */
    private class Info(val name: String, val image: String, val have: Int)

    /**
     * View references are set in build and nulled in clear; render and its helpers return early
     * when they are null.
     */
    private var ui: HypeInventoryStyle? = null
    private var host: FrameLayout? = null
    private var listBox: LinearLayout? = null
    private var listScroll: ScrollView? = null
    private var tierTabs: LinearLayout? = null
    private var header: TextView? = null
    private var gridBox: FrameLayout? = null
    private var titleText: TextView? = null
    private var infoText: TextView? = null
    private var lotsText: TextView? = null
    private var makeBtn: Button? = null

    /**
     * When enabled is false, render shows the empty message and visibleRecipes keeps the tabs
     * hidden.
     */
    private var enabled = false
    private val recipes = ArrayList<Recipe>()
    private val items = HashMap<Int, Info>()
    /**
     * -1 means no recipe, so current() returns null and setLots, make, renderGrid and renderInfo
     * do nothing.
     */
    private var selectedId = -1
    private var lots = 1
    /**
     * Non-null only when the reply flagged a bench; it replaces the CRAFT header and turns on tier
     * grouping.
     */
    private var benchTitle: String? = null

    /**
     * Passes host's context, which is null before build and after clear.
     */
    private fun caption(value: String): String =
        HypeLot2InventoryText.label(host?.context, value)

    private fun captionFormat(key: String, vararg args: Any): String =
        HypeLot2InventoryText.format(host?.context, key, *args)

    /**
     * ui must be assigned first because cell() reads it to style every drawable. The list scroll
     * and tabs both start at top 52, because visibleRecipes moves the scroll down when tabs
     * appear. Ends with render so the panel shows whatever the last receive stored.
     */
    fun build(act: Activity, style: HypeInventoryStyle, panel: FrameLayout, w: Int, h: Int) {
        ui = style
        host = panel
        val padding = 14
        header = style.text(benchTitle ?: caption("CRAFT"), 19, bold = true).also {
            style.place(panel, it, padding, 12, w - padding * 2, 30)
        }

        // Starts hidden; visibleRecipes decides visibility on every render.
        tierTabs = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }.also { style.place(panel, it, padding, 52, w - padding * 2, 26) }

        listScroll = ScrollView(act).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // listBox is the scroll view's only child; render empties and refills it each time.
            listBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }.also { addView(it) }
        }.also { style.place(panel, it, padding, 52, w - padding * 2, 196) }

        titleText = style.text("", 17, bold = true).apply { maxLines = 1 }.also {
            style.place(panel, it, padding, 258, w - padding * 2, 26)
        }
        gridBox = FrameLayout(act).also { style.place(panel, it, padding, 290, w - padding * 2, 252) }
        infoText = style.text("", 14, sub = true).apply { maxLines = 2 }.also {
            style.place(panel, it, padding, 548, w - padding * 2, 40)
        }

        // Action row: minus at x 14, count at 78, plus at 176, and the make button from 244 to the
        // right padding.
        val actionY = 596
        // setLots clamps, so minus at 1 stays at 1 and plus stops at the recipe's max.
        buildSmall(act, style, "-") { setLots(lots - 1) }.also {
            style.place(panel, it, padding, actionY, 56, 50)
        }
        lotsText = style.text("1", 20, bold = true).apply {
            gravity = Gravity.CENTER
            background = cell(false)
        }.also { style.place(panel, it, padding + 64, actionY, 90, 50) }
        buildSmall(act, style, "+") { setLots(lots + 1) }.also {
            style.place(panel, it, padding + 162, actionY, 56, 50)
        }
        makeBtn = buildSmall(act, style, "Fabricar") { make() }.apply { background = cell(true) }.also {
            style.place(panel, it, padding + 230, actionY, w - padding * 2 - 230, 50)
        }
        style.text(
            caption("Os itens so saem da mochila quando a fabricacao termina."),
            13,
            sub = true,
        ).apply { maxLines = 2 }.also { style.place(panel, it, padding, 656, w - padding * 2, 40) }
        render(act)
    }

    /**
     * Strips the default Button caps, padding, minimum height and press animation so the button
     * fills its placed rect exactly; the label goes through caption.
     */
    private fun buildSmall(act: Activity, style: HypeInventoryStyle, text: String, onClick: () -> Unit) =
        Button(act).apply {
            this.text = caption(text)
            isAllCaps = false
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, style.p(20).toFloat())
            background = cell(false)
            setPadding(0, 0, 0, 0)
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            setOnClickListener { onClick() }
        }

    /** Pede a lista de receitas pelo InventoryBridge. */
    fun request() {
        // Native failures are swallowed, so the panel keeps showing the previous data.
        try {
            InventoryBridge.nativeSendInventoryAction(ACTION_LIST, "0", 0, 0)
        } catch (_: Throwable) {
        }
    }

    /**
     * Replaces recipes and items wholesale from the reply; the redraw is posted to the panel
     * instead of run directly, and errors are only logged.
     */
    fun receive(act: Activity, json: String) {
        try {
            val obj = JSONObject(json)
            enabled = obj.optInt("enabled", 0) == 1
            // Null unless bench is 1; a missing or blank title falls back to the BANCADA caption.
            benchTitle = obj.takeIf { it.optInt("bench", 0) == 1 }
                ?.optString("title", caption("BANCADA"))
                ?.ifBlank { caption("BANCADA") }
            recipes.clear()
            items.clear()
            val arr = obj.optJSONArray("recipes")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    // Recipes without a grid array are dropped entirely.
                    val sg = r.optJSONArray("grid") ?: continue
                    // Pads or cuts the grid to 18 entries: a 10-entry array fills slots 0 to 4 and
                    // leaves slots 5 to 8 empty.
                    val g = IntArray(18) { idx -> if (idx < sg.length()) sg.optInt(idx, 0) else 0 }
                    recipes.add(
                        Recipe(
                            r.optInt("id"), r.optInt("item"), r.optInt("qty", 1),
                            r.optInt("max", 1), r.optInt("can", 0), g,
                        ),
                    )
                }
            }
            val io = obj.optJSONObject("items")
            if (io != null) {
                val keys = io.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val a = io.optJSONArray(k) ?: continue
                    // Keys that are not integers are skipped; each value is [name, image, have]
                    // with defaults "Item", "", 0.
                    items[k.toIntOrNull() ?: continue] =
                        Info(a.optString(0, "Item"), a.optString(1, ""), a.optInt(2, 0))
                }
            }
            // A seleção anterior some da lista: volta para a primeira receita.
            if (recipes.none { it.id == selectedId }) {
                // With no recipes the selection becomes -1, which blanks the grid and info.
                selectedId = recipes.firstOrNull()?.id ?: -1
                lots = 1
            }
            // Skipped when the panel is not attached; the next build's render shows the new data
            // instead.
            host?.takeIf { it.isAttachedToWindow }?.let { panel ->
                panel.post {
                    // If clear or a new build replaced host before the runnable ran, the stale
                    // panel is not drawn.
                    if (host === panel) render(act)
                }
            }
        } catch (t: Throwable) {
            Log.w("HypeInventoryCraft", "receive: ${t.message}")
        }
    }

    /**
     * Only view references are dropped; ui, recipes, items, selection and lots remain for the next
     * build.
     */
    fun clear() {
        host = null
        header = null
        listBox = null
        listScroll = null
        tierTabs = null
        gridBox = null
        titleText = null
        infoText = null
        lotsText = null
        makeBtn = null
    }

    /**
     * A fresh drawable per call, because renderGrid recolours one cell's stroke in place. Without
     * ui the drawable stays unstyled.
     */
    private fun cell(selected: Boolean): GradientDrawable = GradientDrawable().also { d ->
        ui?.let { s ->
            d.setColor(SLOT)
            d.cornerRadius = s.p(7).toFloat()
            d.setStroke(s.p(if (selected) 2 else 1), if (selected) ACCENT else SLOT_LINE)
        }
    }

    /**
     * Linear search by id; null when selectedId is -1 or no longer listed.
     */
    private fun current(): Recipe? = recipes.firstOrNull { it.id == selectedId }

    private fun setLots(v: Int) {
        val r = current() ?: return
        // Clamps to 1..max with a floor of 1: max 5 and v 7 gives 5, and max 0 gives 1.
        lots = v.coerceIn(1, maxOf(1, r.max))
        lotsText?.text = lots.toString()
        // renderInfo also redraws the grid so every shown quantity scales with the new count.
        if (host != null) renderInfo()
    }

    /**
     * Checks can against lots before sending. The red shortfall message stays until the next
     * renderInfo rewrites the line.
     */
    private fun make() {
        val r = current() ?: return
        if (r.can < lots) {
            infoText?.let { text ->
                text.text = captionFormat("craft.insufficient", lots)
                text.setTextColor(MISSING)
            }
            return
        }
        try {
            InventoryBridge.nativeSendInventoryAction(ACTION_MAKE, r.id.toString(), lots, 0)
        } catch (_: Throwable) {
        }
    }

    /**
     * Stays empty when the item is unknown or has a blank image path; otherwise the path goes
     * through HypeWeaponVisuals.image and the returned key is loaded with HypeInventory.loadAsset.
     */
    private fun icon(act: Activity, item: Int): ImageView = ImageView(act).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        items[item]?.image?.takeIf { it.isNotBlank() }
            ?.let { path -> HypeWeaponVisuals.image(act, 0, path) }
            ?.let { key -> setImageBitmap(HypeInventory.loadAsset(act, key)) }
    }

    /**
     * Besides choosing rows, it shows or hides the tabs and moves the scroll view. It returns
     * every recipe when views are missing or tabs are hidden, and otherwise only the selected
     * recipe's tier. Tabs appear only when enabled and some recipe falls in a blueprint tier,
     * which needs a bench.
     */
    private fun visibleRecipes(act: Activity, style: HypeInventoryStyle): List<Recipe> {
        val tabs = tierTabs ?: return recipes
        val scroll = listScroll ?: return recipes
        val groups = recipes.groupBy { WeaponTier.fromGrid(benchTitle != null, it.grid) }
        val tabsVisible = enabled && groups.keys.any { it != WeaponTier.OTHER }
        tabs.visibility = if (tabsVisible) View.VISIBLE else View.GONE
        tabs.removeAllViews()
        // Layout params are reassigned only on change, so a steady state triggers no relayout.
        val scrollParams = scroll.layoutParams as FrameLayout.LayoutParams
        // With tabs: 84 is the 52 top plus the 26 tab row and a 6 gap, and 164 keeps the bottom at
        // 248 (52 + 196).
        val top = style.p(if (tabsVisible) 84 else 52)
        val height = style.p(if (tabsVisible) 164 else 196)
        if (scrollParams.topMargin != top || scrollParams.height != height) {
            scrollParams.topMargin = top
            scrollParams.height = height
            scroll.layoutParams = scrollParams
        }
        if (!tabsVisible) return recipes
        val current = current() ?: return recipes
        val selectedTier = WeaponTier.fromGrid(true, current.grid)
        // Tabs follow declaration order LIGHT, MEDIUM, HEAVY, OTHER, skipping tiers with no
        // recipes.
        val order = WeaponTier.entries.filter { groups.containsKey(it) }
        order.forEachIndexed { index, tier ->
            tabs.addView(
                style.text(HypeLanguage.text(act, tier.pt, tier.es, tier.en), 14, bold = tier == selectedTier).apply {
                    gravity = Gravity.CENTER
                    background = cell(tier == selectedTier)
                    setOnClickListener {
                        if (tier != selectedTier) {
                            // Switching tab selects that tier's first recipe in received order,
                            // resets lots and scrolls the list back to the top.
                            selectedId = groups.getValue(tier).first().id
                            lots = 1
                            lotsText?.text = "1"
                            scroll.scrollTo(0, 0)
                            render(act)
                        }
                    }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    // Equal weights split the width, with a 4 gap after every tab but the last.
                    if (index < order.lastIndex) marginEnd = style.p(4)
                },
            )
        }
        // selectedTier is a key of groups because the current recipe was grouped with the same
        // bench flag.
        return groups.getValue(selectedTier)
    }

    /**
     * visibleRecipes runs before the empty check so tab visibility and scroll placement are
     * updated even when nothing is listed.
     */
    private fun render(act: Activity) {
        val style = ui ?: return
        val list = listBox ?: return
        list.removeAllViews()
        header?.text = benchTitle ?: caption("CRAFT")
        val visibleRecipes = visibleRecipes(act, style)
        if (!enabled || recipes.isEmpty()) {
            list.addView(style.text(caption("Nenhuma receita disponivel no momento."), 15, sub = true))
            titleText?.text = ""
            gridBox?.removeAllViews()
            infoText?.text = ""
            makeBtn?.isEnabled = false
            return
        }
        // Each row is 48 tall with 6 below: icon at 6,4, name from x 54 to 254, status from 254 to
        // 364.
        for (r in visibleRecipes) {
            FrameLayout(act).apply {
                background = cell(r.id == selectedId)
                // Selecting a row resets lots to 1 and rebuilds the whole panel.
                setOnClickListener {
                    selectedId = r.id
                    lots = 1
                    lotsText?.text = "1"
                    render(act)
                }
                style.place(this, icon(act, r.item), 6, 4, 40, 40)
                style.place(
                    this,
                    style.text(
                        "${items[r.item]?.name ?: caption("Item")}  x${r.qty}",
                        15,
                        bold = r.id == selectedId,
                    ).apply { maxLines = 1 },
                    54,
                    0,
                    200,
                    48,
                )
                // Green shows the craftable count; red shows the missing-items caption when can is
                // 0.
                val status = if (r.can > 0) "${captionFormat("craft.can", r.can)}" else caption("faltam itens")
                style.place(
                    this,
                    style.text(status, 13, sub = true).apply {
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        setTextColor(if (r.can > 0) OK else MISSING)
                    },
                    254,
                    0,
                    110,
                    48,
                )
            }.also {
                list.addView(
                    it,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        style.p(48),
                    ).apply { bottomMargin = style.p(6) },
                )
            }
        }
        renderGrid(act)
        renderInfo()
    }

    /** Título da receita + grade 3x3 + "=" + resultado. */
    private fun renderGrid(act: Activity) {
        val style = ui ?: return
        val box = gridBox ?: return
        box.removeAllViews()
        val r = current() ?: return
        titleText?.text = captionFormat(
            "craft.title",
            items[r.item]?.name ?: caption("Item"),
            r.qty,
        )
        val cellSize = 72
        val gap = 6
        // Soma de cada ingrediente exigido pela receita para aviso de falta.
        val need = HashMap<Int, Int>()
        for (k in 0 until 9) {
            val it = r.grid[k * 2]
            if (it > 0) need[it] = (need[it] ?: 0) + r.grid[k * 2 + 1]
        }
        for (k in 0 until 9) {
            val item = r.grid[k * 2]
            val q = r.grid[k * 2 + 1]
            // Column is k % 3 and row is k / 3 with a 78 step, so k 5 sits at x 156, y 78.
            val x = (cellSize + gap) * (k % 3)
            val y = (cellSize + gap) * (k / 3)
            FrameLayout(act).apply {
                background = cell(false)
                if (item > 0) {
                    val carried = items[item]?.have ?: 0
                    val enough = carried >= (need[item] ?: q) * lots
                    (background as GradientDrawable).setStroke(
                        style.p(2),
                        if (enough) OK else MISSING,
                    )
                    style.place(this, icon(act, item), 10, 6, cellSize - 20, cellSize - 26)
                    style.place(
                        this,
                        style.text("${q * lots}", 14, bold = true).apply {
                            gravity = Gravity.END
                        },
                        4,
                        cellSize - 24,
                        cellSize - 10,
                        20,
                    )
                }
            }.also { style.place(box, it, x, y, cellSize, cellSize) }
        }
        // resultX is 78 * 3 + 4 = 238; "=" spans 238 to 270 and the result cell starts at 278,
        // both on the middle row.
        val resultX = (cellSize + gap) * 3 + 4
        style.text("=", 30, bold = true).apply {
            gravity = Gravity.CENTER
        }.also { style.place(box, it, resultX, cellSize + gap, 32, cellSize) }
        FrameLayout(act).apply {
            background = cell(true)
            style.place(this, icon(act, r.item), 10, 6, cellSize - 20, cellSize - 26)
            style.place(
                this,
                style.text("${r.qty * lots}", 14, bold = true).apply {
                    gravity = Gravity.END
                },
                4,
                cellSize - 24,
                cellSize - 10,
                20,
            )
        }.also { style.place(box, it, resultX + 40, cellSize + gap, cellSize, cellSize) }
    }

    private fun renderInfo() {
        val r = current() ?: return
        // Uses the activity held by the style, so it works from setLots, which has no activity
        // parameter.
        val act = ui?.activity ?: return
        renderGrid(act)
        // ok when can covers lots: can 3 at 4 lots shows the missing message and disables the
        // button at 45% alpha.
        val ok = r.can >= lots
        infoText?.let { text ->
            text.setTextColor(if (ok) 0xA8F4F8ED.toInt() else MISSING)
            text.text = if (ok) {
                captionFormat("craft.ready", r.can, r.max)
            } else {
                captionFormat("craft.missing", lots, r.can)
            }
        }
        makeBtn?.let { button ->
            button.isEnabled = ok
            button.alpha = if (ok) 1f else 0.45f
        }
    }
}
