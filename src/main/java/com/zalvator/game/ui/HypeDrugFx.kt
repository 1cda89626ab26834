/*
 * Applies a timed effect from a JSON payload: it sends run and fire multipliers to native code and
 * lays a tinted, pulsing veil over the activity's decor view. receive sets the shared expiry and
 * creates the veil once. pulse then reschedules itself every 80 ms on that view until the expiry
 * passes, and clear resets the multipliers to 1 and removes the veil.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import kotlin.math.sin

// Drug HUD & native run/fire buff.
// * payload: {"k":kind,"s":seconds (1..180),"r":run%,"f":fire%}.
// * HUD: full-screen tinted veil pulsing by kind until it expires.
object HypeDrugFx {

    // Tint per kind; index 8 is the overdose tint.
    private val COLORS = intArrayOf(
        0,
        0xFFFFFFFF.toInt(),
        0xFFFF3040.toInt(),
        0xFFFF40C0.toInt(),
        0xFF40FF90.toInt(),
        0xFF204020.toInt(),
        0xFF101030.toInt(),
        0xFF8030D0.toInt(),
        0xFF707070.toInt()
    )

    private var veil: View? = null
    private var endsAt = 0L
    private var overdose = false

    @JvmStatic
    fun receive(activity: Activity, payload: String) {
        val j = try { JSONObject(payload) } catch (_: Throwable) { null } ?: return
        val kind = j.optInt("k")
        val secMax = j.optInt("s")
        // A kind outside 1..8 or a duration outside 1..180 seconds ends any running effect, while
        // unparsable JSON just returns with the effect untouched.
        if (kind !in 1 until COLORS.size || secMax !in 1..180) {
            clear()
            return
        }
        try {
            // Percent becomes a multiplier, with a missing key counting as 100, so r=150 gives
            // 1.5; a failing native call is ignored and the veil still shows.
            nativeBuff(j.optInt("r", 100) / 100f, j.optInt("f", 100) / 100f)
        } catch (_: Throwable) {
        }
        // A new payload replaces the expiry, so it can shorten or extend an effect that is already
        // running.
        endsAt = SystemClock.elapsedRealtime() + secMax * 1000L
        val root = activity.window?.decorView as? ViewGroup ?: return
        var v = veil
        // The veil and its single pulse loop are created once and reused by later payloads, which
        // only change the tint.
        if (v == null) {
            v = View(activity).also {
                veil = it
                it.isClickable = false
                it.isFocusable = false
                root.addView(it, ViewGroup.LayoutParams(-1, -1))
                pulse(it)
            }
        }
        overdose = kind == 8
        val alpha = if (overdose) 130 else 40 // ~51% / ~16%
        val c = COLORS[kind]
        v.setBackgroundColor(
            Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c))
        )
    }

    private fun pulse(v: View) {
        if (veil !== v) return
        if (endsAt - SystemClock.elapsedRealtime() <= 0) {
            clear()
            return
        }
        val t = SystemClock.elapsedRealtime()
        val period = if (overdose) 700L else 3000L
        // Alpha swings between 0.10 and 1.00 over 3000 ms, or 700 ms on overdose; at t%3000=750
        // the sine is 1, which gives an alpha of 1.0.
        v.alpha = 0.55f + 0.45f * sin(((t % period) / (if (overdose) 700f else 3000f)) * 6.2832f)
        v.postDelayed({ pulse(v) }, 80)
    }

    @JvmStatic
    fun clear() {
        try {
            nativeBuff(1f, 1f)
        } catch (_: Throwable) {
        }
        val v = veil ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        veil = null
    }

    // Native run/fire multipliers; 1f resets them.
    @JvmStatic private external fun nativeBuff(run: Float, fire: Float)
}
