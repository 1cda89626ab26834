/*
 * Sorts notification groups in descending order by passing the arguments to compareValues swapped.
 */
package com.zalvator.game.ui

import kotlin.comparisons.compareValues

/** Orders notification groups by their newest notification, newest group first. */
internal class NoteListComparator : Comparator<List<HypePhoneNotify.Note>> {
    /**
     * maxOf throws on an empty list, so every compared group needs at least one note.
     */
    override fun compare(a: List<HypePhoneNotify.Note>, b: List<HypePhoneNotify.Note>): Int =
        compareValues(b.maxOf { it.ts }, a.maxOf { it.ts })
}
