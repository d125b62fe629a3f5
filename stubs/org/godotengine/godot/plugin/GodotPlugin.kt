// Stand-in for Godot's plugin API: the engine calls a plugin's @UsedByGodot methods by name.
package org.godotengine.godot.plugin

import org.godotengine.godot.Godot

abstract class GodotPlugin(val godot: Godot) {
  abstract fun getPluginName(): String
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
