package com.zennono.nativeapp

import android.content.pm.ActivityInfo
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CompanionAppTest {
  private val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

  @Test
  fun phoneStartsInPortraitAndKeepsTheScreenOnOnlyWhileResumed() {
    val app = Launcher.App(out = {})
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
    app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
    assertTrue(app.activity.window.attributes.flags and keepOn != 0)
    app.controller.pause()
    assertEquals(0, app.activity.window.attributes.flags and keepOn)
  }

  @Test
  @Config(qualifiers = "sw600dp")
  fun tabletFollowsTheUser() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, Launcher.App(out = {}).activity.requestedOrientation)
  }

  @Test
  fun snapshotIsTakenOnceAndSceneReadyReachesJavaScript() {
    val events = mutableListOf<String>()
    val app = Launcher.App(out = { events += it })
    assertEquals("ERROR no engine attached", app.godot("takeSnapshot", null))
    assertEquals("VIEW FormosaGodotSurface children=1", app.view(org.json.JSONObject().put("snapshot", "{\"round\":1}")))
    assertEquals("GODOT FormosaPhone.takeSnapshot {\"round\":1}", app.godot("takeSnapshot", null))
    assertEquals("GODOT FormosaPhone.takeSnapshot", app.godot("takeSnapshot", null))
    app.godot("sceneReady", "r7")
    assertEquals(listOf("EVENT FormosaGodotSceneReady {\"roundId\":\"r7\"}"), events)
  }
}
