/*
 * Holds per-device IMU calibration values that are validated on construction, and offers three
 * fixed profiles that byName selects. Every instance checks its array shapes and numeric ranges
 * when built, so any profile read later has 3x3 rotation rows and three-element bias and offset
 * vectors.
 */
package com.zennono.biosignal.signal

/**
 * Calibration profile for a raw IMU: a 3x3 rotation into the IHPSS local frame,
 * gyro scale and bias, acceleration offset, device clock scale and filter gains.
 */
data class IhpssPoseCalibration(
    val rotationRow: Array<DoubleArray>,
    val gyroDpsPerRawCount: Double,
    val gyroBiasReferenceDps: DoubleArray,
    val accelerationOffsetReferenceMps2: DoubleArray,
    val deviceClockScale: Double = 0.99948,
    val kp: Double = 1.65,
    val accelerationRejectionG: Double = 0.12,
) {
    /**
     * Any bad shape or range makes require throw IllegalArgumentException, so a malformed profile
     * fails when it is constructed rather than when its arrays are indexed. kp may be zero, but
     * the gyro scale, clock scale and rejection values must be strictly positive.
     */
    init {
        require(rotationRow.size == 3 && rotationRow.all { it.size == 3 })
        require(gyroBiasReferenceDps.size == 3)
        require(accelerationOffsetReferenceMps2.size == 3)
        require(gyroDpsPerRawCount > 0.0)
        require(deviceClockScale > 0.0)
        require(accelerationRejectionG > 0.0)
        require(kp >= 0.0)
    }

    /**
     * The three profiles are created once with the companion and are shared by every caller.
     */
    companion object {
        /**
         * Reference profile for a Joy-Con.
         */
        val JOYCON_REFERENCE_PROFILE = IhpssPoseCalibration(
            rotationRow = arrayOf(
                doubleArrayOf(-0.9999682804209776, 0.001389628003229208, -0.007842645339793642),
                doubleArrayOf(-0.0008897528058922374, -0.9979887328051747, -0.06338531007943496),
                doubleArrayOf(-0.007914953686381026, -0.06337632150838625, 0.9979583134481158),
            ),
            gyroDpsPerRawCount = 0.06819328161434757,
            gyroBiasReferenceDps = doubleArrayOf(
                -0.5741996687404338,
                -1.7256400945796049,
                -2.735365357649087,
            ),
            accelerationOffsetReferenceMps2 = doubleArrayOf(
                0.4299544665150754,
                -0.5022188931008004,
                0.23311302748050974,
            ),
            deviceClockScale = 0.9994657077558513,
            kp = 4.0,
            accelerationRejectionG = 0.2,
        )

        /**
         * Reference profile for an Android phone.
         */
        val PHONE_REFERENCE_PROFILE = IhpssPoseCalibration(
            rotationRow = arrayOf(
                doubleArrayOf(-0.999310726296808, -0.023563541927420398, 0.0286850448837264),
                doubleArrayOf(0.023997977528147453, -0.9996010218047241, 0.014896116323042927),
                doubleArrayOf(0.028322594914753585, 0.01557423188429532, 0.9994775004563677),
            ),
            gyroDpsPerRawCount = 0.06923174027223827,
            gyroBiasReferenceDps = doubleArrayOf(
                -0.45066228020355353,
                -0.07656081461247322,
                0.2521794872212251,
            ),
            accelerationOffsetReferenceMps2 = doubleArrayOf(
                -0.572561329690216,
                -0.4506234765514804,
                0.316772633864602,
            ),
            deviceClockScale = 0.9995013638287221,
            kp = 1.65,
            accelerationRejectionG = 0.12,
        )

        /**
         * Uses an identity rotation and zero bias and offset vectors. kp and
         * accelerationRejectionG fall back to the constructor defaults of 1.65 and 0.12.
         */
        val LOCAL_DEFAULT_PROFILE = IhpssPoseCalibration(
            rotationRow = arrayOf(
                doubleArrayOf(1.0, 0.0, 0.0),
                doubleArrayOf(0.0, 1.0, 0.0),
                doubleArrayOf(0.0, 0.0, 1.0),
            ),
            gyroDpsPerRawCount = 0.06871251094329292,
            gyroBiasReferenceDps = doubleArrayOf(0.0, 0.0, 0.0),
            accelerationOffsetReferenceMps2 = doubleArrayOf(0.0, 0.0, 0.0),
            deviceClockScale = 0.99948,
        )

        /**
         * Matching ignores surrounding spaces and case, so " Phone " yields
         * PHONE_REFERENCE_PROFILE. Several aliases map to the same profile, and each call returns
         * that same shared instance. Any other name throws IllegalArgumentException, which quotes
         * the untrimmed input.
         */
        fun byName(profileName: String): IhpssPoseCalibration =
            when (profileName.trim().lowercase()) {
                "android", "phone" -> PHONE_REFERENCE_PROFILE
                "joycon", "joycon2" -> JOYCON_REFERENCE_PROFILE
                "local", "ihpss_local_frame", "default" -> LOCAL_DEFAULT_PROFILE
                else -> throw IllegalArgumentException(
                    "Unknown IHPSS calibration profile: $profileName",
                )
            }
    }
}
