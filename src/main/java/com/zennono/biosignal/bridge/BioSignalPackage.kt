/*
 * Registers BioSignalModule with React Native: getModule builds it on request by name, the info
 * provider advertises it under that same name, and no view managers are supplied.
 */
package com.zennono.biosignal.bridge

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/**
 * NativeBioSignal TurboModule 하나만 등록하는 패키지.
 */
class BioSignalPackage : TurboReactPackage() {
  /**
   * Returns a new module only for BioSignalModule.NAME; every other name yields null.
   */
  override fun getModule(name: String, context: ReactApplicationContext): NativeModule? =
    if (name == BioSignalModule.NAME) BioSignalModule(context) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The final true flags the module as a TurboModule; the key must match the name checked in
      // getModule.
      mapOf(BioSignalModule.NAME to ReactModuleInfo(
        BioSignalModule.NAME,
        BioSignalModule.NAME,
        false,
        false,
        false,
        true
      ))
    }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
