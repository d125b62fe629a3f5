/*
 * Buffers biosignal samples and events from local BLE devices and from the native layer into named
 * JSON channels, then emits them as numbered batches. publishLocal turns each packet summary into
 * pose, sEMG and joint samples keyed by a per-device slot number, while the publish methods queue
 * events; one lock guards all of this shared state. A daemon timer calls flush every 100 ms, which
 * snapshots and clears the buffers under the lock and then passes the batch to onBatch and
 * onLocalBatch outside it. acceptRemote checks batches from other nodes and forwards them to
 * onBatch only, and close flushes once more before stopping the timer.
 */
package com.zennono.biosignal.api

import android.content.Context
import com.zennono.biosignal.ble.BindingRepository
import com.zennono.biosignal.ble.BleSafety
import com.zennono.biosignal.protocol.AdtxPacket
import com.zennono.biosignal.protocol.PacketDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class BioSignalHub(context: Context, private val onBatch: (JSONObject) -> Unit, private val onLocalBatch: (JSONObject) -> Unit, private val onFailure: (Throwable) -> Unit) {
    companion object { const val SCHEMA_VERSION = 1; private const val MAX_CHANNEL_SAMPLES = 8192 }
    /**
     * Stable identity of this node, sent as sourceId in every local batch.
     */
    val nodeId: String
    private val preferences = context.getSharedPreferences("zennono_biosignal_node", Context.MODE_PRIVATE)
    private val lock = Any()
    private val bindings = BindingRepository(context)
    /**
     * Maps deviceId to slot number; insertion order is kept, so channelMap lists devices in the
     * order their slots were assigned.
     */
    private val slots = LinkedHashMap<String, Int>()
    /**
     * Channel name to samples collected since the last flush, each list capped at
     * MAX_CHANNEL_SAMPLES.
     */
    private val channels = LinkedHashMap<String, MutableList<JSONObject>>()
    private val pendingEvents = mutableListOf<JSONObject>()
    /**
     * Highest accepted sequence per remote source, used to reject repeats and reordering.
     */
    private val remoteSequences = HashMap<String, Long>()
    private val lastPose = HashMap<String, JSONObject>()
    private var nextSequence = 0L
    /**
     * Once set, publishing and flushing become no-ops and acceptRemote throws.
     */
    @Volatile private var closed = false

    init {
        // Reuses the stored id, or generates one and persists it on first run.
        nodeId = preferences.getString("nodeId", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("nodeId", it).apply() }
        // Bound devices get slots by list position, so the first bound device is dev1.
        bindings.load().forEachIndexed { index, device -> slots[device.deviceId] = index + 1 }
    }

    /**
     * Samples evicted by the cap since the last flush; reset on each flush, unlike the two
     * cumulative counters below.
     */
    private var dropped = 0L
    private var nativePacketCount = 0L
    private val packetCountsByDevice = LinkedHashMap<String, Long>()
    /**
     * Returns the existing slot or one past the highest in use: with slots {A:1, B:3}, a new
     * device gets 4. Callers already holding lock re-enter it.
     */
    private fun slot(id: String): Int = synchronized(lock) { slots[id] ?: ((slots.values.maxOrNull() ?: 0) + 1).also { slots[id] = it } }
    /**
     * Only adds bound devices that have no slot yet. Existing assignments never change, so a
     * bound device whose binding slot is already held by another device gets the next free slot.
     */
    fun refreshBoundSlots() = synchronized(lock) { bindings.load().forEachIndexed { index, device -> if (!slots.containsKey(device.deviceId)) { if (index + 1 in slots.values) slot(device.deviceId) else slots[device.deviceId] = index + 1 } } }
    fun publishEvent(type: String, deviceId: String, monotonicMs: Long, payload: JSONObject) = synchronized(lock) { if (!closed) pendingEvents += JSONObject().put("type", type).put("deviceId", deviceId).put("monotonicMs", monotonicMs).put("data", payload) }

    /**
     * Parsing the string copy detaches the buffered entry from later changes to the caller's
     * object.
     */
    fun publishNativeSignal(sample: JSONObject) = synchronized(lock) { if (!closed) append("native.signal", JSONObject(sample.toString())) }
    fun publishNativeEvent(event: JSONObject) = synchronized(lock) { if (!closed) pendingEvents += JSONObject(event.toString()) }
    /**
     * Drops the oldest entry when full: the 8193rd sample in a channel evicts the first and adds
     * one to dropped.
     */
    private fun append(channel: String, item: JSONObject) { val list = channels.getOrPut(channel) { mutableListOf() }; if (list.size >= MAX_CHANNEL_SAMPLES) { list.removeAt(0); dropped += 1 }; list += item }
    fun publishLocal(deviceId: String, characteristic: UUID, raw: ByteArray, summary: JSONObject) { synchronized(lock) { if (closed || characteristic == BleSafety.rawSemg) return
        nativePacketCount += 1; packetCountsByDevice[deviceId] = (packetCountsByDevice[deviceId] ?: 0) + 1
        val slot = slot(deviceId)
        // Missing summary fields become 0, and quality defaults to "available".
        val base = JSONObject().put("deviceId", deviceId)
            .put("timestampMs", summary.optLong("receivedAtMs"))
            .put("monotonicMs", summary.optLong("receivedMonoMs"))
            .put("deviceTimestamp", summary.optLong("deviceTimestamp"))
            .put("quality", summary.optString("quality", "available"))
        if (summary.has("pitch")) {
            val joycon2 = summary.optString("protocol") == "JOYCON2"
            // Units depend on the source: JOYCON2 gives m/s2 with raw gyro counts, the semgImu
            // characteristic gives m/s2, and anything else is tagged mg with deg/s.
            val sample = JSONObject(base.toString()).put("pitchDeg", summary.getDouble("pitch")).put("rollDeg", summary.getDouble("roll")).put("accX", summary.optDouble("accX")).put("accY", summary.optDouble("accY")).put("accZ", summary.optDouble("accZ")).put("accUnit", if (joycon2) "m/s2" else if (characteristic == BleSafety.semgImu) "m/s2" else "mg").put("gyroUnit", if (joycon2) "raw_count" else "deg/s")
            if (joycon2) sample.put("accXRaw", summary.optInt("accXRaw")).put("accYRaw", summary.optInt("accYRaw")).put("accZRaw", summary.optInt("accZRaw")).put("gyroXRaw", summary.optInt("gyroXRaw")).put("gyroYRaw", summary.optInt("gyroYRaw")).put("gyroZRaw", summary.optInt("gyroZRaw")) else sample.put("gyroX", summary.optDouble("gyroX")).put("gyroY", summary.optDouble("gyroY")).put("gyroZ", summary.optDouble("gyroZ"))
            append("posedev$slot", sample)
            // lastPose survives flushes, so a joint sample can pair with a partner pose sent in an
            // earlier batch.
            lastPose[deviceId] = sample
            // Joint sample from the first two bound devices once their last poses are at most one second apart.
            val boundDevices = bindings.load(); if (boundDevices.size >= 2 && boundDevices.any { it.deviceId == deviceId }) { val first = lastPose[boundDevices[0].deviceId]; val second = lastPose[boundDevices[1].deviceId]; if (first != null && second != null && abs(first.optLong("monotonicMs") - second.optLong("monotonicMs")) <= 1000L) { val calibrated = summary.has("relativePitchDeltaDegrees")
            // The angle comes from the current summary's relativePitchDeltaDegrees when present;
            // otherwise it is first minus second pitch, for example 30 and 10 give 20. Timestamps
            // in base belong to the device that triggered this sample.
            append("jointsample1", JSONObject(base.toString()).put("jointId", "joint1").put("deviceId1", boundDevices[0].deviceId).put("deviceId2", boundDevices[1].deviceId).put("jointAngleDeg", if (calibrated) summary.getDouble("relativePitchDeltaDegrees") else first.getDouble("pitchDeg") - second.getDouble("pitchDeg")).put("pitchDifferenceDeg", first.getDouble("pitchDeg") - second.getDouble("pitchDeg")).put("rollDifferenceDeg", first.getDouble("rollDeg") - second.getDouble("rollDeg")).put("calibrated", calibrated)) } } }
        if (characteristic == BleSafety.rawSemg) {
            val legacy = PacketDecoder.legacy3a11(raw)
            if (legacy.semgValues.isNotEmpty()) append("semgdev$slot", JSONObject(base.toString()).put("samplesCh1", JSONArray(legacy.semgValues)).put("samplesCh2", JSONArray()).put("sampleCount", legacy.semgValues.size).put("unit", "ADC").put("rms", summary.optDouble("rms")).put("mav", summary.optDouble("mav")).put("iemg", summary.optDouble("iemg")))
        } else if (characteristic == BleSafety.semgImu) {
            // The semgImu characteristic carries one sEMG value per packet, taken from the
            // summary.
            append("semgdev$slot", JSONObject(base.toString()).put("samplesCh1", JSONArray().put(summary.optInt("semg"))).put("samplesCh2", JSONArray()).put("sampleCount", 1).put("unit", "ADC"))
        } else when (val parsed = PacketDecoder.adtx(raw, summary.optLong("receivedAtMs"))) {
            is AdtxPacket.Emg -> append("semgdev$slot", JSONObject(base.toString()).put("samplesCh1", JSONArray(parsed.data.rawCh1)).put("samplesCh2", JSONArray(parsed.data.rawCh2)).put("sampleCount", parsed.data.rawCh1.size).put("unit", "ADC").put("rms", summary.optDouble("rms")).put("mav", summary.optDouble("mav")).put("iemg", summary.optDouble("iemg")))
            is AdtxPacket.Imu -> append("posedev$slot", JSONObject(base.toString()).put("accXmg", JSONArray(parsed.data.accXmg)).put("accYmg", JSONArray(parsed.data.accYmg)).put("accZmg", JSONArray(parsed.data.accZmg)).put("gyroXdps", JSONArray(parsed.data.gyroXdps)).put("gyroYdps", JSONArray(parsed.data.gyroYdps)).put("gyroZdps", JSONArray(parsed.data.gyroZdps)).put("sampleCount", parsed.data.accXmg.size).put("lastPitchDeg", summary.optDouble("pitch")).put("lastRollDeg", summary.optDouble("roll")))
            else -> {}
        }
    } }

    /**
     * Returns without emitting, and without using a sequence number, when nothing is buffered or
     * the hub is closed.
     */
    fun flush() { val batch = synchronized(lock) { if (closed || channels.isEmpty() && pendingEvents.isEmpty()) return
        // channelMap is the reverse of slots, for example "dev2" to its deviceId, and lists every
        // slot even when it has no data.
        val signals = JSONObject(); channels.forEach { (k, v) -> signals.put(k, JSONArray(v)) }; val map = JSONObject(); slots.forEach { (k, v) -> map.put("dev$v", k) }
        val counts = JSONObject(); packetCountsByDevice.forEach { (deviceId, count) -> counts.put(deviceId, count) }
        // The first batch is sequence 1, which suits the receiver's requirement of a positive,
        // strictly increasing number.
        nextSequence += 1
        JSONObject().put("devicePacketCounts", counts).put("schemaVersion", SCHEMA_VERSION).put("sourceId", nodeId).put("sequence", nextSequence).put("emittedAtMs", System.currentTimeMillis()).put("origin", "local").put("channelMap", map).put("signals", signals).put("events", JSONArray(pendingEvents)).put("droppedSamples", dropped).put("nativePacketCount", nativePacketCount).also { channels.clear(); pendingEvents.clear(); dropped = 0 } }
        // The callbacks run after the lock is released and receive the same JSONObject instance.
        onBatch(batch); onLocalBatch(batch) }

    /**
     * A missing schemaVersion reads as 0 and is rejected; a missing sequence makes getLong throw.
     */
    fun acceptRemote(sourceId: String, incoming: JSONObject) { require(incoming.optInt("schemaVersion") == SCHEMA_VERSION) { "Unsupported batch schema" }; val sequence = incoming.getLong("sequence"); require(sequence > 0) { "Invalid batch sequence" }
        // The caller's sourceId replaces the one in the batch; the 1 MiB limit counts encoded
        // bytes and is checked before taking the lock.
        val normalized = JSONObject(incoming.toString()).put("sourceId", sourceId).put("origin", "remote"); require(normalized.toString().toByteArray().size <= 1_048_576) { "Remote batch too large" }
        // Sequences must rise strictly per source: after 5, a repeat of 5 is rejected, 7 is
        // accepted, then 6 is rejected. The number is recorded before onBatch runs, so it stays
        // used even if onBatch throws.
        synchronized(lock) { if (closed) throw IllegalStateException("Hub closed"); require(sequence > (remoteSequences[sourceId] ?: 0L)) { "Repeated/out-of-order sequence" }; remoteSequences[sourceId] = sequence }
        onBatch(normalized) }
    /**
     * The final flush runs before closed is set, so buffered data is still emitted.
     */
    fun close() { flush(); synchronized(lock) { closed = true }; timer.shutdownNow() }
    /**
     * runCatching keeps an exception from cancelling later runs of the fixed-delay task and
     * reports it to onFailure; the daemon thread does not keep the process alive.
     */
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "zennono-api-batch").apply { isDaemon = true } }.also { it.scheduleWithFixedDelay({ runCatching { flush() }.onFailure(onFailure) }, 100, 100, TimeUnit.MILLISECONDS) }
}
