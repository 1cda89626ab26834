/*
 * Applies a user-moved percentage bar to the brightness of the hair picker's packed RGB colour,
 * keeping hue and saturation. It then resyncs the whole picker through
 * HypeCharacterCreator.openHairRgbPickerSync with the shared Ref state, as the channel bars do.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.os.Handler
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class HairRgbSaturationSeekListener(
    private val updating: Ref.BooleanRef,
    private val picked: Ref.IntRef,
    private val channelTabs: LinearLayout,
    private val channel: Ref.IntRef,
    private val preview: TextView,
    private val spectrum: HypeColorPickerView,
    private val brightness: SeekBar,
    private val bars: List<SeekBar>,
    private val handler: Handler,
    private val change: Runnable,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        v: SeekBar,
        p: Int,
        f: Boolean,
    ) {
        // Skips non-user changes and any change while the shared updating flag is set.
        if (!f || updating.element) return
        // Sets the HSV value (brightness) component from the percentage
        val hsv = FloatArray(3)
        Color.colorToHSV(picked.element, hsv)
        hsv[2] = p / 100f
        // HSVToColor returns an opaque colour, so the mask drops alpha to keep picked a plain
        // 24-bit RGB value. At p 0 the result is 0x000000, and colorToHSV of black yields zero
        // saturation, so the earlier hue is not recovered by raising the bar again.
        picked.element = Color.HSVToColor(hsv) and 0xFFFFFF
        HypeCharacterCreator.openHairRgbPickerSync(
            updating,
            channelTabs,
            channel,
            preview,
            picked,
            spectrum,
            brightness,
            bars,
            handler,
            change,
        )
    }

    override fun onStartTrackingTouch(v: SeekBar) = Unit

    override fun onStopTrackingTouch(v: SeekBar) = Unit
}
