/*
 * Packages HypePhoneSpotify.search as an (Activity, FrameLayout) function value with no added
 * behaviour.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class SearchPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.search(x, y) }
