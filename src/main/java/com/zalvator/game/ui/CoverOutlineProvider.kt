/*
 * Outlines a view as a rounded rectangle over its full size, radius from
 * HypePhoneSpotify.dp(radius).
 */
package com.zalvator.game.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class CoverOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, HypePhoneSpotify.dp(radius)) }
}
