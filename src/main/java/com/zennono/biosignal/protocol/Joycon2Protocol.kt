/*
 * Parses Joy-Con 2 Bluetooth LE advertisement data and IMU input reports, and holds the GATT UUIDs
 * and fixed command payloads. displayName reads a little-endian product id to tell left from
 * right, isPairingAdvertisement checks for an all-zero host address, and decodeImu turns a report
 * into an ImuFrame holding raw counts plus scaled values.
 */
package com.zennono.biosignal.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Joy-Con 2 BLE constants and packet parsers. */
object Joycon2Protocol {
    val service: UUID = UUID.fromString("ab7de9be-89fe-49ad-828f-118f09df7fd0")
    val input: UUID = UUID.fromString("ab7de9be-89fe-49ad-828f-118f09df7fd2")
    val write: UUID = UUID.fromString("649d4ac9-8eb7-4e6c-af44-1ea54fe5f005")
    const val NINTENDO_MANUFACTURER_ID = 0x0553
    /**
     * decodeImu divides by this and then multiplies by standard gravity, so a raw 4096 becomes
     * 9.80665 m/s².
     */
    const val ACCEL_COUNTS_PER_G = 4096.0
    const val STANDARD_GRAVITY_MPS2 = 9.80665
    const val GYRO_DPS_PER_COUNT = 0.06103515625

    const val INPUT_REPORT_BYTES = 0x3F
    /**
     * Gyro data ends at byte 0x3B (it starts at 0x36 and spans three 2-byte axes), so a report
     * needs 0x3C bytes.
     */
    const val MIN_IMU_PACKET_BYTES = 0x3C
    private const val PRODUCT_ID_OFFSET = 5
    private const val HOST_ADDRESS_OFFSET = 10
    private const val HOST_ADDRESS_LENGTH = 6
    private const val ACCEL_OFFSET = 0x30
    private const val GYRO_OFFSET = ACCEL_OFFSET + 6

    data class ImuFrame(
        val packetId: Int,
        val accelerationRaw: List<Int>,
        val angularVelocityRaw: List<Int>,
        val accelerationMps2: List<Double>,
        val angularVelocityDps: List<Double> = angularVelocityRaw.map { it * GYRO_DPS_PER_COUNT },
    )

    fun displayName(manufacturerData: ByteArray): String? {
        // Indexes 5 and 6 must both exist, so fewer than 7 bytes gives null.
        if (manufacturerData.size <= PRODUCT_ID_OFFSET + 1) return null
        // Product id is a little-endian 16-bit value
        val productId = (manufacturerData[PRODUCT_ID_OFFSET].toInt() and 0xFF) or
            ((manufacturerData[PRODUCT_ID_OFFSET + 1].toInt() and 0xFF) shl 8)
        // For example, bytes 0x66 and 0x20 combine to 0x2066, which gives the right-hand name.
        return when (productId) {
            0x2066 -> "Joy-Con 2 R"
            0x2067 -> "Joy-Con 2 L"
            else -> null
        }
    }

    fun isPairingAdvertisement(manufacturerData: ByteArray): Boolean {
        if (manufacturerData.size < HOST_ADDRESS_OFFSET + HOST_ADDRESS_LENGTH) return false
        // True only when all six host address bytes are zero.
        return (HOST_ADDRESS_OFFSET until HOST_ADDRESS_OFFSET + HOST_ADDRESS_LENGTH)
            .all { manufacturerData[it].toInt() == 0 }
    }

    fun decodeImu(bytes: ByteArray): ImuFrame {
        require(bytes.size >= MIN_IMU_PACKET_BYTES) {
            "Joy-Con 2 IMU report must contain at least $MIN_IMU_PACKET_BYTES bytes; got ${bytes.size}"
        }
        // Packet id is a little-endian 24-bit counter
        val packetId = (bytes[0].toInt() and 0xFF) or
            ((bytes[1].toInt() and 0xFF) shl 8) or
            ((bytes[2].toInt() and 0xFF) shl 16)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Each axis is a signed 16-bit value, so raw counts span -32768 to 32767.
        fun vec3(offset: Int): List<Int> = List(3) { axis -> buffer.getShort(offset + axis * 2).toInt() }
        val accel = vec3(ACCEL_OFFSET)
        return ImuFrame(
            packetId = packetId,
            accelerationRaw = accel,
            angularVelocityRaw = vec3(GYRO_OFFSET),
            accelerationMps2 = accel.map { (it / ACCEL_COUNTS_PER_G) * STANDARD_GRAVITY_MPS2 },
        )
    }

    fun featureInitCommands(): List<ByteArray> = listOf(
        byteArrayOf(0x0C, 0x91.toByte(), 0x01, 0x02, 0x00, 0x04, 0x00, 0x00, 0xFF.toByte(), 0x00, 0x00, 0x00),
        byteArrayOf(0x0C, 0x91.toByte(), 0x01, 0x04, 0x00, 0x04, 0x00, 0x00, 0xFF.toByte(), 0x00, 0x00, 0x00),
    )
}
