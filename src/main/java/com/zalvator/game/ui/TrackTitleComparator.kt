/*
 * Orders tracks alphabetically by title, ignoring case by lowercasing both titles before
 * comparing.
 */
package com.zalvator.game.ui

import java.util.Comparator

internal class TrackTitleComparator : Comparator<HypePhoneSpotify.Track> {
    override fun compare(a: HypePhoneSpotify.Track, b: HypePhoneSpotify.Track): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
