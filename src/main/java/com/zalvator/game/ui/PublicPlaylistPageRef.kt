/*
 * Function object that, when invoked, hands its activity and frame layout to
 * HypePhoneSpotify.publicPlaylistPage.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class PublicPlaylistPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.publicPlaylistPage(x, y) }
