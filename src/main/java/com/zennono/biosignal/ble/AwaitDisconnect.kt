/*
 * Suspends the calling coroutine until the session's disconnectSignal await returns.
 */
package com.zennono.biosignal.ble

internal suspend fun awaitDisconnect(session: UnityBleCompatTest.Session) {
  session.disconnectSignal.await()
}
