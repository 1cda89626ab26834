/*
 * Newest files come first because b's lastModified is compared before a's.
 */
package com.zalvator.game.ui

import java.io.File

class GroupAvatarPickerComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
