/*
 * Orders EvSrc items by vol, largest first, by passing the arguments to compareValues swapped.
 */
package com.zalvator.game.ui

import com.zalvator.game.ui.HypePhoneYt.EvSrc

class VolDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val a2 = a as EvSrc
        val b2 = b as EvSrc
        return kotlin.comparisons.compareValues(b2.vol, a2.vol)
    }
}
