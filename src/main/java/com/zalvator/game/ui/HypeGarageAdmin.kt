/*
 * Shows a full-screen garage editor overlay and turns each tap into a numbered action sent through
 * ServicesBridge.send under one session token and a rising sequence number. request() opens a
 * session and asks for the menu, and show() stores the returned JSON and redraws. render() always
 * builds the whole overlay again from lastJson, showing the list when editingId is -1 and one
 * garage's editor otherwise. Local navigation, such as Editar or Voltar, changes editingId and
 * redraws with no round trip. Edits are only sent out; the view reflects them once show() delivers
 * fresh JSON.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Garage editor — “Configurar garagens”.
 *
 * Any garage can be created at the player's position or reopened for
 * editing: move the pickup/vehicle/player spawns by walking there and
 * tapping, rename it, restrict it to an organisation, change its map
 * icon, enable/disable it, delete it, or draw a coloured Gangzona.
 */
object HypeGarageAdmin {
    private const val SERVICE_GARAGE_ADMIN = 160
    private const val DIM = -5393480
    private const val WHITE = -855052
    private const val RED = -3588803

    private var activity: Activity? = null
    private var root: FrameLayout? = null
    /**
     * Default used until show() reads the real display height; every size in the overlay is a
     * fraction of this value.
     */
    private var screenHeight = 1080
    /**
     * Cached garage list; the default has an empty "g" array, so parse() yields no garages before
     * the first show().
     */
    private var lastJson = "{\"g\":[]}"
    /**
     * -1 means list mode; any other value is the id of the garage whose editor is drawn.
     */
    private var editingId = -1

    /**
     * Zero until request() runs, and change() sends nothing while it is not positive.
     */
    private var token = 0
    private var sequence = 0
    /**
     * Set by request() and cleared by show(), so show() can tell a reply to a request from an
     * unrequested open.
     */
    private var awaitingMenu = false

    @JvmStatic fun isShowing(): Boolean = root != null
    /**
     * Converts a fraction of screen height to pixels, never below 1; at 1080 px, 0.62f gives 669
     * (669.6 truncated) and 0.0001f is raised to 1.
     */
    private fun px(fraction: Float): Int = (screenHeight * fraction).toInt().coerceAtLeast(1)
    private fun bg(color: Int, radius: Float = 0.010f) =
        GradientDrawable().apply { setColor(color); cornerRadius = px(radius).toFloat() }

    /* Open + commands */

    @JvmStatic
    fun request() {
        // Uptime is masked to 31 bits so the Int is never negative, and coerced to at least 1 so
        // change() accepts it even when the mask leaves zero.
        token = (SystemClock.uptimeMillis() and 0x7FFFFFFFL).toInt().coerceAtLeast(1)
        // Each new session restarts the count, so the first change() after a request carries
        // sequence 2.
        sequence = 1
        awaitingMenu = true
        ServicesBridge.send(SERVICE_GARAGE_ADMIN, token, sequence, 0, 0, "")
    }

    private fun change(action: Int, id: Int = 0, text: String = "") {
        val current = token
        if (current <= 0) return
        // Sequence is pre-incremented, so every command in a session carries a number one higher
        // than the one before it.
        ServicesBridge.send(SERVICE_GARAGE_ADMIN, current, ++sequence, action, id, text)
    }

    /* View helpers */

    private fun label(text: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(activity!!).apply {
            this.text = text; setTextColor(color); gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat()); includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Builds a bold tappable label; only the non-accent background gets the thin light stroke, and
     * the accent variant is a flat red fill.
     */
    private fun button(text: String, accent: Boolean = false, action: () -> Unit) =
        label(text, 0.017f, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (accent) bg(RED, 0.004f) else bg(0x18000000, 0.004f)
                .apply { setStroke(px(0.0012f), 0x66FFFFFF) }
            isClickable = true; isFocusable = true
            setPadding(px(0.014f), px(0.011f), px(0.014f), px(0.011f))
            setOnClickListener { action() }
        }

    /* Lifecycle */

    @JvmStatic
    fun show(act: Activity, json: String) {
        // These fields are assigned on the calling thread before any UI work; only render() is
        // posted to the UI thread.
        activity = act; screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json
        // The flag is read and cleared together, so one request matches only one show().
        val fromRequest = awaitingMenu; awaitingMenu = false
        // Opened without a pending request: start a new session so commands have a token.
        if (!fromRequest && root == null) request()
        // View creation must run on the UI thread, which show() may not be called from.
        act.runOnUiThread { render() }
    }

    /**
     * Resets editingId so the next open starts at the list; failures from the native radial call
     * are swallowed so closing always completes.
     */
    @JvmStatic
    fun close() { detach(); editingId = -1; try { BigMapBridge.nativeSetRadialOpen(false) } catch (e: Throwable) {} }

    private fun detach() { root?.let { (it.parent as? ViewGroup)?.removeView(it) }; root = null }

    /* Render */

    private fun render() {
        val act = activity ?: return
        // Removes any earlier overlay first, so repeated renders never stack panels.
        detach()
        // A clickable full-screen overlay takes touches that would otherwise reach the views
        // beneath it.
        val overlay = FrameLayout(act).apply { isClickable = true; setBackgroundColor(0xA6000000.toInt()) }
        root = overlay
        act.addContentView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Paired with the false call in close(); any exception is ignored so the overlay is still
        // built.
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (e: Throwable) {}

        val panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xF41C2022.toInt(), 0.008f).apply { setStroke(px(0.0015f), 0x66FFFFFF) }
            setPadding(px(0.026f), px(0.022f), px(0.026f), px(0.020f))
        }
        // Width and height are both fractions of screen height, so at 1080 px the panel is 669 by
        // 864 px whatever the screen width.
        overlay.addView(panel, FrameLayout.LayoutParams(px(0.62f), px(0.80f), Gravity.CENTER))

        // Header with accent bar + close.
        val header = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(View(act).apply { setBackgroundColor(RED) }, LinearLayout.LayoutParams(px(0.004f), px(0.030f)).apply { rightMargin = px(0.012f) })
        header.addView(label("CONFIGURAR GARAGENS", 0.026f, WHITE, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(HypeGlyph.set(label("", 0.020f), "close").apply { gravity = Gravity.CENTER; background = bg(0xFF42494B.toInt(), 0.004f); isClickable = true; setOnClickListener { close() } }, LinearLayout.LayoutParams(px(0.050f), px(0.050f)))
        panel.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = px(0.016f) })

        // The header is shared; only the body changes with editingId.
        if (editingId == -1) renderList(panel) else renderEditor(panel)
    }

    private fun renderList(panel: LinearLayout) {
        val act = activity ?: return
        val garages = parse()

        // Action 1 takes no id or text, since the garage is created at the player's position.
        panel.addView(
            button("+  Criar garagem na minha posição", true) { change(1) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.058f)).apply { bottomMargin = px(0.014f) }
        )
        val scroll = ScrollView(act); val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        // Weight 1 with zero height lets the scroll list take the space left under the create
        // button.
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        if (garages.isEmpty()) list.addView(label("Nenhuma garagem ainda. Ande até o local e toque em Criar.", 0.017f, DIM),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.060f)))

        for (g in garages) {
            val gid = g.optInt("i")
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) }
                setPadding(px(0.014f), px(0.010f), px(0.014f), px(0.010f))
            }
            val enabled = g.optInt("e") == 1
            // An org value above zero marks restricted access; zero or a missing field is shown as
            // pública.
            val org = if (g.optInt("org") > 0) " • org #${g.optInt("org")}" else " • pública"
            // Disabled garages ("e" not 1) are drawn in the dim colour.
            row.addView(label("#${gid}  ${g.optString("n")}$org", 0.019f, if (enabled) WHITE else DIM, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (g.optInt("z") == 1) row.addView(label("zona", 0.013f, RED), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(0.012f) })
            row.addView(button("Ir") { change(9, gid) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)).apply { rightMargin = px(0.008f) })
            // Switching to the editor is local: editingId is set and the overlay redrawn from the
            // cached JSON.
            row.addView(button("Editar") { editingId = gid; render() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(0.046f)))
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(0.008f) })
        }
    }

    private fun renderEditor(panel: LinearLayout) {
        val act = activity ?: return
        val g = parse().firstOrNull { it.optInt("i") == editingId }
        // If the garage is gone from the latest JSON, for example after deletion, editing drops
        // back to the list and the overlay is drawn again.
        if (g == null) { editingId = -1; render(); return }
        val gid = editingId
        val enabled = g.optInt("e") == 1

        val scroll = ScrollView(act); val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(body)
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        body.addView(label("Editando: #$gid  ${g.optString("n")}", 0.020f, WHITE, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.050f)))

        fun row(view: View) = body.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.052f)).apply { topMargin = px(0.008f) })

        row(HypeGlyph.side(button("Ir até a garagem", true) { change(9, gid) }, "pin"))
        // Input is trimmed and capped at 24 characters by the argument passed; a blank name sends
        // nothing.
        row(HypeGlyph.side(button("Renomear") { HypeTextInput.open(act, "Nome da garagem", g.optString("n"), 24, false) { v -> val n = v.trim(); if (n.isNotEmpty()) change(2, gid, n) } }, "edit"))
        val org = g.optInt("org")
        // Non-numeric input is dropped; numbers are sent back re-formatted, so "007" goes out as
        // "7", and 0 makes the garage public.
        row(HypeGlyph.side(button(if (org > 0) "Acesso: organização #$org" else "Acesso: público") { HypeTextInput.openNumeric(act, "ID da organização (0 = pública)", org.toString(), 6) { v -> v.toIntOrNull()?.let { change(3, gid, it.toString()) } } }, "people"))

        // Map icon cycler.
        val ic = g.optInt("ic", -1)
        val icRow = LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL; background = bg(0x14000000, 0.004f); setPadding(px(0.012f), 0, px(0.012f), 0)
            addView(label("Ícone no mapa (opcional)", 0.016f, DIM), LinearLayout.LayoutParams(0, px(0.050f), 1f))
            addView(HypeGlyph.set(button("") { cycleIcon(gid, ic, -1) }, "chevron_left"), LinearLayout.LayoutParams(px(0.050f), px(0.042f)))
            addView(label(iconLabel(ic), 0.016f, if (ic < 0) DIM else WHITE, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(px(0.150f), px(0.042f)))
            addView(HypeGlyph.set(button("") { cycleIcon(gid, ic, +1) }, "chevron_right"), LinearLayout.LayoutParams(px(0.050f), px(0.042f)))
        }
        row(icRow)

        body.addView(label("Posicione-se no local e toque:", 0.015f, DIM),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.040f)).apply { topMargin = px(0.006f) })
        // Action 4 sets a spawn point at the player's position, and the text "0", "1" or "2" picks
        // pickup, vehicle or player spawn.
        row(HypeGlyph.side(button("Definir PICKUP aqui") { change(4, gid, "0") }, "pin"))
        row(HypeGlyph.side(button("Definir spawn do VEÍCULO aqui") { change(4, gid, "1") }, "car"))
        row(HypeGlyph.side(button("Definir spawn do JOGADOR aqui") { change(4, gid, "2") }, "person"))

        val hasZone = g.optInt("z") == 1
        body.addView(label("Gangzona (opcional)" + if (hasZone) " — ativa" else " — oculta", 0.015f, if (hasZone) RED else DIM),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.040f)).apply { topMargin = px(0.006f) })
        row(button(if (hasZone) "Redefinir gangzona (raio)" else "Criar gangzona (raio)") {
            HypeTextInput.openNumeric(act, "Raio da zona em metros", "40", 4) { v ->
                val r = v.toIntOrNull() ?: 0
                if (r > 0) change(5, gid, "$r 0x55C93D3D")
            }
        })
        // Sending "0 0" under the same action hides the zone.
        if (hasZone) row(HypeGlyph.side(button("Ocultar gangzona") { change(5, gid, "0 0") }, "close"))

        val lifeRow = LinearLayout(act)
        // The flag sent is the opposite of the current state: "0" when enabled, "1" when disabled.
        lifeRow.addView(button(if (enabled) "Desativar" else "Ativar") { change(7, gid, (if (enabled) 0 else 1).toString()) },
            LinearLayout.LayoutParams(0, px(0.052f), 1f).apply { rightMargin = px(0.008f) })
        // Deletion goes through a confirmation modal; cancelling does nothing.
        lifeRow.addView(button("Apagar", true) {
            HypeNuiModal.Builder(act).setTitle("Excluir garagem").setMessage("Excluir esta garagem permanentemente?")
                .setPositiveButton("Excluir") { editingId = -1; change(8, gid) }
                .setNegativeButton("Cancelar", null).show()
        }, LinearLayout.LayoutParams(0, px(0.052f), 1f))
        body.addView(lifeRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(0.012f) })

        body.addView(
            HypeGlyph.side(button("Voltar à lista") { editingId = -1; render() }, "chevron_left"),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(0.050f)).apply { topMargin = px(0.014f) }
        )
    }

    /* Icon cycler */

    private val ICONS = listOf(
        -1 to "Sem ícone", 225 to "Carro", 402 to "Oficina", 40 to "Casa",
        361 to "Posto", 84 to "Território", 61 to "Hospital", 60 to "Delegacia", 419 to "Prefeitura"
    )

    /**
     * Ids not in ICONS, for example ones set elsewhere, are shown as "id N" rather than hidden.
     */
    private fun iconLabel(id: Int): String = ICONS.firstOrNull { it.first == id }?.second ?: "id $id"

    private fun cycleIcon(gid: Int, cur: Int, dir: Int) {
        // An unknown current id counts as index 0, so from it right goes to Carro and left to
        // Prefeitura.
        val i = ICONS.indexOfFirst { it.first == cur }.let { if (it < 0) 0 else it }
        // The double modulo keeps the index in range for negative steps: from index 0 with dir -1,
        // ((-1 % 9) + 9) % 9 = 8, the last entry.
        val next = ICONS[((i + dir) % ICONS.size + ICONS.size) % ICONS.size].first
        change(6, gid, next.toString())
    }

    /* State parsing */

    private fun parse(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        try {
            // A missing "g" array yields an empty list rather than an error.
            val array = JSONObject(lastJson).optJSONArray("g") ?: return list
            // Entries that are not JSON objects are skipped, and any parse failure leaves whatever
            // was collected so far.
            for (index in 0 until array.length()) array.optJSONObject(index)?.let(list::add)
        } catch (e: Throwable) {}
        return list
    }
}
