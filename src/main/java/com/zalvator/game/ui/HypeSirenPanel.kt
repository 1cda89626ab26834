/*
 * Shows a small arrow next to the game's logo and, when it is tapped, a bar of siren controls,
 * both laid over the activity's content. Whether the arrow shows is worked out every 120 ms, and
 * on each player-state update, from native state bits, a gate supplier, window focus and
 * HypeVehicleRadialPolicy. start must run on the main thread and adds three views in order: a
 * full-screen catcher that closes the menu on an outside touch, then the bar, then the arrow, so
 * the arrow and bar get touches first. setOpen is the one place that flips the open flag and syncs
 * the three views. The bar sends presses to native code and shows the requested state until native
 * state confirms it or 1.2 s pass.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.function.BooleanSupplier
import kotlin.jvm.JvmStatic

/**
 * Seta + barra de sirene da viatura, posicionadas junto da logo HYPE.
 *
 * - A seta aparece quando o estado nativo permite e a política [HypeVehicleRadialPolicy] libera.
 * - Toque na seta abre a barra (SIRENE, GIROFLEX, BUZINA, TOQUE); um toque fora dela fecha o menu.
 * - O menu fecha sozinho após [AUTO_CLOSE_MS] sem toque.
 */
object HypeSirenPanel {
    /**
     * Measured from lastUse and checked only in refresh, so the close really happens on the first
     * tick after 8 s, up to 120 ms late.
     */
    private const val AUTO_CLOSE_MS = 8_000L

    private var activity: Activity? = null
    private var arrow: SirenArrow? = null
    private var bar: SirenBar? = null
    private var catcher: View? = null
    /**
     * All view and state changes run on the main looper; update and the ticker post through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private var allowed: BooleanSupplier? = null
    /**
     * These defaults match what stop restores; until update first runs, the policy sees hp 0 and
     * an age measured from updated 0.
     */
    private var keyboard = true
    private var hp = 0
    private var inVehicle = false
    /**
     * Uptime of the last update call; refresh passes its age to the policy, and the log marks ages
     * above 1500 ms.
     */
    private var updated = 0L
    /**
     * Changed only through setOpen, apart from the reset in stop.
     */
    private var open = false
    private var lastUse = 0L
    /**
     * Holds the last status line logged, so refresh logs on change instead of on every 120 ms
     * tick.
     */
    private var lastLog = ""

    @JvmStatic
    fun start(a: Activity, gate: BooleanSupplier) {
        // Throws IllegalStateException off the main thread, since the code below adds views and
        // starts the ticker.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Removes any earlier views and ticker, so calling start again does not stack a second
        // set.
        stop()
        activity = a
        allowed = gate

        val dm = a.resources.displayMetrics
        // sw is pixels per design unit: at density 2 on a 1080×2340 screen the short side is 540
        // dp, 540/360 = 1.5, clamped to 1.25, so sw = 2.5.
        val key = dm.density
        // Escala pela menor dimensão da tela em dp (base 360 dp), limitada entre 0,85 e 1,25.
        val sw = key * (kotlin.math.min(dm.widthPixels, dm.heightPixels) / key / 360f).coerceIn(0.85f, 1.25f)

        // Fecha o menu quando o dedo desce fora dele; não consome o toque, que segue para o jogo.
        val closeOnTouch = View(a).apply {
            // Hidden while the menu is closed, so it does not sit over the game then.
            visibility = View.GONE
            isClickable = false
            isFocusable = false
            setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN && open) {
                    setOpen(false, "toque fora")
                }
                false   // não consome nada: o toque continua indo para o jogo
            }
        }
        // -1 is MATCH_PARENT both ways; added first, it lies beneath the bar and arrow and takes
        // every other touch.
        a.addContentView(closeOnTouch, FrameLayout.LayoutParams(-1, -1))

        // Arrow 33×48 and bar 66 design units tall, all scaled by sw.
        val arrowPx = 33f * sw
        val arrowH = 48f * sw
        val barH = 66f * sw

        // Tamanho da logo do HYPE, para centralizar a seta com ela.
        var logoW = 0f
        // Fallback when the drawable is missing or unreadable: 40 dp tall and zero wide, which
        // puts the arrow just right of the screen's centre.
        var logoH = 40f * key
        val logoId = a.resources.getIdentifier("hype_logo", "drawable", a.packageName)
        if (logoId != 0) {
            try {
                val d = a.resources.getDrawable(logoId, a.theme)
                val iw = d.intrinsicWidth.toFloat(); val ih = d.intrinsicHeight.toFloat()
                if (iw > 0 && ih > 0) {
                    // Fits the logo into 40 dp height and 220 dp width, never enlarging it; at
                    // density 2 a 600×200 px drawable gives min(0.4, 0.733, 1) = 0.4, so 240×80
                    // px.
                    val s = minOf(40f * key / ih, minOf(220f * key / iw, 1f))
                    logoW = iw * s; logoH = ih * s
                }
            } catch (_: Throwable) { /* mantém fallback */ }
        }
        val logoTop = 6f * key

        val v = SirenArrow(a, sw)
        v.contentDescription = "Sirene da viatura"
        v.visibility = View.GONE
        v.isClickable = true
        v.isFocusable = false
        // Goes through setOpen, which also restarts the auto-close timer.
        v.setOnClickListener { setOpen(!open, "toque na seta") }
        // No centro vertical da logo, à direita dela.
        val arrowLp = FrameLayout.LayoutParams(arrowPx.toInt(), arrowH.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        // Centres the arrow on the logo's vertical middle but not higher than 2 dp: with key 2,
        // logoH 80 and arrowH 120, 12 + (80−120)/2 = −8, clamped to 4.
        arrowLp.topMargin = (logoTop + (logoH - arrowH) / 2f).coerceAtLeast(2f * key).toInt()
        val half = dm.widthPixels / 2f
        // With CENTER_HORIZONTAL, translationX is an offset from screen centre: half the logo plus
        // a 10-unit gap plus half the arrow, capped to stay 8 units from the right edge; logoW 240
        // and sw 2.5 give 186.25, under the 478.75 cap on a 1080 px screen.
        val arrowX = (logoW / 2f + 10f * sw + arrowPx / 2f).coerceAtMost(half - arrowPx / 2f - 8f * sw)
        v.translationX = arrowX

        // Barra logo abaixo da seta.
        val base = run context@{
            // Room for four 58-unit slots (232) plus 8 units on each side.
            val barWidth = 232f * sw + 16f * sw
            return@context barWidth
        }
        // Largest offset from centre that keeps the bar 8 units inside either screen edge.
        val maxBarCenterX = half - (base / 2f) - 8f * sw
        val s = SirenBar(a, sw)
        val barLp = FrameLayout.LayoutParams(base.toInt(), barH.toInt(),
            Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        barLp.topMargin = (arrowLp.topMargin + arrowH + 6f * sw).toInt()
        // Centres the bar under the arrow, clamped so it stays on screen.
        s.translationX = arrowX.coerceIn(-maxBarCenterX, maxBarCenterX)

        // Acima da catcher: o toque cai primeiro na seta/barra.
        a.addContentView(s, barLp)
        a.addContentView(v, arrowLp)

        catcher = closeOnTouch
        bar = s; arrow = v
        // Logged as the clamped scale factor itself, between 0.85 and 1.25.
        val ratio = (sw / key)
        Log.i("HypeSiren", "seta criada junto da logo (logo ${logoW.toInt()}x${logoH.toInt()} px, " +
            "escala ${"%.2f".format(ratio)})")
        // The loop keeps rescheduling itself until stop clears activity.
        main.post(ticker)
    }

    /** Recebe o estado do jogador; fora da thread principal, reposta nela. */
    @JvmStatic
    fun update(health: Int, occupied: Int, keyboardOpen: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { update(health, occupied, keyboardOpen) }
            return
        }
        // Any nonzero occupied value counts as being in a vehicle.
        hp = health; inVehicle = occupied != 0; keyboard = keyboardOpen
        updated = SystemClock.uptimeMillis()
        // Applies the new state at once instead of waiting for the next tick.
        refresh()
    }

    /** Qualquer interação renova o auto-fechar. */
    private fun touched() { lastUse = SystemClock.uptimeMillis() }

    private fun setOpen(value: Boolean, reason: String) {
        // A repeat with the same value does nothing, so refresh may call setOpen(false) every tick
        // without logging or renewing lastUse.
        if (open == value) return
        open = value
        lastUse = SystemClock.uptimeMillis()
        Log.i("HypeSiren", "menu ${if (value) "aberto" else "fechado"} ($reason)")
        arrow?.setOpen(value)
        // Bar and catcher show only when opening while the arrow is visible; otherwise open turns
        // true but they stay hidden until refresh reconciles them.
        val v = if (value && arrow?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        bar?.visibility = v; catcher?.visibility = v
    }

    // Atualiza a cada 120 ms enquanto houver activity.
    private val ticker = object : Runnable {
        override fun run() {
            // Stops rescheduling once stop has cleared activity; stop also removes any pending
            // post.
            if (activity == null) return
            refresh()
            main.postDelayed(this, 120L)
        }
    }

    private fun refresh() {
        // Before start or after stop there are no views to update.
        val a = activity ?: return
        val b = bar ?: return
        val arrowView = arrow ?: return

        var bits = 0
        var err: String? = null
        // A native failure leaves bits at 0, so the arrow hides and the log names the exception
        // class.
        try { bits = HypeSirenBridge.nativeSirenState() } catch (t: Throwable) { err = t.javaClass.simpleName }

        // A missing or throwing gate counts as not allowed.
        val canShow = runCatching { allowed?.asBoolean == true }.getOrDefault(false)
        // Bit 24: seta permitida; bits 16-23: conjunto; bits 8-15: tom; bit 0: giroflex.
        val detected = (bits and (1 shl 24)) != 0
        val active = !a.isFinishing && a.hasWindowFocus()
        val fresh = SystemClock.uptimeMillis() - updated
        // fresh is milliseconds since the last update; the fourth argument is always true here.
        val portrait = HypeVehicleRadialPolicy.eligible(hp, inVehicle, keyboard, true, canShow, fresh)
        val shouldShow = detected && active && portrait
        // Bar and arrow state change only while shown; hidden, they keep the last values.
        if (shouldShow) {
            // For bits 0x01020201 the arrow is allowed, set is 2, tone is 2 and the lights are on.
            val tone = (bits shr 8) and 0xff; val lights = (bits and 1) != 0
            b.setState((bits shr 16) and 0xff, tone, lights)
            arrowView.setSignal(tone > 0, lights)
        }
        var show = View.GONE
        arrowView.visibility = if (shouldShow) View.VISIBLE else View.GONE
        // Hiding the arrow always closes the menu; otherwise it closes once more than 8 s pass
        // since lastUse.
        if (!shouldShow) setOpen(false, "seta escondida")
        else if (open && SystemClock.uptimeMillis() - lastUse > AUTO_CLOSE_MS) setOpen(false, "8 s sem uso")
        if (shouldShow && open) show = View.VISIBLE
        if (b.visibility != show) b.visibility = show
        // catcher só fica visível enquanto o menu está aberto.
        catcher?.let { if (it.visibility != show) it.visibility = show }
        // Built on every tick but logged only when it differs from lastLog.
        val log = err?.let { "JNI indisponivel: $it" } ?: "seta ${if (shouldShow) "MOSTRADA" else "escondida"} permissao=$detected foco=$active hud=$portrait (vivo=${hp > 0} veiculo=$inVehicle teclado=$keyboard ui=$canShow idade=${if (fresh > 1500) ">1500" else "ok"}) estado=0x${Integer.toHexString(bits)}"
        if (log != lastLog) { lastLog = log; Log.i("HypeSiren", log) }
    }

    @JvmStatic
    fun stop() {
        main.removeCallbacks(ticker)
        // Detaches each view from its parent if attached; null entries are skipped.
        for (v in listOf(arrow, bar, catcher)) (v?.parent as? ViewGroup)?.removeView(v)
        activity = null; arrow = null; bar = null; catcher = null; allowed = null
        // lastUse and lastLog are not reset here.
        hp = 0; inVehicle = false; keyboard = true; updated = 0; open = false
    }

    /**
     * Seta que abre o menu; fica vermelha com a sirene tocando e azul com o giroflex ligado.
     */
    private class SirenArrow(a: Activity, private val d: Float) : View(a) {
        private var opened = false
        private var tone = false
        private var lights = false
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Both setters redraw only when a value actually changes.
         */
        fun setOpen(v: Boolean) { if (opened != v) { opened = v; invalidate() } }
        fun setSignal(t: Boolean, l: Boolean) {
            if (tone != t || lights != l) { tone = t; lights = l; invalidate() }
        }
        override fun onDraw(c: Canvas) {
            // Shell is inset 6 units top and bottom; the accent is red while a tone plays, blue
            // when only the lights are on, and tone wins when both are on.
            val shell = RectF(0f, d * 6f, width.toFloat(), height - d * 6f)
            HypeHudShortcutStyle.draw(c, shell, d, isPressed, opened,
                when { tone -> 0xFFC93D3D.toInt(); lights -> 0xFF3D7BFF.toInt(); else -> 0 })
        }
    }

    private class SirenBar(private val host: Activity, private val d: Float) : View(host) {
        /**
         * Comes from bits 16–23 of the native state.
         */
        private var set = 0     // 2 = só GIROFLEX e BUZINA; outros = os quatro botões
        private var tone = 0
        private var lights = false
        /**
         * -1 means nothing is pending; pendingLights otherwise holds 0 or 1.
         */
        private var pendingTone = -1      // otimista: vale até a confirmação ou até pendingUntil
        private var pendingLights = -1
        private var pendingUntil = 0L
        private var pressed = -1
        private val labels = arrayOf("SIRENE", "GIROFLEX", "BUZINA", "TOQUE")
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            visibility = View.GONE
            isClickable = true
            isFocusable = false
            contentDescription = "Sirene da viatura"
        }

        fun setState(s: Int, t: Int, l: Boolean) {
            // Não sobrescreve uma resposta otimista com um pacote velho.
            if (SystemClock.uptimeMillis() > pendingUntil || (pendingTone < 0 || pendingTone == t)
                && (pendingLights < 0 || (pendingLights == 1) == l)) {
                pendingTone = -1; pendingLights = -1
            }
            if (set != s || tone != t || lights != l) {
                set = s; tone = t; lights = l; invalidate()
            }
        }

        /**
         * The shown state prefers pending values, so a tap shows at once.
         */
        private val shownTone get() = if (pendingTone >= 0) pendingTone else tone
        private val shownLights get() = if (pendingLights >= 0) pendingLights == 1 else lights

        /**
         * Keys index labels: 0 SIRENE, 1 GIROFLEX, 2 BUZINA, 3 TOQUE; set 2 leaves out SIRENE and
         * TOQUE.
         */
        private fun slots() = if (set == 2)
            intArrayOf(1, 2) else intArrayOf(0, 1, 2, 3)

        /**
         * Takes a position index, not a key: with width 620, two slots and d 2.5, each slot is 145
         * wide and the first starts at 165, then is inset 5 units sideways and 6 vertically.
         */
        private fun slotRect(slot: Int, count: Int): RectF {
            val w = 58f * d
            val left = (width - count * w) / 2f + slot * w
            return RectF(left + 5f * d, 6f * d, left + w - 5f * d, height - 6f * d)
        }

        override fun onDraw(c: Canvas) {
            val s = slots()
            val span = s.size * 58f * d
            // Fundo quase opaco + borda clara fina.
            val bg = RectF((width - span) / 2f - 6f * d, 0f,
                (width + span) / 2f + 6f * d, height.toFloat())
            p.style = Paint.Style.FILL; p.color = 0xDD202024.toInt(); c.drawRect(bg, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
            p.color = 0x44EBEDED.toInt(); c.drawRect(bg, p)
            s.forEachIndexed { i, key ->
                val r = slotRect(i, s.size)
                // A slot lights when its function is on, counting pending values, or while a
                // finger is on it; BUZINA and TOQUE light only while pressed.
                val lit = when (key) { 0 -> shownTone > 0; 1 -> shownLights; else -> false } || pressed == key
                p.style = Paint.Style.FILL
                p.color = if (lit) 0xFFC93D3D.toInt() else 0xEE11151B.toInt()
                c.drawRect(r, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
                p.color = if (lit) 0xFFC93D3D.toInt() else 0x33EBEDED.toInt()
                c.drawRect(r, p)
                p.color = 0xFFEBEDED.toInt()
                p.style = Paint.Style.STROKE; p.strokeWidth = 2f * d
                // Icon centre sits 19 units below the slot's top; the label baseline sits 6 units
                // above its bottom.
                val cx = r.centerX(); val cy = r.top + 19f * d
                drawIcon(c, key, cx, cy)
                p.style = Paint.Style.FILL; p.textSize = 8.5f * d
                p.textAlign = Paint.Align.CENTER
                p.typeface = HypeOrgStyle.face(host, true); p.isFakeBoldText = false
                c.drawText(labels[key], cx, r.bottom - 6f * d, p)
                if (key == 0) {   // nível do tom como 3 marcas
                    for (i in 1..3) {
                        // Mark i is bright when tone ≥ i, so tone 0 dims all three and tone 3
                        // lights all; marks sit at cx−9, cx and cx+9 units.
                        p.color = if (shownTone >= i) 0xFFEBEDED.toInt() else 0x55EBEDED
                        c.drawRect(cx + (i - 2) * 9f * d - 3f * d, r.bottom - 19f * d,
                            cx + (i - 2) * 9f * d + 3f * d, r.bottom - 16f * d, p)
                    }
                }
            }
        }

        private fun drawIcon(c: Canvas, key: Int, cx: Float, cy: Float) {
            // The caller has set a 2-unit stroke, so every shape is drawn as an outline.
            val path = Path()
            when (key) {
                0 -> {   // alto-falante com ondas
                    path.moveTo(cx - 9f * d, cy - 3f * d); path.lineTo(cx - 5f * d, cy - 3f * d)
                    path.lineTo(cx, cy - 8f * d); path.lineTo(cx, cy + 8f * d)
                    path.lineTo(cx - 5f * d, cy + 3f * d); path.lineTo(cx - 9f * d, cy + 3f * d)
                    path.close(); c.drawPath(path, p)
                    c.drawArc(RectF(cx - 2f * d, cy - 6f * d, cx + 8f * d, cy + 6f * d), -50f, 100f, false, p)
                    c.drawArc(RectF(cx - 3f * d, cy - 10f * d, cx + 13f * d, cy + 10f * d), -50f, 100f, false, p)
                }
                1 -> {   // giroflex no teto + raios
                    c.drawRect(RectF(cx - 10f * d, cy - 2f * d, cx + 10f * d, cy + 6f * d), p)
                    c.drawLine(cx - 12f * d, cy - 8f * d, cx - 8f * d, cy - 4f * d, p)
                    c.drawLine(cx, cy - 10f * d, cx, cy - 5f * d, p)
                    c.drawLine(cx + 12f * d, cy - 8f * d, cx + 8f * d, cy - 4f * d, p)
                }
                2 -> {   // buzina
                    path.moveTo(cx - 10f * d, cy - 2f * d); path.lineTo(cx - 2f * d, cy - 2f * d)
                    path.lineTo(cx + 9f * d, cy - 9f * d); path.lineTo(cx + 9f * d, cy + 9f * d)
                    path.lineTo(cx - 2f * d, cy + 2f * d); path.lineTo(cx - 10f * d, cy + 2f * d)
                    path.close(); c.drawPath(path, p)
                }
                else -> {  // toque, onda
                    path.moveTo(cx - 11f * d, cy)
                    path.quadTo(cx - 7f * d, cy - 9f * d, cx - 3f * d, cy)
                    path.quadTo(cx + 1f * d, cy + 9f * d, cx + 5f * d, cy)
                    path.quadTo(cx + 8f * d, cy - 6f * d, cx + 11f * d, cy)
                    c.drawPath(path, p)
                }
            }
        }

        /**
         * Only x is tested, with 3 units of slack past each slot; returns the key, or -1 in gaps
         * and margins.
         */
        private fun hit(x: Float): Int {
            val s = slots()
            for ((i, key) in s.withIndex()) {
                val r = slotRect(i, s.size)
                if (x in (r.left - 3f * d)..(r.right + 3f * d)) return key
            }
            return -1
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // A DOWN outside every slot returns false, so the rest of that gesture is not sent
                // here and the touch goes to the views beneath.
                MotionEvent.ACTION_DOWN -> { pressed = hit(e.x); invalidate(); return pressed >= 0 }
                MotionEvent.ACTION_UP -> {
                    val key = pressed; pressed = -1
                    // Acts only if the finger lifts over the same button; holding 450 ms or more
                    // counts as a long press.
                    if (key >= 0 && key == hit(e.x)) act(key, e.eventTime - e.downTime >= 450L)
                    invalidate()
                }
                MotionEvent.ACTION_CANCEL -> { pressed = -1; invalidate() }
            }
            return true
        }

        private fun act(key: Int, long: Boolean) {
            Log.i("HypeSiren", "toque no botao ${labels[key]} longo=$long tom=$shownTone giroflex=$shownLights")
            touched()   // fica aberto entre um toque e outro
            runCatching { HypeUiAudio.click(host) }
            // setState keeps the pending values for 1.2 s unless native state confirms them first.
            val optimistic = SystemClock.uptimeMillis() + 1_200
            pendingUntil = optimistic
            when (key) {
                // A tap steps the shown tone 0→1→2→3→0 and a long press sets 0; shown tone 3 plus
                // a tap sends 0.
                0 -> { pendingTone = if (long) 0 else (shownTone + 1) % 4
                    HypeSirenBridge.nativeSirenControl(1, pendingTone) }
                // Toggles from the shown value, so quick repeated taps flip the pending value each
                // time.
                1 -> { pendingLights = if (shownLights) 0 else 1
                    HypeSirenBridge.nativeSirenControl(2, pendingLights) }
                // BUZINA and TOQUE send value 0 and set no pending state.
                2 -> HypeSirenBridge.nativeSirenControl(3, 0)
                3 -> HypeSirenBridge.nativeSirenControl(4, 0)
            }
            invalidate()
        }
    }
}
