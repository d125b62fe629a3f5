// Stand-in for React Native's view manager types: the host creates views through them and sets their props.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String
  abstract fun createViewInstance(context: ThemedReactContext): T
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()

/** The context a view is created in: the application's React context, themed by the activity. */
class ThemedReactContext(private val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override var currentActivity
    get() = reactApplicationContext.currentActivity
    set(value) { reactApplicationContext.currentActivity = value }
}
