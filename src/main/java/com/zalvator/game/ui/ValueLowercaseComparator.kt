/*
 * Orders map entries by their string values, ignoring case; keys play no part in the comparison.
 */
package com.zalvator.game.ui

internal class ValueLowercaseComparator<T> : Comparator<Map.Entry<*, String>> {
    override fun compare(a: Map.Entry<*, String>, b: Map.Entry<*, String>): Int {
        val av = a.value.lowercase()
        val bv = b.value.lowercase()
        return compareValues(av, bv)
    }
}
