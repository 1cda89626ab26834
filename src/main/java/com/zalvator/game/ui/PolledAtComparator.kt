/*
 * Orders EvSrc items by polledAt ascending; other element types fail the cast.
 */
package com.zalvator.game.ui

import com.zalvator.game.ui.HypePhoneYt.EvSrc

class PolledAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val a2 = a as EvSrc
        val b2 = b as EvSrc
        return compareValues(a2.polledAt, b2.polledAt)
    }
}
