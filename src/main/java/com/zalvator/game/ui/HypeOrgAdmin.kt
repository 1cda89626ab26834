/*
 * Builds an admin overlay for organizations and families on top of the activity's content view,
 * and turns each admin action into a chat command sent through BigMapBridge. show takes each JSON
 * payload from the server and stores it as either the list snapshot (lista) or one open
 * organization (detalhe), then render rebuilds the whole overlay from scratch as a list view or a
 * tabbed detail view. Most buttons change no local state and only send a command; the screen
 * changes when the next payload arrives through show. Only the tab index and the uniform-form
 * drafts live here, and they survive rerenders. Modal cards (pick, askConfirm, the deletion card)
 * sit on root and are tracked in confirm, and show must set screenHeight before anything is sized.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Tela admin de organizações e famílias. As alterações são enviadas ao servidor como
 * comandos de chat.
 */
object HypeOrgAdmin {
    /**
     * Converts a fraction of screenHeight into whole pixels and never returns less than 1. With a
     * 1080-px tall screen, 0.046f gives 49 (49.68 truncated), and 0.0001f gives 1 instead of 0, so
     * no view ends up with zero size.
     */
    private fun toPixels(f: Float) = (screenHeight * f).toInt().coerceAtLeast(1)

    /**
     * The full-screen overlay that is attached now. It is non-null exactly while the screen is
     * showing and is replaced on every render, so views built by an older render are no longer
     * inside it.
     */
    private var root: FrameLayout? = null
    private var confirm: View? = null        // cartão de confirmação / seletor (fecha o anterior)
    /**
     * Set only by show from the "d" key, and cleared by close or by a payload without "d". render
     * reads it once to choose between the list and the detail view.
     */
    private var detalhe: JSONObject? = null  // null = visão LISTA; senão a org aberta

    /**
     * Colours are signed ARGB ints passed straight to setTextColor. WHITE is main text, DIM is
     * secondary text and empty values, GREEN marks online members, and RED is the accent strip and
     * the header bar.
     */
    private const val WHITE = -1512732
    private const val DIM = -6051166
    private const val GREEN = -11751600
    private const val RED = -3588803
    /**
     * The index here is the rank number used on the wire: it is sent by /orgcargo and read from a
     * member's "r". pickMember treats 3 as leader and 1 and 2 as the sub-leaders.
     */
    private val RANKS = arrayOf("Membro", "Sub-líder 1", "Sub-líder 2", "Líder")
    /**
     * The index is the value sent by /orgvip and compared with "v" to highlight the current tier.
     */
    private val VIPS = arrayOf("Sem VIP", "Bronze", "Prata", "Ouro")
    /**
     * The index is the organization kind "k". 0 is family and 3 is criminal. The create flow drops
     * index 0, so only kinds 1 to 4 can be created here.
     */
    private val KINDS = arrayOf("Família", "Polícia", "SAMU", "Criminosa", "Mecânica")
    /**
     * Entry i is bit i of the "caps" mask and production number i + 1 in /orgproducao and
     * /orgrotaponto.
     */
    private val PRODUCOES = arrayOf("Armas", "Munições", "Lavagem de dinheiro", "Coletes",
        "Drogas", "Contrabando (desmanche)")
    /**
     * Each pair is the id sent by /vestirfarda and its button text; grid lays them out three per
     * row.
     */
    private val FARDAS: List<Pair<Int, String>> = listOf(            // fardas prontas para vestir (atalho)
        901 to "PMERJ", 902 to "PCERJ", 903 to "BOPE", 904 to "CORE", 905 to "Choque", 906 to "PRF")
    /**
     * Shortcut skin ids for the uniform form. renderUniforms puts 0 ("Roupa atual") in front of
     * them, so grid button i selects ids[i].
     */
    private val SKINS: List<Pair<Int, String>> = listOf(
        280 to "PM 1", 281 to "PM 2", 282 to "PM 3", 283 to "Delegado", 284 to "PM Moto",
        285 to "Choque", 286 to "Federal", 287 to "Exército", 288 to "Xerife",
        3 to "Marinha", 4 to "Civil")

    /** Último JSON da lista (a resposta sem "d"). */
    private var lista: String = """{"o":[]}"""
    /**
     * Changed only by the rank buttons in the uniform form, each of which rerenders so that the
     * chosen rank is drawn as an accent button. It is sent as the rank argument of /orgfarda.
     */
    private var fardaRank = 0 // cargo mínimo do formulário de farda (0=Membro … 3=Líder)

    /** Rascunhos do cadastro de farda: estado local, preservado entre os rerrenders. */
    private var fardaSkin = 0
    /**
     * Trimmed when edited and cleared after /orgfarda is sent. A blank name stops Cadastrar from
     * sending anything.
     */
    private var fardaNome = "" // campo de texto do formulário da farda
    /**
     * The index is the mission type number. Index 0 is blank, so pickers drop it and add 1 back:
     * picking the first shown entry sends type 1.
     */
    private val MISSION_TYPES = arrayOf(
        "", "Produções na bancada", "R$ vendidos em drogas", "Rotas concluídas", "R$ lavados")
    /**
     * Default used until show reads the real display height. Every toPixels result scales with
     * this value.
     */
    private var screenHeight = 1080

    /**
     * True between render attaching a new overlay and detach removing it.
     */
    @JvmStatic fun isShowing() = root != null

    /** Superfície simples; o raio não é usado. */
    private fun makeBackground(color: Int, radiusPx: Float = 0f): GradientDrawable =
        com.zalvator.game.ui.HypeOrgStyle.surface(color)

    /** Envia o comando pelo chat nativo; falhas são ignoradas. */
    private fun cmd(c: String) { try { BigMapBridge.nativeSendChatCommand(c) } catch (_: Throwable) {} }

    private var activity: Activity? = null
    private var tabIndex = 0                                                    // tab da organização em foco

    /**
     * Every text view on this screen is built here, so font and size stay uniform. Size is a
     * fraction of screen height in raw pixels: 0.019f on a 1080-px screen gives 20 px. Font
     * padding is off, so the text height follows that pixel size.
     */
    private fun label(t: String, sp: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(activity).apply {
            text = t; setTextColor(color); gravity = Gravity.CENTER_VERTICAL
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, toPixels(sp).toFloat())
            includeFontPadding = false
            typeface = com.zalvator.game.ui.HypeOrgStyle.face(context, bold)
        }

    /**
     * A bold, centred label made clickable. Accent buttons get a surface with a thin RED strip on
     * top of it. That same accent marks selected tabs and chosen options all over the screen, so
     * passing a boolean for "selected" is enough to highlight one.
     */
    private fun button(t: String, accent: Boolean = false, onClick: () -> Unit) = label(t, 0.017f, WHITE, true).apply {
        gravity = Gravity.CENTER
        // No botão primário, uma barra de acento à esquerda sobre a superfície.
        val fundo = com.zalvator.game.ui.HypeOrgStyle.surface(if (accent) -13295585 else -435614966, accent)
        // Layer 1 is narrowed to toPixels(0.003f) and pinned to the left at full height. On a
        // 1080-px screen the strip is 3 px wide (3.24 truncated).
        background = if (accent) LayerDrawable(arrayOf<Drawable>(
            fundo, GradientDrawable().apply { setColor(RED) }
        )).apply { setLayerWidth(1, toPixels(0.003f)); setLayerGravity(1, Gravity.FILL_VERTICAL or Gravity.LEFT) }
             else fundo
        isClickable = true; isFocusable = true
        setPadding(toPixels(0.014f), toPixels(0.011f), toPixels(0.014f), toPixels(0.011f))
        setOnClickListener { onClick() }
    }

    /** Título de seção em maiúsculas. */
    private fun section(panel: LinearLayout, t: String) {
        // A title bar of fixed height (0.032 of the screen) with a larger top margin to separate
        // groups. Uppercasing uses Locale.ROOT, so the result does not depend on the device
        // language.
        val bar = label(t.uppercase(java.util.Locale.ROOT), sp = 0.018f, bold = true).apply {
            background = com.zalvator.game.ui.HypeOrgStyle.surface(-13618386)
            setPadding(toPixels(0.012f), 0, toPixels(0.012f), 0)
        }
        panel.addView(bar, LinearLayout.LayoutParams(-1, toPixels(0.032f)).apply {
            topMargin = toPixels(0.014f); bottomMargin = toPixels(0.004f)
        })
    }

    /**
     * Dim helper text that wraps up to four lines. Callers pass another colour for warnings.
     */
    private fun note(panel: LinearLayout, t: String, color: Int = DIM) {
        panel.addView(label(t, sp = 0.015f, color = color).apply { maxLines = 4 },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.004f) })
    }

    /** Linha com fundo de superfície. */
    private fun rowBox() = LinearLayout(activity).apply {
        // LinearLayout is horizontal by default, so the children that callers add sit side by side
        // and are vertically centred.
        gravity = Gravity.CENTER_VERTICAL
        background = com.zalvator.game.ui.HypeOrgStyle.surface(-435614966)
        setPadding(toPixels(0.012f), toPixels(0.005f), toPixels(0.012f), toPixels(0.005f))
    }

    /** Célula da tabela de organizações; as numéricas alinham à direita com algarismos tabulares. */
    private fun orgCell(row: LinearLayout, text: String, weight: Float,
                        numeric: Boolean = false, heading: Boolean = false) {
        // Each cell has zero width and a weight, so header and data rows line up as long as both
        // use the same weights. Text is cut to one line with an ellipsis, and the right padding
        // keeps neighbouring columns apart.
        row.addView(label(text, sp = if (heading) 0.016f else 0.019f,
            color = if (heading) DIM else WHITE, bold = heading).apply {
            gravity = (if (numeric) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            // The "tnum" font feature asks for tabular figures. Every digit then has the same
            // width, so right-aligned numbers stay in column from row to row.
            if (numeric) fontFeatureSettings = "tnum"
            setPadding(0, 0, toPixels(0.014f), 0)
        }, LinearLayout.LayoutParams(0, -1, weight))
    }

    // ===================================================== ponto de entrada

    @JvmStatic
    fun show(act: Activity, json: String) {
        // View work below is posted with runOnUiThread. The fields are set on the caller's thread,
        // and the views are built later on the UI thread.
        activity = act
        // Must be read before any render, because toPixels depends on it.
        screenHeight = act.resources.displayMetrics.heightPixels
        try {
            val o = JSONObject(json)
            // A "retireConfirm" payload only opens the deletion card on top of the current view.
            // It leaves lista and detalhe untouched and skips render, so the open detail keeps its
            // tab and scroll position. If its value is not an object, nothing happens at all.
            if (o.has("retireConfirm")) {
                val receipt = o.optJSONObject("retireConfirm") ?: return
                act.runOnUiThread { retirementCard427(receipt) }; return
            }
            // With "d" the payload is one organization, and the previous list snapshot is kept for
            // renderMissions and the nation picker. Without "d" the whole string becomes the new
            // list and the detail is cleared. A non-object "d" makes detalhe null, so the list
            // view shows the previous lista.
            if (o.has("d")) detalhe = o.optJSONObject("d") else { lista = json; detalhe = null }
        } catch (_: Throwable) {}
        act.runOnUiThread { render() }
    }

    /**
     * Closes any nation picker, removes the overlay and its card, and returns to the list view on
     * the first tab. It also tells the native side the radial menu is closed. lista is kept for
     * the next opening.
     */
    @JvmStatic fun close() { HypeNationPicker.closeTop(); detach(); detalhe = null; tabIndex = 0
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {} }

    /**
     * Removes the card first and then the overlay, and clears both fields. A second call finds
     * both null and does nothing.
     */
    private fun detach() {
        (confirm?.parent as? ViewGroup)?.removeView(confirm); confirm = null
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
    }

    // ========================================================================= RENDER

    private fun render() {
        // Detaches the old overlay before adding a new one with addContentView, so repeated
        // renders never stack overlays. Any open card or picker is dropped along with it.
        val act = activity ?: return
        detach()
        // The overlay is clickable, so it consumes touches that would otherwise reach the views
        // beneath it.
        val overlay = FrameLayout(act).apply { isClickable = true; setBackgroundColor(0xA6000000.toInt()) }
        root = overlay
        act.addContentView(overlay, FrameLayout.LayoutParams(-1, -1))
        // Mirrors the call in close: true while this overlay is attached.
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}

        val panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = com.zalvator.game.ui.HypeOrgStyle.surface(-234025202)
            setPadding(toPixels(0.026f), toPixels(0.022f), toPixels(0.026f), toPixels(0.020f))
        }
        // Panel width is 90% of screen width and height is 82% of screen height. A 2400x1080
        // screen gives 2160 by 885 (885.6 truncated).
        val larg = (act.resources.displayMetrics.widthPixels * 0.9f).toInt()
        overlay.addView(panel, FrameLayout.LayoutParams(larg, toPixels(0.82f), Gravity.CENTER))

        val d = detalhe
        panel.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(View(act).apply { setBackgroundColor(RED) },
                LinearLayout.LayoutParams(toPixels(0.004f), toPixels(0.030f)).apply { rightMargin = toPixels(0.012f) })
            // The list view shows a fixed title. The detail view shows the uppercased name and id,
            // for example "BALLAS  ·  #12".
            addView(label(if (d == null) "ORGANIZAÇÕES" else "${d.optString("n").uppercase(java.util.Locale.ROOT)}  ·  #${d.optInt("i")}", sp = 0.026f, bold = true),
                LinearLayout.LayoutParams(0, -2, 1f))
            // Voltar resets the tab and asks for the list again with /orgmenu. The view switches
            // only when that list payload comes back through show.
            if (d != null) addView(button("Voltar", false) { tabIndex = 0; cmd("/orgmenu") },
                LinearLayout.LayoutParams(-2, toPixels(0.046f)).apply { rightMargin = toPixels(0.010f) })
            // Fechar: ícone × no canto do cartão.
            addView(com.zalvator.game.ui.HypeGlyph.set(label("", sp = 0.02f), "close").apply {
                // The × glyph calls close, which resets the view, unlike Voltar, which only asks
                // for the list.
                gravity = Gravity.CENTER; background = com.zalvator.game.ui.HypeOrgStyle.surface(-13618386)
                isClickable = true; setOnClickListener { close() }
            }, LinearLayout.LayoutParams(toPixels(0.05f), toPixels(0.05f)))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(0.012f) })

        // Both views add their content below the header row built above.
        if (d == null) renderList(panel) else renderDetail(panel, d)
    }

    // ===================================================== visão LISTA (todas)

    private fun renderList(panel: LinearLayout) {
        // The list view stacks: create button, optional paging bar, then one scroll view holding
        // the table and the general settings.
        val act = activity ?: return
        // Creation is a chain of prompts: leader passport, then category, then either a nation or
        // a name. Nothing is sent until the last step, and a non-numeric passport or a blank name
        // ends the chain silently. Example: passport 57, "Polícia" (index 0 becomes kind 1), name
        // " PMERJ " sends "/orgcriar 57 1 PMERJ".
        panel.addView(button("+  Criar organização / família", accent = true) {
            HypeTextInput.openNumeric(act, "Passaporte do líder (ID da conta, online)", "", 10) { pid ->
                pid.toIntOrNull()?.let { lider ->
                    pick("Categoria", KINDS.drop(1)) { idx ->
                        val kind = idx + 1
                        // Kind 3 with "nationSystem" = 1 in the list snapshot sends a nation code
                        // as the third argument. The nations already in use also come from that
                        // snapshot.
                        if (kind == 3 && JSONObject(lista).optInt("nationSystem") == 1) {
                            // Com o sistema de nações, a criminosa nasce com a bandeira escolhida em vez de um nome.
                            HypeNationPicker.show(act, HypeNationPicker.occupied(JSONObject(lista))) { nation ->
                                cmd("/orgcriar $lider $kind ${nation.code}")
                            }
                        } else {
                            // The name is trimmed, and the whole trimmed text, spaces included,
                            // goes last in the command.
                            HypeTextInput.open(act, "Nome da organização", "", 30, false) { nome ->
                                nome.trim().takeIf { it.isNotEmpty() }?.let { cmd("/orgcriar $lider $kind $it") }
                            }
                        }
                    }
                }
            }
        }, LinearLayout.LayoutParams(-1, toPixels(0.058f)).apply { bottomMargin = toPixels(0.012f) })

        // Paging values come from the list snapshot and are clamped so that a bad payload still
        // renders: pages is at least 1, and page is 0-based within 0..pages-1.
        val info = try { JSONObject(lista) } catch (_: Throwable) { JSONObject() }
        val pages = info.optInt("pages", 1).coerceAtLeast(1)
        val page = info.optInt("page", 0).coerceIn(0, pages - 1)
        // The bar appears only when there is more than one page. /orgmenu takes 1-based numbers:
        // on 0-based page 2 (shown "3 / 5"), Anterior sends /orgmenu 2 and Próxima sends /orgmenu
        // 4.
        if (pages > 1) panel.addView(rowBox().apply {
            // A disabled button does not run its click listener, so Anterior does nothing on the
            // first page and Próxima does nothing on the last.
            addView(button("Anterior") { cmd("/orgmenu $page") }.apply { isEnabled = page > 0 }, LinearLayout.LayoutParams(0, toPixels(0.044f), 1f))
            addView(label("${page + 1} / $pages • ${info.optInt("total")} grupos", 0.016f, DIM).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, toPixels(0.044f), 1.3f))
            addView(button("Próxima") { cmd("/orgmenu ${page + 2}") }.apply { isEnabled = page + 1 < pages }, LinearLayout.LayoutParams(0, toPixels(0.044f), 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(0.008f) })
        // A lista e a configuração geral rolam juntas.
        val rolagem = ScrollView(act); val rolBody = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        rolagem.addView(rolBody)
        // Zero height with weight 1 makes the scroll view fill the rest of the panel below the
        // fixed rows.
        panel.addView(rolagem, LinearLayout.LayoutParams(-1, 0, 1f))

        // Cabeçalho da tabela.
        val columns = rowBox().apply { background = com.zalvator.game.ui.HypeOrgStyle.surface(-13618386) }
        // The header uses the same weights as the data rows (0.55, 2.7, 1.5, 2.0, 1.0) and a
        // fixed-width action column that matches the width of the Gerenciar button.
        orgCell(columns, "ID", 0.55f, numeric = true, heading = true)
        orgCell(columns, "ORGANIZAÇÃO", 2.7f, heading = true); orgCell(columns, "CATEGORIA", 1.5f, heading = true)
        orgCell(columns, "LÍDER", 2.0f, heading = true); orgCell(columns, "MEMBROS", 1.0f, numeric = true, heading = true)
        columns.addView(label("AÇÃO", 0.016f, DIM, true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(toPixels(0.14f), -1))
        rolBody.addView(columns, LinearLayout.LayoutParams(-1, toPixels(0.034f)))

        // arr skips entries of "o" that are not objects, and returns an empty list if lista cannot
        // be parsed.
        val arr = arr(lista, "o")
        if (arr.isEmpty()) rolBody.addView(label("Nenhuma organização cadastrada.", 0.017f, DIM),
            LinearLayout.LayoutParams(-1, toPixels(0.06f)))
        for (o in arr) {
            rolBody.addView(rowBox().apply {
                orgCell(this, "#${o.optInt("i")}", 0.55f, numeric = true)
                orgCell(this, o.optString("n"), 2.7f)
                // An unknown kind value shows an empty category instead of throwing.
                val ks = KINDS; val kk = o.optInt("k"); orgCell(this, if (kk in ks.indices) ks[kk] else "", 1.5f)
                // An empty leader name shows a dash.
                orgCell(this, o.optString("l").ifEmpty { "—" }, 2.0f)
                // Shown as current/maximum, for example "8/20", and right-aligned with tabular
                // digits.
                orgCell(this, "${o.optInt("c")}/${o.optInt("m")}", 1.0f, numeric = true)
                // Resets the tab so the newly opened organization starts on Dados, then asks for
                // its detail with /orgver.
                addView(button("Gerenciar", true) { tabIndex = 0; cmd("/orgver ${o.optInt("i")}") },
                    LinearLayout.LayoutParams(toPixels(0.14f), toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, toPixels(0.058f)).apply { topMargin = toPixels(0.004f) })
        }

        // General settings sit in the same scroll body, below the table.
        section(rolBody, "Configuração geral das orgs")
        renderSystem(rolBody)
    }

    // ========================================================== visão DETALHE (1 org)

    /** Abas visíveis conforme o tipo: família só Dados/Membros; Produção só na criminosa (k 3). */
    private fun tabsFor(d: JSONObject): List<String> = when (d.optInt("k")) {
        // Dados e Membros existem em QUALQUER organização.
        0 -> listOf("Dados", "Membros")
        // Kind 3 is the only kind with Produção, placed before Fardas. Every kind other than 0 and
        // 3 gets four tabs, for example police (k = 1) gets Dados, Membros, Locais and Fardas.
        3 -> listOf("Dados", "Membros", "Locais", "Produção", "Fardas")
        else -> listOf("Dados", "Membros", "Locais", "Fardas")
    }

    /**
     * The detail view is a tab bar plus a scroll body filled by the tab chosen with tabIndex.
     */
    private fun renderDetail(panel: LinearLayout, d: JSONObject) {
        val act = activity ?: return
        val tabs = tabsFor(d)
        // tabIndex indexes this kind's tab list, so it falls back to 0 when out of range. For
        // example, index 4 (Fardas of a criminal organization) applied to a family with two tabs
        // opens Dados.
        if (tabIndex >= tabs.size) tabIndex = 0
        val tabBar = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Tab buttons change only local state and rerender from the detalhe already held, with no
        // command sent.
        tabs.forEachIndexed { i, t ->
            tabBar.addView(button(t.uppercase(java.util.Locale.ROOT), tabIndex == i) { tabIndex = i; render() },
                LinearLayout.LayoutParams(0, toPixels(0.046f), 1f).apply { if (i < tabs.size - 1) rightMargin = toPixels(0.004f) })
        }
        panel.addView(tabBar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(0.006f) })

        val rolagem = ScrollView(act); val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        rolagem.addView(body); panel.addView(rolagem, LinearLayout.LayoutParams(-1, 0, 1f))

        // Every tab takes the organization id from "i" and uses it in its commands.
        when (tabs[tabIndex]) {
            "Dados" -> renderData(body, d, d.optInt("i"))
            "Membros" -> renderMembers(body, d, d.optInt("i"))
            "Locais" -> renderPlaces(body, d, d.optInt("i"))
            "Fardas" -> renderUniforms(body, d, d.optInt("i"))
            "Produção" -> renderProduction(body, d, d.optInt("i"))
        }
    }

    /** Linha de campo com rótulo + valor + botão de editar. */
    private fun field(body: LinearLayout, titulo: String, valor: String, botao: String, onClick: () -> Unit) {
        // Shared row for an editable value: title above the value, an empty value shown as a dash,
        // and a button on the right. The callback usually opens a prompt whose answer becomes a
        // command.
        val act = activity
        body.addView(rowBox().apply {
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(titulo, sp = 0.014f, color = DIM))
                addView(label(valor.ifEmpty { "—" }, sp = 0.019f, bold = true))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button(botao) { onClick() }, LinearLayout.LayoutParams(-2, toPixels(0.044f)))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
    }

    private fun renderData(body: LinearLayout, d: JSONObject, id: Int) {
        val act = activity ?: return
        section(body, "Dados")
        // Blank names are ignored and the trimmed name is sent. The motto is sent whatever it is,
        // trimmed, so an empty answer sends /orglema with only the id.
        field(body, "Nome", d.optString("n"), "Editar") { HypeTextInput.open(act, "Nome da organização", d.optString("n"), 30, false) { v -> if (v.isNotBlank()) cmd("/orgnome $id ${v.trim()}") } }
        field(body, "Lema", d.optString("mt"), "Editar") { HypeTextInput.open(act, "Lema", d.optString("mt"), 60, false) { v -> cmd("/orglema $id ${v.trim()}") } }
        // Shown as six uppercase hex digits of "c", for example 16711680 shows #FF0000. The prompt
        // starts with the same digits without '#', and a non-blank answer is sent trimmed.
        field(body, "Cor", "#%06X".format(d.optInt("c")), "Editar") {
            HypeTextInput.open(act, "Cor (RRGGBB)", "%06X".format(d.optInt("c")), 6, false) { v -> if (v.isNotBlank()) cmd("/orgcor $id ${v.trim()}") }
        }
        // Polícia, SAMU e Mecânica não mostram VIP nem renovação.
        val corp497 = d.optInt("k") == 1 || d.optInt("k") == 2 || d.optInt("k") == 4
        // The VIP row is built in every case but attached only when corp497 is false. The tier
        // equal to "v" is drawn as accent.
        val vipRow = rowBox().apply {
            addView(label("VIP (limite de membros)", 0.016f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
            for (v in 0..3) addView(button(VIPS[v], d.optInt("v") == v) { cmd("/orgvip $id $v") }, LinearLayout.LayoutParams(-2, toPixels(0.042f)).apply { leftMargin = toPixels(0.006f) })
        }
        if (!corp497) body.addView(vipRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        // "expires" is in seconds and is multiplied by 1000 for Date; zero or a missing value
        // shows "Sem prazo". The price prompt accepts only whole numbers from 0 to 10,000,000:
        // "500" sends /orgrenovacao id 500, while "-1" or "abc" sends nothing.
        if (!corp497) field(body, "Renovação a cada 30 dias",
            if (d.optLong("expires") > 0) java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR"))
                .format(java.util.Date(d.optLong("expires") * 1000)) else "Sem prazo",
            "Preço") {
            HypeTextInput.open(act, "Preço da renovação (cofre; 0 = grátis)",
                d.optInt("renewPrice").toString(), 8, false) { v ->
                v.trim().toIntOrNull()?.takeIf { it in 0..10_000_000 }?.let { cmd("/orgrenovacao $id $it") }
            }
        }
        val kind = d.optInt("k")
        val kRow = rowBox().apply {
            // A family (kind 0) gets only the label and no kind buttons, so a family's kind cannot
            // be changed here. Other organizations can switch among kinds 1 to 4, and the current
            // kind is accented.
            addView(label(if (kind == 0) "Família • vínculo independente" else "Tipo da organização",
                0.016f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
            if (kind != 0) for (k in 1..4)
                addView(button(KINDS[k], kind == k) { cmd("/orgtipo $id $k") },
                LinearLayout.LayoutParams(-2, toPixels(0.042f)).apply { leftMargin = toPixels(0.006f) })
        }
        body.addView(kRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        // Polícia: divisão policial.
        if (kind == 1) {
            val divisions = listOf("Militar", "Civil", "BOPE", "Choque", "PRF")
            // "division" is 1-based, so subtracting 1 indexes the list: 3 shows BOPE, and 0 or a
            // missing value shows "Não definida". The picker adds 1 back before sending.
            val current = d.optInt("division") - 1
            field(body, "Divisão policial",
                if (current in divisions.indices) divisions[current] else "Não definida",
                "Alterar") {
                pick("Divisão policial", divisions) { index ->
                    cmd("/orgdivisao $id ${index + 1}")
                }
            }
        }
        // Shown only when the payload has "plan". The prompt is prefilled with the next step of
        // the cycle 10 → 20 → 40 → 10, so plan 20 suggests 40. Any answer other than 10, 20 or 40
        // is dropped.
        if (d.has("plan")) field(body, "Plano de membros",
            "Até ${d.optInt("plan")} (${d.optInt("cnt")} membros hoje)", "Trocar") {
            val next = when (d.optInt("plan")) { 10 -> 20; 20 -> 40; else -> 10 }
            HypeTextInput.open(act, "Plano de membros (10, 20 ou 40)", next.toString(), 2, false) { v ->
                v.trim().toIntOrNull()?.takeIf { it in listOf(10, 20, 40) }
                    ?.let { cmd("/orgplano $id $it") }
            }
        }
        // XP must be a non-negative whole number. Nine digits is at most 999,999,999, which fits
        // in an Int.
        field(body, "Nível ${d.optInt("lv")}  ·  ${d.optInt("cnt")}/${d.optInt("max")} membros",
            "${d.optInt("xp")} XP", "Definir XP") {
            HypeTextInput.openNumeric(act, "XP total da organização", d.optInt("xp").toString(),
                9) { v ->
                v.toIntOrNull()?.takeIf { it >= 0 }?.let { cmd("/orgxp $id $it") }
            }
        }
        section(body, "Cargos")
        // Leader first, then the two sub-leaders. Each pair maps a RANKS index to the JSON key
        // that holds the current holder's name.
        for ((r, key) in listOf(3 to "ld", 1 to "s1", 2 to "s2")) {
            field(body, RANKS[r], d.optString(key), "Trocar") {
                pickMember(d, id, r)
            }
        }

        // Shown only when "canRetire" is 1. This button sends /orgapagar with only the id; the
        // deletion command that carries a token is sent from retirementCard427.
        if (d.optInt("canRetire") == 1) {
            section(body, "Zona de perigo")
            body.addView(button("Excluir família", accent = true) {
                cmd("/orgapagar $id")
            }, LinearLayout.LayoutParams(-1, toPixels(0.052f)).apply { topMargin = toPixels(0.004f) })
        }
    }

    /** Cartão de confirmação da exclusão; expira no prazo enviado pelo servidor. */
    private fun retirementCard427(snapshot: JSONObject) {
        val act = activity ?: return
        // The card is added onto the current overlay, so nothing is shown when the screen is
        // closed.
        val host = root ?: return
        fun dismiss(veil: FrameLayout) { (veil.parent as? ViewGroup)?.removeView(veil)
            if (confirm === veil) confirm = null }
        // The snapshot needs a positive id and token, and the open detail must be the same
        // organization with canRetire = 1. A confirmation for org 7 arriving while org 9 is open
        // is ignored.
        val id = snapshot.optInt("i"); val token = snapshot.optInt("token"); if (id <= 0 || token <= 0) return
        if (detalhe?.takeIf { it.optInt("i") == id && it.optInt("canRetire") == 1 } == null) return
        // Any open card or picker is removed first; confirm points at the new veil once it is
        // attached.
        confirm?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The deadline uses elapsedRealtime, which keeps counting regardless of wall-clock
        // changes. The seconds are clamped to 1..45 with a default of 45: 120 becomes 45 and 0
        // becomes 1.
        val deadline = SystemClock.elapsedRealtime() +
            snapshot.optLong("seconds", 45L).coerceIn(1L, 45L) * 1000L
        val veil = FrameLayout(act).apply { isClickable = true; setBackgroundColor(0xB8000000.toInt()) }
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = makeBackground(-234025202)
            setPadding(toPixels(0.024f), toPixels(0.022f), toPixels(0.024f), toPixels(0.022f))
            addView(label("Excluir família?", 0.026f, WHITE, true))
            note(this, snapshot.optString("n"), WHITE)
            val nationCode = snapshot.optString("nation").uppercase(java.util.Locale.ROOT)
            // Only a code of exactly two letters A to Z counts. Each letter is shifted from 'A' by
            // a fixed offset into a code point above the basic plane, Character.toChars gives its
            // UTF-16 chars, and the code is appended: "br" becomes two symbols followed by " BR".
            // Anything else, empty included, shows "Sem bandeira".
            val flag = if (nationCode.length == 2 && nationCode.all { it in 'A'..'Z' })
                nationCode.map { String(Character.toChars(it.code + 127462 - 'A'.code)) }
                    .joinToString("") + " " + nationCode else "Sem bandeira"
            note(this, "ID #$id  •  Bandeira: $flag")
            note(this, "Todos os membros sairão. Missões serão encerradas; cofre, baús e território serão liberados. O histórico ficará arquivado.")
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                // Cancel sends the token back with /orgapagarcancel and then removes the card.
                addView(button("Cancelar") { cmd("/orgapagarcancel $token"); dismiss(veil) },
                    LinearLayout.LayoutParams(0, -2, 1f))
                // The listener is set after creation so that the lambda can refer to delete itself
                // and disable it.
                val delete = button("Excluir família", true) {}
                delete.setOnClickListener {
                    // Before sending, the card must still be current: same overlay, still the
                    // active card, same organization open, and the deadline not passed. For
                    // example, after a rerender replaces root, the tap only closes the card and
                    // shows the expiry toast.
                    if (root !== host || confirm !== veil || detalhe?.optInt("i") != id ||
                        SystemClock.elapsedRealtime() > deadline) {
                        dismiss(veil)
                        Toast.makeText(act, "Confirmação expirada. Abra a família novamente.",
                            Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    // Disabled before the command is sent, so a repeated tap cannot send
                    // /orgapagar a second time.
                    delete.isEnabled = false
                    cmd("/orgapagar $id $token"); dismiss(veil)
                    Toast.makeText(act, "Solicitação enviada. Aguarde a confirmação da exclusão.",
                        Toast.LENGTH_LONG).show()
                }
                addView(delete, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = toPixels(0.008f) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.018f) })
        }
        veil.addView(card, FrameLayout.LayoutParams((act.resources.displayMetrics.widthPixels * 0.65f).toInt(), -2,
            Gravity.CENTER))
        host.addView(veil, FrameLayout.LayoutParams(-1, -1)); confirm = veil
        // Fires after the remaining time, at least 1 ms. If this veil is still the active card, it
        // sends the cancel with the token and closes it. A card that was already replaced or
        // dismissed is left alone.
        veil.postDelayed({ if (confirm === veil) { cmd("/orgapagarcancel $token"); dismiss(veil) } },
            (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
    }

    /** Escolhe o membro para um cargo. */
    private fun pickMember(d: JSONObject, id: Int, rank: Int) {
        // Members are passed to the commands by name, not by id.
        val mem = arr(d, "mem")
        val names = mem.map { it.optString("n") }
        // For leader, the list gets an extra last entry. Index names.size means passport entry,
        // which sends /orglider with a positive account id instead of /orgcargo.
        if (rank == 3) {
            val act = activity ?: return
            // O líder também pode ser escolhido pelo passaporte.
            pick("Líder: quem?", names + "Escolher pelo passaporte") { i ->
                if (i < names.size) cmd("/orgcargo $id 3 ${names[i]}")
                else HypeTextInput.openNumeric(act, "Passaporte do líder (ID da conta, online)", "", 10) { pid ->
                    pid.toIntOrNull()?.takeIf { it > 0 }?.let { cmd("/orglider $id $it") }
                }
            }
            return
        }
        // A sub-leader pick needs at least one member; with none, no picker opens.
        if (names.isEmpty()) return
        pick("${RANKS[rank]}: quem?", names) { i -> cmd("/orgcargo $id $rank ${names[i]}") }
    }

    private fun renderMembers(body: LinearLayout, d: JSONObject, id: Int) {
        val act = activity ?: return
        // The heading count and the rows both come from "mem", with non-object entries skipped.
        section(body, "Membros (${arr(d, "mem").size})")
        for (m in arr(d, "mem")) {
            val nome = m.optString("n"); val r = m.optInt("r")
            body.addView(rowBox().apply {
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(nome, sp = 0.019f, bold = true))
                    // The career text comes from HypeOrgCareer using kind, division and the
                    // member's grade "g". Families show none.
                    val career = if (d.optInt("k") == 0) "" else "${HypeOrgCareer.name(
                        d.optInt("k"), d.optInt("division"), m.optInt("g"))}  ·  "
                    // A rank out of range shows as Membro.
                    val cargo = if (r in RANKS.indices) RANKS[r] else "Membro"
                    // "o" = 1 adds "online" and turns the whole line green.
                    val presenca = if (m.optInt("o") == 1) "  ·  online" else ""
                    addView(label("$career$cargo$presenca", sp = 0.014f,
                        color = if (m.optInt("o") == 1) GREEN else DIM))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The picked index is the rank sent, so choosing Líder sends 3 followed by the
                // member's name.
                addView(button("Cargo") { pick("Cargo de $nome", RANKS.toList()) { i -> cmd("/orgcargo $id $i $nome") } },
                    LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                // Only organizations that are not families get Patente. The picked index into
                // HypeOrgCareer.grades is sent as the grade.
                if (d.optInt("k") != 0) addView(button("Patente") {
                    pick("Patente de $nome", HypeOrgCareer.grades(d.optInt("k"), d.optInt("division")).toList()) { grade ->
                        cmd("/orgpatente $id $grade $nome")
                    }
                }, LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                addView(button("Expulsar") { cmd("/orgexpulsar $id $nome") }, LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                addView(button("Blacklist") { cmd("/orgbl $id $nome") }, LinearLayout.LayoutParams(-2, toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        }

        section(body, "Adicionar (online, sem organização)")
        // "p" lists online players without an organization. Adding one sends their passport id,
        // not their name.
        val cand = arr(d, "p")
        if (cand.isEmpty()) body.addView(label("Ninguém online sem organização.", 0.016f, DIM))
        for (p in cand) {
            body.addView(rowBox().apply {
                addView(label("${p.optString("n")}  ·  passaporte #${p.optInt("i")}", sp = 0.019f, bold = true),
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("Adicionar", true) { cmd("/orgadd $id ${p.optInt("i")}") },
                    LinearLayout.LayoutParams(-2, toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        }

        section(body, "Blacklist")
        // The blacklist is an array of plain names, not objects, so it is read with optString
        // instead of arr. A missing or empty array shows "Vazia.".
        val bl = d.optJSONArray("bl")
        if (bl == null || bl.length() == 0) body.addView(label("Vazia.", 0.016f, DIM))
        else for (i in 0 until bl.length()) {
            val nome = bl.optString(i)
            body.addView(rowBox().apply {
                addView(label(nome, sp = 0.019f, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("Tirar da blacklist") { cmd("/orgblrem $id $nome") },
                    LinearLayout.LayoutParams(-2, toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        }
        body.addView(button("Blacklist por nome") {
            // Manual entry ignores blank names and sends the name trimmed.
            HypeTextInput.open(act, "Nome do jogador (Nome_Sobrenome)", "", 24, false) { v -> if (v.isNotBlank()) cmd("/orgbl $id ${v.trim()}") }
        }, LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.008f) })
    }

    // ============================================================== LOCAIS / BAÚS / PRODUÇÃO

    private fun place(x: Double, y: Double, z: Double, extra: String = "") =
        "%.1f, %.1f, %.1f".format(java.util.Locale.US, x, y, z) + extra

    /**
     * Lists the base interior, every point type with its slots, the chests, the police-only points
     * and the garages. Recording buttons save the admin's current position on the server side.
     */
    private fun renderPlaces(body: LinearLayout, d: JSONObject, id: Int) {
        val act = activity ?: return
        /** Ponto gravado [tipo, posição, x, y, z, interior] para o tipo e a posição dados. */
        fun pointAt(pts: JSONArray, k: Int, i: Int): JSONArray? {
            // Linear search for the point whose index 0 is the type and index 1 the slot; entries
            // that are not arrays are skipped. null means the slot is empty.
            for (n in 0 until pts.length()) {
                val p = pts.optJSONArray(n) ?: continue
                if (p.optInt(0) == k && p.optInt(1) == i) return p
            }
            return null
        }
        val k = d.optInt("k")
        note(body, "Fique no lugar exato e toque em Gravar aqui. Pontos dentro da base usam o mundo da própria organização.")
        section(body, "Interior da base")
        body.addView(rowBox().apply {
            addView(label("Laboratório : grava a saída da base lá dentro", 0.016f, WHITE, true),
                LinearLayout.LayoutParams(0, -2, 1f))
            // Both buttons close the overlay first and then send their command.
            addView(button("Usar laboratório", accent = true) { close(); cmd("/orginterior $id") },
                LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
            addView(button("Ir") { close(); cmd("/orglab $id") },
                LinearLayout.LayoutParams(-2, toPixels(0.044f)))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })

        // Parallel arrays indexed by type minus 1. ptk holds the title, ptl whether the type is
        // live (1) or "em breve", and ptm whether the type takes one point (1) or up to six. pts
        // holds the saved points.
        val ptk = d.optJSONArray("ptk") ?: JSONArray()
        val ptm = d.optJSONArray("ptm") ?: JSONArray()
        val ptl = d.optJSONArray("ptl") ?: JSONArray()
        val pts = d.optJSONArray("pts") ?: JSONArray()
        section(body, "Locais da base")
        // A fixed display order of type numbers. Types beyond ptk's length are skipped, and types
        // 5, 10, 11, 12 and 13 appear only for kind 3.
        for (tk in listOf(1, 2, 3, 4, 14, 6, 7, 8, 9, 5, 10, 11, 13, 12)) {
            if (tk - 1 >= ptk.length() || (k != 3 && tk in listOf(5, 10, 11, 12, 13))) continue
            val titulo = ptk.optString(tk - 1) + (if (ptl.optInt(tk - 1) == 1) "" else "  ·  em breve")
            // ptm = 0 allows slots 0..5, shown as #1..#6; ptm = 1 allows a single slot shown
            // without a number.
            val max = if (ptm.optInt(tk - 1) == 1) 1 else 6
            for (m in 0 until max) {
                val p = pointAt(pts, tk, m)
                body.addView(rowBox().apply {
                    addView(LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(if (max > 1) "$titulo  #${m + 1}" else titulo, 0.016f, DIM))
                        // A saved point shows x, y, z with one decimal using a US locale, then the
                        // interior, for example "1234.5, -56.0, 12.3  ·  int 0".
                        addView(label(p?.let { place(it.optDouble(2), it.optDouble(3), it.optDouble(4),
                            "  ·  int ${it.optInt(5)}") } ?: "Não gravado",
                            0.018f, if (p != null) WHITE else DIM, true))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Gravar aqui is accented while the slot is empty, and it sends the type and
                    // slot to record.
                    addView(button("Gravar aqui", p == null) { cmd("/orglocal $id $tk $m") },
                        LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                    if (p != null) {
                        addView(button("Ir") { close(); cmd("/orglocalir $id $tk $m") },
                            LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                        addView(button("Apagar") { cmd("/orglocalapagar $id $tk $m") },
                            LinearLayout.LayoutParams(-2, toPixels(0.044f)))
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
                // With slots 0 and 1 saved and slot 2 empty, the rows #1, #2 and #3 appear, and #3
                // offers Gravar aqui.
                if (p == null && max > 1) break   // mostra só até a primeira posição livre
            }
        }

        section(body, "Baús")
        val bau = d.optJSONArray("chestPoints") ?: JSONArray()
        // Police add chest type 2 and criminal organizations add type 3; every kind gets types 0
        // and 1. t also indexes the names array below.
        val baus = when (k) { 1 -> listOf(0, 1, 2); 3 -> listOf(0, 1, 3); else -> listOf(0, 1) }
        for (t in baus) {
            // The first object in chestPoints whose "type" matches gives the position; no match
            // shows "Não posicionado".
            val capt = (0 until bau.length()).mapNotNull { bau.optJSONObject(it) }.firstOrNull { it.optInt("type") == t }
            val nome = arrayOf("Baú do líder", "Baú dos membros", "Baú de apreensão", "Baú de farm")[t]
            field(body, nome, capt?.let {
                place(it.optDouble("x"), it.optDouble("y"), it.optDouble("z"), "  ·  mundo ${it.optInt("world")}")
            } ?: "Não posicionado", "Gravar aqui") { cmd("/orgbau $id $t") }
        }
        // Police-only points: uniform, duty and armory, each recorded where the admin stands by
        // its own command.
        if (k == 1) {
            field(body, "Ponto de farda (190)", "Onde a polícia veste a farda", "Gravar aqui") {
                cmd("/orguniformeponto $id")
            }
            val service = d.optJSONObject("dutyPt")
            field(body, "Bater ponto (entrar e sair de serviço)", service?.let {
                place(it.optDouble("x"), it.optDouble("y"), it.optDouble("z"), "  ·  mundo ${it.optInt("world")}")
            } ?: "Não posicionado", "Gravar aqui") { cmd("/orgservicoponto $id") }
            val armory = d.optJSONObject("armPt")
            field(body, "Arsenal (equipamento de serviço)", armory?.let {
                place(it.optDouble("x"), it.optDouble("y"), it.optDouble("z"),
                    "  ·  mundo ${it.optInt("world")}")
            } ?: "Não posicionado", "Gravar aqui") { cmd("/orgarsenalponto $id") }
        }

        section(body, "Garagens da organização")
        val gar = d.optJSONArray("gar") ?: JSONArray()
        // Entries of "gar" are arrays [id, name, owner org]. minhas are owned by this
        // organization; livres are all others, public or owned by another organization.
        val todas = (0 until gar.length()).mapNotNull { gar.optJSONArray(it) }
        val minhas = todas.filter { it.optInt(2) == id }
        if (minhas.isEmpty()) body.addView(label("Nenhuma garagem exclusiva. Membros usam as garagens públicas.", 0.016f, DIM))
        for (g in minhas) field(body, "Garagem #${g.optInt(0)}", g.optString(1), "Tornar pública") {
            // The last argument is 0 to unlink a garage and 1 to link it.
            cmd("/orggaragem $id ${g.optInt(0)} 0")
        }
        val livres = todas.filter { it.optInt(2) != id }
        if (livres.isNotEmpty()) body.addView(button("Vincular garagem existente") {
            // A garage owned by another organization shows that owner, for example "#4  Centro
            // (org 9)".
            pick("Garagem para ${d.optString("n")}", livres.map {
                "#${it.optInt(0)}  ${it.optString(1)}" +
                    if (it.optInt(2) > 0) "  (org ${it.optInt(2)})" else ""
            }) { index -> cmd("/orggaragem $id ${livres[index].optInt(0)} 1") }
        }, LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.008f) })
        note(body, "Nova garagem: crie pelo editor de garagens e vincule aqui.")
    }

    private fun renderProduction(body: LinearLayout, d: JSONObject, id: Int) {
        // "caps" is a bitmask: entry i is selected when bit i is set, so caps 5 (binary 101)
        // selects Armas and Lavagem de dinheiro.
        val caps = d.optInt("caps")
        section(body, "O que esta organização produz")
        if (d.optInt("capsReady") != 1) note(body,
            "A configuração da especialidade está indisponível no momento.", -932849)
        // The infix "and" binds tighter than "!=", so each test reads as (caps and mask) != 0.
        PRODUCOES.forEachIndexed { i, nome ->
            val on = caps and (1 shl i) != 0
            body.addView(rowBox().apply {
                addView(label(nome, 0.019f, WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(button(if (on) "Selecionada" else "Escolher", on) {
                    // Sends the 1-based production and 1 to select or 0 to deselect. Tapping an
                    // unselected Drogas (i = 4) sends /orgproducao id 5 1.
                    cmd("/orgproducao $id ${i + 1} ${if (!on) 1 else 0}")
                }, LinearLayout.LayoutParams(toPixels(0.20f), toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        }
        note(body, "Uma especialidade por organização. Escolher outra substitui a atual. " +
            "Bancadas, mesa, rotas e venda ficam na aba Locais.")

        section(body, "Kit do laboratório")
        val kits = listOf(
            "Automático (pela produção)",
            "Química (meth, LSD, ecstasy, heroína, lean)",
            "Cocaína", "Dinheiro (lavagem)", "Armas, munições e coletes", "Contrabando")
        // A kit outside the list shows the automatic kit. The picker index is sent unchanged, so 0
        // means automatic.
        val kit = d.optInt("kit")
        field(body, "Equipamentos montados dentro da base (um por vez)",
            if (kit in kits.indices) kits[kit] else kits[0], "Alterar") {
            pick("Kit do laboratório", kits) { index -> cmd("/orgkit $id $index") }
        }

        section(body, "Preço de venda das drogas")
        // Defaults to 100 when absent. The picker sends the chosen percentage, so the fifth entry
        // sends 100.
        val pct = d.optInt("pricePct", 100)
        field(body, "Quanto esta org recebe na rua e na mesa (padrão = 100%)",
            "$pct%", "Alterar") {
            val valores = listOf(50, 70, 80, 90, 100, 110, 120, 130, 150, 200)
            pick("Preço de venda de ${d.optString("n")}",
                valores.map { if (it == 100) "100% (padrão)" else "$it%" }) { index ->
                cmd("/orgpreco $id ${valores[index]}")
            }
        }
    }

    /**
     * Server-wide actions shown only in the list view. Most of them send a fixed command with no
     * arguments.
     */
    private fun renderSystem(body: LinearLayout) {
        /** Botão de largura total que só envia o comando. */
        fun action(t: String, c: String) {
            body.addView(button(t) { cmd(c) }, LinearLayout.LayoutParams(-1, toPixels(0.048f)).apply { topMargin = toPixels(0.006f) })
        }
        // Index 0 sends /orgrotaponto 0; index 2 sends 2, which is Munições.
        body.addView(button("Ponto de coleta das rotas aqui", accent = true) {
            // "Todas" vai como 0; as produções seguem a partir de 1.
            pick("Ponto de coleta para qual produção?", listOf("Todas") + PRODUCOES.toList()) { index ->
                cmd("/orgrotaponto $index")
            }
        }, LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.006f) })
        // Each action below sends exactly its fixed command string and changes nothing locally.
        action("Recarregar receitas das bancadas", "/orgreceitas")
        action("Recarregar receitas do craft", "/craftreceitas")
        action("Recarregar rotas e pontos de coleta", "/orgrotas")
        action("Recarregar preços da venda de drogas", "/orgprecos")
        action("Recarregar configuração da lavagem", "/orglavagem")
        action("Recarregar missões e contas vinculadas", "/orgmissoesrecarregar")
        // O painel de roubos é outra tela: fecha esta antes.
        body.addView(button("Pontos de roubo (24/7, ATM, pontos)", accent = true) {
            close(); cmd("/roubospainel")
        }, LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.006f) })
        // Missions come last in the list view's scroll body.
        renderMissions(body)
    }

    /** Missões semanais: lista, edição, liga/desliga, exclusão e criação. */
    private fun renderMissions(body: LinearLayout) {
        val act = activity ?: return
        section(body, "Missões semanais (zeram toda segunda)")
        // Mission data lives in the list snapshot, so this section reflects lista even when the
        // list view has just been reopened.
        val info = try { JSONObject(lista) } catch (_: Throwable) { JSONObject() }
        // Without "msReady" = 1, only the warning shows, and both the mission list and the create
        // button are skipped.
        if (info.optInt("msReady") != 1) {
            note(body, "Banco sem as tabelas de missões: aplique a migração.", -932849)
            return
        }
        val ms = info.optJSONArray("ms") ?: JSONArray()
        if (ms.length() == 0) body.addView(label("Nenhuma missão cadastrada.", 0.016f, DIM))
        for (i in 0 until ms.length()) {
            // Each mission is an array [id, type, title, target, XP, money, on]; entries that are
            // not arrays are skipped.
            val m = ms.optJSONArray(i) ?: continue
            val mid = m.optInt(0)
            val ligada = m.optInt(6) == 1
            body.addView(rowBox().apply {
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(m.optString(2), sp = 0.018f, color = if (ligada) WHITE else DIM, bold = true))
                    // An unknown type shows "?".
                    val tipo = MISSION_TYPES.getOrElse(m.optInt(1)) { "?" }
                    addView(label("$tipo: meta ${m.optInt(3)}  ·  ${m.optInt(4)} XP + R$ ${m.optInt(5)} no cofre",
                        sp = 0.014f, color = DIM))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("Editar") {
                    // A field picker followed by a prompt; the field keyword goes after the
                    // mission id in /orgmissao. The title needs at least 3 characters after
                    // trimming, the target must be positive, and XP and money must be zero or
                    // more.
                    pick(m.optString(2), listOf("Título", "Meta", "XP", "Dinheiro no cofre", "Tipo")) { f ->
                        when (f) {
                            0 -> HypeTextInput.open(act, "Título da missão", m.optString(2), 47, false) { v ->
                                if (v.trim().length >= 3) cmd("/orgmissao $mid titulo ${v.trim()}")
                            }
                            1 -> HypeTextInput.openNumeric(act,
                                "Meta (${MISSION_TYPES.getOrElse(m.optInt(1)) { "" }})",
                                m.optInt(3).toString(), 9) { v ->
                                v.toIntOrNull()?.takeIf { it > 0 }
                                    ?.let { cmd("/orgmissao $mid meta $it") }
                            }
                            2 -> HypeTextInput.openNumeric(act, "XP da recompensa",
                                m.optInt(4).toString(), 7) { v ->
                                v.toIntOrNull()?.takeIf { it >= 0 }
                                    ?.let { cmd("/orgmissao $mid xp $it") }
                            }
                            3 -> HypeTextInput.openNumeric(act, "Dinheiro no cofre da org",
                                m.optInt(5).toString(), 9) { v ->
                                v.toIntOrNull()?.takeIf { it >= 0 }
                                    ?.let { cmd("/orgmissao $mid dinheiro $it") }
                            }
                            else -> pick("Tipo da missão", MISSION_TYPES.drop(1)) { t ->
                                cmd("/orgmissao $mid tipo ${t + 1}")
                            }
                        }
                    }
                }, LinearLayout.LayoutParams(-2, toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                // Sends the opposite state, so a mission that is on sends "ligada 0".
                addView(button(if (ligada) "Ligada" else "Desligada", accent = ligada) {
                    cmd("/orgmissao $mid ligada ${if (!ligada) 1 else 0}")
                }, LinearLayout.LayoutParams(toPixels(0.12f), toPixels(0.044f)).apply { rightMargin = toPixels(0.006f) })
                addView(button("Apagar") {
                    // Deleting needs the word "apagar" typed into askConfirm, in any letter case.
                    askConfirm("Apagar missão?", "${m.optString(2)}. Digite apagar para continuar.", "apagar") {
                        cmd("/orgmissaoapagar $mid")
                    }
                }, LinearLayout.LayoutParams(-2, toPixels(0.044f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        }
        // Offered only while fewer than 12 missions exist. The chain asks type, title, target, XP
        // and money. A short title or a target of zero or less stops it, while unreadable XP or
        // money becomes 0. Picking the first type, title "Vendas", target 5000, XP 200 and money
        // 2000 sends "/orgmissaonova 1 5000 200 2000 Vendas".
        if (ms.length() < 12) body.addView(button("+  Nova missão (nasce desligada)", accent = true) {
            pick("Tipo da nova missão", MISSION_TYPES.drop(1)) { t ->
                HypeTextInput.open(act, "Título da missão", "", 47, false) { titulo ->
                    if (titulo.trim().length < 3) return@open
                    // t + 1 because blank index 0 of MISSION_TYPES was dropped from the picker.
                    HypeTextInput.openNumeric(act, "Meta (${MISSION_TYPES[t + 1]})", "", 9) { meta ->
                        val target = meta.toIntOrNull() ?: 0
                        if (target <= 0) return@openNumeric
                        HypeTextInput.openNumeric(act, "XP da recompensa", "200", 7) { xp ->
                            HypeTextInput.openNumeric(act, "Dinheiro no cofre da org", "2000",
                                9) { din ->
                                cmd("/orgmissaonova ${t + 1} $target ${xp.toIntOrNull() ?: 0} " +
                                    "${din.toIntOrNull() ?: 0} ${titulo.trim()}")
                            }
                        }
                    }
                }
            }
        }, LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.008f) })
    }

    // ================================================================= FARDAS

    private fun renderUniforms(body: LinearLayout, d: JSONObject, id: Int) {
        val act = activity ?: return
        // Organizations that are not police see this warning but still get the full uniform
        // interface below.
        if (d.optInt("k") != 1) body.addView(label("O ponto do 190 é exclusivo da Polícia. " +
            "Famílias, SAMU e organizações criminosas mantêm seus vínculos separados.", 0.015f, -932849).apply { maxLines = 3 },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
        section(body, "Fardas cadastradas")
        val un = arr(d, "un")
        if (un.isEmpty()) body.addView(label("Nenhuma farda ainda.", 0.016f, DIM))
        for (u in un) body.addView(rowBox().apply {
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(u.optString("n"), 0.019f, bold = true))
                val s = u.optInt("s")
                // A skin above 0 shows its id; 0 means the outfit of whoever registered it. A rank
                // out of range shows Membro.
                addView(label("${if (s > 0) "skin $s" else "roupa (8 peças)"}  ·  a partir de ${
                    RANKS[u.optInt("r").let { if (it in RANKS.indices) it else 0 }]}", 0.014f, DIM))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("Apagar") { cmd("/orgfardadel $id ${u.optInt("i")}") },
                LinearLayout.LayoutParams(-2, toPixels(0.044f)))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })

        // Fardas prontas (901-906).
        section(body, "Vestir farda pronta (para cadastrar com Skin 0)")
        // No button is ever selected here. Tapping one sends /vestirfarda with that ready
        // uniform's id.
        grid(body, FARDAS.map { "${it.second} (${it.first})" }, 3, { false }) { i ->
            cmd("/vestirfarda ${FARDAS[i].first}")
        }

        // Formulário de nova farda (skin 0 = roupa atual de quem cadastra).
        section(body, "Nova farda")
        field(body, "Nome", fardaNome, "Editar") {
            // Edits change only the local drafts and rerender so the form shows them. Nothing is
            // sent until Cadastrar.
            HypeTextInput.open(act, "Nome da farda", fardaNome, 30, false) { v -> fardaNome = v.trim(); render() }
        }
        field(body, "Skin (0 = usa a roupa que VOCÊ está vestindo agora)",
            if (fardaSkin == 0) "0 · roupa atual" else fardaSkin.toString(), "Digitar") {
            // A non-numeric answer resets the skin to 0.
            HypeTextInput.openNumeric(act, "ID da skin (0 = roupa atual)", fardaSkin.toString(), 5) { v ->
                fardaSkin = v.toIntOrNull() ?: 0; render()
            }
        }
        // ids and labels line up: index 0 is the current outfit, then SKINS in order, so grid
        // index i maps to ids[i].
        val ids = listOf(0) + SKINS.map { it.first }
        val labels = listOf("Roupa atual") + SKINS.map { "${it.second} (${it.first})" }
        // The highlighted button is the one whose id equals fardaSkin, so a typed id that is not
        // in the list highlights none.
        grid(body, labels, 4, { i -> fardaSkin == ids[i] }) { i -> fardaSkin = ids[i]; render() }

        // Cargo mínimo da nova farda.
        val rRow = rowBox().apply {
            addView(label("Cargo mínimo", 0.016f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
            for (r in 0..3)
                addView(button(RANKS[r], fardaRank == r) { fardaRank = r; render() },
                    LinearLayout.LayoutParams(-2, toPixels(0.042f)).apply { leftMargin = toPixels(0.006f) })
        }
        body.addView(rRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })

        body.addView(button("Cadastrar farda", accent = true) {
            // Needs a non-blank name. It sends skin, rank and name, then clears only the name,
            // keeping skin and rank for the next uniform.
            if (fardaNome.isNotBlank()) {
                cmd("/orgfarda $id $fardaSkin $fardaRank $fardaNome")
                fardaNome = ""
            }
        }, LinearLayout.LayoutParams(-1, toPixels(0.052f)).apply { topMargin = toPixels(0.010f) })
    }

    // ---- util

    private fun grid(body: LinearLayout, itens: List<String>, perRow: Int, selected: (Int) -> Boolean, onClick: (Int) -> Unit) {
        // Lays items into rows of perRow equal-weight buttons. A new row starts at every multiple
        // of perRow, so index 0 always creates the row before row!! is used.
        val act = activity
        var row: LinearLayout? = null
        itens.forEachIndexed { i, t ->
            if (i % perRow == 0) {
                row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.006f) })
            }
            row!!.addView(button(t, selected(i)) { onClick(i) }.apply { maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, toPixels(0.042f), 1f).apply { if (i % perRow != perRow - 1) rightMargin = toPixels(0.006f) })
        }
        // The last partial row is padded with empty views so its buttons keep the width of a full
        // row. Seven items in rows of 3 leave 1 in the last row and add 2 spacers; the last column
        // gets no right margin.
        val falta = itens.size % perRow
        if (falta != 0) for (k in falta until perRow) row!!.addView(View(act), LinearLayout.LayoutParams(0, toPixels(0.042f), 1f).apply { if (k != perRow - 1) rightMargin = toPixels(0.006f) })
    }

    /** Seletor: um cartão com os itens (escolher membro, categoria…), um toque escolhe. */
    private fun pick(titulo: String, itens: List<String>, onPick: (Int) -> Unit) {
        // Replaces any open card with a dim veil on root holding a scrollable list of buttons.
        // Tapping the veil, Cancelar or an item removes it. An item clears confirm before calling
        // onPick with its index, so onPick can open another pick or prompt.
        val act = activity ?: return
        val host = root ?: return
        confirm?.let { (it.parent as? ViewGroup)?.removeView(it) }
        lateinit var veil: FrameLayout
        veil = FrameLayout(act).apply {
            isClickable = true; setBackgroundColor(0x99000000.toInt())
            setOnClickListener { (parent as? ViewGroup)?.removeView(this); confirm = null }
        }
        val card = LinearLayout(act).apply {
            // The card is clickable, so taps on it are consumed and do not reach the veil's
            // dismiss listener.
            orientation = LinearLayout.VERTICAL; isClickable = true
            background = makeBackground(-233761774)
            setPadding(toPixels(0.022f), toPixels(0.020f), toPixels(0.022f), toPixels(0.018f))
            addView(label(titulo.uppercase(java.util.Locale.ROOT), 0.022f, WHITE, true),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(0.010f) })

            val scroll = ScrollView(act).apply { addView(LinearLayout(act).apply { orientation = LinearLayout.VERTICAL
                for ((i, t) in itens.withIndex()) addView(button(t) { (veil.parent as? ViewGroup)?.removeView(veil); confirm = null; onPick(i) },
                    LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.005f) })
            }) }
            addView(scroll, LinearLayout.LayoutParams(-1, -2, 1f))
            addView(button("Cancelar") { (veil.parent as? ViewGroup)?.removeView(veil); confirm = null },
                LinearLayout.LayoutParams(-1, toPixels(0.05f)).apply { topMargin = toPixels(0.010f) })
        }
        // Margens fixas em cima e embaixo para a lista longa não encostar nas bordas.
        veil.addView(card, FrameLayout.LayoutParams(toPixels(0.55f), -2,
            Gravity.CENTER).apply { topMargin = toPixels(0.040f); bottomMargin = toPixels(0.040f) })
        host.addView(veil, FrameLayout.LayoutParams(-1, -1))
        confirm = veil
    }

    /** Confirmação digitada para ação destrutiva. */
    private fun askConfirm(titulo: String, texto: String, palavra: String, onOk: () -> Unit) {
        // Confirmar runs onOk only when the trimmed input equals palavra ignoring case, so "
        // APAGAR " passes; any other text leaves the card open. Unlike pick, it does not remove a
        // card that is already open.
        val act = activity ?: return
        val host = root ?: return
        lateinit var veil: FrameLayout
        // The veil has no click listener, so only the two buttons close this card.
        veil = FrameLayout(act).apply {
            isClickable = true; setBackgroundColor(0x99000000.toInt())
        }
        lateinit var input: HypeEditText
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = makeBackground(-233761774)
            setPadding(toPixels(0.026f), toPixels(0.022f), toPixels(0.026f), toPixels(0.020f))
            addView(label(titulo.uppercase(java.util.Locale.ROOT), 0.024f, WHITE, true))
            addView(label(texto, sp = 0.016f, color = DIM).apply { maxLines = 3 },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.008f) })
            input = HypeEditText(act).apply {
                hint = palavra; setHintTextColor(0x66FFFFFF); setTextColor(WHITE)
                typeface = com.zalvator.game.ui.HypeOrgStyle.face(context)
                // Single-line plain text with suggestions turned off, so the word is checked
                // exactly as typed.
                setSingleLine(true); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, toPixels(0.020f).toFloat())
                background = makeBackground(0x18000000, 0.004f).apply { setStroke(toPixels(0.0012f), 0x66FFFFFF) }
                setPadding(toPixels(0.012f), toPixels(0.010f), toPixels(0.012f), toPixels(0.010f))
            }
            addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.014f); bottomMargin = toPixels(0.014f) })
            val rowB = LinearLayout(act)
            rowB.addView(button("Cancelar") { (veil.parent as? ViewGroup)?.removeView(veil); confirm = null },
                LinearLayout.LayoutParams(0, toPixels(0.05f), 1f).apply { rightMargin = toPixels(0.008f) })
            rowB.addView(button("Confirmar", accent = true) {
                if (input.text.toString().trim().equals(palavra, true)) {
                    (veil.parent as? ViewGroup)?.removeView(veil); confirm = null; onOk()
                }
            }, LinearLayout.LayoutParams(0, toPixels(0.05f), 1f))
            addView(rowB)
        }
        veil.addView(card, FrameLayout.LayoutParams(toPixels(0.60f), -2, Gravity.CENTER))
        host.addView(veil, FrameLayout.LayoutParams(-1, -1))
        confirm = veil
        // Focus goes to the input so typing can start at once.
        input.requestFocus()
    }

    /** Objetos do array `chave`; entradas que não são objetos são ignoradas. */
    private fun arr(json: String, chave: String): List<JSONObject> = try { arr(JSONObject(json), chave) } catch (_: Throwable) { emptyList() }
    /**
     * Returns the objects under chave. A missing key or a non-array gives an empty list, and
     * elements that are not objects are skipped. The String overload also returns empty when the
     * JSON cannot be parsed.
     */
    private fun arr(o: JSONObject, chave: String): List<JSONObject> =
        o.optJSONArray(chave)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
}
