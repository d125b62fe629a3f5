/*
 * Builds the React Native host lazily from the autolinked package list plus the biosignal and
 * Godot companion packages, and loads React Native when the application is created.
 */
package com.zennono.nativeapp

import android.app.Application
import com.zennono.biosignal.bridge.BioSignalPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * The host and its package list are built once, on first access.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    // Packages that are not autolinked are added manually here.
    packages.add(BioSignalPackage())
    packages.add(CompanionGodotPackage())
    getDefaultReactHost(context = applicationContext, packageList = packages)
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
