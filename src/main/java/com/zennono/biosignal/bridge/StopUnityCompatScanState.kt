package com.zennono.biosignal.bridge

import android.app.Activity
import org.json.JSONObject

/**
 * Unity 호환 테스트 스캔을 중단하고 그 상태를 돌려준다.
 */
internal fun BioSignalModule.stopUnityCompatScanState(activity: Activity): JSONObject =
    unityCompatTest.stopScan(activity)
