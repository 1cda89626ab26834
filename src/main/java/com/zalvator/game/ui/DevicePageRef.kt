/*
 * Wraps HypePhoneSpotify.device as a two-argument function taking an activity and frame layout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class DevicePageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.device(x, y) }
