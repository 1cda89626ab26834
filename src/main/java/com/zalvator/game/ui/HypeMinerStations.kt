/*
 * Builds the full-screen panel for a mining or jewellery station from the JSON in
 * HypeServices.data. Each call to render tears down the previous view tree and rebuilds it: a
 * sidebar with category tabs and money and backpack weight, a scrolling grid of item cards
 * filtered by category, and, when a card is selected, a modal dialog for choosing a quantity and
 * confirming. Selection, category, quantity and scroll position live in object fields so they
 * survive the rebuild that every click triggers through HypeServices.render(). That state is reset
 * whenever the station id or HypeServices.token changes. Confirming sends the row index and the
 * quantity through HypeServices.send.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the view state between rebuilds; the fields are read and written only from render and from
 * the click handlers it installs.
 */
internal object HypeMinerStations {

    /**
     * Station id of the last render; -1 before the first one, so the first render always resets
     * the state.
     */
    private var station = -1
    /**
     * Token seen on the last render; a different token means a new session of the panel, even at
     * the same station.
     */
    private var lastToken = 0
    private var category = 0
    /**
     * Row index of the open dialog, or -1 when no dialog is shown.
     */
    private var selected = -1
    private var quantity = 1
    /**
     * Scroll offset copied from listScroll before a rebuild and re-applied to the new ScrollView
     * once it is laid out.
     */
    private var savedScroll = 0
    private var listScroll: ScrollView? = null
    /**
     * Milliseconds spent in the last render that ran to its end; readable from outside but written
     * only here.
     */
    internal var renderCostMs = 0L
        private set

    private const val SURFACE = 0xFF151515.toInt()
    private const val CARD = 0xFF202020.toInt()
    private const val GREEN = 0xFF87B58A.toInt()
    private const val MUTED = 0xFFA7A7A7.toInt()

    private fun jobSurface(color: Int = 0xF2111412.toInt(), radius: Float = 0f): GradientDrawable =
        HypeOrgStyle.surface(color)

    /**
     * Localised heading for known station ids; any other id falls back to the server-supplied
     * title. Station 7 never reaches this, because its heading comes from panName.
     */
    private fun title(id: Int, fallback: String): String = when (id) {
        1 -> "Loja do Minerador"
        2 -> "Comprador de Minérios"
        3 -> "Joalheria"
        4 -> "Fundição"
        5 -> "Lapidação e Joias"
        6 -> "Lavagem de Rochas"
        8 -> "Quebrador de Minérios"
        else -> fallback
    }

    /**
     * Tab labels per station; a station not listed gets one tab, so category index 0 is always
     * valid.
     */
    private fun categories(id: Int): List<String> = when (id) {
        1 -> listOf("Ferramentas", "Suprimentos")
        3 -> listOf("Pedras preciosas", "Anéis", "Colares", "Brincos")
        4 -> listOf("Metais", "Reciclagem", "Componentes")
        5 -> listOf("Corte de gemas", "Fabricação de anéis", "Fabricação de colares", "Fabricação de brincos")
        else -> listOf("Todos os materiais")
    }

    /**
     * Maps a row position to a tab index for the station. Station 3, index 10: 10 < 14, so 1 + (10
     * - 8) / 2 = 2, which is "Colares". Station 3, index 15: 1 + (15 - 14) / 8 = 1, which is
     * "Anéis". Station 4, index 7 gives 1, "Reciclagem". Unknown stations put everything in tab 0.
     */
    private fun group(id: Int, index: Int): Int = when (id) {
        1 -> if (index < 4) 0 else 1
        3 -> if (index < 8) 0 else if (index < 14) 1 + (index - 8) / 2 else 1 + (index - 14) / 8
        4 -> if (index < 5) 0 else if (index < 11) 1 else 2
        5 -> if (index < 4) 0 else if (index < 10) 1 + (index - 4) / 2 else 1 + (index - 10) / 8
        else -> 0
    }

    /**
     * Picks the display name from outName, then name, then the first input's name, and finally a
     * fixed label when all of them are empty.
     */
    private fun name(row: JSONObject): String = row.optString("outName").ifEmpty {
        row.optString("name").ifEmpty { row.optJSONArray("in")?.optJSONObject(0)?.optString("name").orEmpty().ifEmpty { "Processar material" } }
    }

    /**
     * Station-specific captions are checked before kind, so stations 3, 6, 7 and 8 show their own
     * text whatever their kind is.
     */
    private fun caption(id: Int, kind: String): String = when {
        id == 3 -> "Venda suas joias e pedras preciosas. Escolha uma peça para conferir o valor."
        id == 6 -> "Cada rocha permite até duas tentativas, com 10% de chance de gema em cada uma."
        id == 8 -> "Quebre uma pedra com minério por ciclo e recolha o material extraído."
        id == 7 -> "Use sua bateia no ponto de garimpo. Os achados são sorteados ao iniciar."
        kind == "sell" -> "Escolha os materiais da sua mochila para vender."
        kind == "buy" -> "Equipe-se para o próximo lote."
        else -> "Escolha uma receita e confira os materiais necessários."
    }

    fun render() {
        val timingStarted = SystemClock.elapsedRealtime()
        // The try/finally makes the final styling pass run even when one of the early returns
        // below fires.
        try {
            val activity = HypeServices.activity ?: return
            val root = HypeServices.root ?: return
            val data = HypeServices.data ?: return
            val stationId = data.optInt("station")
            val kind = data.optString("kind")
            val busy = data.optInt("busy") == 1
            // A new station or token discards every piece of UI state; otherwise the current
            // scroll of the list about to be destroyed is kept so the rebuild can restore it.
            if (station != stationId || lastToken != HypeServices.token) {
                station = stationId
                lastToken = HypeServices.token
                category = 0
                selected = -1
                quantity = 1
                savedScroll = 0
                listScroll = null
            } else listScroll?.let { savedScroll = it.scrollY }
            val rows = data.optJSONArray("rows")
            val categoryList = categories(stationId)
            // Clamps a stale tab index, for example one carried over from a station that had more
            // tabs than this one.
            category = category.coerceIn(categoryList.indices)

            // Any radial backdrop occupying the first child slot is closed before removeAllViews
            // drops it from the root.
            val opened = root.getChildAt(0) as? HypeRadialBackdrop
            opened?.close()
            root.removeAllViews()
            root.setBackgroundColor(0x66000000)
            val panel = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                background = jobSurface(SURFACE, 0.009f)
                clipToOutline = true
            }
            // The panel is 94% of the screen width, capped at HypeServices.px(1.75f); this width
            // also decides the grid column count below.
            val width = minOf((activity.resources.displayMetrics.widthPixels * 0.94f).toInt(), HypeServices.px(1.75f))
            root.addView(panel, FrameLayout.LayoutParams(width, HypeServices.px(0.88f), Gravity.CENTER))

            val sidebar = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = jobSurface(0xFF101010.toInt(), 0.009f)
                setPadding(HypeServices.px(0.022f), HypeServices.px(0.025f), HypeServices.px(0.022f), HypeServices.px(0.021f))
            }
            // Zero width plus weights splits the panel 24/76 between the sidebar and the main
            // column.
            panel.addView(sidebar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.24f))
            sidebar.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(image(activity, when (stationId) { 3 -> "miner/diamante.png"; else -> "miner/picareta.png" }), LinearLayout.LayoutParams(HypeServices.px(0.052f), HypeServices.px(0.052f)))
                addView(
                    labelText(HypeServices, when (stationId) { 3 -> "HYPE\nJOALHERIA"; else -> "HYPE\nMINERAÇÃO" }, 0.018f, 0xFFF2F3F4.toInt(), true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = HypeServices.px(0.012f) },
                )
            })
            sidebar.addView(labelText(HypeServices, if (stationId == 3) "SEUS MATERIAIS" else "ESTAÇÃO DE TRABALHO", 0.012f, MUTED), LinearLayout.LayoutParams(-1, HypeServices.px(0.061f)))
            // Each tab button changes state only when a different tab is picked. The old selection
            // and scroll belong to the previous tab, so they are cleared before the redraw.
            categoryList.forEachIndexed { index, text ->
                sidebar.addView(HypeServices.button(text) {
                    if (category != index) {
                        category = index
                        selected = -1
                        savedScroll = 0
                        listScroll = null
                        HypeServices.render()
                    }
                }.apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(HypeServices.px(0.012f), 0, HypeServices.px(0.008f), 0)
                    background = jobSurface(if (index == category) 0xFFC93D3D.toInt() else 0xFF191919.toInt(), 0.005f)
                    setTextColor(if (index == category) 0xFFF2F3F4.toInt() else MUTED)
                }, LinearLayout.LayoutParams(-1, HypeServices.px(0.064f)).apply { bottomMargin = HypeServices.px(0.009f) })
            }
            // Weighted empty view that pushes the money and backpack lines to the bottom of the
            // sidebar.
            sidebar.addView(android.view.View(activity), LinearLayout.LayoutParams(-1, 0, 1f))
            sidebar.addView(labelText(HypeServices, "EM MÃOS", 0.012f, MUTED))
            sidebar.addView(labelText(HypeServices, HypeServices.money(data.optLong("money")), 0.023f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(-1, HypeServices.px(0.042f)))
            // Uses pt-BR formatting, so the decimals use a comma. A missing kgMax shows as 40.0.
            sidebar.addView(labelText(HypeServices, "Mochila  %.1f / %.1f kg".format(Locale.forLanguageTag("pt-BR"), data.optDouble("kg"), data.optDouble("kgMax", 40.0)), 0.014f, MUTED))

            val main = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(HypeServices.px(0.025f), HypeServices.px(0.023f), HypeServices.px(0.025f), HypeServices.px(0.018f))
            }
            panel.addView(main, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.76f))
            main.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(labelText(HypeServices, if (stationId == 7) data.optString("panName", data.optString("title")) else title(stationId, data.optString("title")), 0.029f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(0, HypeServices.px(0.044f), 1f))
                addView(HypeServices.button("Fechar") { HypeServices.dismiss() }, LinearLayout.LayoutParams(HypeServices.px(0.11f), HypeServices.px(0.044f)))
            })
            main.addView(labelText(HypeServices, caption(stationId, kind), 0.015f, MUTED), LinearLayout.LayoutParams(-1, HypeServices.px(0.052f)))

            val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
            val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            scroll.addView(column)
            main.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            listScroll = scroll
            // Restores the scroll after layout. The identity check skips the restore if a later
            // render has already replaced listScroll.
            scroll.post { if (listScroll === scroll) scroll.scrollTo(0, savedScroll) }

            // Only the first 64 rows are considered, and then only those whose group matches the
            // current tab.
            val visible = (0 until (rows?.length() ?: 0)).take(64).filter { group(stationId, it) == category }
            // Three cards per row on wide panels, otherwise two.
            val rowSize = if (width > HypeServices.px(1.5f)) 3 else 2
            visible.chunked(rowSize).forEach { chunk ->
                column.addView(LinearLayout(activity).apply {
                    chunk.forEach { index ->
                        val row = rows?.optJSONObject(index) ?: return@forEach
                        // A card counts as available when the server allows at least one unit and
                        // no operation is running.
                        val enabled = row.optInt("max") > 0 && !busy
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(HypeServices.px(0.013f), HypeServices.px(0.011f), HypeServices.px(0.013f), HypeServices.px(0.01f))
                            background = jobSurface(CARD, 0.007f)
                            isClickable = true
                            contentDescription = name(row)
                            // Opening a card always starts the quantity at 1. Clicks are ignored
                            // while a request is pending or the station is busy.
                            setOnClickListener { if (!HypeServices.waiting && !busy) { selected = index; quantity = 1; HypeServices.render() } }
                            addView(LinearLayout(activity).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(image(activity, row.optString("img", "miner/rochabruta.png")), LinearLayout.LayoutParams(HypeServices.px(0.067f), HypeServices.px(0.067f)))
                                addView(labelText(HypeServices, if (enabled) "Disponível" else if (busy) "Em andamento" else "Indisponível", 0.013f, if (enabled) GREEN else MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = HypeServices.px(0.009f) })
                            })
                            val text = name(row)
                            addView(labelText(HypeServices, text, 0.018f, 0xFFF2F3F4.toInt(), true).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, HypeServices.px(0.047f)))
                            val detail = row.optJSONArray("in")
                            addView(labelText(HypeServices, when (kind) {
                                "sell" -> "Na mochila: ${detail?.optJSONObject(0)?.optInt("have") ?: 0}"
                                "buy" -> if (row.optInt("price") == 0) "Retirada a cada 6 horas" else "Ferramenta de trabalho"
                                else -> detail?.let { list -> (0 until list.length()).joinToString("  ·  ") { item -> list.optJSONObject(item).let { "${it.optInt("have")}/${it.optInt("need")} ${it.optString("name")}" } } }.orEmpty().ifEmpty { "Exige bateia" }
                            }, 0.013f, MUTED).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, 0, 1f))
                            // A price of 0 shows "Gratuito" for buy and sell rows; other kinds
                            // only invite the player to open the recipe.
                            addView(labelText(HypeServices, when (kind) {
                                "buy", "sell" -> if (row.optLong("price") == 0L) "Gratuito" else "${HypeServices.money(row.optLong("price"))} / un."
                                else -> "Ver receita"
                            }, 0.017f, if (enabled) 0xFFF2F3F4.toInt() else MUTED, true), LinearLayout.LayoutParams(-1, HypeServices.px(0.031f)))
                        }, LinearLayout.LayoutParams(0, -1, 1f).apply { if (index != chunk.last()) rightMargin = HypeServices.px(0.011f) })
                    }
                    // Fills a short last row with empty weighted views so its cards keep the same
                    // width. For example, 5 cards at 3 per row give chunks of 3 and 2, so one
                    // spacer is added.
                    repeat(rowSize - chunk.size) { addView(android.view.View(activity), LinearLayout.LayoutParams(0, -1, 1f)) }
                }, LinearLayout.LayoutParams(-1, HypeServices.px(0.226f)).apply { bottomMargin = HypeServices.px(0.012f) })
            }
            if (visible.isEmpty()) column.addView(labelText(HypeServices, "Nenhum material nesta categoria.", 0.02f, MUTED))

            val op = data.optJSONObject("op")
            // While busy with an op, shows its percentage; otherwise shows the text of the last
            // result, or an empty line.
            HypeServices.status = labelText(HypeServices, if (busy && op != null) "Processando · ${op.optInt("percent")}%" else data.optJSONObject("last")?.optString("text").orEmpty(), 0.014f, MUTED).apply { maxLines = 2 }
            main.addView(HypeServices.status, LinearLayout.LayoutParams(-1, HypeServices.px(0.052f)))

            // The selected index can outlive the data it pointed to. If that row no longer exists,
            // the selection is dropped and no dialog is drawn.
            val index = selected
            val row = if (index >= 0) rows?.optJSONObject(index) else null
            if (index >= 0 && row == null) selected = -1
            if (row != null) {
            // The clickable overlay catches touches so the cards underneath cannot be pressed
            // while the dialog is open.
            val overlay = FrameLayout(activity).apply { setBackgroundColor(0xB3000000.toInt()); isClickable = true }
            root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
            val dialog = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = jobSurface(SURFACE, 0.009f)
                setPadding(HypeServices.px(0.026f), HypeServices.px(0.019f), HypeServices.px(0.026f), HypeServices.px(0.019f))
            }
            overlay.addView(dialog, FrameLayout.LayoutParams(minOf(HypeServices.px(0.73f), width - HypeServices.px(0.04f)), HypeServices.px(0.77f), Gravity.CENTER))
            dialog.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(labelText(HypeServices, when { stationId == 3 -> "Venda na joalheria"; kind == "sell" -> "Vender material"; kind == "buy" -> "Comprar item"; else -> "Produzir item" }, 0.023f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(0, HypeServices.px(0.042f), 1f))
                addView(HypeServices.button("Voltar") { selected = -1; HypeServices.render() }, LinearLayout.LayoutParams(HypeServices.px(0.11f), HypeServices.px(0.042f)))
            })
            dialog.addView(image(activity, row.optString("img", "miner/rochabruta.png")), LinearLayout.LayoutParams(-1, HypeServices.px(0.105f)))
            dialog.addView(labelText(HypeServices, name(row), 0.023f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(-1, HypeServices.px(0.042f)))
            // Shows at most three inputs, each scaled by quantity. An input with need 2 at
            // quantity 5 asks for 10 and turns green only if have is at least 10.
            row.optJSONArray("in")?.let { list -> for (item in 0 until list.length().coerceAtMost(3)) list.optJSONObject(item)?.let {
                val need = it.optLong("need") * quantity
                dialog.addView(labelText(HypeServices, "$need × ${it.optString("name")}   ·   você tem ${it.optInt("have")}", 0.016f, if (it.optLong("have") >= need) GREEN else 0xFFC93D3D.toInt()), LinearLayout.LayoutParams(-1, HypeServices.px(0.035f)))
            } }
            data.optString("tool").takeIf { it.isNotEmpty() }?.let {
                // The tool line turns red when toolHave is 0 or missing.
                dialog.addView(labelText(HypeServices, "Exige ${if (data.optString("tool") == "broca") "broca de lapidação" else "bateia"}", 0.015f, if (data.optInt("toolHave") > 0) MUTED else 0xFFC93D3D.toInt()), LinearLayout.LayoutParams(-1, HypeServices.px(0.033f)))
            }
            val cooldown = row.optInt("cooldown")
            // Converts the cooldown to whole minutes, rounding up: 61 gives (61 + 59) / 60 = 2.
            if (cooldown > 0) dialog.addView(labelText(HypeServices, "Nova retirada em ${(cooldown + 59) / 60} minutos", 0.015f, 0xFFC93D3D.toInt()), LinearLayout.LayoutParams(-1, HypeServices.px(0.034f)))
            val amounts = data.optJSONArray("amounts")
            // Without an amounts array, all five presets are offered. With one, only the presets
            // it contains are offered; if none match, no amount buttons appear.
            val choices = listOf(1, 5, 10, 50, 100).filter { value -> amounts == null || (0 until amounts.length()).any { amounts.optInt(it) == value } }
            // Keeps quantity inside the offered choices, for example after the server narrows
            // amounts, and falls back to 1 when the list is empty.
            if (quantity !in choices) quantity = choices.firstOrNull() ?: 1
            val amountRow = LinearLayout(activity)
            dialog.addView(amountRow, LinearLayout.LayoutParams(-1, HypeServices.px(0.052f)).apply { topMargin = HypeServices.px(0.012f) })
            for (amount in choices) HypeServices.button(amount.toString()) { if (!HypeServices.waiting && !busy) { quantity = amount; HypeServices.render() } }.also { it.background = jobSurface(if (amount == quantity) 0xFFC93D3D.toInt() else CARD, 0.005f); amountRow.addView(it, LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = HypeServices.px(0.006f) }) }
            if (kind != "buy" && kind != "sell") {
                // Crafting shows the output count, for example outQty 2 at quantity 10 gives 20.
                // The process kind repeats the station caption instead.
                dialog.addView(labelText(HypeServices, if (kind == "process") caption(stationId, kind) else "Produz ${row.optInt("outQty", 1) * quantity} unidade(s)", 0.016f, MUTED).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, HypeServices.px(0.059f)))
            } else {
                // Total is the unit price times quantity, labelled as income for sell and as cost
                // for buy.
                dialog.addView(labelText(HypeServices, (if (kind == "sell") "Você recebe: " else "Total: ") + HypeServices.money(row.optLong("price") * quantity), 0.023f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(-1, HypeServices.px(0.059f)))
            }
            dialog.addView(android.view.View(activity), LinearLayout.LayoutParams(-1, 0, 1f))
            // Confirmation needs a positive quantity no larger than the row's max, no running
            // operation, and no pending request.
            val ready = quantity <= row.optInt("max") && !busy && !HypeServices.waiting && quantity > 0
            val text = when {
                busy -> "Processando…"
                kind == "buy" -> "Confirmar compra"
                kind == "sell" -> "Confirmar venda"
                kind == "process" -> "Iniciar processamento"
                else -> "Confirmar produção"
            }
            dialog.addView(HypeServices.buttonPrimary(text) {
                // Re-checks at click time that the same data object and station are still current,
                // so a tap on a dialog from an older render sends nothing.
                if (ready && !HypeServices.waiting && HypeServices.data === data && station == stationId) {
                    // Uses the row's own i field when present and falls back to the grid index.
                    // The selection is cleared first so the next render closes the dialog. Station
                    // 7 prefixes the quantity with pan:.
                    val send = row.optInt("i", selected)
                    selected = -1
                    HypeServices.send(46, send, if (stationId == 7) "pan:$quantity" else quantity.toString())
                }
            }.also { it.isEnabled = ready; it.alpha = if (!ready) 0.45f else 1f }, LinearLayout.LayoutParams(-1, HypeServices.px(0.06f)))
            // The status hint explains why the button is disabled: either a request is pending, or
            // materials, money or space fall short.
            HypeServices.status = labelText(HypeServices, if (ready) "Confirme para enviar o pedido." else if (HypeServices.waiting) "Aguardando confirmação…" else "Confira os materiais, o dinheiro e o espaço na mochila.", 0.014f, MUTED).apply { gravity = Gravity.CENTER; maxLines = 2 }
            dialog.addView(HypeServices.status, LinearLayout.LayoutParams(-1, HypeServices.px(0.045f)))
            }
        // Recorded only when the body runs to the end; an early return leaves the previous value
        // unchanged.
        renderCostMs = SystemClock.elapsedRealtime() - timingStarted
        } finally {
            // Styles whatever root exists, including after an early return or an exception.
            HypeServices.root?.let(HypeOrgStyle::styleTree)
        }
    }

    /**
     * Thin wrapper so every text view goes through HypeServices.label with the same default size
     * and colour.
     */
    private fun labelText(services: HypeServices, text: String, scale: Float = 0.018f, color: Int = 0xFFF2F3F4.toInt(), bold: Boolean = false): TextView =
        services.label(text, scale, color, bold)

    /**
     * Images keep their aspect ratio inside their box; loading the asset path is left to
     * HypeMinerImages.bind.
     */
    private fun image(activity: Activity, path: String): ImageView =
        ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypeMinerImages.bind(this, path) }
}
