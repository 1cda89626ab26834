/*
 * Runs a touch-driven electrical service mini-game on one custom view, configured by a JSON
 * payload whose "nui" object picks the scene (type 0 wires, 4 lamp, 5 scope), the step the host
 * expects, a progress bitmask, and the needed and current tool. onDraw fits a fixed 1320x720
 * virtual canvas into the view and draws the scene, the safety switch and the instruction text.
 * onTouchEvent maps touches into the same virtual space and runs the drag, twist, hold or knob
 * gesture that the expected step allows. Every finished action goes through fire, which
 * rate-limits, clears gesture state and then calls send with a step number and a detail string.
 * All payload fields are read once at construction, so on-screen progress changes only when a
 * panel is built from a new payload.
 */
package com.zalvator.game.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

/**
 * The send callback receives a step number and a detail string, descend is called after the
 * finished screen is tapped, and busy is checked by ready() to block all input and sends while it
 * returns true.
 */
class HypeElectricianPanel309(
    context: Context,
    data: JSONObject,
    private val send: (step: Int, detail: String) -> Unit,
    private val descend: () -> Unit,
    private val close: () -> Unit,
    private val busy: () -> Boolean
) : View(context) {
    /**
     * A missing "nui" object falls back to an empty one, so every optInt below returns 0: that
     * gives the wires scene, expected step 0, an empty mask and matching tools.
     */
    private val nui = data.optJSONObject("nui") ?: JSONObject()
    private val type = nui.optInt("type")
    private val expected = nui.optInt("step")
    private val mask = nui.optInt("mask")
    private val need = nui.optInt("tool")
    private val current = nui.optInt("cur")
    private val finished = nui.optInt("finished") == 1
    /**
     * Character i is the colour digit flashed above socket i while that socket is empty.
     */
    private val targets = nui.optString("lay", "01234")
    /**
     * Character i holds the digit of the wire plugged into socket i, or '-' when the socket is
     * empty.
     */
    private val connections = nui.optString("conn", "-----")
    /**
     * Gives the left-to-right order in which wire digits leave the bottom of the box, and wireX
     * uses it to place each wire.
     */
    private val bottom = data.optString("wires", "01234")
    /**
     * Serves as the time base for the socket flash and for the 800 ms start-up lock in ready().
     */
    private val born = SystemClock.elapsedRealtime()
    private val colors = intArrayOf(0xFFFF4C4C.toInt(), 0xFF29CAFA.toInt(), 0xFFADFF2E.toInt(), 0xFFFFE339.toInt(), 0xFF9252FF.toInt())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val rect = RectF()
    /**
     * scale, ox and oy are set in onDraw and reused by onTouchEvent, so touches before the first
     * draw use scale 1 with no offset.
     */
    private var scale = 1f
    private var ox = 0f
    private var oy = 0f
    /**
     * Gesture state: 0 idle, 1 dragging a connector, 2 twisting a connector, 3 screwdriver, 4
     * twisting the bulb, 5 carrying the old bulb, 6 carrying the new bulb, 7 holding the detector,
     * 8 pressing the switch, 9 turning a knob.
     */
    private var mode = 0
    private var item = -1
    private var x = 0f
    private var y = 0f
    private var startX = 0f
    private var startY = 0f
    /**
     * angle is the last atan2 sample around the gesture centre, and turns is the total rotation in
     * radians that progress() and the full-turn check read.
     */
    private var angle = 0f
    private var turns = 0f
    private var gestureCenterX = 0f
    private var gestureCenterY = 0f
    /**
     * This is the only progress kept in the view rather than the payload, so it resets to false
     * whenever a new panel is built.
     */
    private var bulbPlaced = false
    private var lastSend = 0L
    /**
     * Holds the start time of the current detector press, with 0 meaning no press is in progress.
     */
    private var held = 0L

    /**
     * Gives the x centres of the five sockets and wire slots, spaced 160 virtual units apart.
     */
    private val xs = floatArrayOf(340f, 500f, 660f, 820f, 980f)
    /**
     * The screw positions are given in the lamp image's 692x1060 pixel space and scaled into the
     * 362x555 box where light_back.png is drawn at (480, 94). For example, (324, 75) becomes about
     * (649.5, 133.3).
     */
    private val screws = listOf(324f to 75f, 126f to 344f, 524f to 344f, 162f to 804f, 493f to 804f)
        .map { it.first * 362f / 692f + 480f to it.second * 555f / 1060f + 94f }

    /**
     * While the current tool differs from the needed one, this polls every 120 ms and sends step 3
     * with the needed tool id once ready() allows it. It does not repost after that send.
     */
    private val autoTool = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow || finished || current == need) return
            if (ready()) {
                fire(3, need.toString())
            } else {
                postDelayed(this, 120L)
            }
        }
    }

    /**
     * It redraws every 50 ms so the hold ring in drawSafety fills, and after 900 ms of continuous
     * hold it fires the expected step. held is cleared either way, so a hold that completes while
     * ready() is false sends nothing and must be repeated.
     */
    private val detector = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow || mode != 7 || held == 0L) return
            if (SystemClock.elapsedRealtime() - held >= 900L) {
                fire(expected)
                held = 0L
            } else {
                invalidate()
                postDelayed(this, 50L)
            }
        }
    }

    /**
     * Redrawing every 140 ms is what moves the socket flash in drawWires, because the phase there
     * is computed from elapsed time on each draw.
     */
    private val blink = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow || type != 0 || finished) return
            invalidate()
            postDelayed(this, 140L)
        }
    }

    init {
        isClickable = true
        contentDescription = "Serviço de energia"
        HypeElectricianAudio.prepare(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both runnables check isAttachedToWindow, so they are started here rather than in init.
        if (!finished && current != need) post(autoTool)
        if (type == 0 && !finished) post(blink)
    }

    /**
     * Removing all three callbacks stops any pending repost from running after the view leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(autoTool)
        removeCallbacks(blink)
        removeCallbacks(detector)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing focus abandons the gesture, so a held detector cannot complete and a drag does
        // not stay stuck when focus returns.
        if (!hasWindowFocus) {
            mode = 0
            held = 0L
            removeCallbacks(detector)
            invalidate()
        }
    }

    /**
     * Three gates apply: the host is not busy, 800 ms have passed since creation, and 800 ms have
     * passed since the last send. A fire 500 ms after a send is dropped.
     */
    private fun ready() = !busy() && SystemClock.elapsedRealtime() - born >= 800L && SystemClock.elapsedRealtime() - lastSend >= 800L

    /**
     * A refused call returns without touching state. Otherwise mode is reset before send, which
     * stops the rotation branch in ACTION_MOVE from firing again on the next move of the same
     * gesture.
     */
    private fun fire(step: Int, detail: String = "") {
        if (!ready()) return
        lastSend = SystemClock.elapsedRealtime()
        mode = 0
        held = 0L
        removeCallbacks(detector)
        send(step, detail)
    }

    // One bit per wire or screw in the mask
    private fun done(index: Int) = mask and (1 shl index) != 0
    /**
     * A digit missing from bottom gives indexOf -1, which is clamped to slot 0.
     */
    private fun wireX(index: Int) = xs[bottom.indexOf('0' + index).coerceIn(0, 4)]
    /**
     * Returns the socket position holding wire index, or -1 when that wire is unplugged.
     */
    private fun connected(index: Int) = connections.indexOf('0' + index)
    /**
     * One full turn (2π) is complete, so a half turn gives 0.5, and negative totals show as 0.
     */
    private fun progress() = (turns / (Math.PI.toFloat() * 2f)).coerceIn(0f, 1f)

    /**
     * Resets the shared Paint to an opaque solid fill. It leaves stroke width, cap, text size and
     * typeface unchanged.
     */
    private fun fill(color: Int) {
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.colorFilter = null
        paint.alpha = 255
    }

    /**
     * A missing asset silently skips the draw, and the bitmap is stretched to the given box
     * without keeping its aspect ratio.
     */
    private fun image(c: Canvas, name: String, l: Float, t: Float, w: Float, h: Float, alpha: Int = 255) {
        val b = asset(context, name) ?: return
        fill(0xFFFFFFFF.toInt())
        paint.alpha = alpha
        rect.set(l, t, l + w, t + h)
        c.drawBitmap(b, null, rect, paint)
        paint.alpha = 255
    }

    private fun tool(c: Canvas, id: Int, cx: Float, cy: Float, size: Float = 86f) {
        val b = asset(context, "tools-photo-v2.png") ?: return
        // The tool sheet is a 4x2 grid of tiles
        val tile = intArrayOf(6, 2, 1, 0, 3, 4, 5)[id.coerceIn(0, 6)]
        val w = b.width / 4
        val h = b.height / 2
        // Fits the tile inside a size-by-size square while keeping its aspect ratio.
        val s = minOf(size / w, size / h)
        fill(0xFFFFFFFF.toInt())
        rect.set(cx - w * s / 2f, cy - h * s / 2f, cx + w * s / 2f, cy + h * s / 2f)
        c.drawBitmap(b, Rect((tile % 4) * w, (tile / 4) * h, (tile % 4 + 1) * w, (tile / 4 + 1) * h), rect, paint)
    }

    /**
     * cx is the horizontal centre and cy the baseline. The shadow is cleared afterwards so later
     * shapes are drawn without it.
     */
    private fun text(c: Canvas, s: String, cx: Float, cy: Float, size: Float = 16f) {
        fill(0xFFFFFFFF.toInt())
        paint.textSize = size
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = HypeOrgStyle.face(context)
        paint.setShadowLayer(3f, 0f, 1f, 0xFF000000.toInt())
        c.drawText(s, cx, cy, paint)
        paint.clearShadowLayer()
    }

    /**
     * Draws a faint ring, plus a clockwise arc from the top for amount, so 0.25 sweeps 90 degrees.
     * The paint is left in FILL style.
     */
    private fun cue(c: Canvas, cx: Float, cy: Float, r: Float = 22f, amount: Float = 0f) {
        fill(0x66FFFFFF)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f
        c.drawCircle(cx, cy, r, paint)
        if (amount > 0f) {
            paint.color = 0xFFFFFFFF.toInt()
            paint.strokeWidth = 3f
            rect.set(cx - r, cy - r, cx + r, cy + r)
            c.drawArc(rect, -90f, amount * 360f, false, paint)
        }
        paint.style = Paint.Style.FILL
    }

    private fun wire(c: Canvas, sx: Float, sy: Float, ex: Float, ey: Float, color: Int) {
        path.reset()
        path.moveTo(sx, sy)
        // The control points make the cable leave its start going up and enter its end from below.
        path.cubicTo(sx, sy - 110f, ex, ey + 120f, ex, ey)
        fill(0xFF171717.toInt())
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // Draws a dark 13-unit stroke under a 9-unit coloured one, which gives each cable an
        // outline.
        paint.strokeWidth = 13f
        c.drawPath(path, paint)
        paint.color = color
        paint.strokeWidth = 9f
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.BUTT
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before layout, so scale and offsets keep their old values until then.
        if (width == 0 || height == 0) return
        // Scales uniformly and letterboxes. For a 2640x1080 view, scale = min(2, 1.5) = 1.5, ox =
        // (2640 - 1980) / 2 = 330 and oy = 0.
        scale = minOf(width / 1320f, height / 720f)
        ox = (width - 1320 * scale) / 2f
        oy = (height - 720 * scale) / 2f
        canvas.save()
        canvas.translate(ox, oy)
        canvas.scale(scale, scale)

        when (type) {
            0 -> drawWires(canvas)
            4 -> drawLamp(canvas)
            5 -> drawScope(canvas)
        }
        // The switch or detector appears only on the power-off, test, power-on and final-test
        // steps.
        if (!finished && expected in intArrayOf(1, 2, 90, 91)) drawSafety(canvas)
        if (finished) {
            text(canvas, "Serviço aprovado", 660f, 650f, 20f)
            text(canvas, "Descer da escada", 660f, 690f, 17f)
        } else {
            text(canvas, instruction(), 660f, 690f)
        }
        // The failure banner is drawn independently of finished, at the top of the canvas.
        if (nui.optInt("failed") == 1) {
            text(canvas, "Ligação incorreta. Observe as cores e refaça o serviço.", 660f, 62f, 17f)
        }
        canvas.restore()
    }

    private fun drawWires(c: Canvas) {
        image(c, "box_energy.png", 245f, 58f, 830f, 610f)
        val elapsed = SystemClock.elapsedRealtime() - born
        // The flash moves to the next socket every 930 ms and is lit for the first 650 ms of each
        // period. At 2000 ms elapsed, phase is 2 and the remainder is 140, so socket 2 is lit.
        val phase = (elapsed / 930L % 5L).toInt()
        val flash = elapsed % 930L < 650L
        for (i in 0..4) {
            val cx = xs[i]
            image(c, "chip.png", cx - 25f, 97f, 50f, 62f)
            image(c, "glass.png", cx - 29f, 85f, 58f, 74f)
            // '-' minus '0' is negative, which marks an empty socket.
            val cable = connections.getOrElse(i) { '-' } - '0'
            if (cable in 0..4 || flash && i == phase) {
                // A plugged socket always shows the plugged wire's colour, while an empty one
                // shows its target colour only while flashing.
                fill(colors[if (cable in 0..4) cable else targets.getOrElse(i) { '0' }.minus('0').coerceIn(0, 4)])
                c.drawRect(cx - 22f, 145f, cx + 22f, 151f, paint)
            }
        }
        for (i in 0..4) {
            val cable = connected(i)
            // Shows the connector as fitted when the panel is finished, on step 10 or any step of
            // 90 and above, or on step 12 once that wire's bit is set.
            val detail = finished || expected == 10 || expected >= 90 || expected == 12 && done(i)
            // The cable end follows the finger while it is dragged, sits under its socket once
            // plugged, and otherwise rests at y 422 above its own slot.
            val dx = if (mode == 1 && item == i) x else if (cable >= 0) xs[cable] else wireX(i)
            val dy = if (mode == 1 && item == i) y - 42f else if (cable >= 0) 101f else 422f
            wire(c, wireX(i), 637f, dx, dy + if (detail) 88f else 18f, colors[i])
            if (detail) {
                image(c, "connector.png", dx - 23f, dy, 46f, 108f)
            } else {
                image(c, "lines.png", dx - 6f, dy - 7f, 12f, 27f)
                // While the wire is being twisted, the connector slides 34 units down onto the
                // cable as progress reaches 1.
                if (mode == 2 && item == i) image(c, "connector.png", dx - 23f, dy + (1f - progress()) * 34f, 46f, 108f)
                if (expected == 12) cue(c, dx, dy - 18f, 23f, if (mode == 2 && item == i) progress() else 0f)
            }
            // Hint rings mark the unplugged wires during the plugging step.
            if (expected == 10 && cable < 0) cue(c, dx, dy + 30f, 20f)
        }
        if (mode == 2 || mode == 1) {
            tool(c, 0, x + 18f, y + 8f, 90f)
        } else if (expected == 12) {
            // When idle, the hand hint sits beside the first wire whose bit is still clear.
            val missing = (0..4).firstOrNull { !done(it) }
            if (missing != null) tool(c, 0, wireX(missing) + 23f, 407f, 78f)
        }
    }

    private fun drawLamp(c: Canvas) {
        image(c, "light_back.png", 480f, 94f, 362f, 555f)
        // Steps 51 to 53 are the ones where the glass cover is moved aside, and the damaged bulb
        // image is used for every unfinished step up to 52.
        val failed = expected in 51..53
        val faulty = !finished && expected <= 52
        // The socket is empty only on step 53 before the new bulb is dropped, and mode 5 carries
        // the old bulb under the finger.
        if (expected != 53 || bulbPlaced) {
            image(c, if (faulty) "lamp_damage.png" else "lamp.png", if (mode == 5) x - 68f else 582f, if (mode == 5) y - 156f else 205f, 136f, 312f)
        }
        if (expected == 53 && !bulbPlaced) {
            // The new bulb waits at the left until mode 6 drags it.
            image(c, "lamp.png", if (mode == 6) x - 68f else 260f, if (mode == 6) y - 156f else 230f, 136f, 312f)
        }
        image(c, "lamp_bottom.png", 635f, 492f, 30f, 26f)
        if (failed) image(c, "glass_lamp.png", 940f, 90f, 390f, 598f, 140) else image(c, "glass_lamp.png", 500f, 116f, 330f, 506f, 122)
        // On step 50 the screws whose bits are clear are drawn, on step 54 those whose bits are
        // set are drawn, and on other steps outside 51 to 53 all five are drawn. Hint rings mark
        // the clear ones on steps 50 and 54.
        if (expected == 50 || expected == 54 || !failed) screws.forEachIndexed { i, p ->
            if (expected == 50 && !done(i) || expected == 54 && done(i) || expected != 50 && expected != 54) image(c, "screw.png", p.first - 6f, p.second - 6f, 12f, 12f)
            if ((expected == 50 || expected == 54) && !done(i)) cue(c, p.first, p.second, 13f, if (mode == 3 && item == i) progress() else 0f)
        }
        if (mode == 3) {
            c.save()
            // Rotates the screwdriver around the screw centre by the accumulated turns, converted
            // from radians to degrees.
            c.rotate(turns * 180f / Math.PI.toFloat(), gestureCenterX, gestureCenterY)
            tool(c, 2, gestureCenterX + 6f, gestureCenterY - 26f, 84f)
            c.restore()
        } else if (expected == 50 || expected == 54) {
            // When idle, the screwdriver hint sits at the first screw whose bit is clear.
            screws.withIndex().firstOrNull { !done(it.index) }?.let { tool(c, 2, it.value.first + 6f, it.value.second - 26f, 84f) }
        }
        if (expected == 52) {
            text(c, "DESCARTE", 290f, 540f, 14f)
            cue(c, 290f, 490f, 56f)
        }
        // The twist target appears for removing the old bulb, and for the new bulb only after it
        // has been dropped on the socket.
        if (expected == 51 || expected == 53 && bulbPlaced) {
            cue(c, 650f, 350f, 72f, if (mode == 4) progress() else 0f)
            tool(c, 0, if (mode == 4) x + 18f else 690f, if (mode == 4) y + 12f else 380f, 90f)
        }
        if (mode == 5 || mode == 6) tool(c, 0, x + 18f, y + 12f, 90f)
    }

    private fun drawScope(c: Canvas) {
        fill(0xFF171D1A.toInt())
        rect.set(390f, 130f, 990f, 570f)
        c.drawRoundRect(rect, 15f, 15f, paint)
        fill(0xFF101B16.toInt())
        c.drawRect(410f, 170f, 970f, 525f, paint)
        paint.color = 0x22B7D2B0
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        // Grid lines are spaced 30 units apart over the 560x355 screen area.
        repeat(19) { c.drawLine(410f + it * 30f, 170f, 410f + it * 30f, 525f, paint) }
        repeat(12) { c.drawLine(410f, 175f + it * 30f, 970f, 175f + it * 30f, paint) }
        fun wave(heightLevel: Int, widthLevel: Int, color: Int) {
            path.reset()
            for (index in 0..270) {
                val dx = 420f + index * 2f
                // Plots 271 points over 540 units. The amplitude is 16 + 12 * height, and the
                // phase spans π * (2 + 0.6 * width), so level 5 gives an amplitude of 76 and 2.5
                // full cycles.
                val dy = 350f - sin(index / 270f * Math.PI.toFloat() * (2f + widthLevel * .6f)) * (16f + heightLevel * 12f)
                if (index == 0) path.moveTo(dx, dy) else path.lineTo(dx, dy)
            }
            paint.color = color
            paint.strokeWidth = 2.5f
            c.drawPath(path, paint)
        }
        // The target wave is drawn first in a dimmer colour, with the adjustable wave on top. Both
        // default to level 5.
        wave(nui.optInt("targetHeight", 5), nui.optInt("targetWidth", 5), 0xFF95A39D.toInt())
        wave(nui.optInt("scopeHeight", 5), nui.optInt("scopeWidth", 5), 0xFFABD19E.toInt())
        paint.style = Paint.Style.FILL
        image(c, "glass.png", 390f, 130f, 600f, 440f, 35)
        listOf("HEIGHT" to 260f, "WIDTH" to 455f).forEachIndexed { index, (label, knobY) ->
            val level = nui.optInt(if (index == 0) "scopeHeight" else "scopeWidth", 5)
            fill(0xFF40483F.toInt())
            c.drawCircle(240f, knobY, 56f, paint)
            cue(c, 240f, knobY, 56f)
            paint.style = Paint.Style.STROKE
            paint.color = 0xFFFFFFFF.toInt()
            paint.strokeWidth = 4f
            // Each level is 30 degrees clockwise from -120, so level 1 points to -120°, level 5
            // straight up and level 9 to +120°. This matches the mapping in knob().
            val knobAngle = ((level - 1) * 30f - 120f) * Math.PI.toFloat() / 180f
            c.drawLine(240f + sin(knobAngle) * 24f, knobY - cos(knobAngle) * 24f, 240f + sin(knobAngle) * 45f, knobY - cos(knobAngle) * 45f, paint)
            paint.style = Paint.Style.FILL
            text(c, label, 240f, knobY - 80f, 14f)
            text(c, level.toString(), 240f, knobY + 88f, 16f)
        }
    }

    private fun drawSafety(c: Canvas) {
        tool(c, if (expected == 2 || expected == 91) 1 else 0, 1180f, 320f, 100f)
        // Switch steps show a static ring, while detector steps fill the ring over 900 ms of hold.
        if (expected == 1 || expected == 90) cue(c, 1180f, 320f, 40f) else cue(c, 1180f, 320f, 40f, if (held > 0) ((SystemClock.elapsedRealtime() - held) / 900f).coerceIn(0f, 1f) else 0f)
        text(c, if (expected == 1) "DESLIGAR" else if (expected == 90) "RELIGAR" else "TESTAR", 1180f, 395f, 13f)
    }

    private fun instruction() = when (expected) {
        1 -> "Desligue a energia antes de iniciar."
        2 -> "Segure o detector para confirmar a ausência de tensão."
        10 -> "Observe as cores que piscam e leve cada conector à tomada correspondente."
        12 -> "Enrosque os conectores nos fios girando a mão no sentido horário."
        60 -> "Ajuste HEIGHT até os sinais coincidirem."
        61 -> "Ajuste WIDTH até os sinais coincidirem."
        90 -> "Religue a energia."
        91 -> "Segure o detector para testar o serviço."
        50 -> "Gire a chave de fenda para retirar os cinco parafusos."
        51 -> "Gire a mão para desenroscar a lâmpada queimada."
        52 -> "Leve a lâmpada queimada para o descarte."
        53 -> if (bulbPlaced) "Gire a mão para rosquear a lâmpada nova." else "Leve a lâmpada nova até o soquete."
        54 -> "Gire a chave de fenda para apertar os cinco parafusos."
        else -> ""
    }

    /**
     * Seeding angle from the touch-down point makes the first move count only the motion since the
     * press.
     */
    private fun startTurn(kind: Int, index: Int, cx: Float, cy: Float) {
        mode = kind
        item = index
        gestureCenterX = cx
        gestureCenterY = cy
        angle = atan2(y - cy, x - cx)
        turns = 0f
    }

    // Maps a touch on the active knob to a level from 1 to 9, or 0 when outside
    private fun knob(px: Float, py: Float): Int {
        val cx = 240f
        // Only the knob for the current step responds: HEIGHT at y 260 on step 60, and WIDTH at y
        // 455 otherwise.
        val cy = if (expected == 60) 260f else 455f
        if (hypot(px - cx, py - cy) > 100f) return 0
        // atan2(dx, -dy) measures clockwise from straight up, which is clamped to ±120°, shifted
        // and split into 30° levels. A touch straight to the right gives 90 + 120 = 210, and 210 /
        // 30 + 1 = level 8.
        return ((((atan2(px - cx, -(py - cy)) * 180f / Math.PI.toFloat()).coerceIn(-120f, 120f) + 120f) / 30f).roundToInt() + 1).coerceIn(1, 9)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Undoes the onDraw transform so all hit tests below use virtual coordinates.
        val ex = (e.x - ox) / scale
        val ey = (e.y - oy) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                x = ex
                y = ey
                startX = ex
                startY = ey
                mode = 0
                item = -1
                parent?.requestDisallowInterceptTouchEvent(true)
                if (finished) return true
                // A gesture is armed only when input is allowed and the needed tool is held.
                // Otherwise mode stays 0, and the later move and up events do nothing.
                if (ready() && current == need) {
                    when (expected) {
                        // Picks up an unplugged wire within 48 units of its slot, between y 395
                        // and 550.
                        10 -> (0..4).firstOrNull { connected(it) < 0 && abs(ex - wireX(it)) < 48f && ey in 395f..550f }?.let {
                            mode = 1
                            item = it
                        }
                        12 -> (0..4).firstOrNull {
                            !done(it) && hypot(ex - wireX(it), ey - 404f) < 85f
                        }?.let { startTurn(2, it, wireX(it), 404f) }
                        50, 54 -> screws.withIndex().firstOrNull {
                            !done(it.index) && hypot(ex - it.value.first, ey - it.value.second) < 45f
                        }?.let { startTurn(3, it.index, it.value.first, it.value.second) }
                        51 -> if (hypot(ex - 650f, ey - 350f) < 140f) startTurn(4, 0, 650f, 350f)
                        52 -> if (hypot(ex - 650f, ey - 350f) < 160f) mode = 5
                        53 -> when {
                            bulbPlaced && hypot(ex - 650f, ey - 350f) < 150f -> startTurn(4, 0, 650f, 350f)
                            ex in 230f..420f && ey in 200f..570f -> mode = 6
                        }
                        // This only arms the switch, and the send happens on release wherever the
                        // finger is.
                        1, 90 -> if (hypot(ex - 1180f, ey - 320f) < 90f) mode = 8
                        2, 91 -> if (hypot(ex - 1180f, ey - 320f) < 90f) {
                            mode = 7
                            held = SystemClock.elapsedRealtime()
                            post(detector)
                        }
                        60, 61 -> if (knob(ex, ey) > 0) mode = 9
                    }
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                x = ex
                y = ey
                if (mode == 2 || mode == 3 || mode == 4) {
                    // Wrapping the delta into ±π keeps a crossing of atan2's seam from counting as
                    // almost a full turn.
                    val now = atan2(ey - gestureCenterY, ex - gestureCenterX)
                    var delta = now - angle
                    if (delta > Math.PI) delta -= Math.PI.toFloat() * 2f
                    if (delta < -Math.PI) delta += Math.PI.toFloat() * 2f
                    angle = now
                    // Samples within 10 units of the centre, or with jumps of about 2.51 radians
                    // or more, are ignored because their angle is unreliable.
                    if (hypot(ex - gestureCenterX, ey - gestureCenterY) > 10f && abs(delta) < 2.5132741228718345) {
                        // Connector twisting counts only clockwise motion, since positive delta is
                        // clockwise when y points down, and it never goes below zero. Screws and
                        // the bulb count turning in either direction.
                        turns = if (mode == 2) max(0f, turns + delta) else turns + abs(delta)
                    }
                    // After one full turn the step is sent, with the wire or screw index as
                    // detail. If fire refuses, mode is kept and the next move tries again.
                    if (turns >= Math.PI * 2.0) {
                        HypeElectricianAudio.play(if (mode == 3) 2 else 9)
                        fire(expected, if (mode == 2 || mode == 3) item.toString() else "")
                    }
                }
                // Sliding off the detector ends the hold, leaving mode at 7 with held at 0, so the
                // detector runnable stops.
                if (mode == 7 && hypot(ex - 1180f, ey - 320f) > 90f) {
                    held = 0L
                    removeCallbacks(detector)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                x = ex
                y = ey
                // On the finished screen, a release in the bottom strip, where the descend text is
                // drawn, calls descend.
                if (finished && ey > 620f) {
                    if (ready()) descend()
                } else when (mode) {
                    1 -> {
                        val slot = (0..4).firstOrNull { abs(ex - xs[it]) < 55f && ey in 70f..220f } ?: -1
                        // A drop must land on an empty socket, in the band from y 70 to 220, at
                        // least 30 units from the start. The detail is "wire,socket", for example
                        // "2,4".
                        if (slot >= 0 && connections.getOrElse(slot) { '-' } == '-' && hypot(ex - startX, ey - startY) > 30f) fire(10, "$item,$slot")
                    }
                    // The drop area surrounds the DESCARTE ring at (290, 490).
                    5 -> if (ex in 190f..390f && ey in 400f..580f) fire(52)
                    // Only local state changes here, and the twist that follows needs a new touch.
                    6 -> if (hypot(ex - 650f, ey - 350f) < 155f) bulbPlaced = true
                    8 -> fire(expected)
                    // Sends the released knob level as detail, for example "7".
                    9 -> knob(ex, ey).takeIf { it > 0 }?.let { fire(expected, it.toString()) }
                }
                // Every release clears the gesture, so progress from a partial twist is not kept.
                mode = 0
                held = 0L
                removeCallbacks(detector)
                parent?.requestDisallowInterceptTouchEvent(false)
                // Reports each release as a click, which accessibility services can observe.
                performClick()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                mode = 0
                held = 0L
                removeCallbacks(detector)
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    companion object {
        /**
         * Shared by every panel in the process, keyed by file name and never cleared. A failed
         * load is not stored, so it is retried on every draw.
         */
        private val cache = HashMap<String, Bitmap>()
        private fun asset(c: Context, name: String): Bitmap? = synchronized(cache) {
            cache[name] ?: run {
                // The tool sheet is read from a different asset folder than the rest of the
                // images.
                val folder = if (name == "tools-photo-v2.png") "hud/jobs/electrician-work256/" else "hud/jobs/electrician309/"
                runCatching { c.assets.open(folder + name).use(BitmapFactory::decodeStream) }.getOrNull()
                    ?.also { cache[name] = it }
            }
        }
    }
}
