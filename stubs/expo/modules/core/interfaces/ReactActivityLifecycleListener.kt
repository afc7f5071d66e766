// Stand-in for Expo's ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {}

  /** Returns whether the intent was consumed. */
  fun onNewIntent(intent: Intent?): Boolean = false
}
