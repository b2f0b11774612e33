/*
 * Serves as one shared implementation of several small callback interfaces, with the constructor's
 * kind choosing behaviour where branches differ: kind 22 rejects all track output, and kind 18
 * wraps serialization failures in RuntimeException. Two methods hold real logic. load() fills the
 * shared NtpClock offset once under two locks. createChannel() binds a pair of neighbouring UDP
 * ports as linked RTP and RTCP channels. The companion turns a LoadErrorInfo into either a
 * fallback choice, for a fixed set of HTTP status codes, or a capped linear backoff.
 */
package app.deferred

import app.bridge.ChannelBinding

import messaging.Reply

import app.codec.ApiHandler
import app.codec.DefaultMessageCodec

import app.collection.SmallMap
import app.collection.SmallSet

import app.core.EngineInjector

import app.datasource.CleartextBlockedException
import app.datasource.HttpStatusException
import app.datasource.SourceReadException
import app.datasource.UdpSourceException

import app.engine.ScriptRunner

import app.extractor.DiscardingTrackWriter
import app.extractor.SeekIndex
import app.extractor.TimestampSource
import app.extractor.TrackSink
import app.extractor.TrackWriter

import app.load.FallbackOptions
import app.load.LoadTask
import app.load.RetryPolicy
import app.load.UnexpectedLoadException

import app.loaderror.LoadErrorInfo

import app.media.SessionCallback

import app.menu.MenuCallback
import app.menu.MenuModel

import results.MethodResult

import app.parsing.MalformedDataException

import app.retry.FallbackChoice

import app.rtp.ChannelCallHandler
import app.rtp.RtpChannel
import app.rtp.RtpChannelFactory
import app.rtp.TransferChannelFactory
import app.rtp.UdpRtpChannel

import app.storage.RestrictedObjectInputStream

import app.time.NtpClock

import app.util.Closeables
import app.util.RtpRequests

import android.os.SystemClock
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectOutputStream

/**
 * Shared implementation of several small callbacks; [kind] selects the behaviour where it
 * differs.
 */
class DeferredComponentChannel(val kind: Int) :
  RtpChannelFactory,
  ApiHandler,
  SessionCallback,
  MenuCallback,
  LoadTask,
  RetryPolicy,
  TimestampSource,
  TrackSink {

  /**
   * Ignores the second argument and behaves exactly like the primary constructor.
   */
  constructor(kind: Int, unused: Any?) : this(kind)

  constructor() : this(6) {
    SmallMap(0)
    SmallSet()
  }

  /**
   * Registers a handler for "flutter/deferredcomponent" on the given messenger.
   *
   * @param binaryMessenger queues messages between dart code and the platform.
   */
  constructor(binaryMessenger: ScriptRunner) : this(9) {
    // The handler must exist before setHandler binds it to the channel name with the default
    // codec; messages arriving on that name go to it.
    val binaryMessageHandler = ChannelCallHandler(4, this)
    ChannelBinding(binaryMessenger, "flutter/deferredcomponent", DefaultMessageCodec.instance, 6).setHandler(
      binaryMessageHandler
    )
    EngineInjector.instance()
    HashMap<Any?, Any?>()
  }

  private fun noOp() {}

  private fun ignoreSeekIndex(seekIndex: SeekIndex) {}

  override fun onOpenSubMenu(menu: MenuModel?): Boolean = false

  /**
   * Kind 22 throws on every track request; every other kind hands back a new DiscardingTrackWriter
   * per call, regardless of id or type.
   */
  override fun track(id: Int, type: Int): TrackWriter =
    when (kind) {
      22 -> throw UnsupportedOperationException()
      else -> DiscardingTrackWriter()
    }

  override fun seekMap(seekIndex: SeekIndex) {
    when (kind) {
      22 -> throw UnsupportedOperationException()
      else -> return
    }
  }

  override fun reset() {}

  /**
   * No start time is ever available; callers always get NoSuchElementException.
   */
  override fun startTimeUs(): Long {
    throw NoSuchElementException()
  }

  // Determines the clock offset only once; later calls return early.
  override fun load() {
    // loaderLock makes concurrent callers queue, so a second thread waits here, then sees
    // isInitialized and returns without loading again; valueLock is held only for the check and
    // the write, never during loadOffsetMs.
    synchronized(NtpClock.loaderLock) {
      val valueLock = NtpClock.valueLock
      synchronized(valueLock) {
        if (NtpClock.isInitialized) {
          return
        }
      }
      val offset = NtpClock.loadOffsetMs()
      synchronized(valueLock) {
        SystemClock.elapsedRealtime()
        // Offset and flag are written together under valueLock, so anyone who reads isInitialized
        // as true under that lock also sees the offset.
        NtpClock.offsetMs = offset
        NtpClock.isInitialized = true
      }
    }
  }

  // Opens two neighbouring UDP ports; the even one carries RTP, the odd one RTCP.
  @Throws(UdpSourceException::class)
  override fun createChannel(trackId: Int): RtpChannel {
    val first = UdpRtpChannel()
    val second = UdpRtpChannel()
    var firstIsRtp = false
    try {
      // The first channel's port decides the roles: if it gets 5000, the second asks for 5001 and
      // the first is returned with the second as its RTCP; if it gets 5001, the second asks for
      // 5000 and becomes the returned RTP channel.
      first.source.open(RtpRequests.incomingRequest(0))
      val port = first.localPort()
      if (port % 2 == 0) {
        firstIsRtp = true
      }
      second.source.open(RtpRequests.incomingRequest(if (firstIsRtp) port + 1 else port - 1))
      if (firstIsRtp) {
        first.rtcpChannel = second
        return first
      }
      second.rtcpChannel = first
      return second
    } catch (e: IOException) {
      Closeables.closeQuietly(first)
      Closeables.closeQuietly(second)
      throw e
    }
  }

  override fun onCloseMenu(menu: MenuModel?, allMenusAreClosing: Boolean) {}

  override fun fallbackFactory(): RtpChannelFactory = TransferChannelFactory()

  override fun adjustTimestamp(timeUs: Long): Long = timeUs

  override fun endTimeUs(): Long {
    throw NoSuchElementException()
  }

  override fun release() {}

  /**
   * Reads one Base64 (default flags) object through RestrictedObjectInputStream; kind 18 returns the
   * list as read and wraps IOException and ClassNotFoundException, while other kinds keep only
   * String elements, so a list holding "a", 1 and "b" gives "a" and "b", and a non-list or null
   * value throws.
   */
  fun decode(listString: String): List<*>? =
    when (kind) {
      18 ->
        try {
          RestrictedObjectInputStream(ByteArrayInputStream(Base64.decode(listString, Base64.DEFAULT))).readObject() as List<*>?
        } catch (e: IOException) {
          throw RuntimeException(e)
        } catch (e: ClassNotFoundException) {
          throw RuntimeException(e)
        }
      else -> {
        val bytes = Base64.decode(listString, Base64.DEFAULT)
        val value = RestrictedObjectInputStream(ByteArrayInputStream(bytes)).readObject()
        (value as List<*>).filterIsInstance<String>()
      }
    }

  /**
   * Both branches answer success(null), so every call is acknowledged with null whatever its
   * method.
   */
  override fun handle(call: Reply, result: MethodResult) {
    when (kind) {
      8 -> result.success(null)
      else -> result.success(null)
    }
  }

  /**
   * Java-serializes the list, flushing so the object stream's buffered bytes reach the array
   * before Base64 encoding; kind 18 turns an IOException, such as a non-serializable element, into
   * RuntimeException, other kinds let it escape.
   */
  @Throws(IOException::class)
  fun encode(list: List<*>): String =
    when (kind) {
      18 ->
        try {
          val stream = ByteArrayOutputStream()
          val objectStream = ObjectOutputStream(stream)
          objectStream.writeObject(list)
          objectStream.flush()
          Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
          throw RuntimeException(e)
        }
      else -> {
        val stream = ByteArrayOutputStream()
        val objectStream = ObjectOutputStream(stream)
        objectStream.writeObject(list)
        objectStream.flush()
        Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
      }
    }

  override fun endTracks() {
    when (kind) {
      22 -> throw UnsupportedOperationException()
      else -> return
    }
  }

  override fun next(): Boolean = false

  /**
   * Data type 7 gets six attempts; every other type gets three.
   */
  fun minimumRetryCount(dataType: Int): Int {
    if (dataType == 7) {
      return 6
    }
    return 3
  }

  companion object {
    @JvmStatic
    fun retryPolicyFor(fallbackOptions: FallbackOptions, state: LoadErrorInfo): FallbackChoice? {
      val cause = state.exception
      if (cause is HttpStatusException) {
        val code = cause.responseCode
        if (
          code == 403 ||
            code == 404 ||
            code == 410 ||
            code == 416 ||
            code == 500 ||
            code == 503
        ) {
          if (fallbackOptions.isAvailable(1))
            return FallbackChoice(300000L, 1)
          if (fallbackOptions.isAvailable(2))
            return FallbackChoice(60000L, 2)
        }
      }
      return null
    }

    // Errors that a retry cannot fix get no delay value; otherwise the delay grows with the error count.
    @JvmStatic
    fun backoffDelay(state: LoadErrorInfo): Long {
      // The whole cause chain is walked, so a matching type nested at any depth returns the
      // constant; SourceReadException counts only with reason 2008, because && binds tighter than
      // ||.
      var e: Throwable? = state.exception
      while (e != null) {
        if (
          e is MalformedDataException ||
            e is FileNotFoundException ||
            e is CleartextBlockedException ||
            e is UnexpectedLoadException ||
            e is SourceReadException &&
              e.reason ==
              2008
        )
          return -9223372036854775807L
        e = e.cause
      }
      // The delay grows by 1000 per error after the first and stops at 5000: errorCount 1 gives 0,
      // 3 gives 2000, 7 gives 5000.
      return minOf((state.errorCount - 1) * 1000, 5000).toLong()
    }
  }
}
