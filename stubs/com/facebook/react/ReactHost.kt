// Stand-in for React Native's ReactHost (no JavaScript engine runs on a JVM): it hosts the Expo
// modules of its packages in one AppContext and renders a surface by its component name.
package com.facebook.react

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext

class ReactHost(context: Context, packages: List<ReactPackage>) {
  val appContext = AppContext(context, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modulesList })

  /** The component rendered last, by the name JavaScript registered it under. */
  var surfaceName: String? = null
    private set

  fun startSurface(activity: Activity, moduleName: String?) {
    appContext.currentActivity = activity
    surfaceName = moduleName
  }

  fun destroy() = appContext.destroy()
}
