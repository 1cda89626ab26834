/*
 * Sorts tracks ascending by their id's value in recent, so an id mapped to 0 precedes one mapped
 * to 3.
 */
package com.zalvator.game.ui

import java.util.Comparator

// Tracks missing from the recent map sort last.
internal class RecentComparator(private val recent: Map<String, Int>) : Comparator<HypePhoneSpotify.Track> {
    override fun compare(a: HypePhoneSpotify.Track, b: HypePhoneSpotify.Track): Int = compareValues(recent[a.id] ?: Int.MAX_VALUE, recent[b.id] ?: Int.MAX_VALUE)
}
