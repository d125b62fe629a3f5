package com.zennono.biosignal.audio

import android.media.SoundPool
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.zennono.biosignal.bridge.BioSignalModule
import com.zennono.biosignal.bridge.runNativeCommand
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GunAudioTest {
    @Test
    fun prepareReportsReadyAfterLoadsAndShootPlays() {
        val audio = GunAudio(RuntimeEnvironment.getApplication())
        // Opens every game cue asset; the samples are not ready until their load callbacks.
        assertFalse(audio.prepare())
        assertFalse(audio.play("shoot"))
        val pool = ReflectionHelpers.getField<SoundPool>(audio, "pool")
        val listener = ReflectionHelpers.getField<SoundPool.OnLoadCompleteListener>(shadowOf(pool), "listener")
        ReflectionHelpers.getField<Map<String, Int>>(audio, "ids").values.forEach { listener.onLoadComplete(pool, it, 0) }
        assertTrue(audio.prepare())
        assertTrue(audio.play("shoot"))
    }

    @Test
    fun stopBeforePrepareCreatesNoEngineAndUnknownCueIsRefused() {
        val m = BioSignalModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        val replies = mutableListOf<JSONObject>()
        val promise = object : Promise {
            override fun resolve(value: Any?) { replies += JSONObject(value as String) }
            override fun reject(code: String, message: String?) = fail(message)
            override fun reject(code: String, throwable: Throwable?) = fail(code)
            override fun reject(throwable: Throwable) = fail(throwable.message)
        }
        val scope = CoroutineScope(EmptyCoroutineContext)
        scope.runNativeCommand("""{"requestId":"s","method":"gun.audio.stop"}""", m, promise)
        assertTrue(replies[0].getBoolean("ok"))
        assertFalse(m.gunAudioDelegate.isInitialized())
        scope.runNativeCommand("""{"requestId":"p","method":"gun.audio.play","params":{"name":"laser"}}""", m, promise)
        assertFalse(replies[1].getBoolean("ok"))
        m.invalidate()
    }
}
