/*
 * Orders files by bare name, case-sensitively; two files with the same name in different
 * directories compare equal.
 */
package com.zennono.biosignal.sdk

import java.io.File
import java.util.Comparator

class RecoverInterruptedNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValuesBy(a, b) { it.name }
}
