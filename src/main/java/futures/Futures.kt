/*
 * A completer that ends a future with a value, a failure or a cancellation, and the type that links
 * one to some work.
 */
package futures

import java.util.concurrent.CompletableFuture

class FutureCompleter {
  val future = CompletableFuture<Any?>()

  fun set(value: Any?) = future.complete(value)

  fun setException(error: Throwable) = future.completeExceptionally(error)

  fun setCancelled() = future.cancel(false)
}

interface FutureResolver {
  fun asFuture(completer: FutureCompleter): Any?
}
