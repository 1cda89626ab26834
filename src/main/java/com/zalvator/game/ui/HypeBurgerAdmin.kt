/*
 * Runs a request/reply loop with the service. request opens a session with a fresh token, and
 * every button goes through change, which bumps the sequence and sends an action code. show
 * accepts only the reply that matches the latest token and sequence, then posts render to the UI
 * thread. All state lives in this singleton: the last accepted JSON, the point being edited and
 * the screen height behind every size. render rebuilds the whole view tree from lastJson on each
 * reply, so a tap changes nothing on screen until the service answers.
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

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Painel de ajuste dos pontos do Burger Shot. O conteúdo vem do serviço
 * (ação 162) como JSON; cada botão devolve uma ação ao serviço.
 */
@Suppress("MemberVisibilityCanBePrivate")
object HypeBurgerAdmin {

    private const val RED = -3588803
    private const val DIM = -5393480
    private const val WHITE = -855052

    private var activity: Activity? = null
    private var root: FrameLayout? = null
    /**
     * Zero means no request has been made yet; change sends nothing while it stays at zero or
     * below.
     */
    private var token = 0
    /**
     * Counts messages within one token. request resets it to 1 and each change adds one, so only
     * the reply to the newest message passes the check in show.
     */
    private var sequence = 0
    /**
     * Parses to an empty point list, so parse returns nothing before the first accepted reply.
     */
    private var lastJson = "{\"g\":[]}"
    private var screenHeight = 1080
    /**
     * -1 selects the point list; any other value is the id of the point shown in the editor.
     */
    private var editingId = -1

    @JvmStatic
    fun isShowing(): Boolean = root != null

    /**
     * Every size is a fraction of screen height, including widths, and is at least 1 px. For
     * example, 0.0012 at 1080 px gives 1.296, which truncates to 1; at 500 px it gives 0.6, which
     * becomes 0 and is then raised to 1.
     */
    private fun toPixels(f: Float): Int = (screenHeight * f).toInt().coerceAtLeast(1)

    private fun createBackground(color: Int, radius: Float = 0.01F): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = 0.0F // cantos retos, o raio pedido é ignorado
        }
    }

    /** Abre o fluxo: pede ao serviço os dados do painel com um novo token. */
    @JvmStatic
    fun request() {
        // Masks the uptime to 31 bits so the result is non-negative, then raises 0 to 1. Zero is
        // kept out because show treats token 0 as a restart and change refuses tokens at or below
        // 0.
        token = (SystemClock.uptimeMillis() and 0x7fffffffL).toInt().coerceAtLeast(1)
        sequence = 1
        ServicesBridge.send(162, token, sequence, 0, 0, "")
    }

    private fun change(action: Int, id: Int = 0, text: String = "") {
        if (token <= 0) return
        // Increments before sending, so the reply to this action must carry the new value to pass
        // show.
        sequence++
        ServicesBridge.send(162, token, sequence, action, id, text)
    }

    private fun label(t: String, size: Float = 0.019F, color: Int = WHITE, bold: Boolean = false): TextView {
        return TextView(activity).apply {
            text = t
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            // Text size is in raw pixels from screen height; for example, 0.019 at 1080 px gives
            // 20 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(size).toFloat())
            includeFontPadding = false
            typeface = HypeOrgStyle.face(context, bold)
        }
    }

    private fun button(t: String, accent: Boolean = false, action: () -> Unit): TextView {
        return label(t, 0.017F, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (accent) createBackground(RED, 0.004F) else createBackground(0x18000000, 0.004F)
                .apply {
                    setStroke(toPixels(0.0012F), 0x66ffffff)
                }
            // Both flags are set so the plain TextView takes taps like a button.
            isClickable = true
            isFocusable = true
            setPadding(toPixels(0.014F), toPixels(0.011F), toPixels(0.014F), toPixels(0.011F))
            setOnClickListener { action() }
        }
    }

    /**
     * Entrega a resposta do serviço. Só aceita a do pedido corrente
     * (token/seq iguais) com 14 a 16 pontos; token 0 reinicia o pedido.
     */
    @JvmStatic
    fun show(act: Activity, json: String) {
        // Malformed JSON is dropped without any change to the panel.
        val obj = try { JSONObject(json) } catch (e: Throwable) { return }
        if (obj.optString("kind") != "burger") return
        if (obj.optInt("token") == 0) {
            // request issues a new token and resets the sequence to 1, which invalidates any reply
            // still in flight.
            request()
            return
        }
        // A late reply to an earlier action, such as seq 2 arriving after seq 3 was sent, fails
        // this check and is ignored.
        if (obj.optInt("token") != token || obj.optInt("seq") != sequence) return
        val g = obj.optJSONArray("g")
        val count = g?.length() ?: 0
        if (count !in 14..16) return
        activity = act
        // Screen height is re-read on every accepted reply, so sizes follow the current display.
        screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json
        // If the reply has no "editing" key, the value is -1 and the list is shown.
        editingId = obj.optInt("editing", -1)
        // render creates views, so it runs on the UI thread, reading the fields set just above.
        act.runOnUiThread { render() }
    }

    /** Fecha o painel e libera o menu radial do nativo. */
    @JvmStatic
    fun close() {
        detach()
        editingId = -1
        // runCatching swallows any exception from the native call, so closing always finishes.
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    private fun detach() {
        // Returns early when nothing is attached, so calling detach twice is harmless.
        val current = root ?: return
        (current.parent as? ViewGroup)?.removeView(current)
        root = null
    }

    // ---------------------------------------------------------------- views

    private fun render() {
        val act = activity ?: return
        // Drops the previous tree so each reply replaces the panel instead of stacking a new one
        // on top.
        detach()
        root = FrameLayout(act).apply {
            // The clickable full-screen root absorbs touches so they do not reach the views
            // beneath it.
            isClickable = true
            setBackgroundColor(0xA6000000.toInt())
        }.also { act.addContentView(it, FrameLayout.LayoutParams(-1, -1)) }
        // Stays open until close sends false.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }

        val container = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = createBackground(0xF41C2022.toInt(), 0.008F)
                .apply { setStroke(toPixels(0.0015F), 0x66ffffff) }
            setPadding(
                toPixels(0.026F), toPixels(0.022F), toPixels(0.026F), toPixels(0.020F),
            )
        }
        // Both sides scale with screen height; at 1080 px the panel is 669 × 864 px, centred.
        root?.addView(container, FrameLayout.LayoutParams(toPixels(0.62F), toPixels(0.80F), Gravity.CENTER))

        // cabeçalho
        container.addView(
            LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(View(act).apply {
                    setBackgroundColor(RED)
                }, LinearLayout.LayoutParams(toPixels(0.004F), toPixels(0.030F)).apply {
                    rightMargin = toPixels(0.012F)
                })
                // Zero width with weight 1 lets the title fill the space between the red bar and
                // the close button.
                addView(label("CONFIGURAR BURGER SHOT", 0.026F, WHITE, true), LinearLayout.LayoutParams(0, -2, 1F))
                addView(HypeGlyph.set(label("", 0.020F), "close").apply {
                    gravity = Gravity.CENTER
                    background = createBackground(0xFF42494B.toInt(), 0.004F)
                    isClickable = true
                    setOnClickListener { close() }
                }, LinearLayout.LayoutParams(toPixels(0.050F), toPixels(0.050F)))
            },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(0.016F) },
        )

        if (editingId == -1) renderList(container) else renderEditor(container)
    }

    /** Lista dos pontos, cada um com seu botão de edição. */
    private fun renderList(panel: LinearLayout) {
        val act = activity ?: return
        panel.addView(
            label("Escolha o ponto que deseja ajustar.", 0.017F, DIM, false),
            LinearLayout.LayoutParams(-1, toPixels(0.040F)),
        )
        val list = ScrollView(act)
        // Zero height with weight 1 gives the scroll area all height left below the hint.
        panel.addView(list, LinearLayout.LayoutParams(-1, 0, 1F))
        val holder = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder)
        parse().forEach { row ->
            val idPoint = row.optInt("i")
            val rowView = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = createBackground(0x14000000, 0.004F).apply {
                    setStroke(toPixels(0.0012F), 0x44ffffff)
                }
                setPadding(toPixels(0.014F), toPixels(0.010F), toPixels(0.014F), toPixels(0.010F))
                addView(label(row.optString("n"), 0.019F, WHITE, true), LinearLayout.LayoutParams(0, -2, 1F))
                addView(
                    button("Editar") { change(1, idPoint) }.also {
                        it.contentDescription = "Editar ponto $idPoint"
                    },
                    LinearLayout.LayoutParams(-2, toPixels(0.046F)),
                )
            }
            holder.addView(
                rowView,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(0.008F) },
            )
        }
    }

    /** Editor de UM ponto: ajustar na mão (X/Y/Z/ângulo), prévia, salvar */
    private fun renderEditor(panel: LinearLayout) {
        val act = activity ?: return
        val idPoint = editingId
        // If the point is missing from "g" or the reply has no "draft" array, nothing is drawn
        // below the header.
        val row = parse().firstOrNull { it.optInt("i") == idPoint } ?: return
        val state = JSONObject(lastJson)
        // Read by index in the same order as the labels below: 0 is X, 1 is Y, 2 is Z and 3 is the
        // angle.
        val draft = state.optJSONArray("draft") ?: return
        val scroll = ScrollView(act)
        val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(content)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1F))
        content.addView(label("Editando: ${row.optString("n")}", 0.020F, WHITE, true), LinearLayout.LayoutParams(-1, toPixels(0.050F)))
        content.addView(
            label("Posicione-se no local e toque:", 0.015F, DIM, false),
            LinearLayout.LayoutParams(-1, toPixels(0.040F)),
        )
        content.addView(
            HypeGlyph.side(button("Definir ponto aqui") { change(3, idPoint) }, "pin"),
            rowLp(),
        )
        listOf("X", "Y", "Z (altura)", "Ângulo").forEachIndexed { index, labelText ->
            val valorAtual = draft.optDouble(index)
            content.addView(
                HypeGlyph.side(
                    button("Ajustar $labelText: ${"%.3f".format(Locale.US, valorAtual)}") {
                        HypeTextInput.open(
                            act,
                            "Ajustar $labelText",
                            "%.4f".format(Locale.US, valorAtual),
                            16,
                            false,
                        ) { text ->
                            // só envia números finitos
                            val parsed = text.toDoubleOrNull()
                            // NaN fails every comparison, and infinities exceed MAX_VALUE, so
                            // neither is sent.
                            if (parsed != null && kotlin.math.abs(parsed) <= Double.MAX_VALUE) {
                                // Maps the field to its action code: X sends 4, Y 5, Z 6 and the
                                // angle 7. The typed text is sent as entered, not the parsed
                                // value.
                                change(index + 4, idPoint, text)
                            }
                        }
                    },
                    "edit",
                ),
                rowLp(),
            )
        }
        content.addView(
            button("Mostrar prévia") { change(8, idPoint) },
            rowLp(),
        )
        content.addView(
            button("Ir ao ponto salvo") { change(9, idPoint) },
            rowLp(),
        )
        content.addView(
            button("Restaurar posição original") { change(10, idPoint) },
            rowLp(),
        )
        content.addView(label("A prévia só é aplicada ao salvar.", 0.015F, DIM, false), LinearLayout.LayoutParams(-1, toPixels(0.040F)))
        // enquanto "busy" não for 0 o botão de salvar fica desativado
        val busy = state.optInt("busy")
        content.addView(
            button(if (busy == 1) "Salvando…" else "Salvar alteração", accent = true) {
                change(11, idPoint)
            }.apply { isEnabled = busy == 0 },
            rowLp(),
        )
        content.addView(
            HypeGlyph.side(button("Voltar à lista") { change(2) }, "chevron_left"),
            LinearLayout.LayoutParams(-1, toPixels(0.050F)).apply { topMargin = toPixels(0.014F) },
        )
    }

    /**
     * Returns a new LayoutParams on each call, so no two rows share one instance.
     */
    private fun rowLp(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, toPixels(0.052F)).apply { topMargin = toPixels(0.008F) }

    /**
     * Re-parses lastJson on every call; any parse failure, or a missing "g", yields an empty list,
     * and entries that are not objects are skipped.
     */
    private fun parse(): List<JSONObject> {
        return try {
            val array = JSONObject(lastJson).optJSONArray("g") ?: return emptyList()
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
