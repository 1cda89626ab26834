/*
 * Function object whose invoke simply delegates both arguments to HypePhoneSpotify.playlistPage.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class PlaylistPageRef : (Activity, FrameLayout) -> Unit { override fun invoke(x: Activity, y: FrameLayout) = HypePhoneSpotify.playlistPage(x, y) }
