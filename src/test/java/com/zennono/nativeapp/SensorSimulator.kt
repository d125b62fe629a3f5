/*
 * Each sensor is registered on the shadow adapter with a connection interceptor. On every GATT
 * connect, the interceptor adds the sensor's services, built from knownServices, and reports the
 * connection. sensor also encodes an advertising record, parses it into a ScanResult, stores it
 * for later scans and pushes it to any scan already running. notify and drop act on the device's
 * latest BluetoothGatt, so they need a prior connection and raise an error otherwise. Addresses
 * are uppercased on every lookup, so all calls reach the same shadow device.
 */
package com.zennono.nativeapp

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays BLE peripherals through Robolectric's Bluetooth shadows: a sensor advertises as a scan
 * result, accepts a GATT connection, offers its services with their notify and write
 * characteristics, and sends notifications on request.
 */
object SensorSimulator {
    /**
     * This is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications on.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    /**
     * Write characteristics advertise both write kinds, so either write type is accepted.
     */
    private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

    /** Characteristics (uuid to properties) of the services of the sensor kinds the app knows. */
    private val knownServices: Map<UUID, List<Pair<UUID, Int>>> = mapOf(
        // IHPSS: 3A01 sEMG+IMU, 3A11 raw sEMG, 3A12 IMU (never subscribed).
        uuid16(0x3A00) to listOf(uuid16(0x3A01) to NOTIFY, uuid16(0x3A11) to NOTIFY, uuid16(0x3A12) to NOTIFY),
        // ADTX EMG/IMU (Nordic UART): 6e400002 write, 6e400003 notify.
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to listOf(
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e") to WRITE,
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e") to NOTIFY,
        ),
        // Joy-Con 2: input report notify, command write.
        UUID.fromString("ab7de9be-89fe-49ad-828f-118f09df7fd0") to listOf(
            UUID.fromString("ab7de9be-89fe-49ad-828f-118f09df7fd2") to NOTIFY,
            UUID.fromString("649d4ac9-8eb7-4e6c-af44-1ea54fe5f005") to WRITE,
        ),
    )

    /**
     * `{"address","name","rssi","manufacturerData":{"1363":"hex"},"services":[uuids]}`: the
     * sensor advertises (to running and later scans) and accepts GATT connections.
     */
    fun sensor(spec: JSONObject) {
        // Android's getRemoteDevice rejects lowercase hex addresses, hence uppercase.
        val address = spec.getString("address").uppercase()
        val name = spec.optString("name")
        val manufacturer = spec.optJSONObject("manufacturerData")
        val serviceUuids = spec.optJSONArray("services")
            ?.let { array -> List(array.length()) { UUID.fromString(array.getString(it)) } }
            .orEmpty()
        val adapter = bluetoothAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // A service UUID missing from knownServices still appears, but with no characteristics.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            serviceUuids.forEach { shadowOf(gatt).addDiscoverableService(service(it, gatt)) }
            shadowOf(gatt).notifyConnection(address)
        }
        val advertisement = ByteArrayOutputStream()
        // Each advertising field is a length byte counting type plus value, then the type, then
        // the value. The flags field below becomes 02 01 06.
        fun field(type: Int, value: ByteArray) {
            advertisement.write(value.size + 1)
            advertisement.write(type)
            advertisement.write(value)
        }
        // Type 0x01 is Flags, 0x09 is Complete Local Name and 0xFF is Manufacturer Specific Data,
        // which puts the company id low byte first: 1363 = 0x0553 gives 53 05.
        field(0x01, byteArrayOf(0x06))
        if (name.isNotEmpty()) field(0x09, name.toByteArray())
        manufacturer?.keys()?.forEach { id ->
            val companyId = id.toInt()
            field(0xFF, byteArrayOf(companyId.toByte(), (companyId shr 8).toByte()) + hex(manufacturer.getString(id)))
        }
        // Type 0x07 lists full 128-bit UUIDs little-endian. The low 64 bits are written first,
        // each as a little-endian long, which fully reverses the UUID's bytes.
        serviceUuids.forEach { uuid ->
            field(0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array())
        }
        val result = ScanResult(
            device,
            ScanRecord.parseFromBytes(advertisement.toByteArray()),
            spec.optInt("rssi", -60),
            SystemClock.elapsedRealtimeNanos(),
        )
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Stored results serve scans started later. Running callbacks are called directly from a
        // copied list, so a callback that stops the scan does not change the list being walked.
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** `{"address","characteristic","hex"}`: one notification on the sensor's latest connection. */
    fun notify(spec: JSONObject) {
        val device = bluetoothAdapter().getRemoteDevice(spec.getString("address").uppercase())
        val gatt = shadowOf(device).bluetoothGatts.lastOrNull() ?: error("${device.address} was never connected")
        val uuid = UUID.fromString(spec.getString("characteristic"))
        val characteristic = gatt.services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }
            ?: error("${device.address} has no characteristic $uuid")
        // This calls the app's GATT callback directly with the value overload, as if the sensor
        // had sent the bytes.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, hex(spec.getString("hex")))
    }

    /** `{"address"}`: the sensor's latest connection drops with status 8 (link timeout); it keeps advertising. */
    fun drop(spec: JSONObject) {
        val gatt = shadowOf(bluetoothAdapter().getRemoteDevice(spec.getString("address").uppercase())).bluetoothGatts.lastOrNull()
            ?: error("${spec.getString("address")} was never connected")
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun service(uuid: UUID, gatt: android.bluetooth.BluetoothGatt): BluetoothGattService =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // Only notify characteristics get the descriptor and the shadow's permission to enable
            // notifications. Write-only characteristics get neither.
            knownServices[uuid].orEmpty().forEach { (characteristicUuid, properties) ->
                val characteristic = BluetoothGattCharacteristic(characteristicUuid, properties, 0)
                if (properties and NOTIFY != 0) {
                    characteristic.addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
                    shadowOf(gatt).allowCharacteristicNotification(characteristic)
                }
                addCharacteristic(characteristic)
            }
        }

    private fun bluetoothAdapter() =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * For example, 0x3A01 gives 00003a01-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid16(short: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

    /**
     * Spaces are dropped and each pair of digits becomes one byte, so "ff 01" gives [-1, 1].
     */
    private fun hex(text: String): ByteArray =
        text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
