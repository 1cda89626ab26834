/*
 * Forwards user drags on a rotation bar to native code as relative turns, keeping the last value
 * in HypeCharacterCreator.rotationProgress and showing degrees.
 */
package com.zalvator.game.ui

import android.widget.SeekBar
import android.widget.TextView

internal class CameraRotationSeekListener(
    private val rotationLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        v: SeekBar,
        p: Int,
        f: Boolean,
    ) {
        if (!f) return
        // Sends only the change, e.g. stored 30 and p 45 rotate by 15; the store below makes the
        // next delta start from 45.
        CharCreatorBridge.nativeCharRotate((p - HypeCharacterCreator.rotationProgress).toFloat())
        HypeCharacterCreator.rotationProgress = p
        rotationLabel.text = "$p°"
    }

    override fun onStartTrackingTouch(v: SeekBar) = Unit

    override fun onStopTrackingTouch(v: SeekBar) = Unit
}
