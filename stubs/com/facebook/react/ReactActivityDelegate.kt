// Stand-in for React Native's ReactActivityDelegate: it renders the main component by starting it
// on the application's ReactHost with this activity.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

/**
 * The real delegate's onNewIntent returns true while React is running; this one always returns
 * false.
 */
open class ReactActivityDelegate(
  private val activity: ReactActivity,
  val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.startSurface(activity, mainComponentName)
  }

  /** Returns whether the intent was consumed; nothing here consumes one. */
  open fun onNewIntent(intent: Intent?): Boolean = false
}
