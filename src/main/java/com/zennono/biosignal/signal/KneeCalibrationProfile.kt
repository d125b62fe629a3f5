/*
 * Stores a two-sensor knee calibration, with one pitch and roll baseline per device and a capture
 * time in milliseconds. fromInstantaneousPose builds it from one current orientation per sensor.
 * The delta methods subtract each sensor's baseline and wrap the difference, and toJson serializes
 * the profile. Device order does not matter, because matching compares sets and baselines are
 * looked up by id.
 */
package com.zennono.biosignal.signal

import org.json.JSONArray
import org.json.JSONObject

data class KneeCalibrationProfile(
    val deviceIds: List<String>,
    val baselines: List<CalibrationBaseline>,
    val capturedAtMs: Long
) {
    fun matches(ids: Collection<String>): Boolean {
        // Compares sets, so order and duplicates are ignored; ["a", "b"] matches ["b", "a", "b"].
        return deviceIds.toSet() == ids.toSet()
    }

    // Difference between the two sensors' pitch offsets from their calibrated baselines, wrapped to degrees.
    fun relativePitchDelta(
        deviceId1: String,
        pitch1: Double,
        deviceId2: String,
        pitch2: Double
    ): Double? {
        // Returns null unless the pair is exactly this profile's device set; passing the same id
        // twice gives the set {a}, which fails.
        if (!matches(listOf(deviceId1, deviceId2))) return null
        val baseline1 = baselines.firstOrNull { it.deviceId == deviceId1 } ?: return null
        val baseline2 = baselines.firstOrNull { it.deviceId == deviceId2 } ?: return null
        // Example: pitch1 30 with baseline 10 and pitch2 -160 with baseline 5 gives 20 - (-165) =
        // 185, which wraps to -175.
        return wrapDegrees((pitch1 - baseline1.pitchDegrees) - (pitch2 - baseline2.pitchDegrees))
    }

    // Difference between the two sensors' roll offsets from their calibrated baselines, wrapped to degrees.
    fun relativeRollDelta(
        deviceId1: String,
        roll1: Double,
        deviceId2: String,
        roll2: Double
    ): Double? {
        if (!matches(listOf(deviceId1, deviceId2))) return null
        val baseline1 = baselines.firstOrNull { it.deviceId == deviceId1 } ?: return null
        val baseline2 = baselines.firstOrNull { it.deviceId == deviceId2 } ?: return null
        // The sign follows argument order, so swapping the sensors negates the result, except at
        // exactly 180.
        return wrapDegrees((roll1 - baseline1.rollDegrees) - (roll2 - baseline2.rollDegrees))
    }

    /**
     * Writes a fixed method tag with the given status, and writes the baselines in list order with
     * their sample statistics.
     */
    fun toJson(status: String = "CALIBRATED"): JSONObject = JSONObject()
        .put("status", status)
        .put("method", "relative_pitch_baseline")
        .put("deviceIds", JSONArray(deviceIds))
        .put("capturedAtMs", capturedAtMs)
        .put(
            "baselines",
            JSONArray().apply {
                baselines.forEach { baseline ->
                    put(
                        JSONObject()
                            .put("deviceId", baseline.deviceId)
                            .put("pitchDegrees", baseline.pitchDegrees)
                            .put("rollDegrees", baseline.rollDegrees)
                            .put("sampleCount", baseline.sampleCount)
                            .put("pitchStdDevDegrees", baseline.pitchStdDevDegrees)
                            .put("rollStdDevDegrees", baseline.rollStdDevDegrees)
                    )
                }
            }
        )

    companion object {
        fun fromInstantaneousPose(
            deviceIds: List<String>,
            readings: Map<String, OrientationAngles>,
            capturedAtMs: Long
        ): KneeCalibrationProfile {
            // Deduplicates and sorts the ids so that the stored order is fixed; [b, a, b] becomes
            // [a, b].
            val normalizedIds = deviceIds.distinct().sorted()
            // Throws IllegalArgumentException unless exactly two distinct ids remain.
            require(normalizedIds.size == 2) { "Knee calibration requires exactly two distinct sensors" }
            val baselines = normalizedIds.map { id ->
                val orientation = readings[id]
                    ?: error("No current orientation is available for $id")
                // A single reading gives a count of 1 and zero spread.
                CalibrationBaseline(
                    deviceId = id,
                    pitchDegrees = orientation.pitch,
                    rollDegrees = orientation.roll,
                    sampleCount = 1,
                    pitchStdDevDegrees = 0.0,
                    rollStdDevDegrees = 0.0
                )
            }
            return KneeCalibrationProfile(normalizedIds, baselines, capturedAtMs)
        }
    }
}

// Wraps an angle in degrees into (-180, 180], so 190 becomes -170.
internal fun wrapDegrees(degrees: Double): Double {
    // Kotlin's % keeps the dividend's sign, so -540 % 360 is -180, which the second branch turns
    // into 180.
    val wrapped = degrees % 360.0
    return when {
        wrapped > 180.0 -> wrapped - 360.0
        wrapped <= -180.0 -> wrapped + 360.0
        else -> wrapped
    }
}
