// Stand-in for React Native's application entry types. The JS runtime is the host's: the host keeps the
// package list and creates the packages' modules itself.
package com.facebook.react

import android.app.Application
import android.content.Context

class ReactHost(val packages: List<ReactPackage>)

interface ReactApplication {
  val reactHost: ReactHost
}

/** Autolinked packages; nothing is autolinked in this project. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf()
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native's native libraries in the real runtime; there are none here. */
  @JvmStatic fun loadReactNative(context: Context) {}
}
