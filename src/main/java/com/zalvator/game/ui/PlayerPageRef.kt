/*
 * Function value forwarding its activity and frame layout unchanged to
 * HypePhoneSpotify.playerPage.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class PlayerPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.playerPage(x, y) }
