package com.zennono.biosignal.ble

// Orders sessions by device ID ascending.
internal class StateSessionComparator : Comparator<UnityBleCompatTest.Session> {
  /**
   * Same ordering as StopSessionComparator; equal device IDs compare as 0.
   */
  override fun compare(
    a: UnityBleCompatTest.Session,
    b: UnityBleCompatTest.Session,
  ): Int = compareValues(a.deviceId, b.deviceId)
}
