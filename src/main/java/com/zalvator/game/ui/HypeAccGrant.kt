/*
 * Builds a full-screen overlay that walks an admin through granting an accessory in two steps,
 * rebuilding the whole view tree on every state change. show() stores the activity and the latest
 * server JSON, loads the asset catalog once, then posts render() on the UI thread. render() drops
 * the previous overlay and draws either the player picker or the catalog, depending on whether a
 * target id is set. Searching and paging only send chat commands, and the new list arrives through
 * a later show() call. All state lives in this singleton, so duration, renewal price and category
 * survive re-renders and closing, while close() clears only the target.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Menu admin "Dar acessório". Full-screen custom. Duas etapas:
 *   1) escolhe o jogador (lista online paginada / busca por ID) — comando
 *      /acmenu [página|id N].
 *   2) escolhe acessório do catálogo + validade + renovação → /acdar id itemId dias preco.
 */
object HypeAccGrant {
    /**
     * The attached overlay frame; non-null means the menu is on screen, and only render() sets it
     * while detach() clears it.
     */
    private var root: FrameLayout? = null
    private var activity: Activity? = null
    /**
     * Every size is a fraction of this height, e.g. px(0.05f) at 1080 gives 54; show() replaces
     * the default with the real display height.
     */
    private var screenHeight = 1080

    // estado pra render
    private var lastJson = "{\"p\":[]}" // último json recebido em show()
    /**
     * -1 means no player has been chosen yet, which makes render() show the player step instead of
     * the catalog.
     */
    private var alvo = -1
    private var alvoNome = ""
    /**
     * Selected catalog category; it stays empty until loadCatalog() finds at least one category.
     */
    private var cat = ""
    /**
     * Validity in days, where 0 is sent and labelled as permanent.
     */
    private var dias = 0
    /**
     * Renewal price sent with the grant, where 0 is the free option.
     */
    private var preco = 0

    /**
     * Filled only from the asset file; a non-empty list makes loadCatalog() skip reading it again.
     */
    private val all = ArrayList<Entry>()
    private val cats = ArrayList<String>()
    /**
     * id is the model number sent in /acdar, nm builds the render image path, name is what is
     * displayed, and cat decides which category tab lists the entry.
     */
    private class Entry(val id: Int, val nm: String, val name: String, val cat: String)

    private const val GREEN = 0xFF4CAF50.toInt()
    private const val DIM = 0xFFADB3B8.toInt()
    private const val WHITE = 0xFFF2F3F4.toInt()
    private const val RED = 0xFFC93D3D.toInt()

    /**
     * The result is truncated, then raised to at least 1 so tiny fractions still draw: 1080 ×
     * 0.0005 = 0.54 becomes 0, then 1.
     */
    private fun px(f: Float): Int = (screenHeight * f).toInt().coerceAtLeast(1)
    private fun bg(color: Int, radius: Float = 0.010f): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = px(radius).toFloat()
    }
    @JvmStatic fun isShowing(): Boolean = root != null

    /**
     * Any error from the native bridge is swallowed, so a click never crashes the UI.
     */
    private fun cmd(c: String) { try { BigMapBridge.nativeSendChatCommand(c) } catch (_: Throwable) {} }

    private fun label(t: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = t; setTextColor(color); gravity = Gravity.CENTER_VERTICAL; setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
            includeFontPadding = false; if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The accent flag picks a solid red fill instead of the translucent outlined look, and chips()
     * and the category tabs use it to mark the current choice.
     */
    private fun button(t: String, accent: Boolean = false, action: () -> Unit): TextView = label(t, 0.017f, WHITE, true).apply {
        gravity = Gravity.CENTER
        background = if (accent) bg(RED, 0.004f) else bg(0x18000000, 0.004f).apply { setStroke(px(0.0012f), 0x66FFFFFF) }
        isClickable = true; isFocusable = true
        setPadding(px(0.014f), px(0.011f), px(0.014f), px(0.011f))
        setOnClickListener { action() }
    }

    // ── Catálogo JSON (assets/accessories/store_catalog.json: cats+items {id,nm,name,cat})
    private fun loadCatalog(act: Activity) {
        // The catalog is read at most once; if a previous read added no items, the next show()
        // tries again.
        if (all.isNotEmpty()) return
        try {
            val text = act.assets.open("accessories/store_catalog.json").use { it.readBytes().toString(Charsets.UTF_8) }
            val root = org.json.JSONObject(text)
            val items = root.optJSONArray("items")
            if (items != null) for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                // Missing ids read as 0, and a missing name falls back to nm.
                all.add(Entry(it.optInt("id"), it.optString("nm"), it.optString("name", it.optString("nm")), it.optString("cat", "")))
            }
            val catsArr = root.optJSONArray("cats")
            if (catsArr != null) for (i in 0 until catsArr.length()) cats.add(catsArr.optString(i))
            // Without a cats array, categories come from the items themselves, in order of first
            // appearance.
            if (cats.isEmpty()) cats.addAll(all.map { it.cat }.distinct())
        } catch (_: Throwable) {}
        // Runs even when the catalog was already loaded, and only fills the category when none is
        // chosen yet.
        if (cat.isEmpty() && cats.isNotEmpty()) cat = cats[0]
    }

    @JvmStatic
    fun show(act: Activity, json: String) {
        // Each call replaces the activity and height, so later sizes follow the current display.
        activity = act
        screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json
        loadCatalog(act)
        // Views must be built on the UI thread, so the whole redraw is posted there.
        act.runOnUiThread { render() }
    }

    @JvmStatic
    fun close() {
        // Clearing the target makes the next opening start again at the player step.
        detach()
        alvo = -1; alvoNome = ""
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
    }

    private fun detach() {
        // Nothing to do when the overlay is not attached.
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
    }

    private fun render() {
        val act = activity ?: return
        // Removing the previous frame first keeps exactly one overlay on screen after each redraw.
        detach()
        val frame = FrameLayout(act).apply {
            // A clickable full-screen frame takes the touches, so they do not reach the views
            // underneath.
            isClickable = true
            setBackgroundColor(0xA6000000.toInt())
        }
        root = frame
        act.addContentView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}

        val panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xF41C2022.toInt(), 0.008f).apply { setStroke(px(0.0015f), 0x66FFFFFF) }
            setPadding(px(0.026f), px(0.022f), px(0.026f), px(0.020f))
        }
        // Both panel dimensions are fractions of screen height, so on a landscape 1080-pixel
        // screen it is about 756 by 950 pixels.
        frame.addView(panel, FrameLayout.LayoutParams(px(0.70f), px(0.88f), Gravity.CENTER))

        val header = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(View(act).apply { setBackgroundColor(RED) }, LinearLayout.LayoutParams(px(0.004f), px(0.030f)).apply { rightMargin = px(0.012f) })
        header.addView(label("DAR ACESSÓRIOS", 0.026f, WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
        val close = HypeGlyph.set(label("", 0.020f), "close").apply {
            gravity = Gravity.CENTER; background = bg(0xFF42494B.toInt(), 0.004f)
            isClickable = true; setOnClickListener { close() }
        }
        header.addView(close, LinearLayout.LayoutParams(px(0.05f), px(0.05f)))
        panel.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.012f) })

        // The target id alone decides which step is drawn.
        if (alvo == -1) renderPlayers(panel) else renderCatalog(panel)
    }

    // ── Etapa 1: jogadores ──
    private fun renderPlayers(panel: LinearLayout) {
        val act = activity ?: return
        panel.addView(label("Para quem vai o acessório?", 0.016f, DIM), LinearLayout.LayoutParams(-1, px(0.042f)))

        // busca por ID
        val sbar = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        val idBox = HypeEditText(act).apply {
            hint = "Buscar ID online"; inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true
            setTextColor(WHITE); setHintTextColor(DIM); textSize = 15f
            background = bg(0x33000000, 0.004f); setPadding(px(0.012f), 0, px(0.012f), 0)
        }
        sbar.addView(idBox, LinearLayout.LayoutParams(0, px(0.052f), 1f))
        sbar.addView(button("Buscar") {
            val id = idBox.text.toString().toIntOrNull()
            // Empty, non-numeric or negative input sends nothing.
            if (id != null && id >= 0) cmd("/acmenu id " + id)
        }, LinearLayout.LayoutParams(-2, px(0.052f)).apply { leftMargin = px(0.008f) })
        sbar.addView(button("Todos") { cmd("/acmenu 0") }, LinearLayout.LayoutParams(-2, px(0.052f)).apply { leftMargin = px(0.008f) })
        panel.addView(sbar, LinearLayout.LayoutParams(-1, px(0.060f)))

        // controles de página da lista online
        val js = org.json.JSONObject(lastJson)
        // A negative page is read as 0, so the previous-page button only appears from the second
        // page onward.
        val page = js.optInt("page").coerceAtLeast(0)
        val total = js.optInt("total")
        val pbar = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        // A missing search key reads as 0 and counts as an ID result, so list mode needs a
        // negative value; page 2 is displayed as página 3.
        val summary = if (js.optInt("search") >= 0) "Resultado por ID" else "Online: " + total + "  ·  página " + (page + 1)
        pbar.addView(label(summary, 0.016f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
        if (page > 0) pbar.addView(button("Anterior") { cmd("/acmenu " + (page - 1)) })
        // The next-page button appears only when the server marks more results with a non-zero
        // value.
        if (js.optInt("more") != 0) pbar.addView(button("Próximos 10") { cmd("/acmenu " + (page + 1)) }, LinearLayout.LayoutParams(-2, px(0.042f)).apply { leftMargin = px(0.008f) })
        panel.addView(pbar, LinearLayout.LayoutParams(-1, px(0.055f)))

        val scroll = android.widget.ScrollView(act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        // Zero height with weight 1 lets the list fill whatever space the header rows leave.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // arr() parses lastJson again and yields an empty list when the key is missing or the text
        // is not valid JSON.
        val players = arr("p")
        if (players.isEmpty()) list.addView(label(if (js.optInt("search") >= 0) "ID offline ou não encontrado." else "Ninguém online nesta página.", 0.017f, DIM),
            LinearLayout.LayoutParams(-1, px(0.060f)))
        for (pl in players) {
            val gid = pl.optInt("i"); val gnm = pl.optString("n")
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) }
                setPadding(px(0.014f), px(0.010f), px(0.014f), px(0.010f))
            }
            row.addView(label(gnm + "  ·  id " + gid, 0.019f, WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
            // Stores the chosen id and name, then the redraw sees a target and switches to the
            // catalog step.
            row.addView(button("Escolher") { alvo = gid; alvoNome = gnm; render() }, LinearLayout.LayoutParams(-2, px(0.046f)))
            list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.008f) })
        }
    }

    // ── Etapa 2: catálogo + validade + renovação ──
    private fun chips(panel: LinearLayout, title: String, values: List<Pair<String, Int>>, current: Int, onPick: (Int) -> Unit) {
        // Each option becomes a button, and the one whose value equals current is drawn with the
        // accent fill.
        val a = requireActivity()
        val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = bg(0x14000000, 0.004f); setPadding(px(0.012f), 0, px(0.012f), 0) }
        row.addView(label(title, 0.016f, DIM), LinearLayout.LayoutParams(0, px(0.050f), 1f))
        for ((s, v) in values) row.addView(button(s, current == v) { onPick(v) }, LinearLayout.LayoutParams(-2, px(0.042f)).apply { leftMargin = px(0.006f) })
        panel.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.008f) })
    }

    private fun requireActivity(): Activity = activity!!

    private fun renderCatalog(panel: LinearLayout) {
        val act = activity ?: return
        // faixa do alvo + trocar
        val top = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(label("Para: " + alvoNome + "  (id " + alvo + ")", 0.018f, GREEN, true), LinearLayout.LayoutParams(0, -2, 1f))
        // Only the id is reset; the old name stays until another player is chosen, and the catalog
        // choices are kept.
        top.addView(button("Trocar") { alvo = -1; render() }, LinearLayout.LayoutParams(-2, px(0.044f)))
        panel.addView(top, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.008f) })

        // validade / renovação
        chips(panel, "Validade", listOf("Permanente" to 0, "7 dias" to 7, "15 dias" to 15, "30 dias" to 30, "90 dias" to 90), dias) { dias = it; render() }
        chips(panel, "Renovação", listOf("Grátis" to 0, "5 mil" to 5000, "10 mil" to 10000, "25 mil" to 25000, "50 mil" to 50000), preco) { preco = it; render() }

        // categorias
        val catScroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false }
        val catRow = LinearLayout(act)
        // Switching category redraws the panel with the list filtered to that category.
        for (c in cats) catRow.addView(button(c, cat == c) { cat = c; render() }, LinearLayout.LayoutParams(-2, px(0.044f)).apply { rightMargin = px(0.006f) })
        catScroll.addView(catRow)
        panel.addView(catScroll, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.010f) })

        // lista de itens da categoria
        val scroll = android.widget.ScrollView(act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // At most 400 items are listed, taken in catalog order.
        val shown = all.filter { it.cat == cat }.take(400)
        if (shown.isEmpty()) list.addView(label("Nenhum acessório nesta categoria.", 0.017f, DIM), LinearLayout.LayoutParams(-1, px(0.060f)))
        for (it in shown) {
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) }
                setPadding(px(0.012f), px(0.006f), px(0.012f), px(0.006f))
            }
            // preview do render; sem imagem, mostra a inicial do nome
            val asset = HypeInventory.loadAsset(act, "accessories/render/" + it.nm + ".webp")
            if (asset != null) row.addView(ImageView(act).apply {
                setImageBitmap(asset); scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(px(0.056f), px(0.056f)).apply { rightMargin = px(0.012f) })
            else row.addView(label(it.name.take(1).uppercase(), 0.020f, WHITE, true).apply {
                gravity = Gravity.CENTER; background = bg(0xFF3A3F42.toInt(), 0.004f)
            }, LinearLayout.LayoutParams(px(0.056f), px(0.056f)).apply { rightMargin = px(0.012f) })
            val info = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            info.addView(label(it.name, 0.019f, WHITE, true))
            info.addView(label(it.cat + "  ·  modelo " + it.id, 0.014f, DIM))
            row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(button(if (dias == 0) "Dar (permanente)" else "Dar (" + dias + " dias)", true) {
                // The fields are read when the button is clicked; target 12, item 345, 7 days and
                // price 5000 send "/acdar 12 345 7 5000".
                cmd("/acdar " + alvo + " " + it.id + " " + dias + " " + preco)
            }, LinearLayout.LayoutParams(-2, px(0.046f)))
            list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.006f) })
        }
    }

    /**
     * Elements that are not JSON objects are skipped, and any parse failure returns what was
     * collected so far.
     */
    private fun arr(key: String): List<org.json.JSONObject> {
        val out = ArrayList<org.json.JSONObject>()
        try {
            val a = org.json.JSONObject(lastJson).optJSONArray(key) ?: return out
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(it) }
        } catch (_: Throwable) {}
        return out
    }
}
