/*
 * Sorts HypePhone.Status items newest first by comparing their ts values in reverse.
 */
package com.zalvator.game.ui

import java.util.Comparator

class HypePhoneInstaNewHighlightComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as HypePhone.Status).ts, (a as HypePhone.Status).ts)
}
