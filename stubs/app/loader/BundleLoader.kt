/*
 * Stand-in for the engine's bundle loader (a host, not rebuilt): startInit must come before
 * finishInit, and info is there once finishInit has run.
 */
package app.loader

import android.content.Context
import java.io.File

class BundleLoader {
  private var started = false
  private var loaded: Info? = null

  val info: Info
    get() = loaded ?: throw IllegalStateException("finishInit has not run")

  fun startInit(context: Context) {
    started = true
  }

  fun finishInit(context: Context, args: Array<String>?) {
    check(started) { "startInit must run before finishInit" }
    loaded = Info(File(context.dataDir, "flutter_assets").path)
  }

  class Info(val bundlePath: String)
}
