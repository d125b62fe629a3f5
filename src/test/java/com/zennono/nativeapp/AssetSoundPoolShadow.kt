package com.zennono.nativeapp

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSoundPool

/**
 * The device's audio engine as far as the start needs it: a sample loaded from an asset reports its load
 * on the main looper, as Android does once it has decoded it (Robolectric reports only path and resource loads).
 */
@Implements(SoundPool::class)
class AssetSoundPoolShadow : ShadowSoundPool() {
  @RealObject private lateinit var pool: SoundPool
  private var loadListener: SoundPool.OnLoadCompleteListener? = null
  private var nextSampleId = 1

  @Implementation
  override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
    loadListener = listener
    super.setOnLoadCompleteListener(listener)
  }

  @Implementation
  fun load(descriptor: AssetFileDescriptor, priority: Int): Int {
    val sampleId = nextSampleId++
    Handler(Looper.getMainLooper()).post { loadListener?.onLoadComplete(pool, sampleId, 0) }
    return sampleId
  }
}
