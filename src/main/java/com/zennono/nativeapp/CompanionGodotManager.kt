/*
 * Exposes CompanionGodotSurface to React Native under the view name FormosaGodotSurface and
 * forwards its snapshot prop to the surface.
 */
package com.zennono.nativeapp

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** React Native mounts this view; native Godot attaches from MainActivity. */
internal class CompanionGodotManager : SimpleViewManager<CompanionGodotSurface>() {
  override fun getName() = "FormosaGodotSurface"
  override fun createViewInstance(context: ThemedReactContext) = CompanionGodotSurface(context)

  /**
   * A null prop is passed through unchanged. The surface then stores "-" and does not request the
   * engine.
   */
  @ReactProp(name = "snapshot")
  fun setSnapshot(surface: CompanionGodotSurface, packet: String?) {
    surface.setSnapshot(packet)
  }
}
