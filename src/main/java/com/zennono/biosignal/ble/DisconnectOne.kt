/*
 * Disconnects one device by id; a null id throws NullPointerException.
 */
package com.zennono.biosignal.ble

internal suspend fun BleManager.disconnectOne(id: String?) = disconnect(id!!)
