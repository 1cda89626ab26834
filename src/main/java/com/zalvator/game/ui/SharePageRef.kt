/*
 * Lets HypePhoneSpotify.sharePage be passed around as an (Activity, FrameLayout) -> Unit value.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class SharePageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.sharePage(x, y) }
