/*
 * Immutable view of the BLE runtime settings. Its defaults match the fallbacks in
 * BleRuntimeSettings, and toJson uses the same keys that update reads.
 */
package com.zennono.biosignal.ble

import org.json.JSONObject

data class BleRuntimeSettingsSnapshot(
  val preferredPhy: String = "1M",
  val deviceSetupGapMs: Long = BleSafety.NOTIFICATION_SUBSCRIPTION_GAP_MS,
  val notifyQueueMode: String = "LATEST",
) {
  fun toJson(): JSONObject = JSONObject()
    .put("preferredPhy", preferredPhy)
    .put("deviceSetupGapMs", deviceSetupGapMs)
    .put("notifyQueueMode", notifyQueueMode)
}
