/*
 * Pairs accumulated raw gyro counts with the number of samples behind them.
 */
package com.zennono.biosignal.signal

data class IhpssGyroBiasState(
    val rawCounts: DoubleArray,
    val sampleCount: Int,
)
