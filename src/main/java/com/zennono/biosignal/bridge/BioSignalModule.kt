package com.zennono.biosignal.bridge

import android.content.BroadcastReceiver
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.HandlerThread
import com.zennono.biosignal.api.BioSignalHub
import com.zennono.biosignal.audio.GunAudio
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleRuntimeSettings
import com.zennono.biosignal.ble.BleSessionClient
import com.zennono.biosignal.ble.UnityBleCompatTest
import com.zennono.biosignal.recording.NativeRecorder
import com.zennono.biosignal.recording.SessionMetadataStore
import com.zennono.biosignal.signal.ActivationDetector
import com.zennono.biosignal.signal.GripDetector
import com.zennono.biosignal.signal.GripSetup
import com.zennono.biosignal.signal.IhpssAttitudeEstimator
import com.zennono.biosignal.signal.KneeCalibrationRepository
import com.zennono.biosignal.signal.OrientationProcessor
import com.zennono.biosignal.signal.fitness.FitnessLane
import com.zennono.biosignal.signal.fitness.FitnessSessionLog
import com.zennono.biosignal.signal.fitness.OnlineFitnessCounter
import com.zennono.biosignal.signal.motion.GripPoseHistory
import com.zennono.biosignal.signal.motion.IhpssDeviceGyroBias
import com.zennono.biosignal.signal.motion.IhpssMotionSource
import com.zennono.biosignal.signal.motion.JoyCon2MotionSource
import com.zennono.biosignal.signal.motion.MotionComparisonTracker
import com.zennono.biosignal.signal.motion.PhoneMotionSource
import com.zennono.biosignal.signal.motion.ThreeTapDetector
import com.zennono.biosignal.signal.motion.TrackedMotionSample
import com.zennono.biosignal.signal.motion.TunnelDetector
import com.zennono.biosignal.signal.motion.Vec3
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class BioSignalModule(
  reactContext: ReactApplicationContext,
) : NativeBioSignalSpec(reactContext) {

  @Volatile private var latest: JSONObject? = null
  internal var latestPhoneAcceleration: List<Double>? = null
  internal var latestPhoneAccelerationNs: Long? = null
  internal var latestPhoneGyroscope: List<Double>? = null
  internal var latestPhoneGyroscopeNs: Long? = null
  internal var latestPhoneOrientation: JSONObject? = null
  internal var latestPhoneOrientationNs: Long? = null
  @Volatile internal var liveCounter: OnlineFitnessCounter? = null
  @Volatile internal var liveCounterLog: FitnessSessionLog? = null
  /**
   * Time and vector share one Pair, so replacing the reference updates both at once and a reader
   * never sees a timestamp from one reading with the vector of another.
   */
  private var monitorAcceleration: Pair<Long, Vec3>? = null
  private var monitorGyroscope: Pair<Long, Vec3>? = null
  @Volatile private var phonePoseThread: HandlerThread? = null
  @Volatile private var phoneSensorThread: HandlerThread? = null
  @Volatile internal var recordingReferenceSource: String? = null

  /**
   * Reading any lateinit field below before it has been assigned throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var context: ReactApplicationContext
  internal lateinit var fitnessPreparation: FitnessPreparationLatch
  internal lateinit var fitnessLane: FitnessLane
  private lateinit var scope: CoroutineScope
  internal lateinit var bleRuntimeSettings: BleRuntimeSettings
  internal lateinit var bindings: BindingRepository
  internal lateinit var recorder: NativeRecorder
  internal lateinit var sessionMetadata: SessionMetadataStore
  private lateinit var phoneSensorManager: SensorManager
  private lateinit var phonePoseListener: SensorEventListener
  private lateinit var phoneSensorListener: SensorEventListener
  /**
   * Wrapping the value in Lazy creates it on the first read of value, not when this field is
   * assigned.
   */
  private lateinit var transport: Lazy<BioSignalTransport>
  internal lateinit var hub: BioSignalHub
  private lateinit var sdk: Lazy<BioSignalSdk>
  private lateinit var orientation: OrientationProcessor
  private lateinit var attitudeEstimator: IhpssAttitudeEstimator
  /**
   * ConcurrentHashMap rejects null keys and values, so a lookup that returns null always means the
   * key has no entry.
   */
  internal lateinit var joyconMotionSources: ConcurrentHashMap<String, JoyCon2MotionSource>
  internal lateinit var ihpssMotionSources: ConcurrentHashMap<String, IhpssMotionSource>
  internal lateinit var ihpssGyroBiasByDevice: ConcurrentHashMap<String, IhpssDeviceGyroBias>
  internal lateinit var phoneMotionSource: PhoneMotionSource
  internal lateinit var latestMotionSamples: ConcurrentHashMap<String, TrackedMotionSample>
  internal lateinit var gripSetups: ConcurrentHashMap<String, GripSetup>
  internal lateinit var lastGripUpdates: ConcurrentHashMap<String, GripDetector.Update>
  private lateinit var gripPoseHistories: ConcurrentHashMap<String, GripPoseHistory>
  internal lateinit var threeTapDetectors: ConcurrentHashMap<String, ThreeTapDetector>
  internal lateinit var tunnelDetectors: ConcurrentHashMap<String, TunnelDetector>
  internal lateinit var motionComparison: MotionComparisonTracker
  @Volatile internal var activeIhpssCalibrationProfile: String? = null
  private lateinit var calibration: KneeCalibrationRepository
  private lateinit var latestOrientationByDevice: ConcurrentHashMap<String, LiveOrientation>
  internal lateinit var gunAudioDelegate: Lazy<GunAudio>
  internal lateinit var gripByDevice: ConcurrentHashMap<String, GripDetector>
  private lateinit var activationByDevice: ConcurrentHashMap<String, ActivationDetector>
  /**
   * A KeySetView serves as a thread-safe set of strings: add and remove may run from any thread
   * without extra locking.
   */
  internal lateinit var manuallyDisconnected: ConcurrentHashMap.KeySetView<String, Boolean>

  private lateinit var nativeAttentionDevices: ConcurrentHashMap.KeySetView<String, Boolean>
  private lateinit var unityCompatDeviceIds: ConcurrentHashMap.KeySetView<String, Boolean>
  /**
   * Unlike the key sets above, this map keeps a Boolean per key, so a stored false is distinct
   * from an absent key.
   */
  private lateinit var unityCompatResumeNative: ConcurrentHashMap<String, Boolean>
  internal lateinit var unityCompatTest: UnityBleCompatTest

  internal lateinit var wornCalibrationByDevice: ConcurrentHashMap<String, String>
  private lateinit var lastDebugSignalByDevice: ConcurrentHashMap<String, Long>
  private lateinit var lastSignalEmitByDevice: ConcurrentHashMap<String, Long>

  internal lateinit var ble: BleSessionClient
  private lateinit var bleObserver: BleSessionClient.Observer
  private lateinit var lifecycleReceiver: BroadcastReceiver

  companion object {
    /**
     * 33 ms between emits is about 30 per second (1000 / 33 ≈ 30.3).
     */
    private const val UI_SIGNAL_INTERVAL_MS = 33L
    /**
     * 1_000 ms is one second.
     */
    private const val MAX_CALIBRATION_ORIENTATION_AGE_MS = 1_000L
    /**
     * Because this is a const in the companion object, it can be read as BioSignalModule.NAME
     * without an instance.
     */
    const val NAME = "NativeBioSignal"
  }

}
