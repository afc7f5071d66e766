// Stand-in for Expo's ApplicationLifecycleDispatcher. It hands the application's lifecycle to the
// application listeners of the app's Expo packages; no package of this app has one.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  /**
   * Both methods do nothing, while Expo's dispatcher forwards each call to the application
   * lifecycle listeners of every package.
   */
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
