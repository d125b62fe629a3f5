/*
 * Each parsed notify packet becomes one of four cases, so a `when` over them can be exhaustive.
 */
package com.zennono.biosignal.protocol

/** notify 包解析结果的统一载体 */
sealed interface AdtxPacket {
    data class Emg(val data: AdtxEmg) : AdtxPacket
    data class Imu(val data: AdtxImu) : AdtxPacket
    data class Status(val data: AdtxStatus) : AdtxPacket
    /** 解析失败的包 */
    data object Invalid : AdtxPacket
}
