/*
 * One warning as WarnDienst shows it: the tag (the sender's address), where it comes from, its JSON
 * and the intent that its notification opens.
 */
package app.warning

import android.app.PendingIntent
import org.json.JSONObject

class WarningEntry(
  val tag: String,
  val origin: String,
  val json: JSONObject,
  val contentIntent: PendingIntent,
  kind: Int,
)
