// Stand-in for Expo's SplashScreenManager: the splash screen is drawn by the renderer, which is
// absent here, so registering shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
