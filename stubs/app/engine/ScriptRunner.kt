/*
 * Stand-in for the script engine's binary messenger and its entrypoint (a host, not rebuilt): it holds
 * one handler per channel name, and the Dart side sends a method call on a channel name through it.
 */
package app.engine

import channels.ApiHandler
import messaging.Reply
import results.MethodResult

class ScriptRunner {
  val handlers = HashMap<String, ApiHandler>()

  /**
   * Sends [method] with [arguments] on [channel] as the Dart side would and returns the handler's
   * success value; a call the handler does not implement throws NotImplementedError.
   */
  fun invokeMethod(channel: String, method: String, arguments: Any?): Any? {
    val handler = handlers[channel] ?: throw IllegalStateException("No handler on $channel")
    var answer: Any? = null
    var implemented = true
    handler.onMethodCall(
      Reply(method, arguments),
      object : MethodResult {
        override fun success(result: Any?) {
          answer = result
        }

        override fun notImplemented() {
          implemented = false
        }
      },
    )
    if (!implemented) throw NotImplementedError(method)
    return answer
  }
}

class Entrypoint(val bundlePath: String, val name: String)
