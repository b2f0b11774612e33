/*
 * The types that ChannelDispatcher's payloads use: a pigeon callback holder and error, the webview
 * storage channel with its instance registry, and the timer that quiets an unanswered urgent warning.
 */
package app.webview

import app.warning.WarningEntry
import at.schnee.energiemanager_app.WarnDienst

class CallbackHolder(val callback: (Result<Unit>) -> Unit)

class FlutterError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

interface FrameCallback

class WebStorageChannel(val registrar: Registrar) {
  class Registrar(val instanceManager: WebStorageApi)
}

/** Keeps the objects that the script side created, each under the identifier it sent. */
class WebStorageApi {
  val instances = HashMap<Long, Any>()

  fun addInstance(id: Long, instance: Any) {
    require(instances.putIfAbsent(id, instance) == null) { "Identifier $id is already in use" }
  }
}

class ImageCallback(val channel: WebStorageChannel)

/** Stops the ringing and re-posts the entry's notification; the warning stays open. */
class WarnRunnable(kind: Int, private val service: WarnDienst, private val entry: WarningEntry) : Runnable {
  override fun run() {
    service.stopAlarm(true)
    service.notifyUser(entry, entry.json.optString("titel"))
  }
}
