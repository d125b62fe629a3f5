/*
 * Orders files by their path string exactly as constructed, lexicographically, without resolving
 * it to a canonical path.
 */
package com.zennono.biosignal.sdk

import java.io.File
import java.util.Comparator

class RecoverInterruptedPathComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValuesBy(a, b) { it.path }
}
