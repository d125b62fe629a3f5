/*
 * Property getter as a function value that returns a packet lane's characteristic string.
 */
package com.zennono.nativeapp

internal object PacketLaneCharacteristicProperty : (SensorConnectionService.PacketLane) -> String {
    override fun invoke(lane: SensorConnectionService.PacketLane): String {
        return lane.characteristic
    }
}
