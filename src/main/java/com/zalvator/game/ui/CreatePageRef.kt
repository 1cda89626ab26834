/*
 * Callable object passing an activity and a frame layout straight to HypePhoneSpotify.create.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class CreatePageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.create(x, y) }
