/*
 * Sorts files by name in reverse order by swapping the arguments to compareValues.
 */
package com.zalvator.game.ui

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Descending file name comparator. */
class PhotoNameDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.name, a.name)
}
