/*
 * Shows a full-screen, non-clickable dashcam overlay while police duty is on, and refreshes it
 * every 500 ms on the main thread. toggle adds a CamView and starts the tick. off cancels the
 * tick, detaches the view and clears agency, and the tick calls off itself once duty ends. Each
 * tick reads radar info from BigMapBridge and works out speed from the distance moved between
 * readings. It then pushes place, coordinates and speed into the view and invalidates it, which
 * redraws brackets, blinking REC, agency, date/time, unit and location.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.hypot

/**
 * DASHCAM de serviço. Ativo enquanto o duty policial está ligado: overlay
 * transparente em tela cheia que mostra REC, data/hora, agência, LOCAL (zona
 * do jogador via `nativeZoneNameAt`), coordenadas e velocidade.
 */
object HypeDashcam {

    private var view: CamView? = null
    var agency = ""
        private set
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Last accepted position and its time. A lastAt of 0 means no reading exists yet, so the first
     * sample only seeds these values and does not produce a speed.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastAt = 0L
    /**
     * Speed in km/h is kept across ticks, so a failed or rejected reading still shows the previous
     * value.
     */
    private var speed = 0

    private val tick = object : Runnable {
        override fun run() {
            val v = view ?: return
            if (!HypePhoneApps.policeDuty) { off(); return }
            // Posição + zona do jogador; a velocidade sai do deslocamento entre leituras.
            try {
                val p = BigMapBridge.nativeGetRadarInfo()
                // Only readings with at least five values and a positive fifth value are used;
                // otherwise place and coords keep their last text.
                if (p != null && p.size >= 5 && p[4] > 0f) {
                    val now = System.currentTimeMillis()
                    if (lastAt > 0L) {
                        val dt = (now - lastAt) / 1000f
                        // Readings under 0.2 s apart keep the old speed but still move the stored
                        // position forward.
                        if (dt > 0.2f) {
                            val d = hypot((p[0] - lastX).toDouble(), (p[1] - lastY).toDouble())
                            // Map units per second are treated as m/s and multiplied by 3.6. For
                            // example, 10 units in 0.5 s gives 20 × 3.6 = 72 km/h, then the result
                            // is clamped to 0..400.
                            speed = (d / dt * 3.6).toInt().coerceIn(0, 400)
                        }
                    }
                    lastX = p[0]; lastY = p[1]; lastAt = now
                    // A failed zone lookup becomes null, which is shown as an empty place.
                    val zone = try { BigMapBridge.nativeZoneNameAt(p[0], p[1], 0f) } catch (_: Throwable) { null }
                    v.place = zone ?: ""
                    v.coords = String.format(Locale.US, "%.0f, %.0f", p[0], p[1])
                }
            } catch (_: Throwable) { /* falha nativa → mantém os últimos dados */ }
            v.speed = speed
            v.invalidate()
            // Reposting is what keeps the loop running; off stops it by removing pending
            // callbacks.
            handler.postDelayed(this, 500)
        }
    }

    fun toggle(a: Activity, which: String) {
        // Pressing the same agency while the overlay is shown turns it off. A different agency
        // replaces the overlay.
        if (view != null && agency == which) { off(); return }
        // Calling off first ensures only one overlay and one pending tick exist.
        off()
        agency = which
        val v = CamView(a)
        a.addContentView(v, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view = v
        handler.post(tick)
    }

    fun off() {
        handler.removeCallbacks(tick)
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null
        agency = ""
    }

    /**
     * Colors for the agency label; any agency not in the map is drawn white.
     */
    private val AGENCIES = mapOf(
        "LSPD" to 0xFF3B82F6.toInt(),
        "SHERIFF" to 0xFFD4A017.toInt(),
        "SP" to 0xFF94A3B8.toInt()
    )

    private class CamView(act: Activity) : View(act) {
        private val dp = act.resources.displayMetrics.density
        var speed = 0
        var place = ""
        var coords = ""
        private val fmt = SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale("pt", "BR"))

        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCCFFFFFF.toInt(); strokeWidth = 2.5f * dp; style = Paint.Style.STROKE
        }
        private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 13f * dp; typeface = Typeface.MONOSPACE
            setShadowLayer(3f, 0f, 1f, Color.BLACK)
        }
        private val big = Paint(txt).apply { textSize = 15f * dp; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
        private val rec = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() }

        // The overlay neither consumes clicks nor takes focus.
        init { isClickable = false; isFocusable = false }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val m = 18f * dp; val L = 34f * dp
            // colchetes de câmera (4 cantos)
            c.drawLine(m, m, m + L, m, line); c.drawLine(m, m, m, m + L, line)
            c.drawLine(w - m, m, w - m - L, m, line); c.drawLine(w - m, m, w - m, m + L, line)
            c.drawLine(m, h - m, m + L, h - m, line); c.drawLine(m, h - m, m, h - m - L, line)
            c.drawLine(w - m, h - m, w - m - L, h - m, line); c.drawLine(w - m, h - m, w - m, h - m - L, line)

            // REC piscando
            val pad = m + 12f * dp
            // The dot alternates every 600 ms and is drawn only during even periods.
            if ((System.currentTimeMillis() / 600) % 2 == 0L) c.drawCircle(pad + 6f * dp, pad + 4f * dp, 6f * dp, rec)
            c.drawText("REC", pad + 16f * dp, pad + 9f * dp, big)
            val ag = AGENCIES[agency] ?: Color.WHITE
            // big is shared with the REC and speed text, so its color is reset to white after the
            // agency is drawn.
            big.color = ag
            c.drawText(agency, pad + 58f * dp, pad + 9f * dp, big)
            big.color = Color.WHITE

            // topo-direita: data/hora
            val ts = fmt.format(Date())
            // Right-aligns the timestamp by subtracting its measured width from the right padding
            // edge.
            c.drawText(ts, w - pad - txt.measureText(ts), pad + 9f * dp, txt)

            // base: unidade / local / coordenadas / velocidade
            val unit = HypePhone.accountName.replace('_', ' ').uppercase(Locale("pt", "BR"))
            c.drawText("UNIDADE  $unit", pad, h - pad, txt)
            val spd = "$speed KM/H"
            c.drawText(spd, w - pad - big.measureText(spd), h - pad, big)
            val loc = (if (place.isNotEmpty()) "$place  " else "") + coords
            c.drawText(loc, w - pad - txt.measureText(loc), h - pad - 20f * dp, txt)
        }
    }
}
