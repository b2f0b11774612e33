/*
 * Stand-in for the script engine (a host, not rebuilt): its executor holds the messenger and records
 * the entrypoint it was asked to run; destroy() drops every channel handler.
 */
package app.runtime

import android.content.Context
import app.engine.Entrypoint
import app.engine.ScriptRunner
import io.flutter.plugin.platform.PlatformHandle

class ScriptEngine(
  context: Context,
  dartArgs: Array<String>?,
  handle: PlatformHandle,
  automaticallyRegisterPlugins: Boolean,
  waitForRestorationData: Boolean,
) {
  val executor = Executor(ScriptRunner())

  fun destroy() {
    executor.messenger.handlers.clear()
  }

  class Executor(val messenger: ScriptRunner) {
    var entrypoint: Entrypoint? = null

    fun runEntrypoint(entrypoint: Entrypoint, args: List<String>?) {
      this.entrypoint = entrypoint
    }
  }
}
