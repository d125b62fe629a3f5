// Stand-in for React Native's ReactContext (the JS runtime and its bridge are not part of this project).
// Events sent to JavaScript go to the one listener that the host sets.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy

open class ReactContext(base: Context) : ContextWrapper(base) {
  companion object {
    /** The host's JavaScript side: receives every event name and payload. */
    @JvmStatic @Volatile var eventListener: ((String, Any?) -> Unit)? = null
  }

  open var currentActivity: Activity? = null

  fun hasActiveReactInstance(): Boolean = eventListener != null

  fun emitDeviceEvent(eventName: String, params: Any?) {
    eventListener?.invoke(eventName, params)
  }

  /** Each JS module's calls of `emit(name, payload)` reach the host's listener. */
  fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
    moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.classLoader, arrayOf(moduleInterface)) { proxy, method, args ->
      when (method.name) {
        "emit" -> emitDeviceEvent(args[0] as String, args.getOrNull(1))
        "toString" -> return@newProxyInstance moduleInterface.name
        "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
        "equals" -> return@newProxyInstance proxy === args[0]
      }
      null
    })

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}

/** Marker for modules whose calls go to JavaScript. */
interface JavaScriptModule

/** The application-wide context handed to native modules. */
class ReactApplicationContext(base: Context) : ReactContext(base)
