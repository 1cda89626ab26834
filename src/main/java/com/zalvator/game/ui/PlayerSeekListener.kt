/*
 * Handles seek-bar drags: touch start sets HypePhoneSpotify.scrubbing and shows the thumb, drags
 * update progressLeft, and release clears the flag, hides the thumb and seeks the current track.
 */
package com.zalvator.game.ui

import android.widget.SeekBar

internal class PlayerSeekListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, v: Int, fromUser: Boolean) {
        // Only user drags update the label; progress set from code does not touch it here.
        if (fromUser) HypePhoneSpotify.progressLeft?.text = HypePhoneSpotify.fmt(v)
    }
    override fun onStartTrackingTouch(s: SeekBar?) {
        HypePhoneSpotify.scrubbing = true
        s?.thumb?.alpha = 255
    }
    override fun onStopTrackingTouch(s: SeekBar?) {
        HypePhoneSpotify.scrubbing = false
        s?.thumb?.alpha = 0
        val v = s?.progress ?: return
        val t = HypePhoneSpotify.current
        // YouTube tracks seek through HypePhoneYt, others through the MediaPlayer
        if (t != null && HypePhoneSpotify.yt(t)) {
            if (HypePhoneYt.durMs > 0) HypePhoneYt.seek(v)
        } else runCatching { HypePhoneSpotify.player?.run { if (duration > 0) { seekTo(v); HypePhoneSpotify.mpAnnounce() } } }
    }
}
