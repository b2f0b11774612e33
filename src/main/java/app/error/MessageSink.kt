package app.error

import futures.FutureCompleter
import kotlin.coroutines.cancellation.CancellationException

/** Passes the end of a job to [completer]: done, cancelled or failed. */
class MessageSink(kind: Int, private val completer: FutureCompleter) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    when (cause) {
      null -> completer.set(Unit)
      is CancellationException -> completer.setCancelled()
      else -> completer.setException(cause)
    }
  }
}
