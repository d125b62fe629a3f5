/*
 * Registers the Godot surface view manager with React Native. The package contributes no native
 * modules.
 */
package com.zennono.nativeapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CompanionGodotPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = emptyList()
  /**
   * A new manager instance is built each time React Native requests the view managers.
   */
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CompanionGodotManager())
}
