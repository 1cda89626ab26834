/*
 * Compares files by name with the arguments swapped, so "b.mp4" sorts before "a.mp4".
 */
package com.zalvator.game.ui

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Descending file name comparator. */
class VideoNameDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.name, a.name)
}
