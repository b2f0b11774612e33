/*
 * Stand-in for the engine's standard message codec (a host type, not rebuilt): calls pass through the
 * stand-in messenger as objects, so nothing is encoded.
 */
package app.codec

class DefaultMessageCodec private constructor() {
  companion object {
    @JvmField val instance = DefaultMessageCodec()
  }
}
