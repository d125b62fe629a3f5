/*
 * Turns each 32-bit device millisecond reading and its host receipt time into an aligned host
 * monotonic timestamp. map either unwraps the counter into a running count or starts a new epoch.
 * addPoint records the point in a sliding window and in per-bucket minima, and refit updates scale
 * and uncertainties whenever a bucket closes. All mutable state is guarded by the object's
 * monitor.
 */
package com.zennono.biosignal.signal.motion

import kotlin.math.abs
import kotlin.math.pow

/**
 * Converts IHPSS device milliseconds to the host monotonic timebase.
 *
 * The model is a robust linear estimate
 * `host_ns ~= deviceMs * scale + offset`, where the offset is the minimum
 * receive latency over the recent points. The fit uses the current unwrapped
 * epoch, bounds [scale] to +/-0.2%, and takes only the minimum receive latency
 * in each device-time bucket so the receipt jitter of multiple packets in the
 * same bucket does not distort the slope. The published uncertainty is a
 * residual P95 plus a fixed 2 ms margin.
 */
class DeviceClockSynchronizer(
    private val nominalScale: Double = 1.0,
) {
    /**
     * Result of one map call: offsetNs, scale and both error fields are the fit state at that
     * moment, and reset is true when this sample began an epoch.
     */
    data class Timestamp(
        val monotonicNs: Long,
        val reset: Boolean,
        val deviceTimeRaw: Long,
        val deviceTimeUnwrappedMs: Long,
        val epochId: String,
        val offsetNs: Long,
        val scale: Double,
        val alignmentErrorNs: Long,
        val bleLatencyP95Ns: Long,
        val status: String = "HOST_ALIGNED_ESTIMATE",
    )

    private data class Point(
        val deviceMs: Double,
        val receiveNs: Double,
    )

    /**
     * Latest points of the current epoch, at most 128, oldest first; map takes its offset from
     * these, and refit takes its latency spread from them.
     */
    private val points = ArrayList<Point>(FIT_WINDOW_SIZE)
    /**
     * Lowest-latency point of each closed 250 ms bucket, at most 120, oldest first; the slope and
     * the alignment error are fitted on these.
     */
    private val baseline = ArrayList<Point>(BASELINE_BUCKETS)
    /**
     * Fastest point in the still-open bucket; it joins baseline only when a later point lands in
     * another bucket.
     */
    private var bucketBest: Point? = null
    private var lastUint32: Long? = null
    private var unwrappedMs: Long = 0L
    private var epochNumber: Long = 0L
    /**
     * Cleared only by reset, not by a new epoch, so results keep rising across counter jumps.
     */
    private var lastAlignedNs: Long? = null
    private var scale: Double = nominalScale
    private var alignmentErrorNs: Long = INITIAL_UNCERTAINTY_NS
    private var bleLatencyP95Ns: Long = INITIAL_UNCERTAINTY_NS

    init {
        require(nominalScale.isFinite() && nominalScale > 0.0)
    }

    /**
     * Keeps epochNumber, so the next map call opens the following epoch id with reset = true.
     */
    @Synchronized
    fun reset() {
        clearFit()
        lastUint32 = null
        unwrappedMs = 0L
        lastAlignedNs = null
    }

    @Synchronized
    fun map(
        deviceMsUint32: Long,
        receiptMonoNs: Long,
    ): Timestamp {
        require(receiptMonoNs >= 0L) { "Receive monotonic time must be non-negative" }
        val raw = deviceMsUint32 and UINT32_MASK
        var reset = false
        val previous = lastUint32
        if (previous == null) {
            beginEpoch(raw, receiptMonoNs)
            reset = true
        } else {
            // Forward distance modulo 2^32: for example, previous 0xFFFF_FF00 and raw 0x100 give
            // 512, which is then added as a normal step.
            val delta = (raw - previous) and UINT32_MASK
            val plausibleRollover = raw < previous &&
                previous >= ROLLOVER_HIGH &&
                raw <= ROLLOVER_LOW &&
                delta <= MAX_CONTIGUOUS_GAP_MS
            // A backward step such as 1000 to 900 wraps to a delta of 4294967196, which is above
            // the 5 s limit.
            if (delta == 0L || delta > MAX_CONTIGUOUS_GAP_MS || (delta >= HALF_UINT32 && !plausibleRollover)) {
                // A repeated or non-contiguous counter starts a new epoch
                // instead of unwrapping across the jump.
                beginEpoch(raw, receiptMonoNs)
                reset = true
            } else {
                unwrappedMs += delta
                lastUint32 = raw
                addPoint(unwrappedMs, receiptMonoNs)
            }
        }
        val residuals = points.map { point ->
            point.receiveNs - point.deviceMs * scale * NANOS_PER_MILLI
        }
        // Minimum latency over the window at the current scale; with one point after a new epoch,
        // the result is about that receipt time.
        val offset = residuals.min().toLong()
        var mono = (unwrappedMs * scale * NANOS_PER_MILLI + offset).toLong()
        val lastMono = lastAlignedNs
        // Pushes each result into a later whole millisecond: last 5_000_400_000 and new
        // 5_000_900_000 share millisecond 5000, so the result becomes 5_001_000_000.
        if (lastMono != null && mono / 1_000_000L <= lastMono / 1_000_000L) {
            mono = (lastMono / 1_000_000L + 1L) * 1_000_000L
        }
        lastAlignedNs = mono
        return Timestamp(
            monotonicNs = mono,
            reset = reset,
            deviceTimeRaw = raw,
            deviceTimeUnwrappedMs = unwrappedMs,
            epochId = epochNumber.toString(),
            offsetNs = offset,
            scale = scale,
            alignmentErrorNs = alignmentErrorNs,
            bleLatencyP95Ns = bleLatencyP95Ns,
        )
    }

    private fun beginEpoch(raw: Long, receiptMonoNs: Long) {
        epochNumber += 1L
        clearFit()
        // Seeds the count with the raw reading itself, not with zero.
        unwrappedMs = raw
        lastUint32 = raw
        addPoint(unwrappedMs, receiptMonoNs)
    }

    private fun clearFit() {
        points.clear()
        baseline.clear()
        bucketBest = null
        scale = nominalScale
        alignmentErrorNs = INITIAL_UNCERTAINTY_NS
        bleLatencyP95Ns = INITIAL_UNCERTAINTY_NS
    }

    private fun addPoint(deviceMs: Long, receiptMonoNs: Long) {
        val point = Point(deviceMs.toDouble(), receiptMonoNs.toDouble())
        if (points.size == FIT_WINDOW_SIZE) points.removeAt(0)
        points.add(point)
        val best = bucketBest
        // Bucket index is deviceMs / 250. For example, a best point at 1240 ms (bucket 4) followed
        // by a point at 1250 ms (bucket 5) closes bucket 4 and runs refit, and the new point opens
        // bucket 5.
        if (best != null && (deviceMs / BASELINE_BUCKET_MS).toDouble() != kotlin.math.floor(best.deviceMs / BASELINE_BUCKET_MS)) {
            if (baseline.size == BASELINE_BUCKETS) baseline.removeAt(0)
            baseline.add(best)
            bucketBest = point
            refit()
        } else if (best == null || latency(point, nominalScale) < latency(best, nominalScale)) {
            bucketBest = point
        }
    }

    private fun latency(point: Point, slope: Double): Double =
        point.receiveNs - point.deviceMs * slope * NANOS_PER_MILLI

    private fun refit() {
        val span = if (baseline.isEmpty()) 0.0 else baseline.last().deviceMs - baseline.first().deviceMs
        // Scale is refitted only with at least 20 buckets spanning 10 s; otherwise the previous
        // scale stays.
        if (baseline.size >= MIN_BASELINE_BUCKETS && span >= MIN_BASELINE_MS) {
            val meanDevice = baseline.sumOf { it.deviceMs } / baseline.size
            val meanReceive = baseline.sumOf { it.receiveNs } / baseline.size
            val denominator = baseline.sumOf { (it.deviceMs - meanDevice).pow(2.0) }
            // Least-squares slope of receive ns over device ms, divided by 1e6; it is then
            // clamped, so 1.005 with nominal 1.0 becomes 1.002.
            val rawSlope = if (denominator <= 0.0) {
                nominalScale
            } else {
                baseline.sumOf { (it.deviceMs - meanDevice) * (it.receiveNs - meanReceive) } / denominator /
                    NANOS_PER_MILLI
            }
            scale = rawSlope.coerceIn(nominalScale * MIN_SCALE_RATIO, nominalScale * MAX_SCALE_RATIO)
        }
        // Below 16 points or 4 buckets, both error figures keep their last values, which are 100
        // ms after clearFit.
        if (points.size < MIN_CONFIDENT_FIT_POINTS || baseline.size < MIN_CONFIDENT_BUCKETS) return
        // The median bucket latency is a robust offset; the spread around it
        // gives the alignment error.
        val offsets = baseline.map { latency(it, scale) }.sorted()
        val median = offsets[offsets.size / 2]
        val residuals = offsets.map { abs(it - median) }.sorted()
        // P95 index is (n-1)*0.95 truncated: 4 buckets give index 2, and 120 give 113.
        alignmentErrorNs = residuals[((residuals.size - 1) * 0.95).toInt()].toLong() +
            FIT_RESIDUAL_FLOOR_NS
        val best = points.minOf { latency(it, scale) }
        // Measured above the window's fastest point, so this is delay spread, not absolute offset.
        val latencies = points.map { latency(it, scale) - best }.sorted()
        bleLatencyP95Ns = latencies[((latencies.size - 1) * 0.95).toInt()].toLong() +
            FIT_RESIDUAL_FLOOR_NS
    }

    private companion object {
        const val UINT32_MASK = 0xffff_ffffL
        const val HALF_UINT32 = 0x8000_0000L
        const val ROLLOVER_HIGH = 0xf000_0000L
        const val ROLLOVER_LOW = 0x0fff_ffffL
        const val MAX_CONTIGUOUS_GAP_MS = 5_000L
        const val FIT_WINDOW_SIZE = 128
        const val BASELINE_BUCKETS = 120
        const val BASELINE_BUCKET_MS = 250L
        const val MIN_BASELINE_BUCKETS = 20
        const val MIN_BASELINE_MS = 10_000.0
        const val MIN_CONFIDENT_FIT_POINTS = 16
        const val MIN_CONFIDENT_BUCKETS = 4
        const val MIN_SCALE_RATIO = 0.998
        const val MAX_SCALE_RATIO = 1.002
        const val NANOS_PER_MILLI = 1_000_000.0
        const val INITIAL_UNCERTAINTY_NS = 100_000_000L
        const val FIT_RESIDUAL_FLOOR_NS = 2_000_000L
    }
}
