package com.zennono.biosignal.bridge

import android.app.Activity
import org.json.JSONObject

/**
 * Unity 호환 테스트를 시작하고 그 상태를 돌려준다.
 */
internal fun BioSignalModule.startUnityCompatTestState(
    activity: Activity,
    deviceId: String,
    deviceName: String
): JSONObject = unityCompatTest.start(activity, deviceId, deviceName)
