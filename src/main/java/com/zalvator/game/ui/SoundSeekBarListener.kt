/*
 * Ring-volume slider listener: user drags set the volume to the progress value, and releasing the
 * thumb previews the current tone at that level.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.SeekBar

class SoundSeekBarListener(private val activity: Activity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress changes made by code, not the user, leave the volume untouched.
        if (fromUser) HypePhoneRing.setVolume(activity, progress)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        HypePhoneRing.preview(activity, HypePhoneRing.tone(activity))
    }
}
