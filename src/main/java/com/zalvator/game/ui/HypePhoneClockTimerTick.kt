/*
 * Every 250 ms while attached, shows the time left until the end time stored in preferences, and
 * calls the shared draw function once when the timer stops.
 */
package com.zalvator.game.ui

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HypePhoneClockTimerTick internal constructor(
    val display: TextView,
    val wasRunning: Ref.BooleanRef,
    val draw: Ref.ObjectRef<() -> Unit>,
    val prefs: SharedPreferences,
) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop after detach.
        if (!display.isAttachedToWindow) return
        // An end time of zero or less means no timer is running.
        val running = HypePhoneClock.timerEnd(prefs) > 0L
        // Clamped at zero so an end time already passed never shows a negative countdown.
        if (running) display.text = HypePhoneClock.timerFmt((HypePhoneClock.timerEnd(prefs) - System.currentTimeMillis()).coerceAtLeast(0L))
        // Redraw once when the timer has just stopped
        else if (wasRunning.element) (draw.element ?: throw UninitializedPropertyAccessException("lateinit property draw has not been initialized"))()
        // Stored so the redraw fires only on the running-to-stopped transition, not on every idle
        // tick.
        wasRunning.element = running
        display.postDelayed(this, 250L)
    }
}
