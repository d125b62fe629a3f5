// Stand-in for the Unity BLE plugin's Java library (com.shatalmic.unityandroidbluetoothlelib, not
// served). Only the members UnityBleCompatTest calls: the BLE work goes through android.bluetooth
// and each result is sent with UnityPlayer.UnitySendMessage("BluetoothLEReceiver",
// "OnBluetoothMessage", "Name~arg~...") in the form UnityBleCompatTest.onUnityMessage parses. Its GATT
// objects stay in the private field deviceGattMap, which that test reads by reflection.
package com.shatalmic.unityandroidbluetoothlelib

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.util.Base64
import com.unity3d.player.UnityPlayer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Suppress("MissingPermission")
class UnityBluetoothLE private constructor() {
    private val deviceGattMap: MutableMap<String, BluetoothGatt> = ConcurrentHashMap()
    private var adapter: BluetoothAdapter? = null
    private var scanCallback: ScanCallback? = null

    /**
     * asCentral and asPeripheral are both ignored here, so only the central role is imitated,
     * unlike the plugin, which can also act as a peripheral.
     */
    fun androidBluetoothInitialize(asCentral: Boolean, asPeripheral: Boolean) {
        val activity = UnityPlayer.currentActivity
        adapter = activity?.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) send("Error~Bluetooth LE not available") else send("Initialized")
    }

    fun androidBluetoothDeInitialize() {
        androidBluetoothStopScan()
        adapter = null
        send("DeInitialized")
    }

    /** Scans everything: our caller passes "" for [serviceUUIDs]; [recordType] is not used here. */
    fun androidBluetoothScanForPeripheralsWithServices(serviceUUIDs: String, allowDuplicates: Boolean, recordType: Int) {
        val scanner = adapter?.bluetoothLeScanner ?: return send("Error~Bluetooth LE scanner not available")
        androidBluetoothStopScan()
        val seen = mutableSetOf<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address
                if (!seen.add(address) && !allowDuplicates) return
                val name = result.scanRecord?.deviceName ?: runCatching { result.device.name }.getOrNull() ?: ""
                send("DiscoveredPeripheral~$address~$name~${result.rssi}")
            }

            override fun onScanFailed(errorCode: Int) = send("Error~Scan failed $errorCode")
        }
        scanCallback = callback
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    }

    fun androidBluetoothStopScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    fun androidBluetoothConnectToPeripheral(address: String) {
        val activity = UnityPlayer.currentActivity ?: return send("Error~No current activity")
        val device = adapter?.getRemoteDevice(address) ?: return send("Error~Bluetooth LE not available")
        // Posted to the current activity's UI thread.
        activity.runOnUiThread {
            device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)?.let { deviceGattMap[address] = it }
        }
    }

    fun androidBluetoothDisconnectPeripheral(address: String) {
        gatt(address)?.disconnect()
    }

    fun androidBluetoothRequestMtu(address: String, mtu: Int) {
        gatt(address)?.requestMtu(mtu)
    }

    fun androidSubscribeCharacteristic(address: String, service: String, characteristic: String) {
        val gatt = gatt(address) ?: return
        val chr = characteristic(gatt, service, characteristic) ?: return
        val ccc = chr.getDescriptor(CCC_DESCRIPTOR) ?: return send("Error~No notification descriptor for $characteristic")
        gatt.setCharacteristicNotification(chr, true)
        @Suppress("DEPRECATION")
        ccc.value =
            if (chr.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        @Suppress("DEPRECATION")
        if (!gatt.writeDescriptor(ccc)) send("Error~Subscribe failed for $characteristic")
    }

    fun androidReadCharacteristic(address: String, service: String, characteristic: String) {
        val gatt = gatt(address) ?: return
        val chr = characteristic(gatt, service, characteristic) ?: return
        if (!gatt.readCharacteristic(chr)) send("Error~Read failed for $characteristic")
    }

    fun androidBluetoothReadRSSI(address: String) {
        gatt(address)?.readRemoteRssi()
    }

    private fun gatt(address: String): BluetoothGatt? =
        deviceGattMap[address] ?: null.also { send("Error~Not connected to $address") }

    private fun characteristic(gatt: BluetoothGatt, service: String, characteristic: String): BluetoothGattCharacteristic? =
        gatt.getService(UUID.fromString(service))?.getCharacteristic(UUID.fromString(characteristic))
            ?: null.also { send("Error~Characteristic $service/$characteristic not found") }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                send("ConnectedPeripheral~$address")
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                deviceGattMap.remove(address)?.close()
                send("DisconnectedPeripheral~$address")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val address = gatt.device.address
            if (status != BluetoothGatt.GATT_SUCCESS) return send("Error~Service discovery failed $status")
            gatt.services.forEach { service ->
                send("DiscoveredService~$address~${service.uuid}")
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                service.characteristics.forEach { send("DiscoveredCharacteristic~$address~${service.uuid}~${it.uuid}") }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) send("MtuChanged~${gatt.device.address}~$mtu")
            else send("Error~MTU request failed $status")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid != CCC_DESCRIPTOR) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send("DidUpdateNotificationStateForCharacteristic~${gatt.device.address}~${descriptor.characteristic.uuid}")
            } else {
                send("Error~Subscribe failed $status")
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) value(gatt, c, value) else send("Error~Read failed $status")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            value(gatt, c, value)

        // From API 33 the ByteArray overloads above deliver the value; these would repeat it.
        @Deprecated("Android 12 callback")
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < 33) onCharacteristicRead(gatt, c, c.value ?: ByteArray(0), status)
        }

        @Deprecated("Android 12 callback")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < 33) c.value?.let { value(gatt, c, it) }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) send("DidReadRSSI~${gatt.device.address}~$rssi")
        }

        private fun value(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            send("DidUpdateValueForCharacteristic~${gatt.device.address}~${c.uuid}~${Base64.encodeToString(value, Base64.NO_WRAP)}")
    }

    private fun send(message: String) = UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothMessage", message)

    companion object {
        private val CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private var instance: UnityBluetoothLE? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): UnityBluetoothLE = instance ?: UnityBluetoothLE().also { instance = it }
    }
}
