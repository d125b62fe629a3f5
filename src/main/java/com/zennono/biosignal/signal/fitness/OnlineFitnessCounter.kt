/*
 * Counts exercise repetitions live from streamed orientation quaternions, with optional sEMG. Each
 * device's frames go into a time-bounded buffer through offer. While no model is locked, maintain
 * searches single-device channels and two-device relative channels, fitting a rotation axis and a
 * period, then locks onto the highest-scoring one. Once locked, drain feeds new frames through
 * step into a zig-zag turn detector; its turns become candidates that emit holds for validation or
 * checks against signature templates before publish counts them. finishSet ends a set, advances
 * the replay floor consumedMs and releases the model so the search starts again. Every public
 * entry point is synchronized over this shared mutable state.
 */
package com.zennono.biosignal.signal.fitness

import java.util.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Streaming fitness counter over bounded frame buffers.
 *
 * Frames are held for at most [Config.bufferMs]; a zig-zag state machine with
 * hysteresis evaluates every completed turn once.
 */
class OnlineFitnessCounter(
    val sourceId: String,
    val sessionId: String,
    /** deviceId -> placement label, used for role-based selection */
    private val placements: Map<String, String>,
    private val config: Config = Config()
) {
    /**
     * q is a quaternion with the scalar at index 3, as conjugate and multiply treat it. offer
     * stores a normalized, stitched copy with bodyUp filled in, and rejects any frame whose monoMs
     * does not strictly increase for its device.
     */
    data class Frame(
        val deviceId: String,
        val monoMs: Long,
        val q: DoubleArray,
        val semgAdc: Double? = null,
        val alignmentUncertaintyMs: Double? = null,
        /** fusion reset its local frame since the previous sample (stitch instead of spike) */
        val orientationGap: Boolean = false,
        /** device passed a startup-clean window (no impairment since gyro bias was refined) */
        val gyroBiasReady: Boolean = true,
        val bodyUp: DoubleArray? = null
    )

    /**
     * event() puts sourceId and sessionId into data ahead of the caller's entries and records each
     * event in actions.
     */
    data class Event(
        val type: String,
        val monoMs: Long,
        val data: Map<String, Any?> = emptyMap()
    )

    /**
     * Built by fit for one channel. devices has one entry, or two for a relative pair with the
     * reference device first. project measures degrees along axis from neutral after subtracting
     * center. On lock, score is replaced by the selection score.
     */
    data class Model(
        val devices: List<String>,
        val roles: List<String>,
        val neutral: DoubleArray,
        val axis: DoubleArray,
        val sign: Double,
        val score: Double,
        val axisVarianceRatio: Double,
        val relative: Boolean,
        val center: DoubleArray = DoubleArray(3),
        val periodMs: Double = 0.0,
        val amplitudeDeg: Double = 0.0
    )

    /**
     * Times are in the monoMs clock, angles in degrees of the projected trace. mode "single" skips
     * pairs and "dual" skips single channels; any other value keeps both, and only "dual_emg"
     * enables sEMG normalization.
     */
    data class Config(
        val calibrationMs: Long = 6_000,
        /** widened search window tried only when the first one finds nothing */
        val longSearchMs: Long = 12_000,
        val calibrationRetryMs: Long = 200,
        val mode: String = "dual_emg",
        val preferredRoles: List<String> = emptyList(),
        /** nearest-sample pairing tolerance for dual-IMU relative orientation */
        val pairMaxSkewMs: Long = 65,
        val pairMaxUncertaintyMs: Double = 250.0,
        /** how long to wait for the second device before declaring the sensor lost */
        val pairWaitMs: Long = 500,
        /** inter-sample gap that counts as a sensor dropout */
        val maxGapMs: Long = 220,
        val bufferMs: Long = 14_000,
        val minCalSamples: Int = 60,
        val minSearchSpanMs: Long = 2_000,
        val minAngleRangeDeg: Double = 20.0,
        val minAxisExplained: Double = 0.60,
        val minPeriodicity: Double = 0.40,
        /** motion must last this many repetition periods before a channel can lock */
        val minLockCycles: Double = 2.2,
        /** a channel whose amplitude is below this fraction of the best is only a "weak" channel */
        val weakChannelRatio: Double = 0.5,
        val firstThresholdRatio: Double = 0.30,
        val thresholdRatio: Double = 0.35,
        val minThresholdDeg: Double = 10.0,
        val minRepSpacingMs: Long = 350,
        val minRepMs: Long = 500,
        /** a gap this long ends the current set */
        val restMs: Long = 4_000,
        val minSetReps: Int = 3,
        val partialRatio: Double = 0.60,
        val quietEmgThreshold: Double = 0.23,
        val validateReps: Int = 4,
        val maxIntervalCv: Double = 0.25,
        val maxSwingCv: Double = 0.30,
        val maxValidationDistance: Double = 0.45,
        val minRepSwingDeg: Double = 50.0,
        val splitDistance: Double = 0.35,
        val signaturePoints: Int = 10
    )

    /**
     * t is the far turn that closes the repetition, restT the preceding near turn, swing the
     * absolute angle between the two, and emgMedian the median normalized sEMG collected between
     * them.
     */
    private data class Candidate(val t: Long, val swing: Double, val restT: Long, val emgMedian: Double? = null)

    /**
     * A candidate waiting for validation or parked as a suspect, together with its body-up
     * signature over cycleStart..c.t.
     */
    private data class Held(
        val c: Candidate,
        val replay: Boolean,
        val signature: Map<String, DoubleArray>,
        val cycleStart: Long
    )

    /**
     * times and values are the unwrapped projected degrees later replayed through zig. activeMs
     * runs from the first sample that leaves the baseline to the last sample.
     */
    private data class Fit(val model: Model, val times: LongArray, val values: DoubleArray, val activeMs: Long)

    private data class Regularity(
        val intervalCv: Double,
        val swingCv: Double,
        val distance: Double,
        val medianSwing: Double
    ) {
        // All four limits must hold. With defaults, intervalCv 0.2, swingCv 0.1, distance 0.3 and
        // medianSwing 60 pass, but the same set with medianSwing 45 fails because minRepSwingDeg
        // is 50.
        fun passes(c: Config) = intervalCv <= c.maxIntervalCv &&
            swingCv <= c.maxSwingCv &&
            distance <= c.maxValidationDistance &&
            medianSwing >= c.minRepSwingDeg
    }

    // --- bounded sensor buffer -------------------------------------------- //
    private var consumedMs = Long.MIN_VALUE / 4
    /**
     * Time of the last frame handed to step, or the end of a replayed window; drain only consumes
     * frames after it. consumedMs above is the replay floor: searches start at least 500 ms after
     * it, and warm-up replays report only candidates more than 300 ms past it.
     */
    private var processedMs = Long.MIN_VALUE
    /**
     * Per-device deques kept in monoMs order and trimmed in offer to bufferMs behind the newest
     * frame of any device.
     */
    private val frames = mutableMapOf<String, ArrayDeque<Frame>>()
    /** Per-device correction composed across a pose reset so the reset does not inject a fake turn. */
    private val stitch = mutableMapOf<String, DoubleArray>()
    /**
     * Last accepted timestamp per device. stop does not clear it, so a resumed stream must keep
     * increasing its timestamps.
     */
    private val prevTimes = mutableMapOf<String, Long>()
    /**
     * Time of the last frame that produced a trace value on the locked channel; it is null while
     * unlocked. flaggedGap lets tick report one gap per silence, and step clears it when data
     * returns.
     */
    private var lastLiveMs: Long? = null
    private var flaggedGap = false

    // --- state machine ---------------------------------------------------- //
    private var selected: Model? = null
    /**
     * Set only by search. Before any candidate or repetition it serves as the activity reference
     * for rest detection.
     */
    private var lockedAt = 0L
    private var lastSearchMs: Long? = null
    /**
     * Set by emit once a candidate passes the spacing check. A trace gap, a channel switch or the
     * end of a set clears it.
     */
    private var lastCandidateMs: Long? = null
    private var lastRepMs: Long? = null
    /**
     * Turn direction that completes a repetition (+1 at maxima, -1 at minima). 0 means the
     * opposite of the next turn seen will be used.
     */
    private var farSign = 0

    // --- streaming zig-zag trace ------------------------------------------ //
    private var zzStarted = false
    /**
     * 0 before the first turn, +1 while rising towards a maximum, -1 while falling. ext/extT hold
     * the running extreme in that direction, lo/hi are used only while dir is 0, and prevTurn*
     * describe the last confirmed turn.
     */
    private var dir = 0
    private var ext = 0.0
    private var extT = 0L
    private var lo = 0.0
    private var loT = 0L
    private var hi = 0.0
    private var hiT = 0L
    private var prevTurnSign = 0
    private var prevTurnValue = 0.0
    private var prevTurnT = 0L
    private var lastY: Double? = null
    private var zzLastT = 0L
    /**
     * Normalized sEMG samples gathered since the last near turn, so each candidate's median covers
     * only its far half-cycle.
     */
    private val emgCycle = mutableListOf<Double>()

    // --- repetition bookkeeping ------------------------------------------ //
    private var setIndex = 0
    /**
     * count and validCount are per set; total counts every published candidate in the session and
     * is never reset.
     */
    private var count = 0
    private var total = 0
    private var validCount = 0
    private var lastRepTimes = mutableListOf<Long>()
    private var recentSwings = mutableListOf<Double>()
    private var startedAt: Long? = null
    /**
     * Zig-zag hysteresis in degrees. It is set on lock or switch and re-derived after each
     * publish.
     */
    private var threshold = 0.0

    // --- candidate-set supervision --------------------------------------- //
    private var validated = false
    /**
     * Candidates held until validateReps of them can be checked together for regularity.
     */
    private val pending = mutableListOf<Held>()
    /**
     * Up to three most recently accepted signatures; template() takes their element-wise median.
     */
    private val templates = mutableListOf<Map<String, DoubleArray>>()
    /**
     * A single deviating candidate, parked until the next candidate decides whether it was drift
     * or a change of exercise.
     */
    private var suspect: Held? = null
    private var rejectedSets = 0
    private val actions = mutableListOf<Event>()
    /**
     * Last emission time per quality reason, used by qualityThrottled.
     */
    private val qualityEmittedAt = mutableMapOf<String, Long>()
    /**
     * ln1p-scale 20th and 80th percentiles from calibration. They stay 0 until a calibration sees
     * 10 finite sEMG values, which keeps normalizedEmg returning null.
     */
    private var emgLo = 0.0
    private var emgHi = 0.0
    private var transientRejects = 0
    private var modelSwitches = 0

    /** Fuse a frame into the bounded buffer and advance the state machine. */
    @Synchronized
    fun offer(frame: Frame): List<Event> {
        // Malformed frames are dropped silently: no event, no reject count, no timestamp update.
        if (frame.deviceId.isBlank() || frame.q.size != 4 || frame.q.any { !it.isFinite() }) return emptyList()
        // a pose that is not clean carries no usable orientation
        if (!frame.gyroBiasReady) {
            // The frame's timestamp is not recorded here, so a later clean frame with the same
            // monoMs is still accepted.
            transientRejects++
            return qualityThrottled(frame.monoMs, "bad_pose_or_clock")
        }
        // Read before the update below so the signal_gap check can still measure the interval.
        val previous = prevTimes[frame.deviceId]
        // reject a non-increasing timestamp before it touches the buffer or the trace
        if (previous != null && frame.monoMs <= previous) {
            transientRejects++
            return qualityThrottled(frame.monoMs, "non_monotonic")
        }
        // A quaternion with near-zero norm yields an unthrottled invalid_quaternion event and
        // leaves prevTimes unchanged.
        val unit = normalize(frame.q) ?: return quality(frame.monoMs, "invalid_quaternion")
        prevTimes[frame.deviceId] = frame.monoMs
        val buffer = frames.getOrPut(frame.deviceId) { ArrayDeque() }
        val out = mutableListOf<Event>()
        // With the default maxGapMs of 220, a frame at 1300 after one at 1000 reports signal_gap,
        // but the frame is still buffered.
        if (previous != null && frame.monoMs - previous > config.maxGapMs) out += qualityThrottled(frame.monoMs, "signal_gap")
        val last = buffer.peekLast()?.q
        if (frame.orientationGap && last != null) {
            // The stored last q is already corrected, so stitch·unit equals last exactly for this
            // frame and later frames continue from it. A new reset replaces stitch, and because
            // last already includes the old correction, the corrections compose.
            stitch[frame.deviceId] = multiply(last, conjugate(unit))
            out += qualityThrottled(frame.monoMs, "pose_reset_stitched")
        }
        // up vector derived from the unstitched orientation
        val up = doubleArrayOf(
            2 * (unit[0] * unit[2] - unit[3] * unit[1]),
            2 * (unit[2] * unit[1] + unit[3] * unit[0]),
            1 - 2 * (unit[0] * unit[0] + unit[1] * unit[1])
        )
        // bodyUp is the third row of the rotation matrix of the raw unit quaternion, so it is
        // unaffected by stitching.
        val corrected = stitch[frame.deviceId]?.let { multiply(it, unit) } ?: unit
        buffer.addLast(frame.copy(q = corrected, bodyUp = up))
        // The cutoff comes from this frame's time but is applied to every device, so a silent
        // device's frames expire while others stream.
        val retentionStart = frame.monoMs - config.bufferMs
        frames.values.forEach { while (it.isNotEmpty() && it.first().monoMs < retentionStart) it.removeFirst() }

        val model = selected
        // Frames from either device of the locked model drive drain; frames from other devices are
        // only buffered for search and switching.
        if (model != null && frame.deviceId in model.devices) out += drain(model)
        out += maintain(frame.monoMs)
        return out
    }

    /** Advance time without data so rest and signal loss still settle. */
    @Synchronized
    fun tick(nowMs: Long): List<Event> {
        val out = mutableListOf<Event>()
        val last = lastLiveMs
        val model = selected
        // Reports at most once per silence; step clears flaggedGap when a frame arrives.
        if (model != null && last != null && nowMs - last > config.maxGapMs && !flaggedGap) {
            flaggedGap = true
            out += qualityThrottled(nowMs, "signal_gap")
        }
        out += maintain(nowMs)
        return out
    }

    @Synchronized
    fun stop(nowMs: Long): List<Event> {
        // Ends the set at the last repetition, or at nowMs if none. setIndex, total, actions and
        // prevTimes survive, while buffers and stitch corrections are dropped.
        val finish = lastRepMs ?: nowMs
        val out = finishSet(finish, nowMs)
        unlock()
        frames.clear()
        stitch.clear()
        return out
    }

    /**
     * Snapshot copy of every event emitted since construction.
     */
    @Synchronized fun events(): List<Event> = actions.toList()

    // ------------------------------------------------------------------ //

    private fun maintain(t: Long): List<Event> {
        // Unlocked: search at most once per calibrationRetryMs.
        if (selected == null) {
            if (lastSearchMs != null && t - lastSearchMs!! < config.calibrationRetryMs) return emptyList()
            lastSearchMs = t
            return search(t)
        }
        // Activity is the latest of the last repetition, the last candidate and the lock time.
        val reference = lastRepMs ?: lockedAt
        val lastActivity = maxOf(reference, lastCandidateMs ?: lockedAt)
        // Rest needs the longer of restMs and 2.5 median periods. Reps 2 s apart give 5 s, which
        // beats the default 4 s. Before three reps exist, the model's fitted period is used.
        val quietMs = maxOf(
            config.restMs.toDouble(),
            medianPeriod(selected!!.periodMs) * 2.5
        )
        val out = mutableListOf<Event>()
        // If processedMs has run more than 600 ms ahead of the last live trace value during
        // activity, frames are arriving without producing values (typically a missing partner), so
        // another channel is tried.
        if (lastLiveMs != null && processedMs - lastLiveMs!! > 600 && t - lastActivity <= quietMs) {
            out += switchChannel(t)
        }
        // Rest ends the set at the time of the last activity, not at t.
        if (t - lastActivity > quietMs) {
            out += finishSet(lastActivity, t)
        }
        return out
    }

    /** Channels to consider: every single IMU, plus cross-device relative pairs when dual. */
    private fun channels(): List<Pair<String, String?>> {
        // With default mode and three devices this yields three pairs, then three singles. Pair
        // order follows the insertion order of frames.
        val devices = frames.keys.toList()
        val out = mutableListOf<Pair<String, String?>>()
        if (config.mode != "single") {
            for (i in devices.indices) for (j in i + 1 until devices.size) out += devices[i] to devices[j]
        }
        if (config.mode != "dual") devices.forEach { out += it to null }
        return out
    }

    /** Aligned [t, q] series for a channel, relative (qa⁻¹·qb) for pairs. */
    private fun series(a: String, b: String?, from: Long): List<Pair<Long, DoubleArray>> {
        // Single channel: raw stored quaternions from `from` on.
        val bufferA = frames[a] ?: return emptyList()
        if (b == null) {
            return bufferA.filter { it.monoMs >= from }
                .map { it.monoMs to it.q }
        }
        val bufferB = frames[b] ?: return emptyList()
        // Partner samples start pairMaxSkewMs early so the first reference samples can still pair
        // with an earlier partner sample.
        val sorted = bufferB.filter { it.monoMs >= from - config.pairMaxSkewMs }
        if (sorted.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Long, DoubleArray>>()
        var j = 0
        for (fa in bufferA) {
            if (fa.monoMs < from) continue
            if ((fa.alignmentUncertaintyMs ?: 0.0) > config.pairMaxUncertaintyMs) continue
            // Pointer j only moves forward, which relies on both buffers being time-ordered; on
            // equal distance it advances to the later partner sample.
            while (j + 1 < sorted.size &&
                abs(sorted[j + 1].monoMs - fa.monoMs) <= abs(sorted[j].monoMs - fa.monoMs)
            ) j++
            val fb = sorted[j]
            if (abs(fb.monoMs - fa.monoMs) > config.pairMaxSkewMs) continue
            if ((fb.alignmentUncertaintyMs ?: 0.0) > config.pairMaxUncertaintyMs) continue
            // conjugate(qa)·qb: the partner's orientation relative to the reference device.
            out += fa.monoMs to relative(fa.q, fb.q)
        }
        return out
    }

    private fun fit(a: String, b: String?, samples: List<Pair<Long, DoubleArray>>): Fit? {
        // Too few samples gives no fit; callers drop the channel.
        if (samples.size < config.minCalSamples) return null
        // The middle sample is the reference orientation; every sample becomes a rotation vector
        // (radians) away from it.
        val neutral = samples[samples.size / 2].second
        val logs = samples.map { logMap(multiply(conjugate(neutral), it.second)) }
        val mean = DoubleArray(3) { i -> logs.sumOf { it[i] } / logs.size }
        val centered = logs.map { l -> DoubleArray(3) { l[it] - mean[it] } }
        // explained is the share of centered variance along the axis, 0 when there is no variance.
        val axis = principalAxis(centered)
        val total = centered.sumOf { dot(it, it) }
        val explained = if (total <= 1e-12) 0.0 else {
            (centered.sumOf { val p = dot(it, axis); p * p } / total).coerceIn(0.0, 1.0)
        }
        // Degrees along the axis, unwrapped sample to sample so no jump exceeds 180°.
        val raw = DoubleArray(centered.size) { dot(centered[it], axis) * 180 / PI }
        for (i in 1 until raw.size) raw[i] = unwrap(raw[i], raw[i - 1])
        val sorted = raw.sorted()
        // Amplitude is the 5th–95th percentile range, which ignores brief outliers.
        val amplitude = percentile(sorted, 0.95) - percentile(sorted, 0.05)
        val baseline = median(raw.take(max(5, raw.size / 10)))
        // Motion starts at the first sample more than 25% of amplitude from the baseline of the
        // first max(5, n/10) samples. With amplitude 80 and baseline 0, that is the first |value|
        // above 20. If none qualifies, the last index gives activeMs 0 and too few samples for a
        // period.
        var motion = raw.indices.firstOrNull { abs(raw[it] - baseline) > 0.25 * amplitude } ?: raw.lastIndex
        val (score, period) = autocorrelationPeriod(raw, samples.map { it.first }.toLongArray(), motion)
        val model = Model(
            devices = listOfNotNull(a, b),
            roles = listOfNotNull(placements[a] ?: a, b?.let { placements[it] ?: it }),
            neutral = neutral,
            axis = axis,
            sign = 1.0,
            score = score,
            axisVarianceRatio = explained,
            relative = b != null,
            center = mean,
            periodMs = period,
            amplitudeDeg = amplitude
        )
        // activeMs feeds the minLockCycles check in bestChannel.
        return Fit(model, samples.map { it.first }.toLongArray(), raw, samples.last().first - samples[motion].first)
    }

    private fun autocorrelationPeriod(values: DoubleArray, at: LongArray, from: Int): Pair<Double, Double> {
        // Fewer than 60 samples after motion start means no periodicity.
        val n = values.size - from
        if (n < 60) return 0.0 to 0.0
        val mean = values.drop(from).average()
        val y = DoubleArray(n) { values[from + it] - mean }
        val energy = y.sumOf { it * it }
        if (energy < 1e-9) return 0.0 to 0.0
        // Mean sample spacing converts lags to milliseconds. At 20 ms spacing, lags run from 25 to
        // 200 (periods 500–4000 ms), capped at n-2.
        val spacing = (at.last() - at[from]).toDouble() / maxOf(1, n - 1)
        val minLag = max(1, (500 / spacing).toInt())
        val maxLag = min(n - 2, (4_000 / spacing).toInt())
        if (maxLag <= minLag + 2) return 0.0 to 0.0
        // Normalized by energy, so lag 0 would be 1. The array has maxLag+2 entries so lag+1 is
        // always indexable below.
        val correlations = DoubleArray(maxLag + 2) { lag ->
            if (lag >= n) 0.0 else (0 until n - lag).sumOf { y[it] * y[it + lag] } / energy
        }
        var best = 0.0 to 0.0
        // Only local peaks count, and the highest wins. Returns (peak correlation, lag·spacing
        // ms), or (0, 0) when no peak exists, which then fails minPeriodicity.
        for (lag in minLag + 1..maxLag) {
            if (correlations[lag] >= correlations[lag - 1] &&
                correlations[lag] >= correlations[lag + 1] &&
                correlations[lag] > best.first
            ) best = correlations[lag] to lag * spacing
        }
        return best
    }

    private fun score(fit: Fit): Double {
        val m = fit.model
        // Amplitude saturates at 45°. Periodicity 0.8, amplitude 30° (0.667) and explained 0.9
        // (0.95) give about 0.51; a relative pair adds 5% to about 0.53, and matching all
        // preferredRoles multiplies by 1.8.
        val amplitude = min(1.0, m.amplitudeDeg / 45)
        val base = m.score * amplitude * (0.5 + 0.5 * m.axisVarianceRatio) * if (m.relative) 1.05 else 1.0
        return if (config.preferredRoles.isNotEmpty() && config.preferredRoles.all { it in m.roles }) base * 1.8 else base
    }

    private fun search(t: Long): List<Event> {
        var best: Pair<Double, Fit>? = null
        // The long window is tried only if the short one finds nothing; distinct avoids a
        // duplicate attempt when both are equal.
        for (windowMs in listOf(config.calibrationMs, config.longSearchMs).distinct()) {
            best = bestChannel(t, windowMs)
            if (best != null) break
        }
        best ?: return emptyList()
        selected = best.second.model.copy(score = best.first)
        lockedAt = t
        farSign = 0
        resetTrace()
        // The first threshold is lower than the steady one: amplitude 60 gives max(10, 18) = 18°.
        threshold = max(config.minThresholdDeg, config.firstThresholdRatio * best.second.model.amplitudeDeg)
        // calibrate the sEMG scale from the selected device history
        val deviceFrames = frames[best.second.model.devices.first()]!!
        // sEMG scale comes only from the first device of the model. With fewer than 10 usable
        // values, the previous scale is kept.
        val logged = deviceFrames.mapNotNull { it.semgAdc?.takeIf { v -> v.isFinite() }?.let { a -> ln1p(maxOf(0.0, a)) } }.sorted()
        if (logged.size >= 10) { emgLo = percentile(logged, 0.2); emgHi = percentile(logged, 0.8) }
        val out = mutableListOf(event("fitness.calibrated", t, mapOf(
            "deviceIds" to best.second.model.devices,
            "roles" to best.second.model.roles,
            "selectionScore" to best.first,
            "axisVarianceRatio" to best.second.model.axisVarianceRatio,
            "functionalAxis" to best.second.model.axis.toList(),
            "sign" to 1.0,
            "modelKind" to if (best.second.model.relative) "dual_imu" else "single_imu",
            "periodMs" to best.second.model.periodMs,
            "amplitudeDegProxy" to best.second.model.amplitudeDeg,
            "anatomicalRomValid" to false,
            "warmupReplay" to true
        )))
        // replay the calibration window through the trace to seed it
        val fit = best.second
        val warmup = mutableListOf<Candidate>()
        // Replay collects candidates instead of emitting them. farSign was just reset, so the
        // first replayed turn decides which extreme ends a rep.
        for (i in fit.values.indices) zig(fit.times[i], fit.values[i], out = null, warmup = warmup)
        // drop a leading partial cycle, then report only candidates after the consumed floor
        while (warmup.size >= 2 && warmup[1].t - warmup[0].t > fit.model.periodMs * 1.9) warmup.removeAt(0)
        // The trace continues from the end of the window, so drain only consumes newer frames.
        lastY = fit.values.last()
        lastLiveMs = fit.times.last()
        processedMs = fit.times.last()
        val model = selected
        for (candidate in warmup) {
            // emit can end the set via validation or exercise change, which unlocks; remaining
            // candidates then belong to nothing.
            if (selected !== model) break
            // Skips candidates at or near the replay floor so reps from an ended set are not
            // counted again.
            if (candidate.t > consumedMs + 300) out += emit(candidate, replayed = true)
        }
        return out
    }

    private fun bestChannel(t: Long, windowMs: Long): Pair<Double, Fit>? {
        // The window never starts earlier than 500 ms past the replay floor.
        val from = max(t - windowMs, consumedMs + 500)
        val viable = channels().mapNotNull { (a, b) ->
            val s = series(a, b, from)
            // Each channel needs minCalSamples and at least minSearchSpanMs of span.
            if (s.size < config.minCalSamples || s.last().first - s.first().first < config.minSearchSpanMs) {
                null
            } else fit(a, b, s)
        }.filter { it.model.axisVarianceRatio >= config.minAxisExplained && it.model.score >= config.minPeriodicity }
        // Channels below max(minAngleRangeDeg, weakChannelRatio × best) are skipped: a best of 70°
        // rejects anything under 35°.
        val bestAmplitude = viable.maxOfOrNull { it.model.amplitudeDeg } ?: 0.0
        var best: Pair<Double, Fit>? = null
        for (fit in viable) {
            val m = fit.model
            if (m.amplitudeDeg < max(config.minAngleRangeDeg, config.weakChannelRatio * bestAmplitude)) continue
            if (m.axisVarianceRatio < config.minAxisExplained || m.score < config.minPeriodicity) continue
            // require enough active motion relative to the period before locking
            if (fit.activeMs < config.minLockCycles * m.periodMs) continue
            val candidateScore = score(fit)
            if (best == null || candidateScore > best.first) best = candidateScore to fit
        }
        return best
    }

    // ---------------- streaming state machine ----------------------------- //

    /** Consume frames strictly after [processedMs]; a repetition is evaluated once and for all. */
    private fun drain(model: Model): List<Event> {
        // The reference device's buffer is the clock; partner samples are looked up by time.
        val buffer = frames[model.devices.first()] ?: return emptyList()
        val latest = buffer.peekLast()?.monoMs ?: return emptyList()
        val newFrames = ArrayDeque<Frame>()
        // Walks back from the newest frame to collect those after processedMs, then handles them
        // oldest first.
        var cursor = buffer.descendingIterator()
        while (cursor.hasNext()) {
            val f = cursor.next()
            if (f.monoMs <= processedMs) break
            newFrames.addFirst(f)
        }
        val out = mutableListOf<Event>()
        for (f in newFrames) {
            if (model.relative) {
                val partner = frames[model.devices[1]]
                // The partner must have data at or beyond this frame. Otherwise the loop stops
                // without advancing processedMs, so the frame is retried, until it is pairWaitMs
                // older than the newest reference frame.
                val hasPartner = partner?.peekLast()?.monoMs?.let { it >= f.monoMs } == true
                if (!hasPartner) {
                    if (latest - f.monoMs < config.pairWaitMs) break // wait for the second device
                    // else partner lost: fall through and let the gap logic switch channel
                }
            }
            // Advanced before step so a frame that yields no value is still never reprocessed.
            processedMs = f.monoMs
            out += step(f, model)
            if (selected !== model) break // gap recovery re-selected a different channel
        }
        return out
    }

    private fun step(f: Frame, model: Model): List<Event> {
        val out = mutableListOf<Event>()
        val y: Double
        if (model.relative) {
            // No partner sample within pairMaxSkewMs, or a large alignment uncertainty, produces
            // no value and leaves lastLiveMs stale, which maintain later treats as channel loss.
            val partner = frames[model.devices[1]] ?: return out
            val rb = nearest(partner, f.monoMs) ?: return out
            if ((f.alignmentUncertaintyMs ?: 0.0) > config.pairMaxUncertaintyMs) return out
            if ((rb.alignmentUncertaintyMs ?: 0.0) > config.pairMaxUncertaintyMs) return out
            y = project(model, relative(f.q, rb.q))
        } else {
            y = project(model, f.q)
        }
        // Unwraps against the previous value: 175 followed by -178 becomes 182.
        val projected = lastY?.let { unwrap(y, it) } ?: y

        val last = lastLiveMs
        // The gap is measured before lastLiveMs moves. A relative model tries another channel; a
        // single model carries on and zig restarts its trace over the gap.
        if (last != null && f.monoMs - last > config.maxGapMs) {
            out += qualityThrottled(f.monoMs, "signal_gap")
            if (model.relative) {
                out += switchChannel(f.monoMs)
                if (selected !== model) return out
            }
        }
        lastY = projected
        lastLiveMs = f.monoMs
        flaggedGap = false

        // sEMG is collected only when normalizedEmg has a usable scale.
        f.semgAdc?.let { normalizedEmg(it)?.let(emgCycle::add) }
        zig(f.monoMs, projected, out, null)
        return out
    }

    private fun switchChannel(t: Long): List<Event> {
        val current = selected ?: return emptyList()
        val best = channels().mapNotNull { (a, b) ->
            if (listOfNotNull(a, b) == current.devices) return@mapNotNull null
            val s = series(a, b, t - config.calibrationMs)
            // A candidate channel must have a sample within 100 ms of t. Its acceptance needs only
            // amplitude and axis share, not periodicity or lock cycles.
            if (s.size < config.minCalSamples || s.last().first < t - 100) return@mapNotNull null
            val f = fit(a, b, s) ?: return@mapNotNull null
            if (f.model.amplitudeDeg < config.minAngleRangeDeg ||
                f.model.axisVarianceRatio < config.minAxisExplained
            ) return@mapNotNull null
            val newScore = f.model.score * min(1.0, f.model.amplitudeDeg / 45)
            newScore to f
        }.maxByOrNull { it.first }
        // With no alternative, the liveness reference restarts at t, so the lag check in maintain
        // does not retry on every call.
        if (best == null) {
            lastLiveMs = t
            return emptyList()
        }
        val fit = best.second
        val values = fit.values
        val repMs = lastRepMs
        // re-anchor the far sign from where the new channel sits at the last repetition
        farSign = if (repMs != null && fit.times.first() < repMs) {
            val refIdx = fit.times.indexOfFirst { it >= repMs }.let { if (it < 0) values.lastIndex else it }
            if (values[refIdx] > median(values.toList())) 1 else -1
        } else farSign
        selected = fit.model.copy(score = best.first)
        modelSwitches++
        resetTrace()
        lastCandidateMs = null
        // A fresh set uses the first ratio. Mid-set, amplitude 60 gives max(10, 0.35·60·0.9) =
        // 18.9°.
        threshold = if (recentSwings.isEmpty()) max(config.minThresholdDeg, config.firstThresholdRatio * fit.model.amplitudeDeg)
        else max(config.minThresholdDeg, config.thresholdRatio * fit.model.amplitudeDeg * 0.9)

        val out = mutableListOf<Event>()
        out += event("fitness.model_changed", t, mapOf(
            "reason" to "channel_unavailable",
            "modelKind" to if (fit.model.relative) "dual_imu" else "single_imu",
            "deviceIds" to fit.model.devices,
            "roles" to fit.model.roles
        ))
        // replay the new channel's history to re-establish the trace
        val candidates = mutableListOf<Candidate>()
        // Replays with farSign preset, so turn directions match the reps already counted.
        for (i in values.indices) zig(fit.times[i], values[i], null, candidates)
        lastY = values.last()
        lastLiveMs = fit.times.last()
        processedMs = fit.times.last()
        val model = selected
        for (candidate in candidates) {
            if (selected !== model) break
            // Candidates at or before the last published rep were already counted on the old
            // channel.
            if (repMs != null && candidate.t <= repMs) continue
            out += emit(candidate, replayed = true)
        }
        return out
    }

    private fun project(model: Model, q: DoubleArray): Double {
        // The same transform as fit, so live values continue the replayed trace on the same scale.
        val delta = logMap(multiply(conjugate(model.neutral), q))
        return dot(DoubleArray(3) { delta[it] - model.center[it] }, model.axis) * 180 / PI
    }

    /**
     * farSign, threshold and lastCandidateMs are deliberately left alone; callers reset them as
     * needed.
     */
    private fun resetTrace() {
        zzStarted = false
        dir = 0
        prevTurnSign = 0
        lastY = null
        emgCycle.clear()
    }

    /**
     * Zig-zag extremum tracking with an amplitude threshold: a turn is only recorded
     * after the signal has moved [threshold] against the running extreme, so noise below
     * the threshold can never manufacture a repetition.
     */
    private fun zig(t: Long, y: Double, out: MutableList<Event>?, warmup: MutableList<Candidate>?) {
        // a discontinuity means the signal was not observed in between; never bridge it
        if (zzStarted && t - zzLastT > config.maxGapMs) {
            // After the restart, the next sample re-seeds the trace and no turn can span the gap.
            zzStarted = false
            prevTurnSign = 0
            emgCycle.clear()
            lastCandidateMs = null
        }
        zzLastT = t
        if (!zzStarted) {
            // The first sample seeds the running extremes but cannot be a turn.
            zzStarted = true; dir = 0; ext = y; extT = t; lo = y; loT = t; hi = y; hiT = t
            return
        }
        when (dir) {
            0 -> {
                if (y > hi) { hi = y; hiT = t }
                if (y < lo) { lo = y; loT = t }
                // Once the total range reaches threshold, the earlier extreme becomes the first
                // turn. With threshold 18, samples 0, -5, 15 give turn -1 at -5, then rising with
                // ext 15.
                if (hi - lo >= threshold) {
                    if (loT < hiT) { turn(-1, lo, loT, out, warmup); dir = 1; ext = hi; extT = hiT }
                    else { turn(1, hi, hiT, out, warmup); dir = -1; ext = lo; extT = loT }
                }
            }
            1 -> when {
                y > ext -> { ext = y; extT = t }
                // A maximum is confirmed only once the signal falls threshold below it: with ext
                // 40 and threshold 18, at y ≤ 22.
                ext - y >= threshold -> { turn(1, ext, extT, out, warmup); dir = -1; ext = y; extT = t }
            }
            else -> when {
                y < ext -> { ext = y; extT = t }
                y - ext >= threshold -> { turn(-1, ext, extT, out, warmup); dir = 1; ext = y; extT = t }
            }
        }
    }

    private fun turn(sign: Int, value: Double, t: Long, out: MutableList<Event>?, warmup: MutableList<Candidate>?) {
        // The first turn is taken as the near end: a first minimum makes maxima complete reps.
        if (farSign == 0) farSign = -sign // a repetition starts AWAY from its near extreme
        // A candidate needs a previous turn, so its swing runs from the near extreme to this far
        // one.
        if (sign == farSign && prevTurnSign != 0) {
            val candidate = Candidate(t, abs(value - prevTurnValue), prevTurnT, emgCycle.takeIf { it.isNotEmpty() }?.let { median(it) })
            if (warmup != null) warmup += candidate else out?.addAll(emit(candidate, replayed = false))
        }
        // Clearing at near turns limits emgCycle to the far half-cycle.
        if (sign != farSign) emgCycle.clear()
        prevTurnSign = sign
        prevTurnValue = value
        prevTurnT = t
    }

    private fun emit(c: Candidate, replayed: Boolean): List<Event> {
        // Rep history gives the period once three reps exist, otherwise the model's period.
        val period = medianPeriod(selected?.periodMs ?: 0.0)
        val earliest = lastCandidateMs ?: lastRepMs
        // The minimum spacing is the larger of minRepSpacingMs and 0.4× the median rep interval;
        // reps 1500 ms apart need 600 ms. Closer candidates vanish without touching
        // lastCandidateMs.
        if (earliest != null && c.t - earliest < max(config.minRepSpacingMs.toDouble(), medianPeriod(0.0) * 0.4)) return emptyList()
        // Without a previous candidate, the cycle start mirrors restT: t 5000 and restT 4400 give
        // 3800.
        val cycleStart = lastCandidateMs ?: (c.restT - (c.t - c.restT))
        val held = Held(c, replayed, signature(cycleStart, c.t), cycleStart)
        lastCandidateMs = c.t
        if (!validated) {
            pending += held
            // Nothing is published until validateReps candidates pass regularity together.
            return if (pending.size >= config.validateReps) validatePending(c.t) else emptyList()
        }
        val reference = template()
        val distance = reference?.let { distance(held.signature, it) }
        val periodRatio = if (period > 0) (c.t - cycleStart) / period else 1.0
        // A cycle of 2000 ms against a 1000 ms period (ratio 2.0) violates the period band.
        val periodViolation = periodRatio < 0.55 || periodRatio > 1.8
        // A missing distance (no shared device) counts as a match. A first deviant is parked
        // silently; a second ends the set, and the replay floor goes back to 300 ms before the
        // parked cycle so the next search can include it.
        if ((distance != null && distance > config.splitDistance) || periodViolation) {
            val parked = suspect
            if (parked == null) { suspect = held; return emptyList() }
            // a second consecutive deviant is a real exercise change, not form drift
            suspect = null
            val out = mutableListOf<Event>()
            out += event("fitness.quality", c.t, mapOf(
                "reason" to "exercise_changed",
                "signatureDistance" to distance,
                "periodRatio" to periodRatio
            ))
            out += finishSet(
                lastRepMs ?: c.t,
                c.t,
                reason = "exercise_changed",
                resumeFrom = parked.cycleStart - 300
            )
            return out
        }
        val out = mutableListOf<Event>()
        // A normal candidate after a parked one publishes the parked one first, in time order.
        suspect?.let { out += accept(it) }
        suspect = null
        out += accept(held)
        return out
    }

    private fun accept(h: Held): List<Event> {
        templates += h.signature
        // Only the three most recent signatures form the template.
        if (templates.size > 3) templates.removeAt(0)
        return publish(h.c, h.replay)
    }

    private fun validatePending(t: Long): List<Event> {
        val regularity = regularity(pending)
        // Failure discards the held candidates and finishes the set. pending is cleared first, so
        // finishSet does not re-check it.
        if (!regularity.passes(config)) {
            rejectedSets++
            val out = mutableListOf(event("fitness.quality", t, mapOf(
                "reason" to "irregular_motion",
                "heldReps" to pending.size,
                "intervalCv" to regularity.intervalCv,
                "swingCv" to regularity.swingCv,
                "signatureDistance" to regularity.distance,
                "medianSwingDeg" to regularity.medianSwing
            )))
            pending.clear()
            out += finishSet(lastRepMs ?: t, t)
            return out
        }
        validated = true
        val out = mutableListOf<Event>()
        val held = pending.toList()
        pending.clear()
        // Held reps are published marked as replay.
        for (h in held) out += accept(h.copy(replay = true))
        return out
    }

    private fun regularity(held: List<Held>): Regularity {
        // With four held, the first is dropped for swings and distances, and the first two for
        // intervals.
        val steady = if (held.size >= 4) held.drop(1) else held // ignore start-up transient
        val warmed = if (steady.size >= 3) steady.drop(1) else steady
        val intervals = warmed.map { (it.c.t - it.cycleStart).toDouble() }
        val swings = steady.map { it.c.swing }
        // Pairwise signature distances; pairs sharing no device are skipped.
        val distances = (0 until steady.size).flatMap { i ->
            ((i + 1) until steady.size).mapNotNull { j ->
                distance(steady[i].signature, steady[j].signature)
            }
        }
        return Regularity(cv(intervals), cv(swings), if (distances.isEmpty()) 0.0 else median(distances), median(swings))
    }

    private fun cv(values: List<Double>): Double {
        if (values.size < 2) return 0.0
        val mean = values.average()
        // Population standard deviation over the mean (floored at 1e-9): [1000, 1200] gives
        // 100/1100 ≈ 0.091. Fewer than two values give 0.
        return sqrt(values.sumOf { (it - mean).pow(2) } / values.size) / maxOf(1e-9, mean)
    }

    /** Per-device body-up vectors resampled at evenly spaced points across the cycle. */
    private fun signature(from: Long, to: Long): Map<String, DoubleArray> {
        val points = config.signaturePoints
        val map = mutableMapOf<String, DoubleArray>()
        // Devices with fewer than four frames in the cycle are left out, so signatures can hold
        // different device sets.
        if (to <= from) return map
        for ((deviceId, buffer) in frames) {
            val slice = buffer.filter { it.monoMs in from..to && it.bodyUp != null }
            if (slice.size < 4) continue
            val resampled = DoubleArray(points * 3)
            var i = 0
            for (p in 0 until points) {
                // Points include both ends: with 10 points, every ninth of the span, using integer
                // division.
                val at = from + (to - from) * p / (points - 1)
                while (i + 1 < slice.size && slice[i + 1].monoMs <= at) i++
                val a = slice[i]
                val b = slice[min(i + 1, slice.lastIndex)]
                val span = (b.monoMs - a.monoMs).toDouble()
                // Linear interpolation between neighbours; w is clamped, so points outside the
                // slice take the nearest edge sample.
                val w = if (span == 0.0) 0.0 else ((at - a.monoMs).toDouble() / span).coerceIn(0.0, 1.0)
                for (axis in 0..2) resampled[p * 3 + axis] = a.bodyUp!![axis] * (1 - w) + b.bodyUp!![axis] * w
            }
            map[deviceId] = resampled
        }
        return map
    }

    private fun template(): Map<String, DoubleArray>? {
        if (templates.isEmpty()) return null
        val keys = templates.flatMap { it.keys }.toSet()
        // Element-wise median per device across the templates that contain it.
        return keys.associateWith { key ->
            val parts = templates.mapNotNull { it[key] }
            DoubleArray(parts.first().size) { i -> median(parts.map { it[i] }) }
        }
    }

    /**
     * RMS over the components of devices present in both maps; null when none are shared.
     */
    private fun distance(a: Map<String, DoubleArray>, b: Map<String, DoubleArray>): Double? {
        var sum = 0.0
        var count = 0
        for ((key, value) in a) {
            val other = b[key] ?: continue
            for (i in value.indices) { val d = value[i] - other[i]; sum += d * d; count++ }
        }
        if (count == 0) return null
        return sqrt(sum / count)
    }

    private fun publish(c: Candidate, replayed: Boolean): List<Event> {
        // 0 until three rep times exist, which disables the rhythm check below.
        val period = medianPeriod(0.0)
        val previous = lastRepMs
        val out = mutableListOf<Event>()
        // Once three swings exist, typical is the median of the last six; before that a rep is
        // compared with itself and is never partial.
        val typical = if (recentSwings.size >= 3) median(recentSwings.takeLast(6)) else c.swing
        val partial = c.swing < config.partialRatio * typical
        // A partial swing (typical 80 → under 48) is dropped when off rhythm: with period 1000,
        // outside 600–1400 ms after the previous rep.
        if (partial && previous != null && lastRepTimes.size >= 3) {
            if (c.t - previous > 1.4 * period || c.t - previous < period * 0.6) return emptyList()
        }
        val emgMedian = c.emgMedian
        val lowEmg = emgMedian != null && emgMedian < config.quietEmgThreshold
        // A rep closer than minRepMs to the previous one is counted but flagged for duration
        // review.
        val tooFast = previous != null && c.t - previous < config.minRepMs

        if (startedAt == null) {
            startedAt = c.t
            out += event("fitness.set_start", c.t, mapOf("setIndex" to setIndex + 1, "warmupReplay" to replayed))
        }
        // Counted even when unsupported; supported needs full swing, sufficient sEMG and normal
        // duration.
        count++
        total++
        val supported = !partial && !lowEmg && !tooFast
        if (supported) validCount++
        val model = selected
        out += event("fitness.rep_completed", c.t, mapOf(
            "setIndex" to setIndex + 1,
            "repIndex" to count,
            "totalCandidates" to total,
            "supportedReps" to validCount,
            "startMs" to c.restT,
            "peakMs" to c.t,
            "endMs" to c.t,
            "angleAmplitudeDegProxy" to c.swing,
            "partialCandidate" to partial,
            "semgReview" to lowEmg,
            "supportedCandidate" to supported,
            "emgAvailable" to (c.emgMedian != null),
            "warmupReplay" to replayed,
            "localValley" to false,
            "durationReview" to tooFast,
            "modelKind" to if (model?.relative == true) "dual_imu" else "single_imu",
            "deviceIds" to (model?.devices ?: emptyList<String>())
        ))
        lastRepMs = c.t
        lastRepTimes += c.t
        if (lastRepTimes.size > 30) lastRepTimes.removeAt(0)
        recentSwings += c.swing
        if (recentSwings.size > 30) recentSwings.removeAt(0)
        // The threshold follows recent swings: a median of 70 gives max(10, 24.5) = 24.5°.
        threshold = max(config.minThresholdDeg, config.thresholdRatio * median(recentSwings.takeLast(6)))
        emgCycle.clear()
        return out
    }

    private fun medianPeriod(fallback: Double): Double {
        if (lastRepTimes.size >= 3) {
            // Times 0, 1000, 2200 give intervals 1000 and 1200, so a median of 1100.
            return median(lastRepTimes.zipWithNext { a, b -> (b - a).toDouble() })
        }
        return fallback
    }

    private fun normalizedEmg(adc: Double): Double? {
        if (config.mode != "dual_emg" || !adc.isFinite()) return null
        val range = emgHi - emgLo
        // Needs a 20–80 percentile spread above 0.6 in ln1p units. With emgLo 2 and emgHi 3,
        // ln1p(adc) = 2.5 maps to 0.5, clamped to 0..2.
        if (range <= 0.6) return null
        return ((ln1p(maxOf(0.0, adc)) - emgLo) / range).coerceIn(0.0, 2.0)
    }

    /** Nearest sample of a buffer to [at], tolerant of a slightly stale partner. */
    private fun nearest(list: ArrayDeque<Frame>, at: Long): Frame? {
        var best: Frame? = null
        // Walks newest to oldest and stops once past the skew window on the older side. A slightly
        // stale newest partner still qualifies if within pairMaxSkewMs.
        val iterator = list.descendingIterator()
        while (iterator.hasNext()) {
            val f = iterator.next()
            if (best == null || abs(f.monoMs - at) < abs(best.monoMs - at)) best = f
            if (f.monoMs < at - config.pairMaxSkewMs) break
        }
        return best?.takeIf { abs(it.monoMs - at) <= config.pairMaxSkewMs }
    }

    private fun finishSet(at: Long, now: Long, replayed: Boolean = false, reason: String = "rest", resumeFrom: Long? = null): List<Event> {
        val out = mutableListOf<Event>()
        // an unvalidated set may still be a real workout; validate before discarding
        if (!validated && pending.size >= config.minSetReps) {
            val regularity = regularity(pending)
            if (regularity.passes(config)) {
                validated = true
                for (h in pending.toList()) out += accept(h.copy(replay = true))
            } else rejectedSets++
        }
        // The end time prefers the last published rep over the caller's time.
        val endAt = lastRepMs ?: at
        if (count > 0) {
            out += event(
                if (count >= config.minSetReps) "fitness.set_end" else "fitness.set_discarded",
                endAt,
                mapOf(
                    "setIndex" to setIndex + 1,
                    "candidateReps" to count,
                    "supportedReps" to validCount,
                    "startMs" to startedAt,
                    "endMs" to endAt,
                    "warmupReplay" to replayed,
                    "reason" to reason
                )
            )
        }
        // Only a set reaching minSetReps advances setIndex. The floor then moves to resumeFrom if
        // given, to now if the set saw any candidate or rep, otherwise stays; it never decreases.
        if (count >= config.minSetReps) setIndex++
        // advance the replay floor; an exercise change resumes just before the suspect cycle
        consumedMs = maxOf(
            consumedMs,
            resumeFrom ?: if (lastRepMs == null && lastCandidateMs == null) consumedMs else now
        )
        // reset per-set bookkeeping and release the model
        count = 0; validCount = 0; lastRepMs = null; startedAt = null
        // total, setIndex, rejectedSets, the sEMG scale and threshold survive; unlock then clears
        // the model and trace.
        lastRepTimes.clear(); recentSwings.clear()
        validated = false; pending.clear(); suspect = null; templates.clear()
        lastCandidateMs = null
        unlock()
        return out
    }

    private fun unlock() {
        // farSign is cleared so the next lock learns turn directions afresh.
        selected = null
        lastLiveMs = null
        flaggedGap = false
        farSign = 0
        resetTrace()
    }

    private fun qualityThrottled(t: Long, why: String): List<Event> {
        val previous = qualityEmittedAt[why]
        // At most one event per reason per 750 ms; suppressed events are not recorded in actions.
        if (previous != null && t - previous < 750) return emptyList()
        qualityEmittedAt[why] = t
        return quality(t, why)
    }

    private fun event(type: String, t: Long, data: Map<String, Any?>): Event {
        // Map plus lets a data key named sourceId or sessionId replace the one set here.
        val out = Event(type, t, mapOf("sourceId" to sourceId, "sessionId" to sessionId) + data)
        actions += out
        return out
    }

    /**
     * Unthrottled; used for invalid quaternions and through qualityThrottled.
     */
    private fun quality(t: Long, why: String) = listOf(event("fitness.quality", t, mapOf("reason" to why)))

    /** Read-only status snapshot. */
    @Synchronized
    fun snapshot(): Map<String, Any?> {
        // setIndex is reported 1-based as the set in progress. signalState is degraded only while
        // locked with a flagged gap.
        val model = selected
        return mapOf(
            "active" to true,
            "sourceId" to sourceId,
            "sessionId" to sessionId,
            "calibrated" to (model != null),
            "devices" to (model?.devices ?: emptyList<String>()),
            "roles" to (model?.roles ?: emptyList<String>()),
            "axisVarianceRatio" to model?.axisVarianceRatio,
            "setIndex" to setIndex + 1,
            "candidateReps" to count,
            "supportedReps" to validCount,
            "totalCandidates" to total,
            "modelKind" to when (model?.relative) {
                true -> "dual_imu"
                false -> "single_imu"
                null -> "calibrating"
            },
            "transientRejects" to transientRejects,
            "modelSwitches" to modelSwitches,
            "pendingReps" to pending.size,
            "rejectedSets" to rejectedSets,
            "signalState" to if (model != null && flaggedGap) "degraded" else "good"
        )
    }

    companion object {
        /**
         * Returns null for a norm at or below 1e-9 so callers can reject the quaternion.
         */
        private fun normalize(q: DoubleArray): DoubleArray? {
            val n = sqrt(q.sumOf { it * it })
            return if (n <= 1e-9) null else DoubleArray(4) { q[it] / n }
        }

        /**
         * Negates the vector part, keeping the scalar at index 3.
         */
        private fun conjugate(q: DoubleArray) = doubleArrayOf(-q[0], -q[1], -q[2], q[3])

        /**
         * Hamilton product in x, y, z, w layout, renormalized to curb drift.
         */
        private fun multiply(a: DoubleArray, b: DoubleArray) = normalize(
            doubleArrayOf(
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
            )
        )!!

        /**
         * The rotation from a to b expressed in a's frame.
         */
        private fun relative(a: DoubleArray, b: DoubleArray) = multiply(conjugate(a), b)

        private fun logMap(q0: DoubleArray): DoubleArray {
            // Flips to a non-negative scalar so the shorter rotation is used and the angle stays
            // within [0, π].
            val q = if (q0[3] < 0) DoubleArray(4) { -q0[it] } else q0
            val v = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2])
            if (v < 1e-9) return doubleArrayOf(0.0, 0.0, 0.0)
            val angle = 2 * atan2(v, q[3])
            // Axis times angle in radians: 90° about z, (0, 0, 0.707, 0.707), gives (0, 0, 1.571).
            return doubleArrayOf(q[0] / v * angle, q[1] / v * angle, q[2] / v * angle)
        }

        private fun dot(a: DoubleArray, b: DoubleArray): Double {
            var s = 0.0
            for (i in a.indices) s += a[i] * b[i]
            return s
        }

        /**
         * Shifts y by whole turns to within 180° of reference: -178 against 175 becomes 182.
         */
        private fun unwrap(y: Double, reference: Double) = y + ((reference - y) / 360).roundToLong() * 360.0

        private fun norm(a: DoubleArray) = sqrt(dot(a, a))

        private fun median(x: List<Double>): Double {
            // Returns 0 for an empty list.
            if (x.isEmpty()) return 0.0
            val s = x.sorted()
            return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
        }

        private fun percentile(s: List<Double>, p: Double): Double {
            if (s.isEmpty()) return 0.0
            // Linear interpolation on an already sorted list: five values at p 0.95 give s[3] +
            // 0.8·(s[4] − s[3]).
            val r = (s.size - 1) * p
            val f = floor(r).toInt()
            val c = ceil(r).toInt()
            return s[f] + (s[c] - s[f]) * (r - f)
        }

        /** Dominant direction of [samples] via power iteration on their scatter matrix. */
        private fun principalAxis(samples: List<DoubleArray>): DoubleArray {
            // Uncentered scatter matrix; fit passes samples already centered.
            val cov = Array(3) { DoubleArray(3) }
            for (s in samples) for (r in 0..2) for (c in 0..2) cov[r][c] += s[r] * s[c]
            // Fixed start vector and 48 iterations. The sign of the result is not normalized, so
            // the direction of projected degrees follows it. An all-zero scatter returns a zero
            // vector.
            var v = doubleArrayOf(1.0, 0.5, 0.1)
            repeat(48) {
                val next = DoubleArray(3) { r -> (0..2).sumOf { c -> cov[r][c] * v[c] } }
                val n = max(1e-12, norm(next))
                v = DoubleArray(3) { next[it] / n }
            }
            return v
        }
    }
}
