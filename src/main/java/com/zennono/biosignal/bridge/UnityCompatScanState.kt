package com.zennono.biosignal.bridge

import android.app.Activity
import org.json.JSONObject

/** Run the Unity compatibility scan for the given activity. */
internal suspend fun BioSignalModule.unityCompatScanState(activity: Activity): JSONObject =
    unityCompatTest.scan(activity)
