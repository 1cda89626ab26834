/*
 * Callable wrapper delegating an activity and frame layout to HypePhoneSpotify.premiumPage
 * unchanged.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class PremiumPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.premiumPage(x, y) }
