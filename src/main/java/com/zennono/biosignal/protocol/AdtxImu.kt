package com.zennono.biosignal.protocol

/**
 * 一个 IMU 数据包, 换算后的物理值与对应原始值.
 *
 * 单位:
 *   - 加速度 mg
 *   - 陀螺角速度 dps(deg/s)
 */
data class AdtxImu(
    /** 包序号 */
    val index: Int,
    /** 接收时间戳(ms) */
    val receivedAtMs: Long,

    // 加速度各轴, 换算后的 mg 值
    val accXmg: List<Double>,
    val accYmg: List<Double>,
    val accZmg: List<Double>,
    // 陀螺各轴, 换算后的 dps 值
    val gyroXdps: List<Double>,
    val gyroYdps: List<Double>,
    val gyroZdps: List<Double>,

    // 原始值, 与 mg/dps 一一对应
    val accXRaw: List<Int>,
    val accYRaw: List<Int>,
    val accZRaw: List<Int>,
    val gyroXRaw: List<Int>,
    val gyroYRaw: List<Int>,
    val gyroZRaw: List<Int>,
)
