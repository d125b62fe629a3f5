// Stand-in for React Native's package types: a package hands its native modules and view managers to the host.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

/** Creates each module that its info provider lists. */
abstract class TurboReactPackage : ReactPackage {
  abstract fun getModule(name: String, context: ReactApplicationContext): NativeModule?
  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, context) }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
