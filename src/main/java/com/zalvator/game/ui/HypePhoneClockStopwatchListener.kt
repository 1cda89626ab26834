/*
 * Starts the stopwatch tick when its view attaches and removes pending ticks on detach, so updates
 * stop off-screen.
 */
package com.zalvator.game.ui

import android.view.View

class HypePhoneClockStopwatchListener internal constructor(
    val tick: HypePhoneClockStopwatchTick,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        v.post(tick)
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.removeCallbacks(tick)
    }
}
