/*
 * Stand-in for the engine's method channel (a host type, not rebuilt): setHandler binds the handler
 * to the channel name on the messenger.
 */
package app.bridge

import app.codec.DefaultMessageCodec
import app.engine.ScriptRunner
import channels.ApiHandler

class ChannelBinding(
  private val messenger: ScriptRunner,
  private val name: String,
  codec: DefaultMessageCodec,
  kind: Int,
) {
  constructor(messenger: ScriptRunner, name: String, kind: Int) :
    this(messenger, name, DefaultMessageCodec.instance, kind)

  fun setHandler(handler: ApiHandler) {
    messenger.handlers[name] = handler
  }
}
