/*
 * Shows a full-screen staff overlay in two steps: pick a player from the "p" array of the last
 * JSON passed to show, then give or take entries from the "it" catalog for that player. All state
 * lives in this singleton's fields. Every click changes a field and calls render, which tears down
 * the whole view tree and rebuilds it from those fields and lastJson. Scroll positions are read
 * from the old views before detach and reapplied to the new ones with post. show must run first,
 * because label reads activity with !!, and close resets everything except the chosen quantity.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * Painel de staff para dar e tirar itens.
 *
 * Etapa 1  → lista os jogadores recebidos para escolher o alvo.
 * Etapa 2  → mostra o catálogo de itens recebido, com quantidade e filtro por categoria.
 */
object HypeItemAdmin {

    /**
     * ARGB colours are written as Long literals and converted with toInt, because hex values with
     * a high alpha byte do not fit an Int literal.
     */
    private const val GREEN = 0xFF4CAF50.toInt()
    private const val RED = 0xFFC93D3D.toInt()
    private const val WHITE = 0xFFF2F3F4.toInt()
    private const val DIM = 0xFFADB3B8.toInt()

    private var root: FrameLayout? = null
    private var activity: Activity? = null
    /**
     * Empty arrays, so arr returns empty lists when nothing has been received yet.
     */
    private var lastJson = """{"p":[],"it":[]}"""

    private var alvo = -1            // id do jogador escolhido (passaporte ou conexão); -1 = ainda na etapa de escolha
    private var alvoPassaporte = false
    private var alvoNome = ""
    /**
     * close does not reset this, so the last chosen quantity carries over to the next opening.
     */
    private var qtd = 1
    /**
     * An empty string means no filter, so every item is listed.
     */
    private var filtro = ""          // categoria selecionada no catálogo

    // Preservados entre re-renders para a tela não "pular" para o topo a cada clique.
    private var itemScrollY = 0
    private var categoryScrollX = 0
    /**
     * These hold the scroll views of the current render so the next render can read their live
     * offsets before detach drops them; both stay null when their step or strip is not drawn.
     */
    private var itemScroll: ScrollView? = null
    private var categoryScroll: HorizontalScrollView? = null
    /**
     * Every size is a fraction of this height; it keeps the default only until show reads the real
     * display.
     */
    private var screenHeight = 1080

    @JvmStatic
    fun isShowing(): Boolean = root != null

    /**
     * Turns a fraction of screen height into pixels, never below 1; for example 1080 × 0.019 =
     * 20.52 gives 20, and 1080 × 0.0005 gives 1 instead of 0.
     */
    private fun px(frac: Float): Int = (screenHeight * frac).toInt().coerceAtLeast(1)

    private fun bg(color: Int, radius: Float = 0.010f) =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(color)
            cornerRadius = px(radius).toFloat()
        }

    /**
     * The request number is uptime masked to 31 bits and forced to at least 1, so it is never zero
     * or negative; the payload is "item amount", for example "42 10".
     */
    private fun change(action: Int, target: Int, item: Int, amount: Int) {
        // Com alvo por passaporte, a ação vai deslocada em 2.
        ServicesBridge.send(150, (SystemClock.uptimeMillis() and 0x7fffffffL).toInt().coerceAtLeast(1), 1, if (alvoPassaporte) action + 2 else action, target, "$item $amount")
    }

    /**
     * Text size is set in raw pixels from px, so text scales with screen height rather than with
     * the font setting.
     */
    private fun label(t: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(activity!!).apply {
            text = t
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
            includeFontPadding = false
            if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
        }

    /**
     * Primary buttons get a solid red fill; the others get a translucent dark fill with a faint
     * white outline, which is how the selected quantity and category chip stand out.
     */
    private fun button(t: String, primary: Boolean = false, click: () -> Unit) =
        label(t, 0.017f, WHITE, true).apply {
            gravity = Gravity.CENTER
            setBackground(if (primary) bg(RED, 0.004f) else bg(0x18000000, 0.004f).apply { setStroke(px(0.0012f), 0x66FFFFFF) })
            isClickable = true
            isFocusable = true
            setPadding(px(0.014f), px(0.011f), px(0.014f), px(0.011f))
            setOnClickListener { click() }
        }

    @JvmStatic
    fun show(act: Activity, json: String) {
        activity = act
        screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json
        act.runOnUiThread { render(reset = false) }
    }

    @JvmStatic
    fun close() {
        detach()
        activity = null
        alvo = -1
        alvoPassaporte = false
        alvoNome = ""
        filtro = ""
        itemScrollY = 0
        categoryScrollX = 0
        // Wrapped so a failure in the native call cannot stop the reset.
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    private fun detach() {
        // Clearing the scroll references also makes pending scroll restores from an older render
        // fail their identity check and do nothing.
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
        itemScroll = null
        categoryScroll = null
    }

    private fun render(reset: Boolean) {
        val act = activity ?: return
        // A reset scrolls the item list back to the top. Otherwise the live offset is used, or the
        // saved one when no item list exists, such as on the player step.
        val keepScroll = if (reset) 0 else itemScroll?.scrollY ?: itemScrollY
        itemScrollY = keepScroll
        categoryScrollX = categoryScroll?.scrollX ?: categoryScrollX
        // Must come after both reads above, because detach nulls the references they use.
        detach()

        // Clickable so taps on the dimmed area are consumed here and do not reach views
        // underneath.
        val overlay = FrameLayout(act).apply { isClickable = true; setBackgroundColor(0xA6000000.toInt()) }
        root = overlay
        act.addContentView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Called on every render; only close sends false.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }

        val panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackground(bg(0xF41C2022.toInt(), 0.008f).apply { setStroke(px(0.0015f), 0x66FFFFFF) })
            setPadding(px(0.026f), px(0.022f), px(0.026f), px(0.020f))
        }
        // Width and height both come from screen height, so the panel keeps the same shape
        // whatever the screen width.
        overlay.addView(panel, FrameLayout.LayoutParams(px(0.66f), px(0.86f), Gravity.CENTER))

        // ── Cabeçalho ──────────────────────────────────────────────────────
        panel.addView(LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(act).apply { setBackgroundColor(RED) }, LinearLayout.LayoutParams(px(0.004f), px(0.030f)).apply { rightMargin = px(0.012f) })
            addView(label("DAR ITENS", 0.026f, WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The close glyph is applied by HypeGlyph on an empty label, which is then centred and
            // made clickable.
            addView(label("", 0.020f).also { b -> HypeGlyph.set(b, "close"); b.gravity = Gravity.CENTER }.apply {
                background = bg(0xFF42494B.toInt(), 0.004f)
                isClickable = true
                setOnClickListener { close() }
            }, LinearLayout.LayoutParams(px(0.05f), px(0.05f)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(0.012f) })

        // alvo alone selects the step; -1 is never a valid target.
        if (alvo == -1) renderPlayers(panel) else renderItems(panel)
    }

    // ── Etapa 1: jogadores ─────────────────────────────────────────────────

    private fun renderPlayers(panel: LinearLayout) {
        val act = activity ?: return
        panel.addView(label("Para quem vai o item?", 0.016f, DIM), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.042f)))

        val scroll = ScrollView(act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val players = arr("p")
        if (players.isEmpty()) {
            list.addView(label("Ninguém online.", 0.017f, DIM), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.06f)))
        }
        for (p in players) {
            // A positive "a" wins and marks the target as passport; otherwise "i" is used. For
            // example a=0, i=7 shows "Conexão 7" and sends the action unshifted.
            val city = p.optInt("a").takeIf { it > 0 } ?: p.optInt("i")
            val passport = p.optInt("a") > 0
            val nome = p.optString("n")
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                setBackground(bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) })
                setPadding(px(0.014f), px(0.010f), px(0.014f), px(0.010f))
            }
            row.addView(label("$nome  ·  ${if (passport) "Passaporte" else "Conexão"} $city", 0.019f, WHITE, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(button("Escolher") {
                // reset=true, so the catalog opens at the top instead of at the player list's old
                // offset.
                alvo = city; alvoPassaporte = passport; alvoNome = nome; render(reset = true)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)))
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(0.008f) })
        }
    }

    // ── Etapa 2: catálogo de itens ─────────────────────────────────────────

    private fun renderItems(panel: LinearLayout) {
        val act = activity ?: return

        // Faixa do alvo escolhido, com botão para trocar de jogador.
        val faixa = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL; addView(label("Para: $alvoNome  (${if (alvoPassaporte) "Passaporte" else "Conexão"} $alvo)", 0.018f, GREEN, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only the target is cleared; quantity and category filter stay for the next player.
            addView(button("Trocar") { alvo = -1; render(reset = true) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.044f)))
        }
        panel.addView(faixa, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(0.008f) })

        // Quantidade.
        val barraQtd = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL; setBackground(bg(0x14000000, 0.004f)); setPadding(px(0.012f), 0, px(0.012f), 0) }
        barraQtd.addView(label("Quantidade", 0.016f, DIM), LinearLayout.LayoutParams(0, px(0.05f), 1f))
        for (n in intArrayOf(1, 5, 10, 50, 100)) {
            // The chosen value is drawn as primary; the re-render keeps the list scroll because
            // only the highlight and the "Dar" labels change.
            barraQtd.addView(button(n.toString(), primary = qtd == n) { qtd = n; render(reset = false) },
                LinearLayout.LayoutParams(px(0.07f), px(0.042f)).apply { leftMargin = px(0.006f) })
        }
        panel.addView(barraQtd, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(0.008f) })

        // Categorias — chips roláveis.
        val itens = arr("it")
        // Categories appear in order of first appearance; items without "c" add none.
        val categorias = itens.map { it.optString("c") }.filter { it.isNotEmpty() }.distinct()
        // With one category or none, the strip is not drawn and categoryScroll stays null, so the
        // saved X offset is left unchanged.
        if (categorias.size > 1) {
            val faixaCat = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; categoryScroll = this }
            val chips = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            faixaCat.addView(chips)
            chips.addView(button("Todos", primary = filtro.isEmpty()) { filtro = ""; render(reset = true) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)).apply { rightMargin = px(0.006f) })
            for (c in categorias) {
                chips.addView(button(c, primary = filtro == c) { filtro = c; render(reset = true) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)).apply { rightMargin = px(0.006f) })
            }
            panel.addView(faixaCat, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(0.010f) })
            val restaurarScroll = categoryScrollX
            // Deferred until after layout, because scrollTo before measuring has nothing to
            // scroll. The identity check skips it if a newer render has replaced this strip.
            faixaCat.post { if (categoryScroll === faixaCat) faixaCat.scrollTo(restaurarScroll, 0) }
        }

        // Catálogo.
        val scroll = ScrollView(act)
        itemScroll = scroll
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val visiveis = itens.filter { filtro.isEmpty() || it.optString("c") == filtro }
        if (visiveis.isEmpty()) {
            list.addView(label("Nenhum item no catálogo do servidor.", 0.017f, DIM), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.06f)))
        }
        for (i in visiveis) {
            val id = i.optInt("i")
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                setBackground(bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) })
                setPadding(px(0.012f), px(0.008f), px(0.012f), px(0.008f))
            }
            // Imagem do item quando existir; inicial do nome como reserva.
            val imagem = i.optString("img").takeIf { it.isNotEmpty() }
                ?.let { n -> HypeWeaponVisuals.image(act, 0, n)?.let { HypeInventory.loadAsset(act, it) } }
            if (imagem != null) {
                row.addView(ImageView(act).apply { setImageBitmap(imagem); scaleType = ImageView.ScaleType.FIT_CENTER },
                    LinearLayout.LayoutParams(px(0.05f), px(0.05f)).apply { rightMargin = px(0.012f) })
            } else {
                // The tile shows the first character of the name in upper case; an empty name
                // gives a blank tile.
                row.addView(label(i.optString("n").take(1).uppercase(), 0.020f, WHITE, true).apply { gravity = Gravity.CENTER; background = bg(0xFF3A3F42.toInt(), 0.004f) },
                    LinearLayout.LayoutParams(px(0.05f), px(0.05f)).apply { rightMargin = px(0.012f) })
            }
            val textos = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            textos.addView(label(i.optString("n"), 0.019f, WHITE, true))
            // A missing "s" reads as 0, which is shown the same as 1.
            val stack = i.optInt("s")
            textos.addView(label("${i.optString("c")}  ·  ${if (stack > 1) "pilha de $stack" else "não empilha"}", 0.014f, DIM))
            row.addView(textos, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // alvo and qtd are read when the button is clicked. Changing qtd re-renders, so the
            // "Dar" label always matches what is sent.
            row.addView(button("Dar $qtd", primary = true) { change(1, alvo, id, qtd) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)).apply { rightMargin = px(0.006f) })
            // Taking uses the same selected quantity as giving.
            row.addView(button("Tirar") { change(2, alvo, id, qtd) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)))
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(0.008f) })
        }
        val restaurarItens = itemScrollY
        // The extra attachment check covers a list that close has already removed without any new
        // render taking its place.
        scroll.post { if (itemScroll === scroll && scroll.isAttachedToWindow) scroll.scrollTo(0, restaurarItens) }
    }

    /**
     * Parses lastJson again on every call. The return inside runCatching leaves arr with an empty
     * list when the key is missing. Malformed JSON is swallowed and yields whatever was collected,
     * and non-object entries are skipped.
     */
    private fun arr(chave: String): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        runCatching {
            val a: JSONArray = JSONObject(lastJson).optJSONArray(chave) ?: return out
            for (i in 0 until a.length()) a.optJSONObject(i)?.let(out::add)
        }
        return out
    }
}
