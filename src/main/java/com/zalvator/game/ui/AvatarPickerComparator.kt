/*
 * Sorts files newest first by swapping the lastModified arguments.
 */
package com.zalvator.game.ui

import java.io.File

class AvatarPickerComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
