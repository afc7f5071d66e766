// Stand-in for Expo's ReactActivityDelegateWrapper: it runs the wrapped delegate, and hands the
// activity's creation and new intents to the lifecycle listeners of the app's Expo packages.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * isNewArchitectureEnabled is ignored, and only creation and new intents reach the listeners;
 * Expo's wrapper also forwards resume, pause, destroy and back presses.
 */
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private val listeners by lazy {
    ExpoModulesPackageList.packageList.flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent?): Boolean =
    listeners.map { it.onNewIntent(intent) }.fold(delegate.onNewIntent(intent), Boolean::or)
}
