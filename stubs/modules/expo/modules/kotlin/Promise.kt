// Stand-in for the module library's Promise: an async function settles it once, and the host
// reads the outcome from its future.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

class Promise {
  val future = CompletableFuture<Any?>()

  fun resolve(value: Any?) {
    future.complete(value)
  }

  fun reject(error: CodedException) {
    future.completeExceptionally(error)
  }
}
