/*
 * Compares calibration JSON objects only by their bodySegment string; an object without that key
 * makes getString throw JSONException.
 */
package com.zennono.biosignal.sdk

import java.util.Comparator

import org.json.JSONObject

// Orders "thigh" segments before all others
class CaptureCalibrationSegmentComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValuesBy(a, b) { if (it.getString("bodySegment") == "thigh") 0 else 1 }
}
