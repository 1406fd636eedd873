// Stand-in for the module library's Module and its definition builder, in both forms the modules
// use: the builder's members and the ModuleDefinition { } block.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.TypeConverterProvider
import expo.modules.kotlin.types.cppTypeOf
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val syncFunctions: Map<String, SyncFunctionComponent>,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val eventListeners: Map<EventName, BasicEventListener>,
)

class ModuleDefinitionBuilder(val module: Module) {
  private var name = module.javaClass.simpleName
  private val events = ArrayList<String>()
  val syncFunctions = LinkedHashMap<String, SyncFunctionComponent>()
  val asyncFunctions = LinkedHashMap<String, AsyncFunctionComponent>()
  val converters = TypeConverterProvider()
  val eventListeners = HashMap<EventName, BasicEventListener>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    eventListeners[EventName.MODULE_CREATE] = BasicEventListener(EventName.MODULE_CREATE, body)
  }

  /**
   * Only one-argument sync functions can be declared here, while the module library's builder also
   * takes other argument counts and has AsyncFunction.
   */
  inline fun <reified P0, reified R> Function(name: String, noinline body: (P0) -> R) {
    val argType = AnyType(LazyKType(cppTypeOf(P0::class), { typeOf<P0>() }), converters)
    syncFunctions[name] = SyncFunctionComponent(name, arrayOf(argType), ReturnType(R::class.java)) { args ->
      body(args[0] as P0)
    }
  }

  fun buildModule() = ModuleDefinitionData(name, events, syncFunctions, asyncFunctions, eventListeners)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).buildModule()
