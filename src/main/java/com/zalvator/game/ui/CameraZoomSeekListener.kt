/*
 * Mirrors user-driven zoom bar moves into HypeCharacterCreator.zoomProgress, a percent label and
 * the native camera zoom.
 */
package com.zalvator.game.ui

import android.widget.SeekBar
import android.widget.TextView

internal class CameraZoomSeekListener(
    private val zoomLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        v: SeekBar,
        p: Int,
        f: Boolean,
    ) {
        // Programmatic setProgress calls are ignored, so setting the bar from code never resends
        // zoom.
        if (!f) return
        HypeCharacterCreator.zoomProgress = p
        zoomLabel.text = "$p%"
        CharCreatorBridge.nativeCharCamZoomPercent(p)
    }

    override fun onStartTrackingTouch(v: SeekBar) = Unit

    override fun onStopTrackingTouch(v: SeekBar) = Unit
}
