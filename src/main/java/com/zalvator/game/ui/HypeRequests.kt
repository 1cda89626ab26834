/*
 * Shows a bottom-centred banner for an incoming request received with op 80, counts it down, and
 * reports the player's choice through ServicesBridge. Later ops 81–83 for the same id close the
 * banner or open a full-screen card. Three fields carry the state between steps: token is the id
 * of the visible banner, awaiting is an accepted id still waiting for its reply, and highest
 * rejects repeated or older ids. answer clears token and opens a 15 s window for awaiting. dismiss
 * and reset tear everything down and decline any open request first.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/** Timed accept/decline banner for incoming requests. */
object HypeRequests {
    private val handler = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    private var banner: LinearLayout? = null
    /**
     * Id of the request whose banner is on screen; 0 means no banner is open.
     */
    private var token = 0
    /**
     * Largest id ever shown; ids at or below it are ignored, so a repeated op 80 cannot reopen a
     * banner. Only reset clears it.
     */
    private var highest = 0
    /**
     * Id the player accepted. It is kept until op 81, 82 or 83 arrives or 15 s pass, and while it
     * is nonzero new requests are declined.
     */
    private var awaiting = 0
    /**
     * Holds either the expiry timer or the post-answer wait timer. Each reschedule removes the
     * previous one first, so only one is ever pending.
     */
    private var timer: Runnable? = null
    /**
     * Full-screen layer holding the identity card; while it is non-null it swallows every key and
     * makes busy() true.
     */
    private var card: FrameLayout? = null

    @JvmStatic val isShowing get() = card != null

    /** A blocking surface owns the keyboard: `y/u` must not answer in front of it. */
    private fun busy() = HypeServices.isShowing || HypeIdentity.isShowing || HypeShop.isShowing() ||
        HypeInventory.isShowing() || HypePauseMenu.isShowing || HypeTextInput.isShowing ||
        HypeLocalChat.isShowing() || HypeNpcDialog.isShowing() || HypeRegister.isShowing ||
        HypeSpawnScreen.isShowing || HypeDeathScreen.isShowing || HypeCharacterCreator.isShowing() ||
        HypeClothingShop.isShowing() || HypePhone.isShowing() || HypeRadialMenu.isOpen ||
        HypePlayerMenu.isShowing() || card != null

    /**
     * The payload is "<id>\n<rest>" with a positive integer id, e.g. "7\n{...}" gives id 7. Op 80
     * builds a banner from a JSON rest; any other op acts only when the id matches token or
     * awaiting.
     */
    @JvmStatic
    fun receive(a: Activity, op: Int, payload: String) {
        if (payload.length > 511) return
        // The split index must be at least 1 so that the id part is never empty.
        val split = payload.indexOf('\n').takeIf { it >= 1 } ?: return
        val id = payload.substring(0, split).toIntOrNull()?.takeIf { it > 0 } ?: return
        val rest = payload.substring(split + 1)
        if (op == 80) {
            val o = try { JSONObject(rest) } catch (_: Exception) { return }
            val from = o.optString("title"); val desc = o.optString("message")
            val seconds = o.optInt("duration")
            // Malformed requests are dropped without an answer.
            if (from.length !in 1..32 || desc.length !in 1..160 || seconds !in 1..30) return
            // This runs after validation, so a malformed request never raises highest.
            if (id <= highest) return
            highest = id
            // Only one request is handled at a time. An open banner, a pending acceptance, a
            // blocking surface or lost window focus declines the new request at once with code 2,
            // the same code a refusal sends.
            if (token != 0 || awaiting != 0 || busy() || !a.hasWindowFocus()) {
                ServicesBridge.send(80, id, 1, 2, 0, "") // unavailable or occupied
                return
            }
            // Claims the slot before any view exists, so click and timer callbacks can check
            // against this id.
            activity = a; token = id
            val dm = a.resources.displayMetrics
            val d = dm.density
            // Converts dp to pixels, never below 1, so thin strokes and margins stay visible.
            fun dp(value: Float) = (value * d).toInt().coerceAtLeast(1)
            fun label(text: String, size: Float, color: Int) = TextView(a).apply {
                this.text = text; setTextColor(color); textSize = size; includeFontPadding = false
            }
            fun background(fill: Int, stroke: Int = 0) = GradientDrawable().apply {
                setColor(fill)
                cornerRadius = dp(7f).toFloat()
                setStroke(dp(1f), stroke)
            }
            val root = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12f), dp(10f), dp(12f), dp(8f))
                background = background(0xf2191a1d.toInt(), 0xff303136.toInt())
            }
            banner = root
            val header = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            val icon = object : View(a) {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun onDraw(c: Canvas) {
                    val r = minOf(width, height) * .44f; val mx = width * .5f; val my = height * .5f
                    val hex = Path()
                    for (i in 0 until 6) {
                        // Starts at -90° so the first vertex is at the top; 60° steps then trace a
                        // pointy-top hexagon.
                        val ang = PI / 3 * i - PI / 2
                        val x = mx + r * cos(ang).toFloat(); val y = my + r * sin(ang).toFloat()
                        if (i == 0) hex.moveTo(x, y) else hex.lineTo(x, y)
                    }
                    hex.close(); paint.color = 0xffffcc45.toInt(); paint.style = Paint.Style.STROKE
                    paint.strokeWidth = dp(1f).toFloat(); c.drawPath(hex, paint)
                    val silhouette = Path().apply {
                        moveTo(mx - r * .42f, my + r * .25f); lineTo(mx - r * .30f, my + r * .02f)
                        lineTo(mx - r * .30f, my - r * .18f)
                        cubicTo(mx - r * .30f, my - r * .58f, mx + r * .30f, my - r * .58f, mx + r * .30f, my - r * .18f)
                        lineTo(mx + r * .30f, my + r * .02f); lineTo(mx + r * .42f, my + r * .25f); close()
                    }
                    c.drawPath(silhouette, paint); c.drawCircle(mx, my + r * .43f, r * .07f, paint)
                }
            }
            header.addView(icon, LinearLayout.LayoutParams(dp(30f), dp(30f)).apply { setMarginEnd(dp(8f)) })
            header.addView(label(from, 13f, 0xffffffff.toInt()).apply { typeface = Typeface.DEFAULT_BOLD },
                LinearLayout.LayoutParams(0, -2, 1f))
            val countdown = label("${seconds}s", 11f, 0xffaaaaaf.toInt())
            header.addView(countdown)
            root.addView(header)
            root.addView(label(desc, 12f, 0xffccccd1.toInt()).apply { setPadding(0, dp(5f), 0, dp(5f)) },
                LinearLayout.LayoutParams(-1, -2))
            // Progress uses a 0..1000 scale, which gives fine steps without floats.
            val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000; progress = 1000
                progressTintList = ColorStateList.valueOf(0xffffcc45.toInt())
                progressBackgroundTintList = ColorStateList.valueOf(0xff38393d.toInt())
            }
            root.addView(bar, LinearLayout.LayoutParams(-1, dp(3f)))
            val actions = LinearLayout(a)
            listOf(Triple("Y · Aceitar", 0xff83cf9a.toInt(), true),
                Triple("U · Recusar", 0xffdc777b.toInt(), false)).forEachIndexed { index, (title, color, accept) ->
                val action = label(title, 12f, color).apply {
                    gravity = Gravity.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    isFocusable = true
                    background = background(0x18111111, color)
                    contentDescription = title
                    setOnClickListener { answer(accept) }
                }
                val parameters = LinearLayout.LayoutParams(0, dp(44f), 1f).apply {
                    topMargin = dp(7f)
                    if (index == 0) marginEnd = dp(8f)
                }
                actions.addView(action, parameters)
            }
            root.addView(actions)
            // The banner is 350 dp wide but never wider than the screen minus 12 dp on each side.
            // For example, at density 2 on a 600 px screen the width is min(700, 552) = 552 px.
            val width = minOf(dp(350f), dm.widthPixels - dp(24f)).coerceAtLeast(1)
            a.addContentView(root, FrameLayout.LayoutParams(width, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = dp(56f)
            })
            // The expiry is fixed once from uptime, so the countdown does not drift with repost
            // delays.
            val startedAt = SystemClock.uptimeMillis()
            val expiresAt = startedAt + seconds * 1000L
            fun repeatCountdown() {
                root.post(object : Runnable {
                    override fun run() {
                        // Stops once this banner has been removed or replaced, so an old loop
                        // never writes into a newer banner.
                        if (banner !== root || token != id) return
                        val remaining = (expiresAt - SystemClock.uptimeMillis()).coerceAtLeast(0L)
                        // Scales the remaining time into the bar's range; 7.5 s left of 10 s gives
                        // 750.
                        bar.progress = (remaining * 1000L / (seconds * 1000L)).toInt()
                        // Rounds up, so 1 ms left still shows 1s and only 0 shows 0s.
                        countdown.text = "${(remaining + 999L) / 1000L}s"
                        // Refreshes every 100 ms and stops at zero. The decline itself comes from
                        // timer, not from this loop.
                        if (remaining > 0L) root.postDelayed(this, 100L)
                    }
                })
            }
            repeatCountdown()
            timer?.let(handler::removeCallbacks)
            // Declines on expiry only if this request is still the open one.
            timer = Runnable { if (token == id) answer(false) }
            handler.postDelayed(timer!!, seconds * 1000L)
            return
        }
        if (id != token && id != awaiting) return
        when {
            // Both ops close everything for this id. Op 82 also shows rest as a toast when it is
            // 1..160 characters long.
            op == 81 || op == 82 -> {
                token = 0; awaiting = 0; removeBanner(); timer?.let(handler::removeCallbacks)
                if (op == 82 && rest.length in 1..160) HypeNotify.toast(a, rest)
            }
            op == 83 && id == awaiting && !busy() -> {
                // Splits the whole payload, so f[0] is the id and f[1]..f[8] are the card fields.
                // A count other than nine, or any field out of range, drops the message and leaves
                // awaiting to expire.
                val f = payload.split('\n'); if (f.size != 9 || f[1].length !in 1..24 ||
                    f[2].toIntOrNull()?.let { it > 0 } != true || f[3].length > 12 ||
                    f[4].length > 20 || f[5] !in listOf("0", "1") || f[6].length !in 1..24 ||
                    f[7].length !in 1..12 || f[8] != "1") return
                awaiting = 0; timer?.let(handler::removeCallbacks)
                // Clickable so that touches do not fall through to the views below.
                val layer = FrameLayout(a).apply { isClickable = true }
                card = layer; HypeRadialBackdrop.keepBehind(a, layer, 0x44000000)
                HypeIdentityCard.attach(a, layer, f) { dismiss() }
                a.addContentView(layer, FrameLayout.LayoutParams(-1, -1))
                // Stops game input while the card is up; dismiss sends nativeSetRadialOpen(false)
                // when it removes the card.
                HypePcControls.stop(); HypeKeyboardControls.reset(); BigMapBridge.nativeSetRadialOpen(true)
            }
        }
    }

    /**
     * Takes the open token, removes the banner and sends 1 for accept or 2 for decline. An accept
     * becomes a decline if a blocking surface opened in the meantime. awaiting keeps the accepted
     * id for 15 s so that op 83 can open the card.
     */
    private fun answer(accept: Boolean) {
        val current = token.takeIf { it != 0 } ?: return
        token = 0; removeBanner()
        val send = accept && !busy()
        awaiting = if (send) current else 0
        ServicesBridge.send(80, current, 1, if (send) 1 else 2, 0, "")
        timer?.let(handler::removeCallbacks)
        timer = Runnable { awaiting = 0 }
        handler.postDelayed(timer!!, 15000L)
    }

    /** Y/U/N are reserved only while the banner exists and no blocking surface is open. */
    @JvmStatic fun onKey(e: KeyEvent): Boolean {
        // While the card is up every key is consumed; back or escape closes it on key release.
        card?.let {
            if (e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (e.action == KeyEvent.ACTION_UP) dismiss(); return true
            }
            return true
        }
        // Only Y, U and N are claimed; N declines like U, and only Y accepts.
        if (token == 0 || busy() || e.keyCode !in listOf(KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U,
            KeyEvent.KEYCODE_N)) return false
        // Acts on release and ignores canceled events; the down event is still consumed so that it
        // never reaches the game.
        if (e.action == KeyEvent.ACTION_UP && !e.isCanceled)
            answer(e.keyCode == KeyEvent.KEYCODE_Y)
        return true
    }

    private fun removeBanner() { banner?.let { (it.parent as? ViewGroup)?.removeView(it) }; banner = null }

    /**
     * Declines an open banner, clears all state, removes the card and reports the radial as
     * closed. highest is kept, so old ids stay rejected.
     */
    @JvmStatic fun dismiss() {
        token.takeIf { it != 0 }?.let {
            ServicesBridge.send(80, it, 1, 2, 0, "")
        }
        token = 0; awaiting = 0; removeBanner(); timer?.let(handler::removeCallbacks)
        timer = null; card?.let { (it.parent as? ViewGroup)?.removeView(it); BigMapBridge.nativeSetRadialOpen(false) }
        card = null; activity = null
    }
    /**
     * Also forgets highest, so any positive id is accepted again.
     */
    @JvmStatic fun reset() { dismiss(); highest = 0 }
}
