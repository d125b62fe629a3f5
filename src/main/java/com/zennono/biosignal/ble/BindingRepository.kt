/*
 * Stores the bound BLE devices as one JSON array string in private SharedPreferences, plus a
 * separate global auto-reconnect flag. Each synchronized mutator reads the whole list through
 * load, builds a new list, saves it through write and returns it. load skips malformed entries,
 * but if parsing throws it deletes the stored list. bind and add give every device a fresh
 * pair-group UUID, so all stored devices end up sharing one group.
 */
package com.zennono.biosignal.ble

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class BindingRepository(context: Context) {
    private val preferences = context.getSharedPreferences("zennono_ble_bindings", Context.MODE_PRIVATE)

    @Synchronized
    fun load(): List<BoundDevice> {
        // A missing key means nothing has been bound yet, so an empty list is returned without
        // touching storage.
        val encoded = preferences.getString(BOUND_SET_KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(encoded)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects, or whose deviceId is blank or absent, are
                    // skipped rather than failing the whole load.
                    val item = array.optJSONObject(index) ?: continue
                    val deviceId = item.optString("deviceId").takeIf(String::isNotBlank) ?: continue
                    // optString yields "" for absent keys, so the text fields default to empty.
                    // bodyLocation also rejects a literal "null", lastConnectedAtMs becomes null
                    // when absent, and autoReconnect defaults to true.
                    add(
                        BoundDevice(
                            deviceId = deviceId,
                            advertisementName = item.optString("advertisementName"),
                            customName = item.optString("customName"),
                            bodyLocation = item.optString("bodyLocation").takeIf { it.isNotBlank() && it != "null" },
                            protocol = item.optString("protocol").takeIf(String::isNotBlank),
                            pairGroup = item.optString("pairGroup"),
                            boundAtMs = item.optLong("boundAtMs"),
                            lastConnectedAtMs = if (item.has("lastConnectedAtMs") && !item.isNull("lastConnectedAtMs"))
                                item.optLong("lastConnectedAtMs")
                            else null,
                            autoReconnect = item.optBoolean("autoReconnect", true),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // A parse error discards the entire stored list, so later loads start empty. The
            // commit result is not checked here.
            preferences.edit().remove(BOUND_SET_KEY).commit()
            emptyList()
        }
    }

    @Synchronized
    fun bind(
        devices: List<BleDeviceSnapshot>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<BoundDevice> {
        // The size check runs before duplicates are removed, so seven snapshots that contain one
        // repeated id still fail.
        require(devices.isNotEmpty() && devices.size <= MAX_BOUND_DEVICES) {
            "Bind one to six connected devices"
        }
        require(devices.all { it.state == BleConnectionState.READY }) { "Every bound device must be ready" }
        // Existing entries only supply preserved fields. Bound devices that are missing from the
        // given list are dropped from storage.
        val existing = load().associateBy { it.deviceId }
        val pairGroup = UUID.randomUUID().toString()
        // distinctBy keeps the first snapshot for each id. Without a previous binding, the custom
        // name is the advertised name and both timestamps are nowMs.
        val next = devices.distinctBy { it.deviceId }.map { snapshot ->
            val previous = existing[snapshot.deviceId]
            BoundDevice(
                deviceId = snapshot.deviceId,
                advertisementName = snapshot.name,
                customName = previous?.customName?.takeIf(String::isNotBlank) ?: snapshot.name,
                bodyLocation = previous?.bodyLocation,
                protocol = snapshot.protocol?.name,
                pairGroup = pairGroup,
                boundAtMs = previous?.boundAtMs ?: nowMs,
                lastConnectedAtMs = previous?.lastConnectedAtMs ?: nowMs,
                autoReconnect = previous?.autoReconnect ?: true,
            )
        }
        write(next)
        return next
    }

    @Synchronized
    fun add(device: BleDeviceSnapshot, nowMs: Long = System.currentTimeMillis(), max: Int = MAX_BOUND_DEVICES): List<BoundDevice> {
        require(device.state == BleConnectionState.READY) { "Device must be connected before binding" }
        val current = load()
        // Adding an already bound device returns the stored list unchanged, without the limit
        // check or a new pair group.
        if (current.any { it.deviceId == device.deviceId }) return current
        // max is clamped to 1..6: max = 10 gives 6 and max = 0 gives 1. With limit 6, five bound
        // devices can take a sixth, but six cannot take another.
        val limit = max.coerceIn(1, MAX_BOUND_DEVICES)
        require(current.size < limit) { "At most $limit devices can be bound" }
        val pairGroup = UUID.randomUUID().toString()
        // All bound devices move to the pair group of the latest bind.
        val next = current.map { it.copy(pairGroup = pairGroup) } + BoundDevice(
            deviceId = device.deviceId,
            advertisementName = device.name,
            customName = device.name,
            protocol = device.protocol?.name,
            pairGroup = pairGroup,
            boundAtMs = nowMs,
            lastConnectedAtMs = nowMs,
            autoReconnect = true,
        )
        write(next)
        return next
    }

    @Synchronized
    fun rename(deviceId: String, name: String): List<BoundDevice> {
        // Input is trimmed before the length check, so "  ab  " is stored as "ab".
        val normalized = name.trim()
        require(normalized.isNotEmpty() && normalized.length <= 48) { "Device name must contain 1 to 48 characters" }
        val next = load().map { device ->
            if (device.deviceId == deviceId) device.copy(customName = normalized) else device
        }
        // An unknown id throws here, before anything is written.
        require(next.any { it.deviceId == deviceId }) { "Device is not bound" }
        write(next)
        return next
    }

    @Synchronized
    fun updateInfo(deviceId: String, name: String, bodyLocation: String?): List<BoundDevice> {
        val normalizedName = name.trim()
        require(normalizedName.isNotEmpty() && normalizedName.length <= 48) { "Device name must contain 1 to 48 characters" }
        // A blank location clears the field to null. Any other value must match an entry in
        // BODY_LOCATIONS exactly, including case.
        val normalizedBody = bodyLocation?.trim()?.takeIf(String::isNotEmpty)
        require(normalizedBody == null || normalizedBody in BODY_LOCATIONS) { "Unsupported device body location" }
        val next = load().map { device ->
            if (device.deviceId == deviceId) {
                device.copy(customName = normalizedName, bodyLocation = normalizedBody)
            } else {
                device
            }
        }
        require(next.any { it.deviceId == deviceId }) { "Device is not bound" }
        write(next)
        return next
    }

    @Synchronized
    fun remove(deviceId: String): List<BoundDevice> {
        val current = load()
        // Removing an id that is not bound throws instead of rewriting the list.
        require(current.any { it.deviceId == deviceId }) { "Device is not bound" }
        val next = current.filterNot { it.deviceId == deviceId }
        write(next)
        return next
    }

    @Synchronized
    fun setAutoReconnect(enabled: Boolean): List<BoundDevice> {
        // Overwrites every device's flag. The list is saved first, and the global flag's commit
        // result is not checked.
        val next = load().map { it.copy(autoReconnect = enabled) }
        write(next)
        preferences.edit().putBoolean(AUTO_RECONNECT_KEY, enabled).commit()
        return next
    }

    @Synchronized
    fun setDeviceAutoReconnect(deviceId: String, enabled: Boolean): List<BoundDevice> {
        // Unlike rename, an unknown id is not rejected; the list is simply rewritten unchanged.
        val next = load().map { device ->
            if (device.deviceId == deviceId) device.copy(autoReconnect = enabled) else device
        }
        write(next)
        return next
    }

    /**
     * Reads only the global key, which stays true until setAutoReconnect stores a value. This
     * method is not synchronized.
     */
    fun autoReconnectEnabled(): Boolean = preferences.getBoolean(AUTO_RECONNECT_KEY, true)

    /** The per-device flag; false for a device that is not bound. */
    fun deviceAutoReconnect(deviceId: String): Boolean = load().any { it.deviceId == deviceId && it.autoReconnect }

    @Synchronized
    fun markConnected(deviceId: String, atMs: Long = System.currentTimeMillis()) {
        // An unknown id rewrites the list unchanged.
        val next = load().map { device ->
            if (device.deviceId == deviceId) device.copy(lastConnectedAtMs = atMs) else device
        }
        write(next)
    }

    @Synchronized
    fun clear() {
        // Removes only the device list; the global auto-reconnect flag is kept.
        check(preferences.edit().remove(BOUND_SET_KEY).commit()) { "Could not persist binding removal" }
    }

    /**
     * Called only from synchronized methods. check turns a failed synchronous commit into an
     * IllegalStateException, so callers never receive a list that was not saved.
     */
    private fun write(values: List<BoundDevice>) {
        val encoded = JSONArray()
        // JSONObject.put with a null value removes the key, so a null bodyLocation, protocol or
        // lastConnectedAtMs is left out of the JSON, and load turns it back into null.
        values.forEach { device ->
            encoded.put(
                JSONObject()
                    .put("deviceId", device.deviceId)
                    .put("advertisementName", device.advertisementName)
                    .put("customName", device.customName)
                    .put("bodyLocation", device.bodyLocation)
                    .put("protocol", device.protocol)
                    .put("pairGroup", device.pairGroup)
                    .put("boundAtMs", device.boundAtMs)
                    .put("lastConnectedAtMs", device.lastConnectedAtMs)
                    .put("autoReconnect", device.autoReconnect),
            )
        }
        check(preferences.edit().putString(BOUND_SET_KEY, encoded.toString()).commit()) { "Could not persist device bindings" }
    }

    companion object {
        /**
         * Upper bound for bind and the default and ceiling for add's max.
         */
        const val MAX_BOUND_DEVICES = 6
        private const val BOUND_SET_KEY = "ble.bound_set.v1"
        private const val AUTO_RECONNECT_KEY = "ble.auto_reconnect.enabled"
        private val BODY_LOCATIONS = setOf(
            "Chest",
            "Back",
            "Shoulder",
            "Biceps",
            "Triceps",
            "Forearm",
            "Lower Back",
            "Thigh",
            "Calf",
        )
    }
}
