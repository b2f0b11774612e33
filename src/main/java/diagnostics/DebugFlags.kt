/*
 * Tells whether debug logging is on for the log tag CXCP.
 */
package diagnostics

import android.util.Log

object DebugFlags {
  @JvmStatic fun isLoggable(): Boolean = Log.isLoggable("CXCP", Log.DEBUG)
}
