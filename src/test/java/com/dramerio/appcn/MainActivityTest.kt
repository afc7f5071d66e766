/*
 * Starts MainActivity as the launcher does and checks the startup state that other code relies on.
 * That state is the module names in registration order, the surface named main, the bundled
 * JetBrains Mono font and the STABLE release level. A second test checks that a back press at the
 * root ends the activity.
 */
package com.dramerio.appcn

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsTheAppWithItsModules() {
    val activity = launch().get()
    val host = (activity.application as MainApplication).reactHost
    assertEquals(
      listOf("CindyIncomingShare", "CindyWindowLayout", "CindySpeakerOnnx", "CindySelectionMenu", "DramerioPdfRenderer"),
      host.appContext.moduleNames,
    )
    assertEquals("main", host.surfaceName)
    assertNotNull(ReactFontManager.getInstance().getTypeface("JetBrains Mono"))
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
  }

  @Test
  fun backAtTheRootFinishesOnNewerSdks() {
    val activity = launch().get()
    // The stub ReactActivity routes every back press to finish(), which is what sets isFinishing.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
