/*
 * Gathers the GATT UUIDs, connection timing limits and device-name filter that the BLE code checks
 * against. The legacy channel UUIDs, the allowlist and the subscription check all come from
 * IhpssProtocol. The ADTX write and notify UUIDs are defined here.
 */
package com.zennono.biosignal.ble

import com.zennono.ihpss.protocol.IhpssProtocol
import java.util.UUID

/** Central BLE safety policy: channel UUIDs, timing limits and subscription checks. */
internal object BleSafety {
  val service: UUID = IhpssProtocol.serviceUuid
  val semgImu: UUID = IhpssProtocol.semgImuUuid
  val rawSemg: UUID = IhpssProtocol.rawSemgUuid
  val forbiddenImu: UUID = IhpssProtocol.forbiddenImuUuid
  val adtxWrite: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
  val adtxNotify: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

  /** Legacy notification channels that may be subscribed to. */
  val legacyNotificationAllowlist: Set<UUID> = IhpssProtocol.notificationAllowlist
  const val PREFERRED_MTU = 517
  /**
   * Also the default deviceSetupGapMs for BleRuntimeSettings and its snapshot.
   */
  const val NOTIFICATION_SUBSCRIPTION_GAP_MS = 800L
  const val SERVICE_DISCOVERY_TIMEOUT_MS = 35_000L
  const val CONNECT_GRACE_MS = 20_000L
  const val INACTIVITY_MS = 8_000L
  const val INACTIVITY_CHECK_INTERVAL_MS = 1_000L
  const val MAX_TIMEOUT_STRIKES = 5
  const val GATT_RETRY_COOLDOWN_MS = 1_000L
  const val SCAN_RESTART_COOLDOWN_MS = 6_000L

  const val TEST_3A11_ONLY = false

  fun isSupportedName(name: String): Boolean {
    // The name is trimmed and upper-cased first, so " adt-x " and "ihpss01" both pass. Any name
    // starting with ADT matches.
    val normalized = name.trim().uppercase()
    return normalized.startsWith("IHPSS") || normalized.startsWith("ADT")
  }

  fun assertMaySubscribe(uuid: UUID) {
    IhpssProtocol.assertMaySubscribe(uuid)
  }
}
