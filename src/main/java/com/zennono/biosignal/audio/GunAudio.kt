/*
 * Plays short sound cues from WAV assets through one SoundPool with at most six streams, keyed by
 * cue name. Loading is lazy: a request opens the asset and records its sample id in ids, and the
 * pool's load listener later adds that id to loaded. Until that happens, a request for the cue
 * returns false. Game cues go through play, which loads the whole game set via prepare and tracks
 * stream ids for stop; UI cues are routed to playUi at fixed lower volumes and are not tracked.
 * Every public method is synchronized on the instance.
 */
package com.zennono.biosignal.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Game and UI sound cues loaded from the `gun_<name>.wav` assets into a [SoundPool].
 * [play] and [playUi] load a cue on first use; a cue only plays once its sample has
 * finished loading.
 */
class GunAudio(private val context: Context) {
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
        .apply {
            // Status 0 means the sample decoded; a failed load never enters loaded, so that cue
            // keeps returning false.
            setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) loaded += sampleId
            }
        }

    private val loaded = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Maps a cue name to its SoundPool sample id. It is filled only by load calls, so a name
     * present here may still be absent from loaded.
     */
    private val ids = mutableMapOf<String, Int>()
    private val uiNames = listOf(
        "ui_press",
        "ui_toggle",
        "ui_denied",
        "ui_wipe_in",
        "ui_wipe_out",
        "lobby_player_join",
        "lobby_player_leave",
        "stamp_unlock",
    )

    /** Loads all game cues; returns true once every loaded sample is ready to play. */
    @Synchronized
    @Throws(IOException::class)
    fun prepare(): Boolean {
        val cues = listOf(
            "shoot",
            "reload",
            "hit",
            "throw",
            "explode",
            "archery_ready",
            "archery_calibrate",
            "archery_draw",
            "archery_cancel",
            "archery_release",
            "archery_hit",
        )
        cues.forEach { name ->
            if (!ids.containsKey(name)) {
                context.assets.openFd("gun_$name.wav").use { ids[name] = pool.load(it, 1) }
            }
        }
        // Loads are asynchronous, so the first call usually returns false even though every cue
        // was queued.
        return ids.values.all { loaded.contains(it) }
    }

    @Synchronized
    fun playUi(name: String): Boolean {
        require(name in uiNames) { "Unknown UI cue" }
        if (!ids.containsKey(name)) {
            // A missing asset is swallowed here, leaving the name out of ids, so the next line
            // returns false and a later call retries the load.
            runCatching { context.assets.openFd("gun_$name.wav").use { ids[name] = pool.load(it, 1) } }
        }
        val id = ids[name] ?: return false
        if (!loaded.contains(id)) return false
        val level = if (name == "ui_press") 0.30f else 0.26f
        return pool.play(id, level, level, 0, 0, 1f) != 0
    }

    @Synchronized
    fun preloadUi() {
        uiNames.forEach { n ->
            if (!ids.containsKey(n)) {
                runCatching { context.assets.openFd("gun_$n.wav").use { ids[n] = pool.load(it, 1) } }
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun play(name: String): Boolean {
        if (name in uiNames) return playUi(name)
        require(
            name in listOf(
                "shoot",
                "reload",
                "hit",
                "throw",
                "explode",
                "archery_ready",
                "archery_calibrate",
                "archery_draw",
                "archery_cancel",
                "archery_release",
                "archery_hit",
            )
        ) { "Unknown gun cue" }
        // Calling prepare queues any unloaded game cue, not just the requested one; an openFd
        // failure there propagates as IOException.
        prepare()
        val id = ids[name] ?: return false
        if (!loaded.contains(id)) return false
        val level = when (name) {
            "explode" -> 0.60f
            "reload" -> 0.35f
            "shoot" -> 0.45f
            "throw" -> 0.40f
            else -> 0.22f
        }
        // Priority 1 is higher than the 0 used for UI cues, so game sounds win when all six
        // streams are busy.
        val stream = pool.play(id, level, level, 1, 0, 1f)
        if (stream != 0) {
            // Keep only the most recent streams for stop().
            streams.addLast(stream)
            // With 16 entries held, a 17th successful play drops the oldest id, which stop() will
            // then no longer halt.
            while (streams.size > 16) streams.removeFirst()
        }
        return stream != 0
    }

    private val streams = ArrayDeque<Int>()

    @Synchronized
    fun stop() {
        // Only streams from play are stopped; UI cues keep playing.
        streams.forEach { pool.stop(it) }
        streams.clear()
    }

    @Synchronized
    fun release() {
        stop()
        pool.release()
        ids.clear()
        loaded.clear()
    }
}
