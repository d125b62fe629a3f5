/*
 * Lets the Godot scene pull the latest snapshot string and report back to JavaScript when a
 * round's scene is ready.
 */
package com.zennono.nativeapp

import com.facebook.react.bridge.Arguments
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class CompanionGodotPlugin(godot: Godot) : GodotPlugin(godot) {
  override fun getPluginName() = "FormosaPhone"

  @UsedByGodot
  fun takeSnapshot(): String = CompanionGodotSurface.latest.getAndSet("")

  @UsedByGodot
  fun sceneReady(roundId: String) {
    // If no surface has been created yet there is no context, and the event is dropped.
    val ctx = CompanionGodotSurface.reactCtx ?: return
    ctx.runOnUiQueueThread {
      // This is rechecked on the UI queue because the React instance may have gone away before the
      // task runs.
      if (ctx.hasActiveReactInstance()) {
        val payload = Arguments.createMap().apply { putString("roundId", roundId) }
        ctx.emitDeviceEvent("FormosaGodotSceneReady", payload)
      }
    }
  }
}
