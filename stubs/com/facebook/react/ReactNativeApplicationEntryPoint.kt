// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to
// load, so loading turns on the new architecture.
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    // The context goes unused here, while React Native's entry point initializes SoLoader with it.
    DefaultNewArchitectureEntryPoint.load()
  }
}
