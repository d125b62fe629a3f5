/*
 * Property getter as a function value that returns a packet lane's device id string.
 */
package com.zennono.nativeapp

internal object PacketLaneDeviceIdProperty : (SensorConnectionService.PacketLane) -> String {
    override fun invoke(lane: SensorConnectionService.PacketLane): String {
        return lane.deviceId
    }
}
