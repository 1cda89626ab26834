/*
 * Pulses the accept frame's scale between 1 and 1.08 in 600 ms steps, chaining itself as the end
 * action until the frame is detached.
 */
package com.zalvator.game.ui

import android.widget.FrameLayout

internal class AcceptPulseRunnable(private val accept: FrameLayout) : Runnable {
    override fun run() {
        if (!accept.isAttachedToWindow) return
        val big = accept.scaleX < 1.04f
        accept.animate().scaleX(if (big) 1.08f else 1f).scaleY(if (big) 1.08f else 1f).setDuration(600).withEndAction(this).start()
    }
}
