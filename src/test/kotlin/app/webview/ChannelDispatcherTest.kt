/*
 * Exercises ChannelDispatcher, built from a kind and a payload, in each of its roles. It reports
 * pigeon reply errors, matches a view against classes, keeps settled camera frames and clamps
 * timestamps to sample indices. It also registers webview storage instances and passes the outcome
 * of a job or a fetch to a FutureCompleter. Callback results collect in results, and reported()
 * demands exactly one of them, a FlutterError failure.
 */
package app.webview

import analysis.AnalyzerHolder
import android.view.View
import android.webkit.WebStorage
import android.widget.TextView
import camera.CameraFrame
import camerapipe.ExposureState
import camerapipe.FocusState
import camerapipe.FrameReader
import camerapipe.WhiteBalanceState
import futures.FutureCompleter
import imageinfo.CaptureMetadata
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import jobs.FutureRunner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import messaging.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import presence.PresenceFetcher
import timing.FrameTiming

@RunWith(RobolectricTestRunner::class)
class ChannelDispatcherTest {
  private val results = ArrayList<Result<Unit>>()
  private val holder = CallbackHolder { results.add(it) }

  /**
   * single() throws unless exactly one result is present, which is why the tests clear results
   * between checks.
   */
  private fun reported() = results.single().exceptionOrNull() as FlutterError

  @Test
  fun pigeonReplyErrorsReachTheCallback() {
    // A three-element reply is read as the code, message and details of an error.
    ChannelDispatcher(9, holder).dispatchMessage(listOf("code", "message", "details"))
    assertEquals(listOf("code", "message", "details"), reported().let { listOf(it.code, it.message, it.details) })
    results.clear()
    // A reply whose only element is null leaves the callback uncalled.
    ChannelDispatcher(9, holder).dispatchMessage(listOf(null))
    assertTrue(results.isEmpty())
    // A null or non-list reply becomes a channel-error naming the pigeon channel, which depends on
    // the kind: kind 9 is WebViewClient and kind 7 is X509Certificate.
    ChannelDispatcher(9, holder).dispatchMessage(null)
    assertEquals("channel-error", reported().code)
    assertTrue(reported().message!!.contains("'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'"))
    results.clear()
    ChannelDispatcher(7, holder).dispatchMessage("no list")
    assertTrue(reported().message!!.contains(".X509Certificate.pigeon_newInstance"))
  }

  @Test
  fun viewMatchesAnyClassOfThePayload() {
    val view = TextView(RuntimeEnvironment.getApplication())
    // A TextView is a View, so one matching class in the array is enough; String alone fails.
    assertTrue(ChannelDispatcher(0, arrayOf<Class<*>>(String::class.java, View::class.java)).matchesAnyClass(view))
    assertFalse(ChannelDispatcher(0, arrayOf<Class<*>>(String::class.java)).matchesAnyClass(View(view.context)))
  }

  /**
   * A frame with fixed 3A states that records whether it was closed.
   */
  private class Frame(private val states: CaptureMetadata.Result) : CameraFrame {
    var closed = false

    override fun imageInfo() = CaptureMetadata(states)

    override fun close() {
      closed = true
    }
  }

  /**
   * Settled means focus passively focused and both exposure and white balance converged.
   */
  private fun settled() = Frame(CaptureMetadata.Result(FocusState.PASSIVE_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED))

  @Test
  fun settledFramesAreKeptThreeAtMost() {
    val buffer = AnalyzerHolder.Buffer(object : FrameCallback {})
    val dispatcher = ChannelDispatcher(0, AnalyzerHolder(buffer))
    val frames = List(4) { settled() }
    for (frame in frames) dispatcher.onImageAvailable(object : FrameReader {
      override fun acquireLatestImage() = frame
    })
    // The buffer keeps the newest three frames, newest first, and the oldest is closed when it is
    // pushed out.
    assertEquals(frames.drop(1).reversed(), buffer.frames.toList())
    assertEquals(listOf(true, false, false, false), frames.map { it.closed })
  }

  @Test
  fun unsettledFramesAreClosedAndAcquireFailuresLogged() {
    val buffer = AnalyzerHolder.Buffer(object : FrameCallback {})
    val dispatcher = ChannelDispatcher(0, AnalyzerHolder(buffer))
    // Each frame has one state still moving, so each one is closed and none is kept.
    val unsettled =
      listOf(
        CaptureMetadata.Result(FocusState.SCANNING, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED),
        CaptureMetadata.Result(FocusState.LOCKED_FOCUSED, ExposureState.SEARCHING, WhiteBalanceState.CONVERGED),
        CaptureMetadata.Result(FocusState.LOCKED_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.SEARCHING),
      ).map(::Frame)
    for (frame in unsettled) dispatcher.onImageAvailable(object : FrameReader {
      override fun acquireLatestImage() = frame
    })
    assertTrue(unsettled.all { it.closed })
    assertTrue(buffer.frames.isEmpty())
    // An acquire that throws must not escape onImageAvailable.
    dispatcher.onImageAvailable(object : FrameReader {
      override fun acquireLatestImage(): CameraFrame = throw IllegalStateException("closed")
    })
  }

  @Test
  fun timestampsClampToSampleIndices() {
    // 250000 µs at 48000 Hz is 250000 × 48000 / 1000000 = 12000 samples. With only 10000 samples
    // this clamps to the last index, 9999, and a negative time clamps to 0.
    assertEquals(12000L, ChannelDispatcher(0, FrameTiming(48000, 20000)).clampTimestamp(250000))
    assertEquals(9999L, ChannelDispatcher(0, FrameTiming(48000, 10000)).clampTimestamp(250000))
    assertEquals(0L, ChannelDispatcher(0, FrameTiming(48000, 10000)).clampTimestamp(-1))
  }

  @Test
  fun messagesRegisterInstancesUnderTheirIdentifier() {
    val registry = WebStorageApi()
    val channel = WebStorageChannel(WebStorageChannel.Registrar(registry))
    val replies = ArrayList<Any?>()
    // Kind 7 registers a WebStorage under id 1, and kind 8 registers an ImageCallback bound to the
    // channel under id 2.
    ChannelDispatcher(7, channel).handleMessage(listOf(1L), Reply(null, null) { replies.add(it) })
    assertTrue(registry.instances[1L] is WebStorage)
    ChannelDispatcher(8, channel).handleMessage(listOf(2L), Reply(null, null) { replies.add(it) })
    assertSame(channel, (registry.instances[2L] as ImageCallback).channel)
    // Id 2 is already taken, so addInstance's require fails. The reply carries the exception's
    // simple name first and a "Cause: …, Stacktrace: …" text third, while successful replies are a
    // list holding null.
    ChannelDispatcher(8, channel).handleMessage(listOf(2L), Reply(null, null) { replies.add(it) })
    assertEquals(listOf(null), replies[0])
    assertEquals(listOf(null), replies[1])
    val failure = replies[2] as List<*>
    assertEquals("IllegalArgumentException", failure[0])
    assertTrue((failure[2] as String).startsWith("Cause: null, Stacktrace: "))
  }

  @Test
  fun jobEndsReachTheCompleter() {
    val done = Job()
    val completer = FutureCompleter()
    // asFuture returns a label, and the completer stays open until the job ends, completing with
    // Unit.
    assertEquals("Job.asListenableFuture", ChannelDispatcher(13, FutureRunner(done)).asFuture(completer))
    assertFalse(completer.future.isDone)
    done.complete()
    assertEquals(Unit, completer.future.get())

    val failed = CompletableDeferred<Unit>()
    val failure = FutureCompleter()
    ChannelDispatcher(13, FutureRunner(failed)).asFuture(failure)
    failed.completeExceptionally(IllegalStateException("kaputt"))
    // The job's exception reaches the future, and get wraps it in ExecutionException.
    assertEquals("kaputt", assertThrows(ExecutionException::class.java) { failure.future.get() }.cause!!.message)

    val cancelled = Job()
    val cancellation = FutureCompleter()
    ChannelDispatcher(13, FutureRunner(cancelled)).asFuture(cancellation)
    cancelled.cancel()
    assertThrows(CancellationException::class.java) { cancellation.future.get() }
  }

  @Test
  fun fetchedDataCompletesTheCompleter() {
    val completer = FutureCompleter()
    // Unconfined runs the fetch in the calling thread, so no other thread is needed.
    val fetcher = PresenceFetcher(CoroutineScope(Dispatchers.Unconfined)) { "Kamera da" }
    assertEquals("FetchData for PipeCameraPresence0", ChannelDispatcher(0, fetcher).asFuture(completer))
    assertEquals("Kamera da", completer.future.get())
    val failing = FutureCompleter()
    // error throws IllegalStateException, which ends the future exceptionally.
    ChannelDispatcher(0, PresenceFetcher(CoroutineScope(Dispatchers.Unconfined)) { error("keine") }).asFuture(failing)
    assertThrows(ExecutionException::class.java) { failing.future.get() }
  }
}
