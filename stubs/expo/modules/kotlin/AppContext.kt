// Stand-in for Expo's AppContext (no JavaScript engine runs on a JVM). It creates the app's modules
// and runs their OnCreate and OnDestroy, and it is the JavaScript side's part as well: the tests
// and the start use it as the app's JavaScript would, to call a function, read a constant, create
// a view and receive events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

class AppContext(context: Context, moduleClasses: List<Class<out Module>>) {
  var reactContext: Context? = context
    private set
  private var activity = WeakReference<Activity>(null)
  var currentActivity: Activity?
    get() = activity.get()
    internal set(value) { activity = WeakReference(value) }

  /** An event that JavaScript received: source is the module's name, or the view. */
  data class Event(val source: Any, val name: String, val body: Map<String, Any?>?)

  val events = CopyOnWriteArrayList<Event>()
  private val modules = moduleClasses
    .map { type -> type.getDeclaredConstructor().newInstance().also { it.appContext = this } }
    .associateBy { it.moduleDefinition.name }
  val moduleNames get() = modules.keys.toList()
  // Async functions not bound to a queue run here, one at a time, off the main thread.
  private val asyncQueue = Executors.newSingleThreadExecutor()

  init {
    modules.values.forEach { it.moduleDefinition.onCreate() }
  }

  fun <T : View> findView(viewId: Int): T? = currentActivity?.findViewById(viewId)

  /** Calls a module's function as JavaScript does, waiting for an async one's result. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val component = definition(module).functions[function] ?: error("$module has no function $function")
    val task = FutureTask { component.body(args.toList()) }
    when {
      // A sync function runs on the calling thread here, while Expo runs it on the JavaScript
      // thread.
      !component.async -> task.run()
      component.queue == Queues.DEFAULT -> asyncQueue.execute(task)
      Looper.myLooper() == Looper.getMainLooper() -> task.run()
      else -> Handler(Looper.getMainLooper()).post(task)
    }
    try {
      // The caller blocks until the body finishes, and any exception the body threw is rethrown to
      // it, while Expo hands an async function's result or error to JavaScript through a promise.
      return task.get()
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /**
   * A constant that was never defined throws NoSuchElementException here, while JavaScript would
   * read undefined.
   */
  fun constant(module: String, name: String): Any? = definition(module).constants.getValue(name)()

  /** Creates a module's view, as the renderer does when JavaScript renders it. */
  fun createView(module: String, context: Context): View =
    definition(module).view!!.viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)

  internal fun receive(source: Any, name: String, body: Map<String, Any?>?) {
    events += Event(source, name, body)
  }

  fun destroy() {
    modules.values.forEach { it.moduleDefinition.onDestroy() }
    reactContext = null
  }

  private fun definition(module: String) = modules.getValue(module).moduleDefinition
}
