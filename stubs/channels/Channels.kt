/*
 * Stand-ins for the engine's channel handler types (host types, not rebuilt).
 */
package channels

import messaging.Reply
import results.MethodResult

interface ApiHandler {
  fun onMethodCall(call: Reply, result: MethodResult)
}

interface ApiCallback {
  fun handleMessage(message: Any?, reply: Reply)
}

interface ApiReply {
  fun dispatchMessage(message: Any?)
}
