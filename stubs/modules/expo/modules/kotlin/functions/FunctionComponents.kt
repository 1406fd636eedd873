// Stand-in for the module library's function components: script values are turned into the
// declared argument types before the body runs.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.ReturnType

private fun convertArgs(name: String, types: Array<AnyType>, values: List<Any?>): Array<Any?> {
  // Argument counts must match exactly in this stub, while the module library lets a call leave
  // out trailing optional arguments.
  if (values.size != types.size) {
    throw CodedException("ERR_ARGUMENTS", "$name takes ${types.size} arguments, got ${values.size}")
  }
  return Array(types.size) { types[it].convert(values[it]) }
}

class SyncFunctionComponent(
  val name: String,
  private val argTypes: Array<AnyType>,
  private val returnType: ReturnType,
  private val body: (Array<Any?>) -> Any?,
) {
  fun call(values: List<Any?>): Any? = returnType.convert(body(convertArgs(name, argTypes, values)))
}

class AsyncFunctionComponent(
  val name: String,
  private val argTypes: Array<AnyType>,
  private val body: (Array<Any?>, Promise) -> Unit,
) {
  fun call(values: List<Any?>, promise: Promise) {
    val args = try {
      convertArgs(name, argTypes, values)
    } catch (error: CodedException) {
      promise.reject(error)
      return
    }
    body(args, promise)
  }
}
