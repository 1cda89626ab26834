/*
 * Refreshes the timer label every second with the time since start; while detached, it keeps
 * ticking until the label has some text.
 */
package com.zalvator.game.ui

import android.widget.TextView

internal class VideoTimerTicker(private val timer: TextView, private val start: Long) : Runnable {
    override fun run() {
        if (!timer.isAttachedToWindow && timer.text.isNotEmpty()) return
        timer.text = HypePhoneWa.fmtDur(((System.currentTimeMillis() - start) / 1000).toInt())
        HypePhoneRing.ui.postDelayed(this, 1000)
    }
}
