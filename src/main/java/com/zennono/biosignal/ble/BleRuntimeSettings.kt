/*
 * Persists three BLE runtime settings in private shared preferences and reads them back as one
 * snapshot. update lays a JSON request over the current values and checks every field. It then
 * commits synchronously and rereads. Both methods are synchronized on the instance, so a read
 * through this object never sees half of an update.
 */
package com.zennono.biosignal.ble

import android.content.Context
import org.json.JSONObject

class BleRuntimeSettings(context: Context) {
  private val preferences = context.getSharedPreferences("zennono_ble_runtime_settings", Context.MODE_PRIVATE)

  @Synchronized
  fun current(): BleRuntimeSettingsSnapshot = BleRuntimeSettingsSnapshot(
    preferredPhy = preferences.getString(KEY_PHY, "1M") ?: "1M",
    deviceSetupGapMs = preferences.getLong(KEY_DEVICE_GAP_MS, BleSafety.NOTIFICATION_SUBSCRIPTION_GAP_MS),
    notifyQueueMode = preferences.getString(KEY_QUEUE_MODE, "LATEST") ?: "LATEST",
  )

  @Synchronized
  fun update(request: JSONObject): BleRuntimeSettingsSnapshot {
    val current = current()
    val phy = request.optString("preferredPhy", current.preferredPhy)
    // optLong falls back to the stored gap when the key is missing or not numeric. For example,
    // {"preferredPhy":"2M"} changes only the PHY and keeps the stored gap and queue mode.
    val gap = request.optLong("deviceSetupGapMs", current.deviceSetupGapMs)
    val queue = request.optString("notifyQueueMode", current.notifyQueueMode)
    // All checks run before anything is written, so one bad field throws IllegalArgumentException
    // and leaves all three stored values unchanged.
    require(phy == "1M" || phy == "2M") { "preferredPhy must be 1M or 2M" }
    require(gap in 0..10_000) { "deviceSetupGapMs must be between 0 and 10000" }
    require(queue == "LATEST" || queue == "OLDEST") { "notifyQueueMode must be LATEST or OLDEST" }
    // commit writes synchronously and returns false on failure, which check turns into
    // IllegalStateException.
    check(
      preferences.edit()
        .putString(KEY_PHY, phy)
        .putLong(KEY_DEVICE_GAP_MS, gap)
        .putString(KEY_QUEUE_MODE, queue)
        .commit(),
    ) { "Could not persist BLE settings" }
    return current()
  }

  companion object {
    private const val KEY_PHY = "preferred_phy"
    private const val KEY_DEVICE_GAP_MS = "device_setup_gap_ms"
    private const val KEY_QUEUE_MODE = "notify_queue_mode"
  }
}
