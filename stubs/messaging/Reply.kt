/*
 * Stand-in for the engine's method call (a host type, not rebuilt): the method name, its arguments,
 * and the reply that goes back to the caller.
 */
package messaging

class Reply(val method: String?, val arguments: Any?, private val onReply: (Any?) -> Unit = {}) {
  fun reply(value: Any?) = onReply(value)
}
