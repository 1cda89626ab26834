/*
 * Forwards an activity and frame layout to HypePhoneSpotify.jam when invoked.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class JamPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.jam(x, y) }
