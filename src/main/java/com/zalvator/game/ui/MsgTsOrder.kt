/*
 * Orders messages by ts ascending, so the earliest message sorts first.
 */
package com.zalvator.game.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Ascending message timestamp. */
class MsgTsOrder : Comparator<HypePhone.Msg> {
    override fun compare(a: HypePhone.Msg, b: HypePhone.Msg): Int =
        compareValues(a.ts, b.ts)
}
