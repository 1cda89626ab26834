/*
 * Writes one colour channel from a user-moved bar into the shared packed RGB value of the hair
 * picker. It then passes every picker widget to HypeCharacterCreator.openHairRgbPickerSync so the
 * rest of the picker follows. State lives in Ref holders, so all listeners built with the same
 * Refs edit one colour.
 */
package com.zalvator.game.ui

import android.os.Handler
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class HairRgbChannelSeekListener(
    private val updating: Ref.BooleanRef,
    private val index: Int,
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
        // Replace the 8-bit channel picked by index (0 = red) in the packed RGB value
        val shift = (2 - index) * 8
        val mask = 0xFF shl shift
        // p must stay within 0..255 or it carries into the next channel up; e.g. index 1 and p
        // 0xAA turn 0x112233 into 0x11AA33.
        picked.element = (picked.element and mask.inv()) or (p shl shift)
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
