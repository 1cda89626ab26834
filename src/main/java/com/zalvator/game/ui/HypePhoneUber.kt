/*
 * Builds a ride-hailing screen inside the phone UI, with a passenger tab and a driver tab, and
 * draws both from the last JSON state pushed in through onPush. Taps on tabs and rows only change
 * module fields and call HypePhone.reopenApp to redraw. Taps that need the server go through send,
 * which forwards an action code to PhoneBridge.phoneAction. While a request is pending, a waiting
 * flag blocks further sends, and the flag stays set until a push, an error, a reset or a 12-second
 * timeout. Each build also asks for a state refresh, at most once every three seconds.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * A singleton, so the selection, the pushed state and the request bookkeeping survive every
 * rebuild of the view tree until resetAccount clears them.
 */
object HypePhoneUber {
    private const val BG = 0xFFF7F8F8.toInt()
    private const val INK = 0xFF171A1D.toInt()
    private const val DIM = 0xFF667078.toInt()
    private const val LINE = 0xFFE6E8E8.toInt()
    /**
     * The local destination field points into this list 1-based, with 0 meaning nothing is chosen,
     * while the destination index read back from the pushed state is used 0-based.
     */
    private val destinations = listOf("Aeroporto de Los Santos", "Prefeitura de LS", "Praia de Santa Maria", "Docas de LS")
    /**
     * Each entry is name, asset path and subtitle, and the category field selects one 1-based, so
     * the default 1 picks the first entry.
     */
    private val categories = listOf(
        Triple("UberX", "uber/uber_x.webp", "Viagem do dia a dia"),
        Triple("Comfort", "uber/uber_comfort.webp", "Mais espaço e conforto"),
        Triple("Black", "uber/uber_black.webp", "Categoria premium"),
        Triple("Moto", "uber/uber_moto.webp", "Viagem individual"))
    /**
     * 0 renders the passenger flow and any other value renders the driver flow, as build decides.
     */
    private var mode = 0
    private var destination = 0
    private var category = 1
    /**
     * Set by send and cleared by onPush, onError, resetAccount, the timeout or a failed bridge
     * call, so at most one request is in flight.
     */
    private var waiting = false
    /**
     * Starts empty, which makes the passenger stage read blank and the driver stage default to
     * "offline".
     */
    private var state = JSONObject()
    /**
     * Bumped by every send, push, error and reset, so a pending timeout can tell whether anything
     * happened after its own request.
     */
    private var requestToken = 0
    /**
     * The elapsedRealtime value of the last automatic state request, where 0 lets the next build
     * request at once.
     */
    private var lastStateRequest = 0L

    /**
     * Clears the selection and state, and bumps the token so that a timeout still pending from
     * before the reset does nothing.
     */
    fun resetAccount() { mode = 0; destination = 0; category = 1; state = JSONObject(); waiting = false; lastStateRequest = 0L; requestToken++ }
    /**
     * Replaces the whole state rather than merging it, clears waiting, and redraws only when this
     * app is the one showing in an open phone.
     */
    fun onPush(j: JSONObject) {
        state = j
        waiting = false
        requestToken++
        if (HypePhoneApps.currentApp == "uber" && HypePhone.isOpen()) HypePhone.reopenApp()
    }
    /**
     * Clears waiting and bumps the token so the pending timeout stays quiet.
     */
    fun onError() {
        waiting = false
        requestToken++
    }

    private fun px(n: Float) = HypePhone.dpx(n)
    private fun label(a: Activity, value: String, size: Float, color: Int = INK, bold: Boolean = false) = TextView(a).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    private fun rule(a: Activity) = View(a).apply { setBackgroundColor(LINE) }

    /**
     * Drops the call while a request is pending or airplane mode blocks it. For example, a send at
     * token 5 captures 6, and a push at 3 s moves the token to 7 and clears waiting, so at 12 s
     * the check fails and no toast is shown. If phoneAction throws, the timeout is never posted
     * because it comes after that call, and the failure branch clears waiting instead.
     */
    private fun send(action: Int, value: Int = 0, extra: String = "") {
        if (waiting || HypePhoneSettings.blockedByAirplane()) return
        waiting = true
        val token = ++requestToken
        runCatching {
            PhoneBridge.phoneAction(4, action, value, extra, "")
            // Give up waiting if no newer request or push arrived in time
            Handler(Looper.getMainLooper()).postDelayed({
                if (waiting && token == requestToken) {
                    waiting = false
                    HypePhone.appToast("Sem resposta da central. Tente novamente.")
                }
            }, 12_000)
        }.onFailure {
            waiting = false
            HypePhone.appToast("Não foi possível falar com a central de corridas")
        }
    }

    /**
     * A rounded, centered, bold label used as a button, with dark fill and white text by default
     * or light fill and ink text when dark is false.
     */
    private fun button(a: Activity, title: String, dark: Boolean = true, click: () -> Unit) = label(a, title, 13f, if (dark) Color.WHITE else INK, true).apply {
        gravity = Gravity.CENTER
        minHeight = px(45f)
        background = HypePhone.rbg(if (dark) INK else LINE, px(10f))
        setOnClickListener { click() }
    }

    /**
     * A vertical block with a title and an optional dimmer subtitle, whose padding and background
     * callers may override.
     */
    private fun section(a: Activity, title: String, subtitle: String? = null) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(a, title, 18f, bold = true))
        subtitle?.let { addView(label(a, it, 11f, DIM).apply { setPadding(0, px(5f), 0, 0) }) }
    }

    /**
     * Builds a fresh view tree from the current fields on every call and sets currentApp so that
     * onPush knows this screen is active.
     */
    fun build(a: Activity, host: FrameLayout) {
        HypePhoneApps.currentApp = "uber"
        val scroll = ScrollView(a).apply { setBackgroundColor(BG); isFillViewport = true }
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(17f), px(17f), px(17f), px(24f))
        }
        val head = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(label(a, "Uber", 24f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(label(a, "CORRIDAS", 9f, DIM, true).apply { letterSpacing = 0.12f })
        }
        body.addView(head)
        body.addView(rule(a), LinearLayout.LayoutParams(-1, px(1f)).apply { topMargin = px(13f); bottomMargin = px(13f) })
        val tabs = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            background = HypePhone.rbg(LINE, px(11f)); setPadding(px(3f), px(3f), px(3f), px(3f))
        }
        // The active tab gets bold text and a white pill. Switching tabs also resets the
        // destination, so the passenger flow reopens on the destination list.
        listOf("Viajar", "Dirigir").forEachIndexed { i, name ->
            tabs.addView(label(a, name, 12f, bold = i == mode).apply {
                gravity = Gravity.CENTER; minHeight = px(37f)
                background = if (i == mode) HypePhone.rbg(Color.WHITE, px(9f)) else null
                setOnClickListener {
                    if (mode != i) {
                        mode = i; destination = 0; HypePhone.reopenApp()
                    }
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        body.addView(tabs)
        if (mode == 0) passenger(a, body) else driver(a, body)
        scroll.addView(body)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Deferred until after the view is posted so a screen already removed is skipped. With a
        // request at 0 ms, rebuilds at 1000 and 2500 ms send nothing, while one at 3100 ms sends
        // action 2, which is still dropped if waiting.
        host.post {
            val now = SystemClock.elapsedRealtime()
            if (host.isAttachedToWindow && now - lastStateRequest > 3000) {
                lastStateRequest = now
                send(2)
            }
        }
    }

    /**
     * A blank or "idle" stage shows the booking flow, and any other stage shows the trip status
     * with a cancel button.
     */
    private fun passenger(a: Activity, body: LinearLayout) {
        val stage = state.optString("passengerStage")
        if (stage.isBlank() || stage == "idle") {
            // destination is 1-based, so 2 shows the second name in the list.
            val title = if (destination == 0) "Para onde vamos?" else destinations[destination - 1]
            body.addView(section(a, title, "Escolha um destino para ver as opções disponíveis."), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(22f); bottomMargin = px(12f) })
            if (destination == 0) {
                destinations.forEachIndexed { i, name ->
                    body.addView(LinearLayout(a).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(px(13f), px(12f), px(13f), px(12f))
                        background = HypePhone.rbg(Color.WHITE, px(10f))
                        addView(HypePhoneIcons.make(context, "pin", px(20f), INK), LinearLayout.LayoutParams(px(20f), px(20f)))
                        addView(label(a, name, 12f, bold = true).apply { setPadding(px(12f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(HypePhoneIcons.make(context, "chevron_right", px(16f), DIM))
                        setOnClickListener { destination = i + 1; HypePhone.reopenApp() }
                    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(7f) })
                }
            } else {
                body.addView(label(a, "Alterar destino", 11f, DIM, true).apply {
                    setOnClickListener { destination = 0; HypePhone.reopenApp() }
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(14f) })
                // Destructures each Triple, and compares i + 1 against category because selection
                // is 1-based.
                categories.forEachIndexed { i, (name, image, text) ->
                    val selected = category == i + 1
                    body.addView(LinearLayout(a).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(px(10f), px(10f), px(10f), px(10f))
                        background = HypePhone.rbg(Color.WHITE, px(12f))
                        addView(ImageView(context).apply { setImageDrawable(HypePhone.asset(a, image)); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(px(66f), px(45f)))
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(px(9f), 0, 0, 0)
                            addView(label(a, name, 12.5f, bold = true))
                            addView(label(a, text, 10f, DIM))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(label(a, if (selected) "SELECIONADO" else "ESCOLHER", 8f, if (selected) 0xFF168257.toInt() else DIM, true))
                        setOnClickListener { category = i + 1; HypePhone.reopenApp() }
                    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(7f) })
                }
                // Sends the 1-based destination as the value and the 1-based category as text in
                // the extra field.
                body.addView(button(a, "Solicitar corrida") { send(3, destination, category.toString()) }, LinearLayout.LayoutParams(-1, px(46f)).apply { topMargin = px(11f) })
                body.addView(label(a, "Preço e tempo serão confirmados antes da cobrança.", 10f, DIM).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
            }
        } else {
            // Unknown stages still get a generic title, and the server message becomes the
            // subtitle.
            val title = when (stage) { "waiting" -> "Procurando motorista"; "pickup" -> "Motorista a caminho"; "travel" -> "Viagem em andamento"; else -> "Sua corrida" }
            body.addView(section(a, title, state.optString("message")).apply {
                setPadding(px(14f), px(14f), px(14f), px(14f)); background = HypePhone.rbg(Color.WHITE, px(13f))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(16f) })
            val dest = state.optInt("destination")
            // The pushed index is checked against the list bounds before use, so out-of-range
            // values draw no destination line.
            if (dest in destinations.indices) {
                body.addView(label(a, "DESTINO  ${destinations[dest]}", 11f, INK, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(14f) })
            }
            // optInt yields 0 for a missing key, so the fare line appears only for a positive
            // fare.
            val fare = state.optInt("fare")
            if (fare > 0) {
                body.addView(label(a, "R$ $fare · dinheiro em mãos", 14f, INK, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8f) })
            }
            if (stage == "pickup") body.addView(label(a, "Entre no veículo do motorista quando ele chegar.", 11f, DIM), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(9f) })
            // Every active passenger stage offers cancel, sent as action 4 with no value.
            body.addView(button(a, "Cancelar corrida", false) { send(4) }, LinearLayout.LayoutParams(-1, px(45f)).apply { topMargin = px(12f) })
        }
    }

    /**
     * The stage defaults to "offline" when the key is absent. The when block below draws action
     * buttons only for the five known stages, so any other stage shows just the texts.
     */
    private fun driver(a: Activity, body: LinearLayout) {
        val stage = state.optString("driverStage", "offline")
        val title = when (stage) { "offer" -> "Nova corrida"; "online" -> "Você está online"; "pickup" -> "Busque o passageiro"; "travel" -> "Leve o passageiro ao destino"; else -> "Faça corridas" }
        // Falls back to a fixed description when the server sends no message or a blank one.
        body.addView(section(a, title, state.optString("message").ifBlank { "Receba pedidos e leve passageiros pela cidade. O pagamento acontece ao concluir a viagem." }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(23f); bottomMargin = px(17f) })
        state.optString("passenger").takeIf { it.isNotBlank() }?.let {
            body.addView(label(a, "PASSAGEIRO  $it", 10f, DIM, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(10f) })
        }
        val fare = state.optInt("fare")
        if (fare > 0) {
            body.addView(label(a, "R$ $fare", 28f, bold = true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(10f) })
        }
        when (stage) {
            "offline" -> body.addView(button(a, "Começar a dirigir") { send(5, 1) })
            "online" -> {
                body.addView(button(a, "Procurar passageiro NPC") { send(9) })
                // The driver on/off toggle is one action, 5, with value 1 to go online and 0 to go
                // offline.
                body.addView(button(a, "Parar de receber corridas", false) { send(5, 0) }, LinearLayout.LayoutParams(-1, px(45f)).apply { topMargin = px(8f) })
            }
            "offer" -> {
                body.addView(button(a, "Aceitar corrida") { send(6) })
                // Declining an offer sends the same action 4 that the passenger cancel sends.
                body.addView(button(a, "Recusar", false) { send(4) }, LinearLayout.LayoutParams(-1, px(45f)).apply { topMargin = px(8f) })
            }
            "pickup" -> body.addView(button(a, "Passageiro embarcou") { send(7) })
            "travel" -> body.addView(button(a, "Concluir viagem") { send(8) })
        }
        // Always added at the end, whatever the stage.
        body.addView(label(a, "A central confirma posição, veículo e pagamento no servidor.", 10f, DIM).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(13f) })
    }
}
