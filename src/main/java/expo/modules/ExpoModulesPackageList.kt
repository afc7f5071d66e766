/*
 * Lists what Expo registers at startup. The package instances are built once, when the object
 * first loads. Modules are listed as classes rather than instances, so the Expo runtime creates
 * each one itself.
 */
package expo.modules

import com.dramerio.incomingshare.DramerioIncomingShareModule
import com.dramerio.incomingshare.DramerioIncomingSharePackage
import com.fentalor.windowlayout.CindyWindowLayoutModule
import com.lanvetix.speakeronnx.CindySpeakerOnnxModule
import expo.modules.cindyselectionmenu.CindySelectionMenuModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.trivatepdfrenderer.DramerioPdfRendererModule

/**
 * The app's Expo packages and modules, as autolinking would generate the lists.
 */
object ExpoModulesPackageList {
  val packageList: List<Package> = listOf(DramerioIncomingSharePackage())

  /**
   * MainActivityTest expects the registered module names in this same order. The first class
   * registers under the name CindyIncomingShare, not under its class name.
   */
  val modulesList: List<Class<out Module>> = listOf(
    DramerioIncomingShareModule::class.java,
    CindyWindowLayoutModule::class.java,
    CindySpeakerOnnxModule::class.java,
    CindySelectionMenuModule::class.java,
    DramerioPdfRendererModule::class.java,
  )
}
