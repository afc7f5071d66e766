/*
 * Drives the window layout view with folds that the test itself publishes. A decorator replaces
 * WindowInfoTracker, so every activity's layout info comes from published. That is either the
 * replaying shared flow fed by tryEmit, or a flow swapped in before the view exists. Each view is
 * attached at a fixed pixel size. The onGeometryChange events sent for that view instance are
 * compared with geometries in dp.
 */
package com.fentalor.windowlayout

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import com.dramerio.appcn.app
import com.dramerio.appcn.launch
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The view is laid out at 400x300 px on an xhdpi screen: 200x150 dp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class CindyWindowLayoutTest {
  /**
   * With replay set to 1, a collector that starts after an emit still gets the latest layout, and
   * tryEmit never has to suspend.
   */
  private val layouts = MutableSharedFlow<WindowLayoutInfo>(replay = 1)
  /**
   * This is read whenever windowLayoutInfo is called, so a replacement must be set before the view
   * is created.
   */
  private var published: Flow<WindowLayoutInfo> = layouts

  private class Fold(override val bounds: Rect, override val isSeparating: Boolean) : FoldingFeature {
    override val occlusionType = FoldingFeature.OcclusionType.NONE
    override val orientation = FoldingFeature.Orientation.VERTICAL
    override val state = FoldingFeature.State.HALF_OPENED
  }

  @Before
  fun publishFoldsFromTheTest() {
    // Installed before each test, so the view gets this tracker; reset() removes it again so no
    // later test inherits it.
    WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
      override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
        override fun windowLayoutInfo(activity: Activity) = published
      }
    })
  }

  @After
  fun reset() = WindowInfoTracker.reset()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Lazy, so MainActivity starts only after the decorator is in place.
   */
  private val activity by lazy { launch().get() }

  private fun attach(view: View) {
    // 400x300 px at xhdpi (a density of 2) is 200x150 dp, which is the size that geometry()
    // expects.
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(400, 300))
    idle()
  }

  /**
   * attach idles the main looper after the view is added, so layout runs and sends the first
   * geometry event.
   */
  private fun createView() = app.reactHost.appContext.createView("CindyWindowLayout", activity).also(::attach)

  /**
   * Filters by identity, so events from other views are not counted.
   */
  private fun events(view: View) =
    app.reactHost.appContext.events.filter { it.source === view && it.name == "onGeometryChange" }.map { it.body }

  /** A vertical fold 10 px wide, 200 px from the view's left edge. */
  private fun fold(view: View, separating: Boolean): WindowLayoutInfo {
    // The fold's bounds are in window coordinates, so the view's offset in the window is added to
    // place the fold relative to the view.
    val location = IntArray(2).also(view::getLocationInWindow)
    val bounds = Rect(location[0] + 200, location[1], location[0] + 210, location[1] + 300)
    return WindowLayoutInfo(listOf(Fold(bounds, separating)))
  }

  private fun geometry(vararg regions: Map<String, Any>) =
    mapOf("width" to 200f, "height" to 150f, "regions" to regions.toList(), "reservedRegionsSupported" to true)

  @Test
  fun reportsSizeAndFoldsWhenTheyChange() {
    assertEquals(true, app.reactHost.appContext.constant("CindyWindowLayout", "windowLayoutAvailable"))
    val view = createView()
    assertEquals(listOf(geometry()), events(view))

    // A separating fold 200 to 210 px from the view's left edge becomes a division region.
    layouts.tryEmit(fold(view, separating = true))
    idle()
    // Pixels are halved at density 2: x is 200 px → 100 dp, width is 10 px → 5 dp, and height is
    // 300 px → 150 dp.
    val folded = geometry(mapOf("kind" to "division", "x" to 100f, "y" to 0f, "width" to 5f, "height" to 150f))
    assertEquals(listOf(geometry(), folded), events(view))

    // A new layout with the same size and folds sends no event, so events are sent only on a
    // change.
    view.requestLayout()
    idle()
    assertEquals(2, events(view).size)

    (view.parent as ViewGroup).removeView(view)
    // Reattaching sends the unchanged geometry again. The replayed fold is still applied, so the
    // repeated event is folded rather than flat.
    attach(view)
    assertEquals(listOf(geometry(), folded, folded), events(view))
  }

  @Test
  fun foldsThatDoNotSeparateAreLeftOut() {
    val view = createView()
    // A fold that does not separate yields no region. The geometry stays flat, so no second event
    // is sent.
    layouts.tryEmit(fold(view, separating = false))
    idle()
    assertEquals(listOf(geometry()), events(view))
  }

  @Test
  fun aFailingFoldFlowFallsBackToNoFolds() {
    // The flow emits a separating fold and then fails.
    published = flow {
      emit(WindowLayoutInfo(listOf(Fold(Rect(200, 0, 210, 300), isSeparating = true))))
      throw IOException("no window extensions")
    }
    // Neither the fold nor the error reaches the events; the view reports the geometry without
    // regions.
    assertEquals(listOf(geometry()), events(createView()))
  }
}
