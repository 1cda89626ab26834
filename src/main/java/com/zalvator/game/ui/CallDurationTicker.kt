/*
 * Once a second, rewrites the label with whole seconds elapsed since start, and stops once the
 * label is detached.
 */
package com.zalvator.game.ui

import android.widget.TextView

internal class CallDurationTicker(private val sub: TextView, private val start: Long) : Runnable {
    override fun run() {
        if (!sub.isAttachedToWindow) return
        val sec = ((System.currentTimeMillis() - start) / 1000).toInt()
        sub.text = HypePhoneWa.fmtDur(sec)
        HypePhoneRing.ui.postDelayed(this, 1000)
    }
}
