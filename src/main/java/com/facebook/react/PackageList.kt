/*
 * Gives React a new list on every read of packages, and the list holds only the Expo modules
 * package.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/**
 * The app's React packages, as autolinking would generate the list.
 */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage())
}
