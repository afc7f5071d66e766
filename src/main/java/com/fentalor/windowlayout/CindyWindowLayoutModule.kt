/*
 * Registers an Expo module exposing a constant availability flag and a native view that accepts
 * CSS props and emits onGeometryChange events.
 */
package com.fentalor.windowlayout

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class CindyWindowLayoutModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CindyWindowLayout")

    Constant("windowLayoutAvailable") {
      true
    }

    View(CindyWindowLayoutView::class) {
      UseCSSProps()
      Events("onGeometryChange")
    }
  }
}
