/*
 * Runs a fuel-station panel as an overlay on the game activity and drives it through numbered
 * round trips to the server. request opens a session with a nonzero token, builds the views in
 * show and sends an initial query. Each button calls send, which bumps the sequence, locks input
 * while a reply is pending and arms a timeout. receive accepts only the reply carrying the current
 * token and sequence, stores it in data, and render redraws every label and enabled state from
 * that object. dismiss reports the end of the session, removes the overlay and drops every view
 * reference, so a later request starts from nothing.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

object HypeFuel {
    private const val WHITE = 0xFFFFFFFF.toInt(); private const val MUTED = 0xFF888888.toInt()
    private const val RED = 0xFFDB0202.toInt(); private const val TANK = 0xFF5DD4A4.toInt()
    private const val CARD = 0xFF181818.toInt(); private const val BORDER = 0xFF2A2A2A.toInt()
    private const val PANEL_TOP = 0xFF1A1A1A.toInt(); private const val PANEL_BOTTOM = 0xFF151515.toInt()
    private const val BUTTON = 0xFF191919.toInt(); private const val BUTTON_BORDER = 0xFF303030.toInt()
    private const val STATUS = 0xFFBBBBBB.toInt()

    private var activity: Activity? = null; private var overlay: FrameLayout? = null
    /**
     * A token of 0 means no session is open. The sequence numbers each outgoing request so that
     * only the newest reply is accepted. While pending is true, send refuses new requests.
     */
    private var token = 0; private var sequence = 0; private var pending = false
    /**
     * Holds the last accepted server reply and starts empty for each session. The quantity is the
     * chosen number of litres, kept between 1 and 100, and it survives between sessions.
     */
    private var data = JSONObject(); private var quantity = 10
    /**
     * These view references exist only while the overlay is shown. dismiss sets them to null, so
     * render does nothing to them when the panel is closed.
     */
    private var steps: TextView? = null; private var tank: ProgressBar? = null
    private var priceView: TextView? = null; private var details: TextView? = null
    private var message: TextView? = null; private var amount: TextView? = null
    private var progress: ProgressBar? = null
    /**
     * Collects every button built by btn, so render can disable or dim all of them at once.
     */
    private val controls = ArrayList<Button>()
    private var hose: Button? = null; private var connection: Button? = null
    private var start: Button? = null; private var all: Button? = null

    /**
     * Does nothing if a session is already open. The token comes from the low 30 bits of the
     * uptime and is raised to at least 1, because 0 is reserved for "closed".
     */
    @JvmStatic fun request(act: Activity) = act.runOnUiThread {
        if (token != 0) return@runOnUiThread
        activity = act; token = (SystemClock.elapsedRealtime() and 0x3fffffffL).toInt().coerceAtLeast(1)
        sequence = 0; data = JSONObject(); show(act); send(0)
    }
    /**
     * A reply is dropped when it is malformed, when no session is open, or when it belongs to an
     * older token or sequence. It is also dropped when fuel is outside 0..100 or price is outside
     * 1..10000; in that case pending stays set and the timeout in send will close the panel.
     */
    @JvmStatic fun receive(act: Activity, payload: String) = act.runOnUiThread {
        val r = try { JSONObject(payload) } catch (_: Exception) { return@runOnUiThread }
        if (token == 0 || r.optInt("t") != token || r.optInt("seq") != sequence) return@runOnUiThread
        val fuel = r.optDouble("fuel", -1.0); val price = r.optInt("price")
        if (fuel !in 0.0..100.0 || price !in 1..10000) return@runOnUiThread
        data = r; pending = false; render()
    }
    /**
     * The request is made under the next sequence number, and render runs at once to show the
     * waiting state. A failed or throwing bridge call counts as not queued.
     */
    private fun send(action: Int, value: Int = 0) {
        if (pending || token == 0) return
        val current = ++sequence; pending = true
        val queued = runCatching { HypeServices.bridge(120, token, current, action, value, "") }.getOrDefault(false)
        render(); val active = token; val number = sequence
        // Gives up quickly when the request could not be queued, otherwise waits for the server reply
        activity?.window?.decorView?.postDelayed({
            // The closure compares the token and sequence it captured, so a reply, a newer request
            // or a dismiss in the meantime cancels the timeout.
            if (token == active && sequence == number && pending) { val owner = activity; dismiss(); owner?.let { HypeNotify.toast(it, "Sem resposta. Abra o abastecimento para consultar o estado.") } }
        }, if (queued) 5000L else 1L)
    }
    @JvmStatic fun dismiss() {
        // Action 6 goes out under a fresh sequence number. The increment also makes any timeout
        // still waiting in send see a mismatch and do nothing.
        if (token != 0) runCatching { HypeServices.bridge(120, token, ++sequence, 6, 0, "") }
        HypeServices.local = null
        token = 0; pending = false; (overlay?.parent as? ViewGroup)?.removeView(overlay); overlay = null
        steps = null; tank = null; priceView = null; details = null; message = null; amount = null
        progress = null; hose = null; connection = null; start = null; all = null
        controls.clear(); runCatching { BigMapBridge.nativeSetRadialOpen(false) }; activity = null
    }
    private fun show(act: Activity) {
        val metrics = act.resources.displayMetrics
        val screenW = act.window.decorView.width.takeIf { it > 0 } ?: metrics.widthPixels
        val screenH = act.window.decorView.height.takeIf { it > 0 } ?: metrics.heightPixels
        // Scale against a 760x540 reference layout, capped by the screen density
        val factor = minOf(maxOf(1f, metrics.density * .52f), minOf(screenW / 760f, screenH.toFloat() / 540f))
        // If the font cannot be loaded, the typeface is null and the text views keep their default
        // typeface.
        val body = runCatching { Typeface.Builder(act.assets, "fonts/hype_garage_outfit.ttf").setFontVariationSettings("'wght' 400").build() }.getOrNull()
        val semibold = runCatching { Typeface.Builder(act.assets, "fonts/hype_garage_outfit.ttf").setFontVariationSettings("'wght' 600").build() }.getOrNull()
        // Every size in the panel goes through this scaling. Text sizes are given in pixels as
        // size times the factor, so text scales with the layout.
        fun dp(v: Int) = (factor * v + .5f).toInt()
        fun bg(c: Int, r: Int, s: Int = 0) = GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat(); if (s != 0) setStroke(dp(1).coerceAtLeast(1), s) }
        fun card() = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(PANEL_TOP, PANEL_BOTTOM)).apply { cornerRadius = dp(11).toFloat(); setStroke(dp(1).coerceAtLeast(1), BORDER) }
        fun txt(parent: LinearLayout, text: String, size: Float, color: Int = WHITE, bold: Boolean = false) = TextView(act).apply {
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_PX, size * factor); setTextColor(color); typeface = if (bold) semibold else body
            includeFontPadding = false; setPadding(0, dp(3), 0, dp(3)); parent.addView(this)
        }
        fun section(parent: LinearLayout, title: String, color: Int = RED) {
            val row = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(View(act).apply { background = bg(color, 2) }, LinearLayout.LayoutParams(dp(3), dp(14)).apply { rightMargin = dp(8) })
            row.addView(TextView(act).apply { text = title; setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * 12f); setTextColor(WHITE); typeface = semibold; letterSpacing = .07f })
            parent.addView(row, LinearLayout.LayoutParams(-1, dp(30)))
        }
        // Each button shares the width of its row equally and is added to controls through also.
        fun btn(parent: LinearLayout, text: String, primary: Boolean = false, callback: () -> Unit): Button = Button(act).apply {
            this.text = text; isAllCaps = false; setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * factor); setTextColor(WHITE); typeface = semibold
            minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; setPadding(dp(5), 0, dp(5), 0); stateListAnimator = null
            background = if (primary) bg(RED, 11) else bg(BUTTON, 11, BUTTON_BORDER)
            parent.addView(this, LinearLayout.LayoutParams(0, dp(42), 1f).apply { setMargins(dp(3), dp(6), dp(3), dp(2)) })
            setOnClickListener { callback() }
        }.also(controls::add)
        val panel = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)) }
        val header = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL; panel.addView(this) }
        LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; header.addView(this, LinearLayout.LayoutParams(0, -2, 1f)) }.let {
            txt(it, "POSTO DE COMBUSTÍVEL", 11f, MUTED, true).letterSpacing = .08f
            txt(it, "Abastecer veículo", 19f, WHITE, true)
        }
        TextView(act).apply { text = "×"; setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * factor); setTextColor(MUTED); gravity = Gravity.CENTER; background = bg(CARD, 11, BORDER); contentDescription = "Fechar abastecimento"; setOnClickListener { dismiss() } }
            .let { header.addView(it, LinearLayout.LayoutParams(dp(42), dp(42))) }
        steps = txt(panel, "", 11f, MUTED).apply { setPadding(0, dp(8), 0, dp(10)) }
        section(panel, "VEÍCULO E TANQUE")
        LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(12)); background = card() }
            .also { panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }); details = txt(it, "Aguardando conexão", 13f).apply { minLines = 2 } }
            .addView(ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; progressTintList = ColorStateList.valueOf(TANK)
                layoutParams = LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(6) }; tank = this
            })
        section(panel, "SEU ABASTECIMENTO")
        val quantityCard = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(10)); background = card() }
        panel.addView(quantityCard, LinearLayout.LayoutParams(-1, -2))
        amount = txt(quantityCard, "", 22f, WHITE, true)
        priceView = txt(quantityCard, "", 12f, MUTED)
        val adjust = LinearLayout(act).also(quantityCard::addView)
        // The value is clamped to 1..100. For example, starting from 10, two presses give 5 and
        // then 1, and a later "+ 5 L" gives 6.
        btn(adjust, "− 5 L") { quantity = (quantity - 5).coerceAtLeast(1); render() }
        btn(adjust, "+ 5 L") { quantity = (quantity + 5).coerceAtMost(100); render() }
        val hoseRow = LinearLayout(act).also { panel.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
        // The same action 1 is sent whether the label reads take or return.
        hose = btn(hoseRow, "Pegar mangueira") { send(1) }
        // Sends action 3 while a vehicle is reported and action 2 otherwise.
        connection = btn(hoseRow, "Conectar ao carro") { send(if (data.optInt("vehicle") > 0) 3 else 2) }
        val actions = LinearLayout(act).also(panel::addView)
        // While running, this sends action 5 to cancel; otherwise it sends action 4 with the
        // chosen litres.
        start = btn(actions, "Iniciar abastecimento", true) { send(if (data.optInt("running") != 0) 5 else 4, quantity) }
        // Sends action 4 with a value of 0 instead of the chosen quantity.
        all = btn(actions, "Completar tanque") { send(4) }
        progress = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progressTintList = ColorStateList.valueOf(RED); panel.addView(this, LinearLayout.LayoutParams(-1, dp(7)).apply { topMargin = dp(12) }) }
        message = txt(panel, "", 12f, STATUS)
        val card = FrameLayout(act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(PANEL_TOP, PANEL_BOTTOM)).apply { cornerRadius = dp(16).toFloat(); setStroke(dp(1), BORDER) }
            clipToOutline = true; elevation = dp(8).toFloat(); addView(ScrollView(act).apply { isFillViewport = false; isVerticalScrollBarEnabled = false; addView(panel) }, FrameLayout.LayoutParams(-1, -1))
        }
        overlay = FrameLayout(act).apply {
            // The overlay does not consume touches, so taps outside the card reach the views
            // beneath. It takes focus so that Back or Escape closes the panel when the key is
            // released.
            isClickable = false; isFocusableInTouchMode = true; setOnKeyListener { _, key, event ->
                if ((key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) && event.action == KeyEvent.ACTION_UP) { dismiss(); true } else false
            }; addView(card, FrameLayout.LayoutParams(dp(380), (screenH * .78f).toInt(), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(29) })
        }.also { act.addContentView(it, FrameLayout.LayoutParams(-1, -1)); it.requestFocus() }
        // The matching call with false is made in dismiss, and render also calls it whenever data
        // changes.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
    }
    private fun render() {
        // A missing pump key counts as -1, meaning no hose is held. A vehicle value above 0 means
        // the hose is connected.
        val vehicle = data.optInt("vehicle") > 0; val pump = data.optInt("pump", -1) >= 0
        runCatching { BigMapBridge.nativeSetRadialOpen(!pump) }
        // The price of 8 is used only before the first reply arrives, because receive rejects any
        // reply whose price is not at least 1.
        val running = data.optInt("running") != 0; val fuel = data.optDouble("fuel", 0.0); val price = data.optInt("price", 8)
        val cash = data.optInt("balance", 0)
        // The checks run in order of priority: running, then vehicle, then hose.
        steps?.text = when {
            running -> "Abastecimento em andamento"
            vehicle -> "✓ Mangueira   →   ✓ Veículo   →   Escolha a quantidade"
            pump -> "✓ Mangueira   →   Conecte ao veículo   →   Abasteça"
            else -> "1  Pegue a mangueira   →   2  Conecte   →   3  Abasteça"
        }
        tank?.progress = if (vehicle) fuel.toInt().coerceIn(0, 100) else 0
        priceView?.text = "R$ $price por litro · Total R$ ${quantity * price}"
        details?.text = if (vehicle) String.format("Tanque: %.1f / 100 L • R$ %d/L\nSaldo: R$ %d", fuel, price, cash) else "Pegue a mangueira e leve até o veículo com o motor desligado."
        message?.text = if (pending) "Consultando servidor…" else data.optString("message")
        amount?.text = "$quantity L"
        // Worked example: litres 10 and elapsed 2500 give 2500 / 50 = 50 percent. The floor of
        // 0.01 on litres keeps the divisor above zero.
        progress?.progress = if (running) (data.optInt("elapsed") / (data.optDouble("litres", 1.0).coerceAtLeast(.01) * 5)).toInt().coerceIn(0, 100) else 0
        // This blanket setting is then overridden for the buttons below, so the start button can
        // stay enabled as "Cancelar" while running.
        controls.forEach { it.isEnabled = !pending && !running }
        hose?.text = if (pump) "Devolver mangueira" else "Pegar mangueira"; hose?.isEnabled = !pending && !vehicle && !running
        connection?.text = if (vehicle) "Retirar do carro" else "Conectar ao carro"; connection?.isEnabled = !pending && pump && !running
        // Filling is allowed only if the litres fit in the tank, with a 0.001 tolerance, and the
        // balance covers them. For example, at 92.5 L a choice of 10 L exceeds the 7.5 L left, so
        // the button is disabled.
        start?.text = if (running) "Cancelar" else "Abastecer"; start?.isEnabled = !pending && vehicle && (if (running) true else quantity <= 100.0 - fuel + .001 && cash >= quantity * price)
        // Completing the tank needs the cost rounded up: at 62.5 L and R$ 8, that is 37.5 times 8
        // = 300. Alpha is applied last so that it matches the final enabled states.
        all?.isEnabled = !pending && vehicle && !running && fuel < 99.99 && cash >= kotlin.math.ceil((100.0 - fuel) * price).toInt(); controls.forEach { it.alpha = if (it.isEnabled) 1f else .4f }
    }
}
