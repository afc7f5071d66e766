// Stand-in for Expo's ExpoModulesPackage: the React package that brings the app's Expo modules.
package expo.modules

import com.facebook.react.ReactPackage

class ExpoModulesPackage : ReactPackage {
  val modulesList get() = ExpoModulesPackageList.modulesList
}
