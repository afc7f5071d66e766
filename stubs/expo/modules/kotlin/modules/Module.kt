// Stand-in for Expo's Module: a native module whose definition the AppContext hosts.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal val moduleDefinition by lazy { definition() }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.receive(moduleDefinition.name, name, body)
  }
}
