/*
 * Stand-in for the engine's method result (a host type, not rebuilt).
 */
package results

interface MethodResult {
  fun success(result: Any?)

  fun notImplemented()
}
