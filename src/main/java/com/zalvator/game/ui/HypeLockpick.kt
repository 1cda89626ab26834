/*
 * Runs a timed five-pin lockpicking minigame as a full-screen overlay over an Activity, with the
 * outcome decided by the peer behind ServicesBridge. request sends an open message under a fresh
 * session token. receive parses JSON replies, drops any whose "t" field differs from that token,
 * and on an acceptable HELLO calls show, which attaches a LockView. LockView turns touches, hover
 * and keys into tension toggles and pin lifts, keeping at most one request pending until a RESULT
 * or STATE reply settles it. close clears all shared state, and every delayed callback re-checks
 * the token or view identity so callbacks from an earlier session do nothing.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

object HypeLockpick {
    /**
     * Total time limit. HELLO must announce the same duration, and onDraw sends REQ_BREAK once
     * this much time has passed since show.
     */
    private const val DURATION_MS = 35_000
    /**
     * Keeps the low 30 bits of uptime so the token fits a positive Int; request then raises a
     * result of 0 to 1, because 0 means no session.
     */
    private const val OLD_REALTIME_MASK = 0x3FFF_FFFFL
    private const val MSG = 110
    private const val HELLO = 73
    private const val STATE = 75
    private const val RESULT = 74
    /**
     * Action codes for send. A pin lift sends pin index plus one, so codes 1 through 5 fall
     * between REQ_OPEN and REQ_ABORT.
     */
    private const val REQ_OPEN = 0
    private const val REQ_ABORT = 8
    private const val REQ_CONFIRM = 9
    private const val REQ_PRESSURE = 10
    private const val REQ_BREAK = 11

    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var view: LockView? = null
    /**
     * Nonzero from request until close or the 5-second HELLO timeout; replies must echo it.
     */
    private var token = 0
    /**
     * Incremented before each send so every message gets a new id; reset when a session opens or
     * closes.
     */
    private var sequence = 0
    /**
     * Updated from any matching reply carrying "n"; onDraw trembles that pin when the hook holds
     * it near the top.
     */
    private var nextPin = -1
    private var beganAt = 0L
    /**
     * Set once all pins are set or a STATE reply arrives; LockView then ignores tension and pick
     * input.
     */
    private var finished = false

    /**
     * Also true in the gap between request and HELLO, so keys are captured before the overlay
     * appears.
     */
    @JvmStatic
    fun isShowing() = root != null || token != 0

    @JvmStatic
    fun onHardwareKey(event: KeyEvent): Boolean {
        if (!isShowing()) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_SPACE -> {
                view?.tensionKey(event)
                true
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                if (event.action == KeyEvent.ACTION_UP) close(true)
                true
            }
            KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> false
            else -> true
        }
    }

    @JvmStatic
    fun request(act: Activity) {
        act.runOnUiThread {
            if (root != null || token != 0) return@runOnUiThread
            activity = act
            token = ((SystemClock.elapsedRealtime() and OLD_REALTIME_MASK).toInt()).coerceAtLeast(1)
            sequence = 0
            if (!send(REQ_OPEN, 0)) {
                token = 0
                activity = null
                return@runOnUiThread
            }
            val requested = token
            act.window.decorView.postDelayed({
                if (root == null && token == requested) {
                    token = 0
                    activity = null
                }
            }, 5_000)
        }
    }

    @JvmStatic
    fun receive(act: Activity, op: Int, payload: String) {
        act.runOnUiThread {
            val body = try { JSONObject(payload) } catch (_: Throwable) { return@runOnUiThread }
            if (body.optInt("t") != token || token == 0) return@runOnUiThread
            if (body.has("n")) nextPin = body.optInt("n", -1)
            when (op) {
                // Shows the overlay only when the announced settings match what LockView is built
                // for: mode 2, 5 pins, 4 maximum errors and DURATION_MS. Otherwise nothing appears
                // and the request timer later clears the token.
                HELLO -> if (body.optInt("mode") == 2 && body.optInt("pins") == 5 &&
                    body.optInt("duration") == DURATION_MS && body.optInt("maxErrors") == 4
                ) show(act)
                // Missing fields default to -2 or -1, which LockView.result rejects: the mask
                // falls outside 0..31, or the pin fails to match.
                RESULT -> view?.result(
                    body.optInt("p", -2), body.optInt("r", -1),
                    body.optInt("m", -1), body.optInt("errors", -1)
                )
                STATE -> {
                    // A negative result ends the session without sending an abort.
                    if (body.optInt("r") < 0) {
                        close(false); return@runOnUiThread
                    }
                    if (body.optInt("r") == 1) {
                        sound("unlock.mp3")
                    }
                    finished = true
                    // With no view shown, the session closes immediately; otherwise terminal
                    // animates and schedules the close itself.
                    view?.terminal(body.optInt("r"), body.optInt("errors"))
                        ?: close(false)
                }
            }
        }
    }

    /**
     * Returns false when no session exists, or when the bridge throws or reports failure. Each
     * message carries the token and a new sequence id. Callers treat false as fatal and close.
     */
    private fun send(action: Int, value: Int) = token.let { current ->
        current != 0 && {
            val id = ++sequence
            try { ServicesBridge.send(MSG, current, id, action, value, "") } catch (_: Throwable) { false }
        }()
    }

    private fun show(act: Activity) {
        // Guards against a repeated HELLO attaching a second overlay.
        if (root != null) return
        finished = false; beganAt = SystemClock.elapsedRealtime()
        val container = FrameLayout(act).apply {
            // Focusable and clickable so the container takes key focus and swallows touches to the
            // views beneath. Its key listener mirrors onHardwareKey for D, Space, Back and Escape,
            // and lets other keys pass.
            isClickable = true; isFocusableInTouchMode = true
            setOnKeyListener { _, key, event ->
                when (key) {
                    KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_SPACE -> { view?.tensionKey(event); true }
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { if (event.action == KeyEvent.ACTION_UP) close(true); true }
                    else -> false
                }
            }
        }
        val lock = LockView(act).also { view = it }
        container.addView(lock, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root = container
        act.addContentView(container, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        HypePcControls.stop(); HypeKeyboardControls.reset(); container.requestFocus()
        // Paired with the false call in close, which is made only when an overlay was showing;
        // failures are ignored.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
    }

    private fun sound(file: String) {
        // Loads the clip from assets under lockpick/ and plays it on a background thread, so asset
        // I/O and prepare stay off the UI thread. Any failure is swallowed, and the player is
        // released once playback completes.
        val act = activity ?: return
        Thread({
            runCatching {
                val afd: AssetFileDescriptor = act.assets.openFd("lockpick/$file")
                MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    afd.close()
                    setOnCompletionListener { player -> Thread({ player.release() }, "hype-lockpick-sound").start() }
                    prepare(); start()
                }
            }
        }, "hype-lockpick-sound").start()
    }

    @JvmStatic
    fun dismiss() {
        val targetActivity = activity ?: return
        targetActivity.runOnUiThread {
            if (activity == targetActivity && (root != null || token != 0)) close(true)
        }
    }

    private fun close(cancel: Boolean) {
        // With cancel set, an abort is sent first while the token is still valid. Clearing view
        // and token afterwards makes pending postDelayed callbacks fail their identity checks.
        val wasShowing = root != null
        if (cancel && token != 0) send(REQ_ABORT, 0)
        (root?.parent as? ViewGroup)?.removeView(root)
        root = null; view = null; activity = null; token = 0; sequence = 0
        if (wasShowing) runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    /**
     * Draws in a fixed 720×510 design space; every coordinate below is in that space, and touches
     * are mapped into it by coordinates.
     */
    private class LockView(context: Activity) : View(context) {
        /**
         * Delay after a failed terminal before the break sound plays and the pick splits.
         */
        private val SNAP_DELAY = 620L
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Bit i of the last accepted mask from the peer; it is replaced wholesale on each RESULT.
         */
        private val complete = BooleanArray(5)
        /**
         * pressure is the tension state last acted on; desiredPressure is what the user last asked
         * for, which may differ while a request is pending.
         */
        private var pressure = false
        private var desiredPressure = false
        private var releaseAfterAck = false
        /**
         * At most one request is in flight. pendingPin is -1 for a pressure release and 0..4 for a
         * pin lift; pendingAt feeds the 5-second watchdog in onDraw.
         */
        private var pending = false
        private var pendingPin = -2
        private var pendingAt = 0L
        /**
         * Earliest uptime at which another lift may be sent after a rejected pin.
         */
        private var cooldown = 0L
        private var errors = 0
        /**
         * Pointer ids owning the wrench, the pick and the close button; -1 means unowned.
         */
        private var tensionPointer = -1
        private var pickPointer = -1
        private var closePointer = -1
        private var hookX = 440f
        private var hookY = 330f
        /**
         * Pin column under the hook, or -1 when the hook sits between columns.
         */
        private var selected = -1
        /**
         * Allows one lift per approach. Cleared after a lift, and re-armed when the hook changes
         * column or drops below y 280.
         */
        private var armed = true
        private var pulsePin = -1
        private var pulseAt = 0L
        /**
         * Same one-shot rule for the last-chance warning shake.
         */
        private var warningArmed = true
        private var toolPulseAt = 0L
        private var terminalAt = 0L
        private var terminalOK = false
        private var pulseRaised = 0f
        private var timeoutRequested = false
        /**
         * Computed in each onDraw and reused by coordinates; before the first draw it stays 1.
         */
        private var scale = 1f
        private var lastPressureKeyTime = -1L
        private var lastPressureKeyCode = -1
        private var feedback = "Mova a ferramenta e levante os pinos que cedem."
        private val board = RectF(150f, 90f, 550f, 390f)
        private val closeRect = RectF(640f, 10f, 710f, 65f)

        /**
         * Centered text is shifted left by half its measured width. The shadow is cleared
         * afterwards so later shapes are not shadowed.
         */
        private fun text(c: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean, center: Boolean) {
            paint.color = color; paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.style = Paint.Style.FILL; paint.setShadowLayer(3f, 0f, 1f, Color.BLACK)
            c.drawText(value, if (center) x - paint.measureText(value) / 2 else x, y, paint)
            paint.clearShadowLayer()
        }

        private fun rect(c: Canvas, r: RectF, color: Int) {
            paint.style = Paint.Style.FILL; paint.color = color
            c.drawRoundRect(r, 7f, 7f, paint)
        }


        fun tensionKey(event: KeyEvent) {
            // Only the first down event counts, so holding the key does not toggle repeatedly.
            if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0 || event.isCanceled) return
            // The same press can arrive through both the hardware key hook and the
            // view's key listener; handle it only once.
            if (lastPressureKeyTime == event.downTime && lastPressureKeyCode == event.keyCode) return
            lastPressureKeyTime = event.downTime
            lastPressureKeyCode = event.keyCode
            toggleTension()
        }

        private fun toggleTension() {
            // Flips the requested state rather than the actual one, so toggles during a pending
            // request still alternate correctly.
            if (finished || timeoutRequested) return
            applyTension(!desiredPressure)
        }

        private fun applyTension(enabled: Boolean) {
            desiredPressure = enabled
            // While a request is pending, only the wish is recorded; result replays it once the
            // reply arrives.
            if (pending) { releaseAfterAck = !enabled; return }
            if (finished || pending || pressure == enabled) return
            pressure = enabled
            // Releasing tension needs the peer's acknowledgement (code 3 with pin -1), so it
            // becomes the pending request. Applying tension is purely local.
            if (!enabled) {
                pending = send(REQ_PRESSURE, 0)
                pendingPin = -1
                pendingAt = SystemClock.elapsedRealtime()
                if (!pending) { close(true); return }
                feedback = "Pressão solta. Os pinos voltaram à posição inicial."
            } else {
                feedback = "Pressão aplicada. Suba cada pino até quase o topo: o certo treme."
            }
            invalidate()
        }

        /**
         * Clamps the hook to x 175..525 and y 220..350.
         */
        private fun move(x: Float, y: Float) {
            if (finished || timeoutRequested) return
            hookX = x.coerceIn(175f, 525f); hookY = y.coerceIn(220f, 350f)
            // Pin columns sit at x 190 + 80·i. The hook selects a pin only within 25 units of its
            // column: at x 285, index rounds to 1 (column 270), and the distance of 15 selects pin
            // 1; at x 300, the distance of 30 gives -1.
            val index = ((hookX - 190f) / 80f).roundToInt().coerceIn(0, 4)
            val exact = abs(hookX - (190f + index * 80f)) <= 25f
            val next = if (exact) index else -1
            if (next != selected || hookY > 280f) { armed = true; warningArmed = true }
            selected = next
            // At the last remaining attempt (errors 3), entering the band y 245..275 over an unset
            // pin shakes the pick once per approach.
            if (pressure && armed && warningArmed && !pending && errors == 3 &&
                next >= 0 && !complete[next] && hookY <= 275f && hookY > 244f
            ) {
                toolPulseAt = SystemClock.elapsedRealtime(); warningArmed = false
            }
            // Pushing the hook to y 244 or higher over an unset pin, under tension and past the
            // cooldown, sends one lift. Disarming prevents a held hook from resending it.
            if (pressure && armed && !pending && next >= 0 &&
                !complete[next] && hookY <= 244f && SystemClock.elapsedRealtime() >= cooldown
            ) {
                armed = false; pendingPin = next
                pending = send(next + 1, 50)
                pendingAt = SystemClock.elapsedRealtime()
                if (!pending) close(true)
            }
            invalidate()
        }

        fun result(pin: Int, code: Int, mask: Int, failures: Int) {
            // Accepts only the reply to the pending request. The pin must match, the mask must be
            // 5 bits, the failure count may not decrease or reach 5, a release expects code 3 and
            // a lift expects codes 0..2.
            if (timeoutRequested || !pending || pin != pendingPin || mask !in 0..31 ||
                errors > failures || failures >= 5 || (pin == -1 && code != 3) ||
                (pin >= 0 && code !in 0..2)
            ) return
            pending = false; errors = failures; pulsePin = -1
            for (i in complete.indices) complete[i] = mask and (1 shl i) != 0
            when (code) {
                1 -> { sound("click.wav"); feedback = "Pino encaixado. Suba os outros até o topo: o certo treme." }
                // Rejected pin: it springs back from 40 units with a shake and a vibration, and
                // further lifts wait 700 ms.
                2 -> {
                    sound("tap.wav"); buzz1209(); pulsePin = pin
                    toolPulseAt = SystemClock.elapsedRealtime()
                    pulseAt = toolPulseAt; pulseRaised = 40f
                    feedback = "Esse pino resiste. Abaixe a ferramenta e tente outro."
                    cooldown = toolPulseAt + 700L
                }
                3 -> feedback = "Pressão solta. Aplique novamente para continuar."
                else -> feedback = "Aguarde um instante antes de tentar novamente."
            }
            // All five bits set. Confirmation is sent no sooner than 4.3 s after show: all pins
            // set at 3 s waits 1300 ms, while at 10 s the 500 ms floor applies. The callback is
            // skipped if the view or token has changed.
            if (mask == 31) {
                finished = true; feedback = "Fechadura ajustada. Confirmando abertura..."
                val requested = token
                postDelayed({ if (this@LockView == view && token == requested && !send(REQ_CONFIRM, 0)) close(true) },
                    (4_300L - (SystemClock.elapsedRealtime() - beganAt)).coerceAtLeast(500L))
            }
            // Replays a tension change made while the reply was pending.
            if (releaseAfterAck && !finished) { releaseAfterAck = false; applyTension(false) }
            else if (!finished && desiredPressure != pressure) applyTension(desiredPressure)
            invalidate()
        }

        fun terminal(result: Int, failures: Int) {
            // Errors are clamped to 0..4 for display. On failure the break sound follows
            // SNAP_DELAY. The overlay closes without an abort after 850 ms on success or 1760 ms
            // on failure, provided this view is still current.
            terminalAt = SystemClock.elapsedRealtime(); terminalOK = result == 1
            errors = failures.coerceIn(0, 4); pending = false
            if (!terminalOK) {
                toolPulseAt = terminalAt
                postDelayed({ if (this@LockView == view) sound("break.wav") }, SNAP_DELAY)
            }
            feedback = if (terminalOK) "Fechadura aberta." else "A ferramenta partiu. Tente novamente com cuidado."
            val method = this; postDelayed({ if (view == method) close(false) }, if (terminalOK) 850L else 1760L)
            invalidate()
        }

        private fun metalLock(c: Canvas) {
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(board.left, 0f, board.right, 0f,
                intArrayOf(0xFF8E9496.toInt(), 0xFFD2D5D4.toInt(), 0xFF90979A.toInt(), 0xFFCFD2D1.toInt()),
                null, Shader.TileMode.CLAMP)
            c.drawRoundRect(board, 5f, 5f, paint); paint.shader = null
            c.save(); c.clipRect(board)
            paint.strokeWidth = 0.6f
            for (i in 0..200) {
                paint.color = if (i % 3 == 0) 0x1DFFFFFF else 0x18000000
                val x = board.left + i * 2f; c.drawLine(x, board.top, x, board.bottom, paint)
            }
            paint.shader = LinearGradient(0f, 247f, 0f, 390f,
                intArrayOf(0xFF292D30.toInt(), 0xFF171B1E.toInt(), 0xFF40464A.toInt()), null, Shader.TileMode.CLAMP)
            c.drawRect(150f, 247f, 550f, 381f, paint); paint.shader = null
            paint.color = 0xFF141719.toInt(); paint.strokeWidth = 4f
            c.drawLine(150f, 247f, 550f, 247f, paint)
            paint.color = 0xFFAAB0B1.toInt(); paint.strokeWidth = 1.5f
            c.drawLine(150f, 251f, 550f, 251f, paint)
            c.restore()
        }

        /**
         * Draws a pin column at x with its driver top at tip. The serration runs from y 97 to the
         * driver, at least 20 units long. The driver is green when set, red while springing back,
         * and gold otherwise.
         */
        private fun metalPin(c: Canvas, x: Float, tip: Float, good: Boolean, bad: Boolean) {
            paint.style = Paint.Style.FILL; paint.color = 0xFF333A3D.toInt()
            c.drawRoundRect(RectF(x - 14f, 96f, x + 14f, 381f), 4f, 4f, paint)
            paint.shader = LinearGradient(x - 14f, 0f, x + 14f, 0f,
                intArrayOf(0xFF697174.toInt(), 0xFFB6BDBD.toInt(), 0xFF333A3E.toInt()), null, Shader.TileMode.CLAMP)
            c.drawRect(x - 12f, 97f, x + 12f, 381f, paint); paint.shader = null
            val serration = Path().apply {
                val bottom = (tip - 95f).coerceAtLeast(20f)
                moveTo(x, 97f)
                for (i in 1..32) lineTo(x + if (i % 2 == 0) 7f else -7f, 97f + bottom * i / 32f)
            }
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3.2f
            paint.color = 0xFF282E31.toInt(); c.drawPath(serration, paint)
            paint.strokeWidth = 1.6f; paint.color = 0xFFDCE1E0.toInt(); c.drawPath(serration, paint)
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(x - 10f, 0f, x + 10f, 0f, when {
                good -> intArrayOf(0xFF315E3C.toInt(), 0xFFA8D8A7.toInt(), 0xFF558D57.toInt())
                bad -> intArrayOf(0xFF70382B.toInt(), 0xFFF18C68.toInt(), 0xFF9E4433.toInt())
                else -> intArrayOf(0xFF8F6B2D.toInt(), 0xFFFFE2A1.toInt(), 0xFFB78C42.toInt(), 0xFFE3BE70.toInt())
            }, null, Shader.TileMode.CLAMP)
            c.drawRoundRect(RectF(x - 10f, tip, x + 10f, tip + 43f), 5f, 5f, paint); paint.shader = null
            paint.color = 0x77816937; paint.strokeWidth = 1f
            repeat(3) { val y = tip + 4f + it * 4f; c.drawLine(x - 9f, y, x + 9f, y, paint) }
            paint.color = 0x66FFFFFF; c.drawRect(x - 7f, tip + 3f, x - 5.5f, tip + 35f, paint)
        }

        private fun metalPick(c: Canvas) {
            // The shaft runs from the handle at x 590 to the hook tip at hookX, hookY.
            val shaft = Path().apply {
                moveTo(590f, hookY + 12f); lineTo(hookX + 13f, hookY + 12f)
                quadTo(hookX, hookY + 12f, hookX, hookY - 3f)
            }
            paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeWidth = 5f
            paint.shader = LinearGradient(0f, hookY - 3f, 0f, hookY + 16f,
                intArrayOf(0xFFE5EAEB.toInt(), 0xFF767F85.toInt(), 0xFFD6DCDF.toInt()), null, Shader.TileMode.CLAMP)
            c.drawPath(shaft, paint); paint.shader = null
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(0f, hookY - 1f, 0f, hookY + 26f,
                intArrayOf(0xFFB6BFC4.toInt(), 0xFF454C51.toInt(), 0xFF9CA6AC.toInt()), null, Shader.TileMode.CLAMP)
            c.drawRoundRect(RectF(583f, hookY - 1f, 710f, hookY + 26f), 10f, 10f, paint); paint.shader = null
            paint.strokeWidth = 1.3f; paint.color = 0x66424A4E
            for (i in 0 until 13) c.drawLine(600f + i * 7f, hookY + 3f, 600f + i * 7f, hookY + 22f, paint)
        }

        override fun onDraw(c: Canvas) {
            // Also serves as the game clock, since it requests another frame on every pass. Closes
            // are posted rather than run inside the draw.
            super.onDraw(c)
            val now = SystemClock.elapsedRealtime()
            if (terminalAt == 0L && !finished && now - beganAt >= DURATION_MS && !timeoutRequested) {
                // Time is up: ask the server to confirm the break.
                timeoutRequested = true
                feedback = "Tempo esgotado. Confirmando a quebra da lockpick…"
                if (!send(REQ_BREAK, 0)) {
                    post { if (view == this) close(false) }
                    return
                }
            }
            // Watchdog. After a timeout, STATE gets 8 more seconds. Otherwise a request pending
            // over 5 s closes the session with an abort.
            if (terminalAt == 0L && (if (timeoutRequested) now - beganAt > DURATION_MS + 8_000 else pending && now - pendingAt > 5_000)) {
                post { if (view == this) close(!timeoutRequested) }; return
            }

            // Keep the complete minigame visible on every real screen. The board is authored
            // at 720×510, then scaled uniformly when the available safe area is smaller.
            scale = minOf(resources.displayMetrics.density,
                minOf((width - 24f) / 720f, (height - 24f) / 510f)).coerceAtLeast(0.1f)
            c.save()
            c.translate((width - 720f * scale) / 2f, (height - 510f * scale) / 2f)
            c.scale(scale, scale)

            text(c, "FECHADURA", 350f, 32f, 22f, Color.WHITE, true, true)
            val opened = complete.count { it }
            // Rounds up, so 34 001 ms remaining shows 35 s.
            val seconds = ((DURATION_MS - (now - beganAt) + 999L) / 1000L).toInt().coerceAtLeast(0)
            text(c, "$opened / 5 pinos   |   ${seconds}s", 350f, 57f, 14f, 0xFFD7D8DA.toInt(), false, true)
            rect(c, closeRect, 0xDD242427.toInt())
            text(c, "SAIR", 675f, 44f, 13f, Color.WHITE, false, true)

            metalLock(c)
            // Pins: set, lifted by the pick, or springing back after a rejected lift.
            for (i in 0 until 5) {
                val x = 190f + i * 80f
                // A rejected pin animates for 500 ms, with rise falling from 1 to 0.
                val rising = i == pulsePin && now - pulseAt in 0..500
                val rise = if (rising) 1f - (now - pulseAt) / 500f else 0f
                val target = when {
                    // A set pin stays raised 66 units. A selected pin under tension follows the
                    // hook at 313 − hookY, clamped to 0..80: hookY 244 raises it 69. The springing
                    // pin is excluded until re-armed or pending.
                    complete[i] -> 66f
                    (pulsePin != i || armed || pending) && selected == i && pressure ->
                        (313f - hookY).coerceIn(0f, 80f)
                    else -> 0f
                }
                val lift = if (rising) pulseRaised * rise else 0f
                // The pin named by nextPin trembles while the hook holds it within 270.
                val preserve = i == nextPin && selected == i && pressure && !complete[i] &&
                    !pending && !finished && hookY <= 270f
                val jiggle = when {
                    rising -> kotlin.math.sin((now - pulseAt) / 30.0).toFloat() * 4f * rise
                    preserve -> 2.2f * kotlin.math.sin(now / 24.0).toFloat()
                    else -> 0f
                }
                val tilt = if (rising) kotlin.math.sin((now - pulseAt) / 35.0).toFloat() * 1f * rise else 0f
                metalPin(c, x + jiggle, 270f - maxOf(target, lift) - tilt, complete[i], rising)
                text(c, "${i + 1}", x, 413f, 13f,
                    if (complete[i]) 0xFF80CE91.toInt() else Color.WHITE, false, true)
            }

            // Failed pick after SNAP_DELAY: it splits midway between the handle and the hook. The
            // left part stays; the right part falls quadratically up to 90 units and turns 23°
            // over 840 ms.
            if (terminalAt != 0L && !terminalOK && now - terminalAt >= SNAP_DELAY) {
                val p = ((now - terminalAt - SNAP_DELAY) / 840f).coerceIn(0f, 1f)
                val x = (590f + hookX) / 2f; val tip = hookY
                c.save(); c.clipRect(0f, 70f, x - 5f, 420f); metalPick(c); c.restore()
                c.save(); c.translate(9f, p * p * 90f); c.rotate(p * 23f, x, tip)
                c.clipRect(x + 5f, 70f, 720f, 460f); metalPick(c); c.restore()
            } else {
                // The shake after a pulse decays over 320 ms. The warning strength rises as the
                // hook climbs, from 0.45 at y 300 to the full 1.0 once y is about 250 or less. A
                // failed terminal forces strength 1.6 until the snap.
                val release = if (toolPulseAt != 0L && now - toolPulseAt in 0..320) 1f - (now - toolPulseAt) / 320f else 0f
                val warning = if (errors == 3 && pressure && !finished && selected >= 0 && !complete[selected] &&
                    hookY <= 300f) ((300f - hookY) / 56f * 0.55f + 0.45f).coerceAtMost(1f) else 0f
                val burst = if (terminalAt != 0L && !terminalOK) 1.6f else warning
                val strength = max(release, burst)
                c.save(); c.translate(
                    sin((if (burst > 0f) now else now - toolPulseAt) / 19.0).toFloat() * (if (burst > 0f) 3.2f else 5f) * strength,
                    sin((if (burst > 0f) now else now - toolPulseAt) / 27.0).toFloat() * 1.7f * strength)
                metalPick(c); c.restore()
            }

            // Tension wrench, drawn over the pick; it turns with the applied pressure
            // and swings open once the lock is opened.
            c.save()
            // The wrench turns 7° under tension and swings open 70° over 850 ms on success.
            val angle = when {
                terminalOK && terminalAt != 0L -> ((now - terminalAt) / 850f).coerceIn(0f, 1f) * 70f
                pressure -> 7f
                else -> 0f
            }
            c.rotate(angle, 551f, 355f)
            val wrench = Path().apply {
                moveTo(526f, 354f); lineTo(554f, 358f)
                lineTo(546f, 487f); lineTo(563f, 491f)
            }
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 6f; paint.strokeJoin = Paint.Join.ROUND
            paint.color = 0xFFC5CDD0.toInt(); c.drawPath(wrench, paint)
            paint.strokeWidth = 1.5f; paint.color = 0xFF50595E.toInt(); c.drawPath(wrench, paint)
            paint.style = Paint.Style.FILL
            c.restore()

            text(c, "Toque na chave para ligar ou soltar a pressão.", 150f, 464f, 12f, 0xFFD7D8DA.toInt(), false, false)
            text(c, "${4 - errors} tentativas", 645f, 464f, 14f,
                if (errors > 2) 0xFFEF7770.toInt() else Color.WHITE, false, true)
            text(c, feedback, 350f, 508f, 13f, Color.WHITE, false, true)
            c.restore()
            postInvalidateOnAnimation()
        }

        /**
         * Inverts the translate and scale applied in onDraw.
         */
        private fun coordinates(e: MotionEvent, index: Int): Pair<Float, Float> {
            val x = e.getX(index); val y = e.getY(index)
            val ox = (width - 720f * scale) / 2f; val oy = (height - 510f * scale) / 2f
            return (x - ox) / scale to (y - oy) / scale
        }

        /**
         * Rotates the touch point by the opposite of the drawn 7° angle, then tests it against the
         * wrench's three segments.
         */
        private fun onWrench(x: Float, y: Float): Boolean {
            val p = floatArrayOf(x, y)
            Matrix().apply { setRotate(if (pressure) -7f else 0f, 551f, 355f) }.mapPoints(p)
            return onWrenchNear(p, 526f, 354f, 554f, 358f) ||
                onWrenchNear(p, 554f, 358f, 546f, 487f) ||
                onWrenchNear(p, 546f, 487f, 563f, 491f)
        }

        /**
         * Projects the point onto the segment with t clamped to its ends; a hit is within 24 units
         * (squared distance 576).
         */
        private fun onWrenchNear(p: FloatArray, sx: Float, sy: Float, ex: Float, ey: Float): Boolean {
            val dx = ex - sx; val dy = ey - sy
            val t = (((p[0] - sx) * dx + (p[1] - sy) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
            val distX = p[0] - sx - t * dx; val distY = p[1] - sy - t * dy
            return distX * distX + distY * distY <= 24f * 24f
        }

        /**
         * Each role is bound to one pointer id, so one finger can hold the wrench while another
         * drives the pick. Close fires only if the same pointer lifts inside the button. Moves
         * follow only the pick pointer and only inside the board, and every event is consumed.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            val pointerIndex = e.actionIndex
            val pointerId = e.getPointerId(pointerIndex)
            val (x, y) = coordinates(e, pointerIndex)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> when {
                    closeRect.contains(x, y) -> closePointer = pointerId
                    !finished && tensionPointer < 0 && onWrench(x, y) -> {
                        tensionPointer = pointerId; toggleTension()
                    }
                    !finished && pickPointer < 0 && board.contains(x, y) -> {
                        pickPointer = pointerId; move(x, y)
                    }
                }
                MotionEvent.ACTION_MOVE -> e.findPointerIndex(pickPointer).takeIf { it >= 0 }?.let {
                    val (px, py) = coordinates(e, it)
                    if (board.contains(px, py)) move(px, py)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    if (pointerId == closePointer) {
                        closePointer = -1
                        if (closeRect.contains(x, y)) close(true)
                    }
                    if (pointerId == pickPointer) pickPointer = -1
                    if (pointerId == tensionPointer) tensionPointer = -1
                }
                MotionEvent.ACTION_CANCEL -> { tensionPointer = -1; pickPointer = -1; closePointer = -1 }
            }
            return true
        }

        override fun onGenericMotionEvent(e: MotionEvent): Boolean {
            // Mouse hover moves the pick without a press.
            if (e.actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
                val (x, y) = coordinates(e, 0)
                if (board.contains(x, y)) move(x, y)
                return true
            }
            return super.onGenericMotionEvent(e)
        }

        /**
         * 60 ms one-shot vibration; a missing vibrator or any exception is ignored.
         */
        private fun buzz1209() {
            try {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
                vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (_: Throwable) {
            }
        }
    }
}
