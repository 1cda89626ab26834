/*
 * Wraps another status comparator and compares ids only when that comparator reports a tie.
 */
package com.zalvator.game.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Tie-breaks a previous comparator by status id.
 */
class StatusThenIdOrder(
    private val previous: Comparator<HypePhone.Status>,
) : Comparator<HypePhone.Status> {
    override fun compare(a: HypePhone.Status, b: HypePhone.Status): Int {
        val c = previous.compare(a, b)
        // Any non-zero result from the wrapped comparator is returned as is, so the id never
        // overrides it.
        if (c != 0) return c
        return compareValues(a.id, b.id)
    }
}
