/*
 * Stores snapshot strings in a process-wide slot. When the first non-null snapshot arrives, it
 * asks MainActivity to attach the Godot view as its child. Attachment is posted, is retried on
 * window attach, and runs only while the view is attached and has no child. Size changes and
 * layout requests post a relayout that forces the surface and every child to fill the bounds React
 * gave it.
 */
package com.zennono.nativeapp

import android.view.View
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import java.util.concurrent.atomic.AtomicReference

/** React Native parent view; MainActivity attaches the native Godot view as a child. */
class CompanionGodotSurface(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  companion object {
    /**
     * CompanionGodotPlugin takes and clears this value.
     */
    val latest = AtomicReference("")
    /**
     * Holds the context of the most recently created surface. The plugin reads it to emit events.
     */
    @Volatile var reactCtx: ThemedReactContext? = null
  }

  private var wantsEngine = false

  private val attachEngine = Runnable {
    // The guards keep a repost, or a post made before attachment, from attaching a second child.
    if (!isAttachedToWindow || !wantsEngine || childCount > 0) return@Runnable
    (reactContext.currentActivity as? MainActivity)?.attachCompanionGodot(id)
    measureChildrenInReactBounds()
  }

  private val relayout = Runnable { measureChildrenInReactBounds() }

  init {
    // The generated id is what attachEngine hands to MainActivity.
    id = View.generateViewId()
    reactCtx = reactContext
  }

  fun setSnapshot(packet: String?) {
    latest.set(packet ?: "-")
    // Only the first non-null packet requests the engine. Later packets only update latest.
    if (!wantsEngine && packet != null) {
      wantsEngine = true
      post(attachEngine)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (wantsEngine) post(attachEngine)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (childCount > 0 && (w != oldw || h != oldh)) {
      // Removing the pending task first keeps at most one relayout queued.
      removeCallbacks(relayout)
      post(relayout)
    }
  }

  override fun requestLayout() {
    super.requestLayout()
    if (isAttachedToWindow && childCount > 0) {
      removeCallbacks(relayout)
      post(relayout)
    }
  }

  private fun measureChildrenInReactBounds() {
    if (width <= 0 || height <= 0) return
    measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
    )
    // The view is laid out at its current position, which keeps React's placement while applying
    // the exact size.
    layout(left, top, right, bottom)
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      child.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
      )
      child.layout(0, 0, width, height)
    }
  }
}
