// Stand-in for the module library's coded exceptions: the code and message reach the script.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) :
  Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_CONTEXT_LOST", "The app context has been lost")
}
