/*
 * Measures a native view and the separating folds of its window, converts both to dp relative to
 * the view, and sends them to JavaScript. Two sources trigger publishing: global layout passes,
 * and a coroutine that collects window layout info while the view is attached. The fold list and
 * the last sent payload are shared state. Attaching resets the cache, and detaching cancels
 * collection and clears both.
 */
package com.fentalor.windowlayout

import android.content.Context
import android.util.Log
import android.view.ViewTreeObserver
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Reports the view size and the separating fold regions inside it, in dp.
 */
class CindyWindowLayoutView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  private val onGeometryChange by MapEventDispatcher()
  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { publishGeometry() }
  private var scope: CoroutineScope? = null
  /**
   * Holds the last payload sent; null forces the next publish to dispatch.
   */
  private var lastGeometry: Map<String, Any>? = null
  private var folds: List<FoldingFeature> = emptyList()

  init {
    // Geometry-only native surface: no accessibility, focus, touch interception, or keyboard handling.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    isClickable = false
    isFocusable = false
    isEnabled = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Reset so the current geometry is delivered again after reattaching.
    lastGeometry = null
    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    // Without an activity, only layout passes publish, and they carry no folds.
    val activity = appContext.currentActivity ?: return
    // Main.immediate runs collection on the UI thread, so folds and view state are touched from
    // one thread.
    val newScope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    newScope.launch {
      WindowInfoTracker.getOrCreate(context)
        .windowLayoutInfo(activity)
        .catch { error ->
          // Fall back to no folds when fold observation fails.
          Log.w("CindyWindowLayout", "Fold observation unavailable", error)
          folds = emptyList()
          publishGeometry()
        }
        .collect { info ->
          folds = info.displayFeatures.filterIsInstance<FoldingFeature>().filter { it.isSeparating }
          publishGeometry()
        }
    }
    scope = newScope
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    scope?.cancel()
    scope = null
    folds = emptyList()
    lastGeometry = null
    super.onDetachedFromWindow()
  }

  private fun publishGeometry() {
    // Skips views that are unattached or not yet measured, so zero sizes are never sent; a later
    // layout pass publishes once the size is known.
    if (!isAttachedToWindow || width <= 0 || height <= 0) return
    val density = resources.displayMetrics.density
    val location = IntArray(2)
    getLocationInWindow(location)
    val regions = folds.map { fold ->
      val bounds = fold.bounds
      mapOf(
        "kind" to "division",
        "x" to (bounds.left - location[0]) / density,
        "y" to (bounds.top - location[1]) / density,
        "width" to bounds.width() / density,
        "height" to bounds.height() / density,
      )
    }
    val payload: Map<String, Any> = mapOf(
      "width" to width / density,
      "height" to height / density,
      "regions" to regions,
      "reservedRegionsSupported" to true,
    )
    // Map equality compares contents, so identical geometry from repeated layout passes is not
    // sent again.
    if (payload != lastGeometry) {
      lastGeometry = payload
      onGeometryChange(payload)
    }
  }
}
