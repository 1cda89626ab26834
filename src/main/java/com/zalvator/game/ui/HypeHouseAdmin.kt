/*
 * Shows a full-screen admin overlay for configuring houses, built from native Android views on top
 * of the current activity. It has two views: a list of every house and an editor for one house. A
 * JSON payload passed to show picks the view: a payload with "d" opens the editor, and any other
 * payload replaces the stored list. Every button only sends a chat command through BigMapBridge
 * and never changes local state. The view therefore changes only when a later show call arrives
 * with new data. render always rebuilds the whole overlay from the stored state.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Admin: CONFIGURAÇÃO DE CASAS. Monta tudo nativo (FrameLayout+LinearLayout) e entrega via
 * addContentView(..., MATCH_PARENT).
 *
 * Duas vistas na mesma moldura:
 *  1) LISTA: resumo de todas as casas + botão CRIAR.
 *  2) EDITOR da casa: renomear, preço, trancar, definir entrada/garagem, ir até a casa, interior e
 *     tipo de garagem (por índice), baú, inquilinos (expulsar), dono (definir/expulsar) e apagar.
 */
object HypeHouseAdmin {

    private const val GREEN = -11751600
    private const val RED   = -3588803
    private const val WHITE = -855052
    private const val DIM   = -5393480

    /**
     * Set by show and read by every builder; the builders return early or fail while this is still
     * null.
     */
    private var activity: Activity? = null
    /**
     * A non-null value means the overlay is attached, which is what isShowing reports.
     */
    private var root: FrameLayout? = null
    /**
     * Base for every size in the UI, including widths; the default applies only until show reads
     * the real display height.
     */
    private var screenHeight: Int = 1080
    private var detalhe: JSONObject? = null   // null = vista lista; senão vista editor ("d" do payload)
    /**
     * The last list payload, kept while the editor is open so an editor payload does not erase it.
     */
    private var lista: String = """{"h":[]}"""

    @JvmStatic fun isShowing(): Boolean = root != null

    /**
     * Converts a fraction of screen height to whole pixels, truncating and clamping to at least 1.
     * At a height of 720, a 0.0012 stroke gives 0.864, which truncates to 0 and is raised to 1.
     */
    private fun toPixels(fraction: Float): Int = (fraction * screenHeight).toInt().coerceAtLeast(1)

    private fun background(color: Int, r: Float = 0.010f) = GradientDrawable().apply {
        setColor(color); cornerRadius = toPixels(r).toFloat()
    }

    /**
     * Any Throwable from the bridge is swallowed, so a failed send leaves the UI unchanged and
     * shows no error.
     */
    private fun cmd(c: String) { try { BigMapBridge.nativeSendChatCommand(c) } catch (_: Throwable) {} }

    private fun label(text: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(activity!!).apply {
            this.text = text; setTextColor(color); gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(size).toFloat())
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Primary buttons get a solid red fill; the others get a translucent fill with a thin light
     * outline.
     */
    private fun button(text: String, primary: Boolean = false, action: () -> Unit) =
        label(text, 0.017f, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (primary) background(RED, 0.004f)
                         else background(0x18000000, 0.004f).apply {
                             setStroke(toPixels(0.0012f), 0x66_FF_FF_FF)
                         }
            isClickable = true; isFocusable = true
            setPadding(toPixels(0.014f), toPixels(0.011f), toPixels(0.014f), toPixels(0.011f))
            setOnClickListener { action() }
        }

    @JvmStatic
    fun show(act: Activity, json: String) {
        // Se HypeHouseDraft1210 tratar a chamada, o desenho abaixo não acontece.
        if (HypeHouseDraft1210.show(act, json)) return
        // Activity and height are stored before parsing so render measures against the current
        // display.
        activity = act
        screenHeight = act.resources.displayMetrics.heightPixels
        // Com "d" abre o editor dessa casa; senão o JSON é a lista.
        try {
            val o = JSONObject(json)
            when {
                // If "d" is present but is not an object, optJSONObject yields null and the list
                // view shows the previously stored list.
                o.has("d") -> { detalhe = o.optJSONObject("d") }
                else -> { lista = json; detalhe = null }
            }
        } catch (_: Throwable) {}
        // Parse errors are ignored, so a malformed payload simply re-renders whatever state was
        // already stored.
        act.runOnUiThread { render() }
    }

    @JvmStatic
    fun close() {
        // Clearing detalhe here means the state left after closing is always the list view.
        detach()
        detalhe = null
        // Called after the view is removed, so the bridge is told the overlay closed even if
        // detach had nothing to remove.
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
    }

    private fun detach() {
        // Safe to call repeatedly; it is a no-op when nothing is attached.
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
    }

    // -------------------------------------------------------------------------------------
    //  Render
    // -------------------------------------------------------------------------------------
    private fun render() {
        val act = activity ?: return
        // Removing the old overlay first keeps repeated show calls from stacking frames on the
        // activity.
        detach()

        val fr = FrameLayout(act)
        // A clickable full-screen frame consumes touches so they do not reach the views beneath
        // the dim backdrop.
        fr.isClickable = true
        fr.setBackgroundColor(0xA6_00_00_00.toInt())
        root = fr
        act.addContentView(fr, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}

        val panel = LinearLayout(act)
        panel.orientation = LinearLayout.VERTICAL
        panel.background = background(0xF4_1C_20_22.toInt(), 0.008f).apply {
            setStroke(toPixels(0.0015f), 0x66_FF_FF_FF)
        }
        panel.setPadding(toPixels(0.026f), toPixels(0.022f), toPixels(0.026f), toPixels(0.020f))
        // Both panel dimensions come from screen height; at 1080 px the panel is 691 × 907 px,
        // centred.
        fr.addView(panel, FrameLayout.LayoutParams(toPixels(0.64f), toPixels(0.84f), Gravity.CENTER))

        // Faixa-título (muda entre LISTA e EDITOR) + ✕.
        val title = LinearLayout(act); title.gravity = Gravity.CENTER_VERTICAL
        val bar = View(act); bar.setBackgroundColor(RED)
        title.addView(bar, LinearLayout.LayoutParams(toPixels(0.004f), toPixels(0.03f)).apply { rightMargin = toPixels(0.012f) })
        // Captured once so the title text and the view choice below read the same state.
        val d = detalhe
        title.addView(label(if (d == null) "CONFIGURAR CASAS" else "CASA #${d.optInt("i")}", 0.026f, WHITE, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val closeBtn = HypeGlyph.set(label("", 0.020f), "close")
        closeBtn.gravity = Gravity.CENTER
        closeBtn.background = background(0xFF_42_49_4B.toInt(), 0.004f)
        closeBtn.isClickable = true
        closeBtn.setOnClickListener { close() }
        title.addView(closeBtn, LinearLayout.LayoutParams(toPixels(0.05f), toPixels(0.05f)))
        panel.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = toPixels(0.016f)
        })

        // Exactly one body builder runs, below the shared title bar.
        if (detalhe == null) renderList(panel) else renderEditor(panel)
    }

    // ── vista LISTA ──
    private fun renderList(panel: LinearLayout) {
        val act = activity ?: return
        // botão criar (casa na posição do jogador)
        panel.addView(button("+  Criar casa na minha posição", true) {
            // A price that is not an integer, or does not fit an Int, falls back to 50000 instead
            // of cancelling the creation.
            HypeTextInput.openNumeric(act, "Preço da casa", "50000", 9) { v ->
                cmd("/casacriar ${v.toIntOrNull() ?: 50000}")
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.058f)).apply {
            bottomMargin = toPixels(0.014f)
        })

        val scroll = ScrollView(act); val col = LinearLayout(act); col.orientation = LinearLayout.VERTICAL
        scroll.addView(col)
        // Zero height with weight 1 makes the scroll take all panel height left under the create
        // button.
        panel.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val homes = parseLista()
        if (homes.isEmpty()) col.addView(label("Nenhuma casa ainda. Ande até o local e toque em Criar.", 0.017f, DIM),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.06f)))

        for (h in homes) {
            // Keys read per house: i id, n name, o owner, p price, t tenant count, g garage flag,
            // l locked flag.
            val id = h.optInt("i"); val o = h.optString("o")
            val row = LinearLayout(act); row.gravity = Gravity.CENTER_VERTICAL
            row.background = background(0x14_00_00_00, 0.004f).apply { setStroke(toPixels(0.0012f), 0x44_FF_FF_FF) }
            row.setPadding(toPixels(0.014f), toPixels(0.010f), toPixels(0.014f), toPixels(0.010f))

            val info = LinearLayout(act); info.orientation = LinearLayout.VERTICAL
            info.addView(label("#$id  ${h.optString("n").ifEmpty { "Casa" }}", 0.019f, WHITE, true))
            // An empty owner means the house is for sale; for example, o empty, p 50000, t 2, l 1
            // gives "à venda — R$ 50000  ·  2 inquilino(s)  ·  trancada" in green.
            val st = if (o.isEmpty()) "à venda — R$ ${h.optInt("p")}" else "dono: $o"
            val extra = StringBuilder(st)
            if (h.optInt("t") > 0) extra.append("  ·  ${h.optInt("t")} inquilino(s)")
            if (h.optInt("g") == 1) extra.append("  ·  garagem")
            if (h.optInt("l") == 1) extra.append("  ·  trancada")
            info.addView(label(extra.toString(), 0.014f, if (o.isEmpty()) GREEN else DIM))
            row.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Only requests the house; the editor opens when a payload with "d" comes back through
            // show.
            row.addView(button("Editar") { cmd("/casaver $id") },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toPixels(0.046f)))
            col.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPixels(0.008f)
            })
        }
    }

    // ── vista EDITOR da casa ──
    private fun renderEditor(panel: LinearLayout) {
        val act = activity ?: return
        val d = detalhe ?: return
        // The lock state decides both the button label and the value sent, so a tap always asks
        // for the opposite state.
        val id = d.optInt("i"); val o = d.optString("o"); val trancada = d.optInt("l") == 1

        val scroll = ScrollView(act); val col = LinearLayout(act); col.orientation = LinearLayout.VERTICAL
        scroll.addView(col)
        panel.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        col.addView(label("${d.optString("n").ifEmpty { "Casa" }}  ·  R$ ${d.optInt("p")}", 0.020f, WHITE, true),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.05f)))
        col.addView(label(if (o.isEmpty()) "Sem dono (à venda pelo estado)" else "Dono: $o", 0.016f,
            if (o.isEmpty()) GREEN else WHITE),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.04f)))
        // Linha financeira — só aparece se houver dívida/aluguel/revenda.
        if (d.optInt("debt") > 0 || d.optInt("rent") > 0 || d.optInt("sale") > 0) {
            col.addView(label("dívida R$ ${d.optInt("debt")}  ·  aluguel R$ ${d.optInt("rent")}  ·  revenda R$ ${d.optInt("sale")}",
                0.014f, DIM), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.035f)))
        }

        // Local helpers add a section header and give each action row the same height and spacing.
        fun secao(t: String) {
            col.addView(label(t, 0.014f, DIM, true),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.042f)).apply { topMargin = toPixels(0.010f) })
        }
        fun rowLp() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.052f)).apply {
            topMargin = toPixels(0.008f)
        }

        secao("IDENTIFICAÇÃO")
        col.addView(HypeGlyph.side(button("Renomear") {
            // The input is trimmed, and a blank result sends nothing; the name goes unquoted at
            // the end of the command.
            HypeTextInput.open(act, "Nome da casa", d.optString("n"), 31, false) { v ->
                if (v.trim().isNotEmpty()) cmd("/casanome $id ${v.trim()}")
            }
        }, "edit"), rowLp())
        col.addView(HypeGlyph.side(button("Mudar preço  (R$ ${d.optInt("p")})") {
            // Unlike creation, a non-integer price here sends no command at all.
            HypeTextInput.openNumeric(act, "Preço da casa", d.optInt("p").toString(), 9) { v ->
                v.toIntOrNull()?.let { cmd("/casapreco $id $it") }
            }
        }, "money"), rowLp())
        col.addView(HypeGlyph.side(button(if (trancada) "Destrancar" else "Trancar") { cmd("/casatrancar $id ${if (trancada) 0 else 1}") }, "door"), rowLp())

        // Pontos gravados na posição atual do jogador.
        secao("PONTOS  (posicione-se e toque)")
        col.addView(HypeGlyph.side(button("Definir ENTRADA da casa aqui") { cmd("/casaentrada $id") }, "pin"), rowLp())
        // The ge and gv flags only add a check mark; the command is sent whether or not the point
        // is already set.
        col.addView(HypeGlyph.side(button("Definir ENTRADA da garagem aqui${if (d.optInt("ge") == 1) "  ✓" else ""}") { cmd("/casagarentrada $id") }, "car"), rowLp())
        col.addView(HypeGlyph.side(button("Definir SAÍDA do veículo aqui${if (d.optInt("gv") == 1) "  ✓" else ""}") { cmd("/casagarveiculo $id") }, "car"), rowLp())
        // The overlay closes right after sending so the player is not left behind the panel.
        col.addView(HypeGlyph.side(button("Ir até a casa") { cmd("/casair $id"); close() }, "map"), rowLp())

        secao("INTERIOR E GARAGEM")
        col.addView(HypeGlyph.side(button("Interior  (idx ${d.optInt("int")})") {
            HypeTextInput.openNumeric(act, "Índice do interior (veja /interiores)", d.optInt("int").toString(), 3) { v ->
                v.toIntOrNull()?.let { cmd("/casaint $id $it") }
            }
        }, "home"), rowLp())
        col.addView(HypeGlyph.side(button("Tipo de garagem  (idx ${d.optInt("gar")})") {
            HypeTextInput.openNumeric(act, "Índice da garagem (veja /garagens)", d.optInt("gar").toString(), 3) { v ->
                v.toIntOrNull()?.let { cmd("/casagar $id $it") }
            }
        }, "car"), rowLp())

        // Esvaziar o baú da casa (/casabau <id> limpar), mostrando quantos itens tem.
        secao("BAÚ")
        // The capacity of 20 in the label is fixed text; only the count comes from the payload.
        val bauCount = d.optInt("bau")
        col.addView(HypeGlyph.side(button("Esvaziar baú  ($bauCount de 20 ocupados)") {
            // With an empty chest the tap does nothing.
            if (bauCount > 0) cmd("/casabau $id limpar")
        }, "box"), rowLp())

        secao("MORADORES")
        col.addView(HypeGlyph.side(button("Definir dono pelo nome") {
            HypeTextInput.open(act, "Nome do novo dono", o, 24, false) { v ->
                if (v.trim().isNotEmpty()) cmd("/casadono $id ${v.trim()}")
            }
        }, "person"), rowLp())
        // Shown only when an owner exists, and styled as a primary red action.
        if (o.isNotEmpty()) col.addView(HypeGlyph.side(button("Expulsar o dono (volta à venda)", true) { cmd("/casaexpulsardono $id") }, "close"), rowLp())
        // A missing or empty "tn" array falls through to the "no tenants" label.
        val tn = d.optJSONArray("tn")
        if (tn != null && tn.length() > 0) {
            for (i in 0 until tn.length()) {
                val inq = tn.optString(i)
                val rowT = LinearLayout(act); rowT.gravity = Gravity.CENTER_VERTICAL
                rowT.background = background(0x14_00_00_00, 0.004f)
                rowT.setPadding(toPixels(0.012f), 0, toPixels(0.012f), 0)
                rowT.addView(label("Inquilino: $inq", 0.016f, DIM),
                    LinearLayout.LayoutParams(0, toPixels(0.05f), 1f))
                // The tenant name is sent exactly as received, after the id.
                rowT.addView(button("Expulsar") { cmd("/casaexpulsar $id $inq") },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, toPixels(0.042f)))
                col.addView(rowT, rowLp())
            }
        } else col.addView(label("Sem inquilinos.", 0.015f, DIM), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(0.04f)))

        // rodapé: voltar à lista + apagar
        val foot = LinearLayout(act)
        // Going back asks for a fresh list with a command instead of clearing detalhe, so the
        // editor stays until the new payload arrives.
        foot.addView(button("Voltar à lista") { cmd("/casamenu") },
            LinearLayout.LayoutParams(0, toPixels(0.052f), 1f).apply { rightMargin = toPixels(0.008f) })
        // Sends the delete command as soon as it is tapped.
        foot.addView(button("Apagar casa", true) { cmd("/casaapagar $id") },
            LinearLayout.LayoutParams(0, toPixels(0.052f), 1f))
        col.addView(foot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = toPixels(0.014f)
        })
    }

    /** Extrai a lista "h" do JSON atual (tolerante). */
    private fun parseLista(): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        try {
            // A missing "h" array or unparseable JSON yields an empty list, which shows the "no
            // houses" message.
            val arr = JSONObject(lista).optJSONArray("h") ?: return out
            // Elements that are not objects are skipped rather than failing the whole list.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        } catch (_: Throwable) {}
        return out
    }
}
