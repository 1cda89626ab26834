/*
 * Polls every 400 ms while there are no call frames and RTC is not in use, then removes the
 * waiting label from its parent.
 */
package com.zalvator.game.ui

import android.view.ViewGroup
import android.widget.TextView

internal class WaitingViewRemover(private val waiting: TextView) : Runnable {
    override fun run() {
        if (!waiting.isAttachedToWindow) return
        if (HypePhoneCalls.frames.isEmpty() && !HypePhoneCalls.usingRtc) HypePhoneRing.ui.postDelayed(this, 400) else (waiting.parent as? ViewGroup)?.removeView(waiting)
    }
}
