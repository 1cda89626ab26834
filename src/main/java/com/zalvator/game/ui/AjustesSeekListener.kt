/*
 * Volume slider listener that applies user-driven progress to the ringtone volume and previews the
 * current tone once the drag ends.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.SeekBar

/** Slider de volume: ao arrastar, ajusta o volume do toque (toca o som ao largar). */
class AjustesSeekListener(private val activity: Activity) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seek: SeekBar?) {}
    override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes not made by the user are skipped, so setting progress from code does not call
        // setVolume.
        if (fromUser) HypePhoneRing.setVolume(activity, progress)
    }
    override fun onStopTrackingTouch(seek: SeekBar?) {
        HypePhoneRing.preview(activity, HypePhoneRing.tone(activity))
    }
}
