/*
 * Rewrites the stopwatch display from the elapsed and start times every 50 ms.
 */
package com.zalvator.game.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref

class HypePhoneClockStopwatchTick internal constructor(
    val display: TextView,
    val elapsed: Ref.LongRef,
    val started: Ref.LongRef,
) : Runnable {
    override fun run() {
        display.text = HypePhoneClock.stopwatchFmt(HypePhoneClock.stopwatchTotal(elapsed, started))
        // The loop ends once the view detaches; the attach listener restarts it on reattach.
        if (display.isAttachedToWindow) display.postDelayed(this, 50L)
    }
}
