package com.zennono.biosignal.bridge

import android.content.Context
import android.content.Intent
import android.os.Build
import com.zennono.nativeapp.SensorConnectionService

/** Status changes for the sensor connection service's notification, sent as service intents. */
internal object BackgroundServiceActions {
    /** Replaces the text of the service's ongoing notification. */
    fun update(context: Context, text: String) {
        val intent = Intent(context, SensorConnectionService::class.java)
            .setAction(SensorConnectionService.ACTION_STATUS)
            .putExtra(SensorConnectionService.EXTRA_TEXT, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    /** Stops the service and leaves a notice naming the device and the reason. */
    fun fail(context: Context, reason: String, deviceId: String?) {
        val intent = Intent(context, SensorConnectionService::class.java)
            .setAction(SensorConnectionService.ACTION_FAIL)
            .putExtra(SensorConnectionService.EXTRA_REASON, reason)
            .putExtra(SensorConnectionService.EXTRA_DEVICE_ID, deviceId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
