/*
 * Passes every progress change, whether made by the user or not, to the picker as brightness
 * divided by 100, so 50 becomes 0.5.
 */
package com.zalvator.game.ui

import android.widget.SeekBar

class BrightnessSeekListener(private val picker: HypeColorPickerView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        picker.brightness = value / 100f
    }
    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {}
}
