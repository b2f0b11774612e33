/*
 * Pins down DeferredComponentChannel's behaviour per kind number under Robolectric. It covers
 * deferred-component calls answered with null, tracks and timestamps that are discarded or
 * refused, and a clock offset loaded once from a local SNTP responder. It also covers RTP ports
 * paired even and odd, lists round-tripped through encode and decode, and the fallback and backoff
 * chosen for load errors. The same class shows different behaviour per kind: kind 6 accepts
 * quietly where 22 refuses, and 18 wraps failures where 6 lets them escape.
 */
package app.deferred

import app.datasource.HttpStatusException
import app.datasource.SourceReadException
import app.engine.ScriptRunner
import app.extractor.DiscardingTrackWriter
import app.extractor.SeekIndex
import app.load.FallbackOptions
import app.loaderror.LoadErrorInfo
import app.parsing.MalformedDataException
import app.rtp.TransferChannelFactory
import app.rtp.UdpRtpChannel
import app.time.NtpClock
import java.io.IOException
import java.io.InvalidClassException
import java.io.NotSerializableException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Date
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeferredComponentChannelTest {
  /**
   * Any SeekIndex serves, since the tests only check whether seekMap throws.
   */
  private val seekIndex = object : SeekIndex {}

  @Test
  fun deferredComponentCallsAreAnsweredWithNull() {
    val messenger = ScriptRunner()
    // The call on the messenger only answers once the channel has been built on it.
    DeferredComponentChannel(messenger)
    assertNull(messenger.invokeMethod("flutter/deferredcomponent", "installDeferredComponent", mapOf("loadingUnitId" to 2)))
  }

  @Test
  fun tracksAreDiscardedAndNothingElseHappens() {
    val channel = DeferredComponentChannel(6)
    val first = channel.track(1, 2)
    assertTrue(first is DiscardingTrackWriter)
    // Each call gives a fresh discarding writer, not a shared one.
    assertNotSame(first, channel.track(1, 2))
    channel.seekMap(seekIndex)
    channel.endTracks()
    // With no chunks, next reports none and both time bounds throw, while adjustTimestamp hands
    // 1234 back unchanged.
    assertFalse(channel.next())
    assertThrows(NoSuchElementException::class.java) { channel.startTimeUs() }
    assertThrows(NoSuchElementException::class.java) { channel.endTimeUs() }
    assertEquals(1234L, channel.adjustTimestamp(1234L))
    assertFalse(channel.onOpenSubMenu(null))
    channel.onCloseMenu(null, true)
    channel.reset()
    channel.release()
    val refusing = DeferredComponentChannel(22)
    assertThrows(UnsupportedOperationException::class.java) { refusing.track(1, 2) }
    assertThrows(UnsupportedOperationException::class.java) { refusing.seekMap(seekIndex) }
    assertThrows(UnsupportedOperationException::class.java) { refusing.endTracks() }
  }

  @Test
  fun clockOffsetIsLoadedOnceFromTheServer() {
    // Port 0 on loopback lets the system pick a free port for the responder.
    val server = DatagramSocket(0, InetAddress.getLoopbackAddress())
    // Only the responder thread increments this; joining the thread makes the count visible to the
    // assertions.
    var requests = 0
    // A one-shot SNTP responder whose clock runs ten seconds ahead.
    val responder = thread {
      val packet = DatagramPacket(ByteArray(48), 48)
      server.receive(packet)
      requests++
      val now = System.currentTimeMillis() + 10_000
      // NTP form: seconds since 1900 in the high 32 bits and the milliseconds scaled into the low
      // 32 bits, so 500 ms gives 0x80000000.
      val ntp = ((now / 1000 + 2208988800L) shl 32) or ((now % 1000) * 0x100000000L / 1000)
      // 0x1C sets mode 4 (server), which loadOffsetMs requires. Receive and transmit times are
      // equal, so the offset comes to about ten seconds less half the round trip.
      val reply = ByteBuffer.allocate(48).put(0, 0x1C).putLong(32, ntp).putLong(40, ntp).array()
      server.send(DatagramPacket(reply, 48, packet.socketAddress))
    }
    // NtpClock is a shared singleton, so it is reset and pointed at the responder before the first
    // load.
    NtpClock.isInitialized = false
    NtpClock.host = "127.0.0.1"
    NtpClock.port = server.localPort
    try {
      DeferredComponentChannel(6).load()
      responder.join(5000)
      // The responder answers only once, so a count of 1 after two loads shows that the second
      // load sent no request.
      DeferredComponentChannel(6).load()
    } finally {
      server.close()
    }
    assertEquals(1, requests)
    assertTrue(NtpClock.isInitialized)
    // The one-second margin absorbs the round trip and the millisecond rounding of the NTP
    // fractions.
    assertTrue(NtpClock.offsetMs in 9_000L..11_000L)
  }

  @Test
  fun rtpChannelsComeInEvenOddPairs() {
    val channel = DeferredComponentChannel(6).createChannel(0) as UdpRtpChannel
    try {
      // The RTP port is even and its RTCP partner takes the next port, such as 50000 and 50001.
      assertEquals(0, channel.localPort() % 2)
      assertEquals(channel.localPort() + 1, channel.rtcpChannel!!.localPort())
    } finally {
      channel.close()
      // UdpRtpChannel.close closes only its own socket, so the RTCP partner is closed on its own.
      channel.rtcpChannel!!.close()
    }
    assertTrue(DeferredComponentChannel(6).fallbackFactory() is TransferChannelFactory)
  }

  @Test
  fun listsRoundTripThroughBase64() {
    val strict = DeferredComponentChannel(18)
    val list = listOf("a", 1, "b")
    assertEquals(list, strict.decode(strict.encode(list)))
    // Kind 18 keeps every element, while kind 6 reads back only the strings, dropping the 1.
    assertEquals(listOf("a", "b"), DeferredComponentChannel(6).decode(DeferredComponentChannel(6).encode(list)))
    // Kind 18 wraps failures; other kinds let them escape.
    assertTrue(assertThrows(RuntimeException::class.java) { strict.encode(listOf(Any())) }.cause is NotSerializableException)
    assertThrows(NotSerializableException::class.java) { DeferredComponentChannel(6).encode(listOf(Any())) }
    // Date serializes fine but is off the decoder's allow-list, so decoding it is refused with
    // InvalidClassException.
    val refused = strict.encode(listOf(Date(0)))
    assertTrue(assertThrows(RuntimeException::class.java) { strict.decode(refused) }.cause is InvalidClassException)
    assertThrows(InvalidClassException::class.java) { DeferredComponentChannel(6).decode(refused) }
  }

  @Test
  fun retryCountsFallbacksAndBackoff() {
    assertEquals(6, DeferredComponentChannel(6).minimumRetryCount(7))
    assertEquals(3, DeferredComponentChannel(6).minimumRetryCount(1))

    // Builds one HTTP error at count 1 with the given fallback types available, and returns the
    // chosen duration and type, or null.
    fun fallback(code: Int, vararg types: Int) =
      DeferredComponentChannel.retryPolicyFor(FallbackOptions(*types), LoadErrorInfo(HttpStatusException(code), 1))
        ?.let { it.durationMs to it.type }
    // 404 picks type 1 for five minutes, and 503 picks type 2 for one minute. 410 with nothing
    // available and 401 even with both available give no fallback.
    assertEquals(300000L to 1, fallback(404, 1, 2))
    assertEquals(60000L to 2, fallback(503, 2))
    assertNull(fallback(410))
    assertNull(fallback(401, 1, 2))

    fun delay(error: IOException, count: Int = 1) = DeferredComponentChannel.backoffDelay(LoadErrorInfo(error, count))
    // A malformed-data cause and reason 2008 give the same large negative value. Reason 2001 at
    // count 3 gives 2000 ms, and a plain IOException gives 0 at count 1 and 5000 at count 7.
    assertEquals(-9223372036854775807L, delay(IOException(MalformedDataException("bad"))))
    assertEquals(-9223372036854775807L, delay(SourceReadException(2008)))
    assertEquals(2000L, delay(SourceReadException(2001), 3))
    assertEquals(0L, delay(IOException()))
    assertEquals(5000L, delay(IOException(), 7))
  }
}
