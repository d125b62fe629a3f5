package com.zennono.biosignal.ble

// Orders discovered devices by device ID ascending.
internal class DiscoveredDeviceComparator : Comparator<UnityBleCompatTest.DiscoveredDevice> {
  /**
   * Equal device IDs compare as 0, so a stable sort keeps their input order.
   */
  override fun compare(
    a: UnityBleCompatTest.DiscoveredDevice,
    b: UnityBleCompatTest.DiscoveredDevice,
  ): Int = compareValues(a.deviceId, b.deviceId)
}
