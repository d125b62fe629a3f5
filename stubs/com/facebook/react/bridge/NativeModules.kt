// Stand-in for React Native's native module types (the bridge that calls them is the host's).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

/** Marks a method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** The result channel of a call from JavaScript. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(throwable: Throwable)
}

/** A JavaScript array as native code receives it. */
class ReadableArray(private val values: List<Any?>) {
  fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

/** A map that is sent to JavaScript; prints as JSON. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  override fun toString(): String = org.json.JSONObject(this as Map<*, *>).toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}
