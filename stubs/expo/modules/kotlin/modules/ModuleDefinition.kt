// Stand-in for Expo's module definition DSL: it records what a module gives JavaScript. Arguments
// come from JavaScript in the parameters' order and types.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class FunctionComponent(val async: Boolean, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ViewDefinitionBuilder<T : android.view.View>(val viewClass: KClass<T>) {
  fun Events(vararg names: String) {}
}

class ModuleDefinitionBuilder {
  var name = ""
    private set
  val constants = mutableMapOf<String, () -> Any?>()
  val functions = mutableMapOf<String, FunctionComponent>()
  var view: ViewDefinitionBuilder<*>? = null
    private set
  internal var onCreate = {}
  internal var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, getter: () -> Any?) {
    constants[name] = getter
  }

  /**
   * This records nothing, so event names are never checked when an event is received, while Expo's
   * builder registers the names with the module.
   */
  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) = add(name, false) { body() }

  /**
   * Arguments are cast without checks, so a value of the wrong type fails only where it is used,
   * and a missing one throws IndexOutOfBoundsException; Expo converts each argument and rejects a
   * wrong type or count with a coded error.
   */
  fun <R, P0> Function(name: String, body: (P0) -> R) = add(name, false) { body(it[0] as P0) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true) { body() }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = add(name, true) { body(it[0] as P0) }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
    add(name, true) { body(it[0] as P0, it[1] as P1) }

  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name, true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    add(name, true) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun <T : android.view.View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  private fun add(name: String, async: Boolean, body: (List<Any?>) -> Any?) =
    FunctionComponent(async, body).also { functions[name] = it }
}
