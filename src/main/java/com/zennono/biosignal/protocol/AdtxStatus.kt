package com.zennono.biosignal.protocol

/**
 * 状态包解析结果.
 */
data class AdtxStatus(
    val receivedAtMs: Long,

    /** 设备版本 */
    val deviceVer: Int,
    /** 固件版本 */
    val firmware: Int,
    /** 电量 */
    val power: Int,
    val valid: Int,
    /** 系统状态 */
    val sysStatus: Int,
    /** 充电状态 */
    val chargeStatus: Int,
    /** 刺激状态 */
    val stimStatus: Int,
)
