/*
 * Small helpers: the warn-mode switch that the script UI stores, quiet closing, and the address an
 * incoming RTP channel binds.
 */
package app.util

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress

object WarnModeState {
  /** Whether warn mode is on, as the script UI's shared preferences hold it; off by default. */
  @JvmStatic
  fun isActive(context: Context): Boolean =
    context
      .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      .getBoolean("flutter.warnmodus", false)
}

object Closeables {
  @JvmStatic
  fun closeQuietly(closeable: Closeable?) {
    try {
      closeable?.close()
    } catch (e: IOException) {}
  }
}

object RtpRequests {
  /** Any local address on [port]; 0 lets the system pick a free port. */
  @JvmStatic fun incomingRequest(port: Int) = InetSocketAddress(port)
}
