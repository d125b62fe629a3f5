/*
 * Drives BioSignalModule the way the JavaScript side would, against a Robolectric Bluetooth stack,
 * simulated sensors and a shared event listener. Each test builds the connection service and the
 * module in setup, then runs scan, connect, stream, bind, calibrate, record and command calls
 * through promises and polls until they settle. Events the module emits are gathered into one
 * list, and tests read that list by event name. Scans, connections and signal updates depend on
 * both real time and the main looper's virtual clock, so every wait advances both.
 */
package com.zennono.biosignal.bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.zennono.nativeapp.SensorConnectionService
import com.zennono.nativeapp.SensorSimulator
import java.nio.ByteBuffer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The module as React Native drives it: built by BioSignalPackage, called through its @ReactMethods. */
@RunWith(RobolectricTestRunner::class)
class BioSignalModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Event name paired with its payload's string form, in arrival order; the listener may fire off
   * the test thread, so every read and write locks the list.
   */
  private val events = mutableListOf<Pair<String, String>>()
  private lateinit var service: ServiceController<SensorConnectionService>
  private lateinit var module: BioSignalModule

  /**
   * Promise that records how it settled: value on resolve, or a "CODE message" string on any
   * reject, which tests match by prefix such as "CALIBRATION_FAILED Bind the two".
   */
  private class Call : Promise {
    /**
     * Set from whichever thread settles the promise and polled by waitUntil on the test thread.
     */
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    override fun resolve(value: Any?) { this.value = value; done = true }
    override fun reject(code: String, message: String?) { error = "$code $message"; done = true }
    override fun reject(code: String, throwable: Throwable?) { error = "$code ${throwable?.message}"; done = true }
    override fun reject(throwable: Throwable) { error = "ERROR ${throwable.message}"; done = true }
  }

  @Before
  fun start() {
    // Permissions and an enabled adapter must be in place before the service starts its BLE stack.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // The listener is a static hook, so stop clears it so that a later test does not write into
    // this instance's list.
    ReactContext.eventListener = { name, payload -> synchronized(events) { events += name to payload.toString() } }
    // The service owns the BLE stack; Robolectric does not create it on startForegroundService.
    service = Robolectric.buildService(SensorConnectionService::class.java).create()
    // Scans are spaced 6 s apart from boot; let the clock pass that.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    // Built through the package by its registered name, as React Native would, after the service
    // exists.
    module = BioSignalPackage().getModule("NativeBioSignal", ReactApplicationContext(app)) as BioSignalModule
  }

  @After
  fun stop() {
    // The module is torn down before the service it depends on.
    module.invalidate()
    service.destroy()
    ReactContext.eventListener = null
  }

  /**
   * Each pass sleeps 10 ms of real time for worker threads and runs 10 ms of the main looper's
   * virtual time for posted tasks; the final check fails with "timed out" if the condition still
   * does not hold.
   */
  private fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    assertTrue("timed out", condition())
  }

  /**
   * Blocks until the promise settles, whichever way it settles.
   */
  private fun call(method: (Promise) -> Unit): Call = Call().also { method(it); waitUntil { it.done } }

  /**
   * Fails if the promise was rejected; otherwise returns the resolved value, which the module
   * gives as a JSON string.
   */
  private fun ok(method: (Promise) -> Unit): String? = call(method).let { assertNull(it.error); it.value as String? }

  /**
   * Wraps the call in the command envelope with requestId "r-" plus the method name, then parses
   * the reply; an error inside the envelope still resolves rather than rejects.
   */
  private fun command(method: String, params: JSONObject = JSONObject()): JSONObject =
    JSONObject(ok { module.command(JSONObject().put("requestId", "r-$method").put("method", method).put("params", params).toString(), it) }!!)

  private fun events(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  /**
   * Registers a simulated peripheral at that address advertising the service the module scans for.
   */
  private fun sensor(address: String, name: String) = SensorSimulator.sensor(
    JSONObject().put("address", address).put("name", name).put("services", JSONArray().put("00003a00-0000-1000-8000-00805f9b34fb")),
  )

  /**
   * Device clock in ms carried by the packets; each packet adds 10, so the first is stamped 1010,
   * the next 1020.
   */
  private var deviceTime = 1_000

  /** One 3A01 notification: big-endian time, sEMG, three accelerometer and three gyroscope counts. */
  private fun packet(address: String, semg: Int) {
    deviceTime += 10
    // 4-byte time plus seven shorts make the 18 bytes; acceleration lies only on z and every
    // gyroscope count is zero.
    val bytes = ByteBuffer.allocate(18).putInt(deviceTime).putShort(semg.toShort())
      .putShort(0).putShort(0).putShort(2048).putShort(0).putShort(0).putShort(0).array()
    SensorSimulator.notify(
      JSONObject().put("address", address).put("characteristic", "00003a01-0000-1000-8000-00805f9b34fb")
        .put("hex", bytes.joinToString("") { "%02x".format(it) }),
    )
  }

  /** Scans (ended by the device.scan.stop command) and connects each sensor. */
  private fun connect(vararg ids: String) {
    // Names follow the index, so the first id is advertised as "IHPSS-0", the name binding later
    // reports.
    ids.forEachIndexed { index, id -> sensor(id, "IHPSS-$index") }
    val scan = Call()
    // The scan promise settles only when the scan ends, so it is left pending and checked after
    // the stop command.
    module.scanDevices(scan)
    waitUntil { module.ble.snapshot().map { it.deviceId }.containsAll(ids.toList()) }
    assertTrue(command("device.scan.stop").getBoolean("ok"))
    waitUntil { scan.done }
    // The scan result must list exactly the simulated ids, no more and no fewer.
    assertEquals(ids.toSet(), JSONArray(scan.value as String).let { a -> List(a.length()) { a.getJSONObject(it).getString("deviceId") } }.toSet())
    // Each connect resolves with the device's state, which must already be READY.
    ids.forEach { id -> assertEquals("READY", JSONObject(ok { module.connect(id, it) }!!).getString("state")) }
    assertTrue(events("DeviceReady").containsAll(ids.toList()))
  }

  /** Streams packets until every sensor's orientation is current (the calibration window is 1 s). */
  private fun stream(vararg ids: String, count: Int = 20) {
    // Past the 33 ms per-device throttle of SignalUpdate.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // Only updates after this count prove that these packets got through.
    val before = events("SignalUpdate").size
    // Packets go round-robin across devices, with sEMG rising from 500 by one per round.
    repeat(count) { n -> ids.forEach { packet(it, 500 + n) } }
    waitUntil { ids.all { id -> events("SignalUpdate").drop(before).any { JSONObject(it).getString("deviceId") == id } } }
  }

  /**
   * Throws if the device has no SignalUpdate yet.
   */
  private fun lastUpdate(id: String) = events("SignalUpdate").map(::JSONObject).last { it.getString("deviceId") == id }

  @Test
  fun sensorStreamsToSignalUpdateAndItsBindingsAreKept() {
    connect("AA:00:00:00:00:01")
    stream("AA:00:00:00:00:01")
    val update = lastUpdate("AA:00:00:00:00:01")
    assertEquals("available", update.getString("quality"))
    assertTrue(update.has("semg") && update.has("pitch") && update.has("grip"))
    assertTrue(events("SignalQuality").isNotEmpty())
    // The latest orientation sample must belong to the only connected device.
    assertEquals("AA:00:00:00:00:01", JSONObject(events("OrientationSample").last()).getString("deviceId"))
    assertTrue(events("ConnectionEvent").map(::JSONObject).any { it.getString("event") == "READY" })
    assertEquals("AA:00:00:00:00:01", JSONObject(ok(module::getLatestSignal)!!).getString("deviceId"))
    // grip.*: the live sEMG created a detector whose difficulty can be set.
    assertTrue(command("grip.difficulty.set", JSONObject().put("deviceId", "AA:00:00:00:00:01").put("difficulty", "high")).getBoolean("ok"))
    stream("AA:00:00:00:00:01", count = 2)
    // Two more packets produce an update that carries the new difficulty.
    assertEquals("high", lastUpdate("AA:00:00:00:00:01").getJSONObject("grip").getString("difficulty"))

    val bound = JSONArray(ok { module.bindDevices(ReadableArray(listOf("AA:00:00:00:00:01")), it) })
    // The custom name defaults to the advertised name given in connect.
    assertEquals("IHPSS-0", bound.getJSONObject(0).getString("customName"))
    ok { module.renameDevice("AA:00:00:00:00:01", "Left knee", it) }
    val listed = JSONArray(ok(module::getBoundDevices)).getJSONObject(0)
    assertEquals("Left knee", listed.getString("customName"))
    // Bound devices report their live connection state alongside the stored name.
    assertEquals("READY", listed.getString("state"))
    // device.binding.*: the body location is kept with the binding.
    val info = command("device.binding.updateInfo", JSONObject().put("deviceId", "AA:00:00:00:00:01").put("customName", "L").put("bodyLocation", "Chest"))
    assertEquals("Chest", info.getJSONArray("data").getJSONObject(0).getString("bodyLocation"))
    // Unbinding with no ids clears every binding.
    ok(module::unbindDevices)
    assertEquals(0, JSONArray(ok(module::getBoundDevices)).length())
  }

  @Test
  fun recordingAndKneeCalibrationRunOnLiveSensors() {
    connect("AA:00:00:00:00:01", "AA:00:00:00:00:02")
    stream("AA:00:00:00:00:01", "AA:00:00:00:00:02")
    // Nothing is bound yet, so knee calibration is refused.
    assertTrue(call { module.startCalibration("AA:00:00:00:00:01", it) }.error!!.startsWith("CALIBRATION_FAILED Bind the two"))
    ok { module.bindDevices(ReadableArray(listOf("AA:00:00:00:00:01", "AA:00:00:00:00:02")), it) }
    // Fresh packets after binding give both sensors current orientation before calibrating.
    stream("AA:00:00:00:00:01", "AA:00:00:00:00:02", count = 3)
    val calibrated = JSONObject(ok { module.startCalibration("AA:00:00:00:00:01", it) }!!)
    // One call calibrates both bound sensors.
    assertEquals(2, calibrated.getJSONArray("deviceIds").length())
    assertEquals("CALIBRATED", JSONObject(ok(module::getCalibrationState)!!).getString("status"))
    // The live signal now carries the calibrated knee angle.
    stream("AA:00:00:00:00:01", "AA:00:00:00:00:02", count = 3)
    assertEquals("CALIBRATED", lastUpdate("AA:00:00:00:00:01").getString("calibrationStatus"))
    ok(module::clearCalibration)
    assertEquals("UNCALIBRATED", JSONObject(ok(module::getCalibrationState)!!).getString("status"))

    val sensors = app.getSystemService(SensorManager::class.java)!!
    // Phone sensors must exist before recording starts, or there is no phone IMU to follow.
    listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
    val started = JSONObject(ok { module.startRecordingWithSource("s1", " Phone ", null, it) }!!)
    // The source name is expected back trimmed and lowercased.
    assertEquals("phone", started.getString("referenceSource"))
    // The latest ConnectionState event must already report that recording is on.
    assertTrue(JSONObject(events("ConnectionState").last()).getBoolean("recording"))
    stream("AA:00:00:00:00:01", count = 5)
    // The phone reference records each phone IMU reading.
    shadowOf(sensors).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
        .setValues(floatArrayOf(0f, 0f, 9.81f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
    )
    // recording.mark writes an app event into the open session.
    assertTrue(command("recording.mark", JSONObject().put("state", "REP_START")).getBoolean("ok"))
    // Stopping reports that the session file exists.
    assertTrue(JSONObject(ok(module::stopRecording)!!).getBoolean("exists"))
    val exported = JSONObject(ok { module.exportRecording("s1", it) }!!)
    assertTrue(exported.getLong("sizeBytes") > 0)
    val rows = java.io.File(exported.getString("path")).readText()
    // The exported rows must include the mark and a row from the phone accelerometer.
    assertTrue(rows.contains("REP_START") && rows.contains("\"sourceType\":\"accelerometer\""))
    // A session id with no file rejects with a RECORDING_EXPORT code.
    assertTrue(call { module.exportRecording("missing", it) }.error!!.startsWith("RECORDING_EXPORT"))
  }

  @Test
  fun commandsOfEachFamilyAnswerInTheEnvelope() {
    val clock = command("clock.monotonic")
    assertEquals("r-clock.monotonic", clock.getString("requestId"))
    // The monotonic time may not be later than elapsedRealtime read afterwards.
    assertTrue(clock.getJSONObject("data").getLong("monoMs") <= SystemClock.elapsedRealtime())
    // No window insets have been reported in this test, so the reply marks them unknown.
    assertFalse(command("ui.insets").getJSONObject("data").getBoolean("known"))

    // Metadata rows are keyed by record_id; deleting that key reports the row removed.
    command("session.meta.upsert", JSONObject().put("record_id", "rec1").put("exercise_name", "Squats"))
    assertTrue(command("session.meta.list").getJSONObject("data").getJSONArray("rows").toString().contains("Squats"))
    assertTrue(command("session.meta.delete", JSONObject().put("record_id", "rec1")).getJSONObject("data").getBoolean("deleted"))

    assertEquals("fit1", command("fitness.start", JSONObject().put("sessionId", "fit1").put("mode", "single")).getJSONObject("data").getString("sessionId"))
    assertTrue(command("fitness.status").getJSONObject("data").getBoolean("active"))
    // Stopping returns the final status, which is already inactive.
    assertFalse(command("fitness.stop").getJSONObject("data").getJSONObject("status").getBoolean("active"))
    assertFalse(command("fitness.status").getJSONObject("data").getBoolean("active"))

    command("motion.profile.set", JSONObject().put("profile", "Phone"))
    // "Phone" is stored in lowercase; an unknown profile is refused with ok false.
    assertEquals("phone", command("motion.comparison.get").getJSONObject("data").getString("activeIhpssProfile"))
    assertFalse(command("motion.profile.set", JSONObject().put("profile", "nope")).getBoolean("ok"))

    // pose.monitor.*: a rotation-vector reading becomes a PhonePoseUpdate.
    val sensors = app.getSystemService(SensorManager::class.java)!!
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    assertTrue(command("pose.monitor.start").getJSONObject("data").getBoolean("active"))
    shadowOf(sensors).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
        .setValues(floatArrayOf(0f, 0f, 0f, 1f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
    )
    // single() also checks that exactly one pose update was emitted.
    assertEquals(0.0, JSONObject(events("PhonePoseUpdate").single()).getDouble("pitchDegrees"), 1e-6)
    assertFalse(command("pose.monitor.stop").getJSONObject("data").getBoolean("active"))

    // device.binding.* and grip.* refuse devices that were never seen or have no live sEMG.
    assertTrue(command("device.binding.add", JSONObject().put("deviceId", "AA:00:00:00:00:09")).getJSONObject("error").getString("message").contains("has not been seen"))
    assertEquals("Calibrate sEMG first", command("grip.difficulty.set", JSONObject().put("deviceId", "x").put("difficulty", "low")).getJSONObject("error").getString("message"))

    // A request of more than 262,144 characters resolves with an error envelope, not a promise
    // rejection.
    val huge = JSONObject(ok { module.command(JSONObject().put("method", "clock.monotonic").put("pad", "x".repeat(262_144)).toString(), it) }!!)
    assertEquals("Native command too large", huge.getJSONObject("error").getString("message"))
    // Any other method goes to the SDK; its calibration replies also reach JS.
    assertEquals("Unsupported native command game.unknown", command("game.unknown").getJSONObject("error").getString("message"))
    assertTrue(command("calibration.invalidate", JSONObject().put("reason", "test")).getBoolean("ok"))
    assertEquals("UNCALIBRATED", JSONObject(events("CalibrationState").last()).getString("status"))
  }

  @Test
  fun lifecycleBroadcastsStopTheScanAndEndTheSession() {
    connect("AA:00:00:00:00:01")
    // Lets the 6 s spacing between scans pass after the scan made by connect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    val scan = Call()
    module.scanDevices(scan)
    val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    // Waits until a scan callback is registered, so the broadcast hits a running scan.
    waitUntil { scanner.scanCallbacks.isNotEmpty() }
    // Addressed to this app's package so that the module's receiver gets it.
    app.sendBroadcast(Intent("com.zennono.nativeapp.BLE_BACKGROUND").setPackage(app.packageName))
    // The scan would run 10 s; the background broadcast ends it at once.
    waitUntil(5_000) { scan.done }
    // A scan ended by the broadcast still resolves without error.
    assertNull(scan.error)

    app.sendBroadcast(Intent("com.zennono.nativeapp.BLE_SESSION_END").setPackage(app.packageName))
    waitUntil { events("DeviceDisconnected").contains("AA:00:00:00:00:01") }
    // No device may stay READY after the session ends.
    waitUntil { module.ble.snapshot().none { it.state.name == "READY" } }
    // Ending the session must also stop the connection service.
    assertEquals(SensorConnectionService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
  }
}
