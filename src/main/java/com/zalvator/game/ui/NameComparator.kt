/*
 * Orders Source items by name ascending; compareValues puts null names first.
 */
package com.zalvator.game.ui

import com.zalvator.game.ui.HypePhoneYt.Source

class NameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val a2 = a as Source
        val b2 = b as Source
        return compareValues(a2.name, b2.name)
    }
}
