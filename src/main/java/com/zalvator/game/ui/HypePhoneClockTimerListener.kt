/*
 * Starts the countdown timer tick when its view attaches and drops queued ticks on detach, so it
 * never runs detached.
 */
package com.zalvator.game.ui

import android.view.View

class HypePhoneClockTimerListener internal constructor(
    val tick: HypePhoneClockTimerTick,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        v.post(tick)
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.removeCallbacks(tick)
    }
}
