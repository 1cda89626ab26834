/*
 * Builds a full-screen overlay for listing and editing mining points, driven by JSON replies to
 * messages sent through ServicesBridge with code 164. request() opens a session with a fresh
 * token, and show() accepts only a reply that echoes that token and the current sequence number,
 * stores it in lastJson and redraws on the UI thread. Every button goes through change(), which
 * bumps the sequence and sends an action code, so only the reply to the latest action repaints.
 * All state lives in this singleton; editingId picks between the list view and the editor view.
 */
package com.zalvator.game.ui

import android.app.Activity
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
import org.json.JSONObject
import java.util.Locale

object HypeMinerAdmin {
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var screenHeight = 1080
    private var token = 0
    private var sequence = 0
    /**
     * -1 means no point is being edited, so render() draws the list.
     */
    private var editingId = -1
    /**
     * Holds the last accepted reply; parse(), renderList() and renderEditor() all read it again
     * instead of keeping parsed copies.
     */
    private var lastJson = """{"g":[]}"""
    @JvmStatic
    val isShowing get() = root != null

    /**
     * Converts a fraction of screen height to pixels, never below 1; for example 0.05f on a
     * 1080-pixel screen gives 54.
     */
    private fun p(f: Float) = (screenHeight * f).toInt().coerceAtLeast(1)
    private fun round(color: Int, r: Float = 0.01f) = GradientDrawable().apply { setColor(color); cornerRadius = 0f }

    @JvmStatic
    fun request() {
        // The low 31 bits of uptime give a non-negative value, and coerceAtLeast(1) keeps it
        // nonzero because 0 means no session to both change() and show().
        token = (SystemClock.uptimeMillis() and 0x7fff_ffff).toInt().coerceAtLeast(1)
        // Resets the sequence so the first change() after a request sends 2.
        sequence = 1
        ServicesBridge.send(164, token, sequence, 0, 0, "")
    }

    private fun change(action: Int, id: Int = 0, text: String = "") {
        // Does nothing until request() has set a token; the pre-increment makes every action carry
        // a new sequence number.
        if (token > 0) ServicesBridge.send(164, token, ++sequence, action, id, text)
    }

    private fun label(t: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(host).apply {
            text = t
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, p(size).toFloat())
            includeFontPadding = false
            typeface = HypeOrgStyle.face(context, bold)
        }

    private fun button(t: String, accent: Boolean = false, action: () -> Unit) =
        label(t, 0.017f, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (accent) round(RED, 0.004f) else round(0x1800_0000, 0.004f).apply { setStroke(p(0.0012f), 0x66ff_ffff) }
            isClickable = true; isFocusable = true
            setPadding(p(0.014f), p(0.011f), p(0.014f), p(0.011f))
            setOnClickListener { action() }
        }

    @JvmStatic
    fun show(act: Activity, json: String) {
        // Returns quietly on malformed JSON or a reply of another kind.
        val j = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (j.optString("kind") != "miner") return
        // A reply with no token starts a new session instead of being drawn.
        if (j.optInt("token") == 0) return request()
        // Drops replies from an older session or to an action that has since been superseded.
        if (j.optInt("token") != token || j.optInt("seq") != sequence) return
        val count = j.optJSONArray("g")?.length() ?: 0
        // A list with more than 100 points is ignored, leaving the current view
        // unchanged.
        if (count !in 0..100) return
        activity = act; screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json; editingId = j.optInt("editing", -1)
        act.runOnUiThread { render() }
    }

    @JvmStatic
    fun close() {
        // With no point open, editingId is -1 and is sent as 0.
        change(20, editingId.coerceAtLeast(0))
        detach(); editingId = -1
        // runCatching keeps a failing native call from stopping the close.
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }
    private val host get() = requireNotNull(activity)

    private fun detach() { val v = root ?: return; (v.parent as? ViewGroup)?.removeView(v); root = null }

    private fun render() {
        if (activity == null) return
        // Removes the previous overlay first, so repeated replies replace the view instead of
        // stacking it.
        detach()
        // Clickable so touches do not reach the views behind the dimmed backdrop.
        val frame = FrameLayout(host).apply { isClickable = true; setBackgroundColor(0xa6000000.toInt()) }
        root = frame
        host.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
        val panel = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            background = round(0xf41c2022.toInt(), 0.008f).apply { setStroke(p(0.0015f), 0x66ff_ffff) }
            setPadding(p(0.026f), p(0.022f), p(0.026f), p(0.020f))
        }
        frame.addView(panel, FrameLayout.LayoutParams(p(0.62f), p(0.80f), Gravity.CENTER))
        val header = LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(host).apply { setBackgroundColor(RED) }, LinearLayout.LayoutParams(p(0.004f), p(0.030f)).apply { rightMargin = p(0.012f) })
            addView(label("CONFIGURAR MINERAÇÃO", 0.026f, WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(HypeGlyph.set(label("", 0.020f), "close").apply { gravity = Gravity.CENTER; background = round(0xff42494b.toInt(), 0.004f); isClickable = true; setOnClickListener { close() } }, LinearLayout.LayoutParams(p(0.050f), p(0.050f)))
        }
        panel.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = p(0.016f) })
        // The same header is shared by both views; only the body below it changes.
        if (editingId == -1) renderList(panel) else renderEditor(panel)
    }

    private fun renderList(panel: LinearLayout) {
        if (activity == null) return
        panel.addView(label("Escolha o ponto que deseja ajustar.", 0.017f, DIM), LinearLayout.LayoutParams(-1, p(0.040f)))
        panel.addView(button("Adicionar ponto de garimpo", true) { change(13) }, LinearLayout.LayoutParams(-1, p(0.050f)).apply { bottomMargin = p(0.010f) })
        val scroll = ScrollView(host)
        val list = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // When the reply has "pan" set to 1, only points whose "t" is 3 are listed; otherwise
        // every point is shown.
        parse().filter { JSONObject(lastJson).optInt("pan") != 1 || it.optInt("t") == 3 }.forEach { point ->
            val id = point.optInt("i")
            list.addView(LinearLayout(host).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = round(0x1400_0000, 0.004f).apply { setStroke(p(0.0012f), 0x44ff_ffff) }
                setPadding(p(0.014f), p(0.010f), p(0.014f), p(0.010f))
                addView(label(point.optString("n"), 0.019f, WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("Editar") { change(1, id) }.apply { contentDescription = "Editar ponto $id" }, LinearLayout.LayoutParams(-2, p(0.046f)))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = p(0.008f) })
        }
    }

    private fun renderEditor(panel: LinearLayout) {
        if (activity == null) return
        // If the edited id is not in the list or the reply has no draft array, the editor body
        // stays empty under the header.
        val point = parse().firstOrNull { it.optInt("i") == editingId } ?: return
        val data = JSONObject(lastJson)
        val draft = data.optJSONArray("draft") ?: return
        val id = editingId
        val scroll = ScrollView(host)
        val body = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(body)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        body.addView(label("Editando: ${point.optString("n")}", 0.020f, WHITE, true), LinearLayout.LayoutParams(-1, p(0.050f)))
        body.addView(label("Posicione-se no local e toque:", 0.015f, DIM), LinearLayout.LayoutParams(-1, p(0.040f)))
        body.addView(HypeGlyph.side(button("Definir ponto aqui") { change(3, id) }, "pin"), row())
        // Draft indices 0 to 3 hold X, Y, Z and angle, and map to action codes 4 to 7; Locale.US
        // keeps the decimal point, so 1.23456 shows as 1.235 and is prefilled as 1.2346.
        listOf("X", "Y", "Z (altura)", "Ângulo").forEachIndexed { index, name ->
            val value = draft.optDouble(index)
            body.addView(HypeGlyph.side(button("Ajustar $name: ${"%.3f".format(Locale.US, value)}") {
                // The input is sent only if it is plain decimal text such as -12.5; forms like .5
                // or 1e3 fail the pattern and are dropped, and the raw text is sent as typed.
                HypeTextInput.open(host, "Ajustar $name", "%.4f".format(Locale.US, value), 12, false) { raw ->
                    val number = raw.takeIf { it.matches(Regex("-?[0-9]+(\\.[0-9]+)?")) }?.toDoubleOrNull()
                    if (number != null && number.isFinite()) change(4 + index, id, raw)
                }
            }, "edit"), row())
        }
        // Only points of type 2 or 3 get the enable toggle, whose state is read from draft index
        // 4.
        val canMine = point.optInt("t") == 3 || point.optInt("t") == 2
        if (canMine) {
            body.addView(label("Escolha uma margem de água rasa. O ponto começa desativado.", 0.014f, DIM), row())
            body.addView(button(if (draft.optInt(4) == 1) "Desativar garimpo" else "Ativar garimpo") { change(12, id) }, row())
        }
        body.addView(button("Mostrar prévia") { change(8, id) }, row())
        body.addView(button("Ir ao ponto salvo") { change(9, id) }, row())
        body.addView(button("Restaurar posição original") { change(10, id) }, row())
        body.addView(label("A prévia só é aplicada ao salvar.", 0.015f, DIM), LinearLayout.LayoutParams(-1, p(0.040f)))
        // For type 3 the save sends "water:" followed by draft X, Y and Z at four decimals, such
        // as water:1.0000,2.5000,-3.0000; other types send empty text. The button is disabled
        // while the reply reports busy.
        body.addView(button(if (data.optInt("busy") == 1) "Salvando…" else "Salvar alteração", true) { change(11, id, if (point.optInt("t") == 3) (0..2).joinToString(",") { "%.4f".format(Locale.US, draft.optDouble(it)) }.let { "water:$it" } else "") }.apply { isEnabled = data.optInt("busy") == 0 }, row())
        // Action 2 with id 0 asks to go back to the list.
        body.addView(HypeGlyph.side(button("Voltar à lista") { change(2, 0) }, "chevron_left"), LinearLayout.LayoutParams(-1, p(0.050f)).apply { topMargin = p(0.014f) })
    }

    private fun row() = LinearLayout.LayoutParams(-1, p(0.052f)).apply { topMargin = p(0.008f) }
    private fun parse(): List<JSONObject> {
        val result = ArrayList<JSONObject>()
        // A missing or unparsable "g" array yields an empty list rather than an exception.
        val arr = runCatching { JSONObject(lastJson).optJSONArray("g") }.getOrNull() ?: return result
        for (index in 0 until arr.length()) arr.optJSONObject(index)?.let(result::add)
        return result
    }
    private const val WHITE = 0xfff2f3f4.toInt()
    private const val RED = 0xffc93d3d.toInt()
    private const val DIM = 0xffadb3b8.toInt()
}
