/*
 * Function object whose invoke passes both its arguments straight to HypePhoneSpotify.library.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class LibraryPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.library(x, y) }
