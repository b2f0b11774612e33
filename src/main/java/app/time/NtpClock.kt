/*
 * The offset between this device's clock and an SNTP server's, loaded once; [host] and [port] name
 * the server.
 */
package app.time

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

object NtpClock {
  @JvmField val loaderLock = Any()
  @JvmField val valueLock = Any()
  @JvmField var isInitialized = false
  @JvmField var offsetMs = 0L

  @JvmField var host = "time.android.com"
  @JvmField var port = 123

  // Seconds from 1900, where NTP time starts, to 1970.
  private const val EPOCH_OFFSET_S = 2208988800L

  /** One SNTP exchange: the server's clock minus this one, in milliseconds. */
  @JvmStatic
  @Throws(IOException::class)
  fun loadOffsetMs(): Long =
    DatagramSocket().use { socket ->
      socket.soTimeout = 5000
      val request = ByteArray(48)
      // Leap indicator 0, version 3, mode 3 (client).
      request[0] = 0x1B
      val t1 = System.currentTimeMillis()
      ByteBuffer.wrap(request).putLong(40, toNtp(t1))
      socket.send(DatagramPacket(request, 48, InetAddress.getByName(host), port))
      val response = DatagramPacket(ByteArray(48), 48)
      socket.receive(response)
      val t4 = System.currentTimeMillis()
      val data = ByteBuffer.wrap(response.data)
      if (response.length < 48 || (data.get(0).toInt() and 7) != 4) throw IOException("No SNTP server reply")
      val t2 = fromNtp(data.getLong(32))
      val t3 = fromNtp(data.getLong(40))
      ((t2 - t1) + (t3 - t4)) / 2
    }

  private fun toNtp(ms: Long): Long {
    val seconds = ms / 1000 + EPOCH_OFFSET_S
    return (seconds shl 32) or ((ms % 1000) * 0x100000000L / 1000)
  }

  private fun fromNtp(ntp: Long): Long =
    ((ntp ushr 32) - EPOCH_OFFSET_S) * 1000 + ((ntp and 0xFFFFFFFFL) * 1000 ushr 32)
}
