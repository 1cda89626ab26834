/*
 * Seeks a message's audio by its url when the user drags the bar. Programmatic progress changes
 * are ignored.
 */
package com.zalvator.game.ui

import android.widget.SeekBar

class MediaSeekListener(private val msg: HypePhone.Msg) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, p: Int, f: Boolean) {
                if (f) HypePhoneWa.AudioMsg.seek(msg.url, p)
            }

    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
