/*
 * Function value that forwards its activity and frame layout to HypePhoneSpotify.home.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class HomePageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.home(x, y) }
