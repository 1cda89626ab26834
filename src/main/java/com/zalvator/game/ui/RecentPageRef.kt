/*
 * Wraps HypePhoneSpotify.recentPage as a function taking an activity and a frame layout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class RecentPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.recentPage(x, y) }
