// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not served): only the static
// currentActivity and UnitySendMessage, which hands each message to UnityPackageMessageBridge.
package com.unity3d.player

import android.app.Activity
import com.zennono.biosignal.ble.UnityPackageMessageBridge

class UnityPlayer {
    companion object {
        @JvmField
        var currentActivity: Activity? = null

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            UnityPackageMessageBridge.dispatch(gameObject, method, message)
        }
    }
}
