/*
 * Orders files by lastModified in descending order, so the most recent come first.
 */
package com.zalvator.game.ui

import java.io.File

class PickerComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
