/*
 * Hosts a React Native screen that can embed a Godot engine fragment in a view container, and
 * broadcasts app lifecycle actions to receivers in this package. onStart sends the foreground
 * action at once. onStop schedules a delayed background-or-locked check on a main-thread handler,
 * and onDestroy sends session end when the activity is finishing. The first call to
 * attachCompanionGodot creates the Godot fragment, and later calls only move its view; the
 * GodotHost overrides supply the engine, plugins and launch arguments. Orientation comes from the
 * smallest screen width in both onCreate and setRequestedOrientation.
 */
package com.zennono.nativeapp

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.zennono.biosignal.ble.AppBleLifecycle
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotFragment
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPlugin

class MainActivity : ReactActivity(), GodotHost {
    private var godotFragment: GodotFragment? = null
    /**
     * A main-looper handler, so the delayed check runs on the UI thread and onStart and onDestroy
     * can cancel it.
     */
    private val lifecycleHandler = Handler(Looper.getMainLooper())

    // Reports background or screen-locked state once the grace delay after onStop has passed.
    private val backgroundSignal = Runnable {
        // An interactive, unlocked device means the user left the app; otherwise the screen is off
        // or locked.
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        sendBleLifecycle(
            if (power.isInteractive && !keyguard.isKeyguardLocked) AppBleLifecycle.ACTION_BACKGROUND
            else AppBleLifecycle.ACTION_SCREEN_LOCKED
        )
    }

    /**
     * Computed once per activity from build properties that match common emulator images; it
     * selects the GL compatibility renderer in getCommandLine.
     */
    private val onEmulator =
        Build.HARDWARE.contains("ranchu") ||
        Build.HARDWARE.contains("goldfish") ||
        Build.FINGERPRINT.startsWith("generic") ||
        Build.PRODUCT.contains("sdk_gphone")

    override fun getMainComponentName(): String = "ZennoNoNative"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved state is not passed to the superclass, so the activity starts without
        // restoring from it.
        super.onCreate(null)
        val large = resources.configuration.smallestScreenWidthDp >= 600
        setRequestedOrientation(
            if (large) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
    }

    // Ignores the requested value and always applies the screen-size based orientation.
    override fun setRequestedOrientation(requestedOrientation: Int) {
        super.setRequestedOrientation(
            if (resources.configuration.smallestScreenWidthDp >= 600)
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
    }

    override fun getGodot(): Godot? = godotFragment?.godot
    override fun getHostPlugins(godot: Godot): Set<GodotPlugin> = setOf(CompanionGodotPlugin(godot))
    /**
     * Both renderer branches end with a 30 fps cap and the dummy audio driver.
     */
    override fun getCommandLine(): List<String> = listOf("--main-pack", "res://formosa-phone.pck") +
        (if (onEmulator)
            listOf("--rendering-driver", "opengl3", "--rendering-method", "gl_compatibility")
        else
            listOf("--rendering-method", "mobile")) +
        listOf("--max-fps", "30", "--audio-driver", "Dummy")

    internal fun attachCompanionGodot(containerId: Int) {
        if (isFinishing || isDestroyed) return
        godotFragment?.let { fragment ->
            val target = findViewById<ViewGroup>(containerId) ?: return
            val fragmentView = fragment.view ?: return
            // Later calls move the existing fragment's view into the new container; if the view is
            // already there or not created yet, nothing changes.
            if (fragmentView.parent === target) return
            (fragmentView.parent as? ViewGroup)?.removeView(fragmentView)
            target.addView(fragmentView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            return
        }

        val fragment = GodotFragment()
        godotFragment = fragment
        supportFragmentManager.beginTransaction()
            .add(containerId, fragment)
            .commitNowAllowingStateLoss()
        if (Build.VERSION.SDK_INT >= 34) {
            fragment.godot?.renderView?.view?.setSurfaceLifecycle(
                SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT
            )
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleHandler.removeCallbacks(backgroundSignal)
        sendBleLifecycle(AppBleLifecycle.ACTION_FOREGROUND)
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onPause()
    }

    // The background signal is delayed so that a quick return to the app cancels it.
    override fun onStop() {
        super.onStop()
        lifecycleHandler.removeCallbacks(backgroundSignal)
        // Example: a stop followed by a start within 1500 ms removes the runnable, so only a new
        // foreground action is sent.
        lifecycleHandler.postDelayed(backgroundSignal, 1500)
    }

    override fun onDestroy() {
        lifecycleHandler.removeCallbacks(backgroundSignal)
        // isFinishing separates a real exit from a recreate after a configuration change, so a
        // rotation does not end the session.
        if (isFinishing) sendBleLifecycle(AppBleLifecycle.ACTION_SESSION_END)
        super.onDestroy()
    }

    private fun sendBleLifecycle(action: String) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, true)

    override fun getActivity(): MainActivity = this
}
