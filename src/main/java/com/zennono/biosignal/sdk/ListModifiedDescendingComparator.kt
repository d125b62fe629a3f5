/*
 * Sorts files by lastModified; a missing file reports 0 there and so sorts last.
 */
package com.zennono.biosignal.sdk

import java.io.File
import java.util.Comparator

// Newest files first
class ListModifiedDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValuesBy(b, a) { it.lastModified() }
}
