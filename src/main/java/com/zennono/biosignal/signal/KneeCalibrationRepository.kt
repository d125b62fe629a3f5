/*
 * Stores one knee calibration profile as JSON in private shared preferences and keeps an in-memory
 * copy. Saving builds the profile from a pose, writes it synchronously, then updates the cache.
 * Reading parses the stored text once and caches the result, even when it is null. Each method
 * that touches the cache is synchronized, so the value and its loaded flag change together.
 */
package com.zennono.biosignal.signal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class KneeCalibrationRepository(context: Context) {
  private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
  @Volatile private var cachedProfile: KneeCalibrationProfile? = null
  /**
   * Separates "not yet read" from "read and absent", so a missing or unparseable profile is not
   * re-read on every call.
   */
  @Volatile private var cachedProfileLoaded = false

  @Synchronized
  fun saveInstantaneousPose(
    deviceIds: List<String>,
    readings: Map<String, OrientationAngles>,
    capturedAtMs: Long,
  ): KneeCalibrationProfile {
    val profile = KneeCalibrationProfile.fromInstantaneousPose(deviceIds, readings, capturedAtMs)
    // commit blocks and returns false on failure; check then throws before the cache changes, so
    // the cache never holds an unsaved profile.
    check(
      preferences
        .edit()
        .putString(PROFILE_KEY, profile.toJson().toString())
        .commit()
    ) { "Could not persist knee calibration" }
    cachedProfile = profile
    cachedProfileLoaded = true
    return profile
  }

  @Synchronized
  fun getProfile(): KneeCalibrationProfile? {
    if (cachedProfileLoaded) return cachedProfile
    val encoded = preferences.getString(PROFILE_KEY, null)
    if (encoded == null) {
      cachedProfileLoaded = true
      return null
    }
    // Any missing key or malformed JSON turns the whole result into null, which stays cached until
    // save or clear.
    val profile = runCatching {
      val json = JSONObject(encoded)
      val identifiers = json.getJSONArray("deviceIds")
      val baselineArray = json.getJSONArray("baselines")
      KneeCalibrationProfile(
        deviceIds = (0 until identifiers.length()).map { identifiers.getString(it) },
        baselines = (0 until baselineArray.length()).map { index ->
          val baseline = baselineArray.getJSONObject(index)
          CalibrationBaseline(
            deviceId = baseline.getString("deviceId"),
            pitchDegrees = baseline.getDouble("pitchDegrees"),
            rollDegrees = baseline.getDouble("rollDegrees"),
            sampleCount = baseline.getInt("sampleCount"),
            pitchStdDevDegrees = baseline.getDouble("pitchStdDevDegrees"),
            rollStdDevDegrees = baseline.getDouble("rollStdDevDegrees"),
          )
        },
        capturedAtMs = json.getLong("capturedAtMs"),
      )
    }.getOrNull()
    cachedProfile = profile
    cachedProfileLoaded = true
    return profile
  }

  @Synchronized
  fun clear() {
    check(preferences.edit().remove(PROFILE_KEY).commit()) { "Could not clear knee calibration" }
    cachedProfile = null
    cachedProfileLoaded = true
  }

  /**
   * Reports UNCALIBRATED both when nothing is stored and when the stored profile failed to parse.
   */
  fun stateJson(): JSONObject =
    getProfile()?.toJson() ?: JSONObject().put("status", "UNCALIBRATED")

  companion object {
    private const val PREFERENCES = "zennono_knee_calibration"
    private const val PROFILE_KEY = "active_pair_profile.v1"
  }
}
