package com.zennono.biosignal.ble

// Orders sessions by device ID ascending.
internal class StopSessionComparator : Comparator<UnityBleCompatTest.Session> {
  /**
   * Same ordering as StateSessionComparator; equal device IDs compare as 0.
   */
  override fun compare(a: UnityBleCompatTest.Session, b: UnityBleCompatTest.Session): Int =
      compareValues(a.deviceId, b.deviceId)
}
