/*
 * Sorts author entries so that authors whose every status id is in HypePhone.statusViewed come
 * after the others.
 */
package com.zalvator.game.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders fully-seen authors last.
 */
class StatusViewedOrder : Comparator<Map.Entry<*, List<HypePhone.Status>>> {
    override fun compare(a: Map.Entry<*, List<HypePhone.Status>>, b: Map.Entry<*, List<HypePhone.Status>>): Int {
        val aSeen = a.value.all { st -> HypePhone.statusViewed.contains(st.id) }
        val bSeen = b.value.all { st -> HypePhone.statusViewed.contains(st.id) }
        // False sorts before true, so authors with any unseen status come first, and an empty
        // status list counts as fully seen.
        return compareValues(aSeen, bSeen)
    }
}
