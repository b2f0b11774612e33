/*
 * RTP data channels: a UDP channel that binds its own port, the factory of channels that carry RTP
 * over the control connection instead, and the handler that passes method calls on.
 */
package app.rtp

import app.codec.ApiHandler
import app.datasource.UdpSourceException
import channels.ApiHandler as ChannelHandler
import java.io.Closeable
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import messaging.Reply
import results.MethodResult

interface RtpChannel : Closeable

interface RtpChannelFactory {
  @Throws(IOException::class) fun createChannel(trackId: Int): RtpChannel

  /** The factory to try when this one's channels cannot be used; null when there is none. */
  fun fallbackFactory(): RtpChannelFactory?
}

class UdpRtpChannel : RtpChannel {
  val source = Source()
  var rtcpChannel: UdpRtpChannel? = null

  fun localPort(): Int = source.socket!!.localPort

  override fun close() {
    source.socket?.close()
  }

  class Source {
    var socket: DatagramSocket? = null

    @Throws(UdpSourceException::class)
    fun open(request: InetSocketAddress) {
      try {
        socket = DatagramSocket(request)
      } catch (e: IOException) {
        throw UdpSourceException(e)
      }
    }
  }
}

/** Channels whose packets come interleaved on the control connection, so they bind no UDP port. */
class TransferChannelFactory : RtpChannelFactory {
  override fun createChannel(trackId: Int): RtpChannel = object : RtpChannel {
    override fun close() {}
  }

  override fun fallbackFactory(): RtpChannelFactory? = null
}

/** Passes each method call to [handler]. */
class ChannelCallHandler(kind: Int, private val handler: ApiHandler) : ChannelHandler {
  override fun onMethodCall(call: Reply, result: MethodResult) = handler.handle(call, result)
}
