// Stand-in for Expo's MapEventDispatcher: the property's name is the event's name, and calling it
// sends the map to JavaScript as the view's event.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any>) -> Unit =
    { body -> view.appContext.receive(view, property.name, body) }
}
