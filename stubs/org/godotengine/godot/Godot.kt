// Stand-in for the Godot engine (a renderer that is not part of this project): the fragment hosts a plain
// view as its render view and loads the host's plugins, so the app's own code runs around it.
package org.godotengine.godot

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.godotengine.godot.plugin.GodotPlugin

interface GodotRenderView {
  val view: SurfaceView
}

class Godot(val activity: Activity) {
  var renderView: GodotRenderView? = null
  val plugins = mutableSetOf<GodotPlugin>()
}

interface GodotHost {
  fun getActivity(): Activity?
  fun getGodot(): Godot?
  fun getHostPlugins(godot: Godot): Set<GodotPlugin>
  fun getCommandLine(): List<String>
}

class GodotFragment : Fragment() {
  var godot: Godot? = null
    private set

  override fun onAttach(activity: Activity) {
    super.onAttach(activity)
    val host = activity as? GodotHost ?: return
    godot = Godot(activity).also { it.plugins += host.getHostPlugins(it) }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val surface = SurfaceView(inflater.context)
    godot?.renderView = object : GodotRenderView {
      override val view = surface
    }
    return surface
  }
}
