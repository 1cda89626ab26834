/*
 * Runs every 500 ms while a voice recording is active and its row is attached. Each run updates
 * the elapsed-time label and toggles the dot's alpha between 1 and 0.25 to make it blink.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class VoiceBarTick(
    private val row: LinearLayout,
    private val time: TextView,
    private val dot: View,
    private val send: FrameLayout,
) : Runnable {
    override fun run() {
                        if (row.isAttachedToWindow && HypePhoneWa.Voice.recording) {
                            time.text = HypePhoneWa.fmtDur(HypePhoneWa.Voice.elapsed())
                            dot.alpha = if (dot.alpha > .5f) .25f else 1f
                            // Once elapsed() reaches 120, it clicks send instead of reposting,
                            // which ends the loop. The loop also stops quietly if the row detaches
                            // or recording ends.
                            if (HypePhoneWa.Voice.elapsed() >= 120) send.performClick() else HypePhoneWa.ui.postDelayed(this, 500)
                        }
                    }
}
