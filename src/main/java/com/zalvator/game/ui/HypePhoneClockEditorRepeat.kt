/*
 * Repeats one step of a two-digit value editor, showing the new value and rescheduling itself on
 * the icon every 110 ms.
 */
package com.zalvator.game.ui

import android.widget.TextView

class HypePhoneClockEditorRepeat internal constructor(
    val set: (Int) -> Unit,
    val get: () -> Int,
    val delta: Int,
    val max: Int,
    val value: TextView,
    val icon: HypePhoneIcons.Icon,
) : Runnable {
    override fun run() {
        // Step by delta, wrapping around within 0 until max
        set((get() + delta + max) % max)
        value.text = HypePhoneClock.two(get())
        // The repost is unconditional, so the loop runs until this runnable is removed from the
        // icon's callbacks.
        icon.postDelayed(this, 110L)
    }
}
