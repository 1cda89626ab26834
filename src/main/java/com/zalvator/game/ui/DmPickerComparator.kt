package com.zalvator.game.ui

/**
 * Orders map entries by their String values, compared after lowercase; keys are ignored.
 */
class DmPickerComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        return compareValues((a as Map.Entry<String, String>).value.lowercase(), (b as Map.Entry<String, String>).value.lowercase())
    }
}
