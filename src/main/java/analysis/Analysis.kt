/*
 * The analyzer's frame buffer, and the action that fetches camera presence data into a completer.
 */
package analysis

import app.webview.FrameCallback
import camera.CameraFrame
import futures.FutureCompleter
import java.util.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import presence.PresenceFetcher

class AnalyzerHolder(val buffer: Buffer) {
  /** Frames newest first; the listener receives them. */
  class Buffer(var listener: FrameCallback?) {
    val lock = Any()
    val frames = ArrayDeque<CameraFrame>()

    fun removeOldest(): CameraFrame? = frames.pollLast()
  }
}

class FetchDataAction(
  private val fetcher: PresenceFetcher,
  private val completer: FutureCompleter,
  continuation: Any?,
) {
  suspend fun run() {
    try {
      completer.set(fetcher.fetchData())
    } catch (e: CancellationException) {
      completer.setCancelled()
      throw e
    } catch (e: Throwable) {
      completer.setException(e)
    }
  }
}
