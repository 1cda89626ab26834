/*
 * Compares two statuses by ts, putting the smaller timestamp first.
 */
package com.zalvator.game.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Oldest status first. */
class StatusTsOrder : Comparator<HypePhone.Status> {
    override fun compare(a: HypePhone.Status, b: HypePhone.Status): Int =
        compareValues(a.ts, b.ts)
}
