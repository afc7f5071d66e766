// Stand-in for React Native's DefaultNewArchitectureEntryPoint.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  var fabricEnabled = false
    private set

  fun load() {
    // This only turns Fabric on, while React Native's load also enables TurboModules and
    // bridgeless mode through its feature flags.
    fabricEnabled = true
  }
}
