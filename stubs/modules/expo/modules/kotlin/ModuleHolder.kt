// Stand-in for the module library's loader: what the script runtime does with a native module.
// It hands the module its app context, reads its definition, calls the create listener, calls
// functions by name with script values, and calls the destroy listener.
package expo.modules.kotlin

import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ModuleHolder(val module: Module, appContext: AppContext) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
    definition.eventListeners[EventName.MODULE_CREATE]?.call()
  }

  fun callSync(name: String, args: List<Any?>): Any? {
    val function = definition.syncFunctions[name] ?: throw unknown(name)
    return function.call(args)
  }

  fun callAsync(name: String, args: List<Any?>): Promise {
    val function = definition.asyncFunctions[name] ?: throw unknown(name)
    return Promise().also { function.call(args, it) }
  }

  fun destroy() {
    definition.eventListeners[EventName.MODULE_DESTROY]?.call()
  }

  private fun unknown(name: String) =
    CodedException("ERR_FUNCTION", "${definition.name} has no function $name", null)
}
