// Stand-in for the module library's lifecycle events and their listeners.
package expo.modules.kotlin.events

enum class EventName { MODULE_CREATE, MODULE_DESTROY }

class BasicEventListener(val eventName: EventName, private val body: () -> Unit) {
  fun call() = body()
}
