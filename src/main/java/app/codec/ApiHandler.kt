package app.codec

import messaging.Reply
import results.MethodResult

/** Answers one method call. */
interface ApiHandler {
  fun handle(call: Reply, result: MethodResult)
}
