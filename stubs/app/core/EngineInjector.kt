/*
 * Stand-in for the engine's process-wide singleton (a host, not rebuilt): it hands out the bundle
 * loader.
 */
package app.core

import app.loader.BundleLoader

class EngineInjector private constructor() {
  val loader: Any = BundleLoader()

  companion object {
    private val instance = EngineInjector()

    @JvmStatic fun instance(): EngineInjector = instance
  }
}
