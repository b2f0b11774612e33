/*
 * Stand-in for the engine's process-wide singleton (a host, not rebuilt): it hands out the bundle
 * loader.
 */
package app.core

import app.loader.BundleLoader

class FrameBuffer private constructor() {
  val loader: Any = BundleLoader()

  companion object {
    private val instance = FrameBuffer()

    @JvmStatic fun instance(): FrameBuffer = instance
  }
}
