/*
 * Declares the abstract contract for a React Native module named "NativeBioSignal", covering
 * device scanning and connection, recording, LAN sender pairing, calibration, device binding, a
 * compatibility test mode and signal readout. Every method is exposed to JavaScript through
 * @ReactMethod, and all but the two listener methods report back asynchronously through a Promise
 * instead of a return value. Concrete subclasses supply all behavior.
 */
package com.zennono.biosignal.bridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeBioSignalSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this string, so changing it breaks callers that request it
   * by the old name.
   */
  public static final String NAME = "NativeBioSignal";

  /**
   * The context goes to the base class, which keeps it for subclasses that need the application
   * context.
   */
  public NativeBioSignalSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }


  /**
   * Returns the shared constant so the registered name and NAME cannot drift apart.
   */
  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void scanDevices(Promise promise);

  @ReactMethod
  public abstract void connect(String deviceId, Promise promise);

  @ReactMethod
  public abstract void disconnect(String deviceId, Promise promise);

  @ReactMethod
  public abstract void getConnectionState(Promise promise);

  @ReactMethod
  public abstract void getDiagnostics(Promise promise);

  /**
   * Compare startRecordingWithSource, which also takes a reference source and an optional device
   * filter.
   */
  @ReactMethod
  public abstract void startRecording(String sessionId, Promise promise);

  /**
   * onlyDeviceId may be null; the subclass must handle that case.
   */
  @ReactMethod
  public abstract void startRecordingWithSource(String sessionId, String referenceSource, @Nullable String onlyDeviceId, Promise promise);

  @ReactMethod
  public abstract void stopRecording(Promise promise);

  @ReactMethod
  public abstract void exportRecording(String recordingId, Promise promise);

  @ReactMethod
  public abstract void command(String command, Promise promise);

  /**
   * A LAN sender can be reached either from a QR payload here or from a PIN in the next method.
   */
  @ReactMethod
  public abstract void connectLanSender(String qrPayload, Promise promise);

  @ReactMethod
  public abstract void connectLanSenderWithPin(String pin, Promise promise);

  @ReactMethod
  public abstract void stopLan(Promise promise);

  @ReactMethod
  public abstract void getNodeId(Promise promise);

  @ReactMethod
  public abstract void getLanStatus(Promise promise);

  @ReactMethod
  public abstract void getCalibrationState(Promise promise);

  @ReactMethod
  public abstract void clearCalibration(Promise promise);

  @ReactMethod
  public abstract void startCalibration(String deviceId, Promise promise);

  /**
   * ReadableArray carries the JavaScript array of device IDs, so subclasses read elements by
   * index.
   */
  @ReactMethod
  public abstract void bindDevices(ReadableArray deviceIds, Promise promise);

  @ReactMethod
  public abstract void unbindDevices(Promise promise);

  @ReactMethod
  public abstract void getBoundDevices(Promise promise);

  @ReactMethod
  public abstract void renameDevice(String deviceId, String alias, Promise promise);

  @ReactMethod
  public abstract void setAutoReconnect(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void reconnectBoundDevices(Promise promise);

  @ReactMethod
  public abstract void scanUnityCompatDevices(Promise promise);

  @ReactMethod
  public abstract void stopUnityCompatScan(Promise promise);

  @ReactMethod
  public abstract void startUnityCompatTest(String deviceId, String deviceName, Promise promise);

  @ReactMethod
  public abstract void stopUnityCompatTest(Promise promise);

  @ReactMethod
  public abstract void getUnityCompatTestState(Promise promise);

  @ReactMethod
  public abstract void getLatestSignal(Promise promise);

  /**
   * React Native's NativeEventEmitter calls this pair, so neither takes a Promise.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
