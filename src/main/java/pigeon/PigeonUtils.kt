/*
 * Hands a pigeon callback its failure.
 */
package pigeon

import app.webview.FlutterError

object PigeonUtils {
  /**
   * Hands the callback a failed Result that carries the FlutterError.
   */
  @JvmStatic
  fun reportFailure(error: FlutterError, className: String, callback: (Result<Unit>) -> Unit) =
    callback(Result.failure(error))

  /**
   * Builds a FlutterError from code, message and details, then reports it the same way.
   */
  @JvmStatic
  fun reportChannelError(
    code: String,
    message: String,
    details: String,
    className: String,
    callback: (Result<Unit>) -> Unit,
  ) = reportFailure(FlutterError(code, message, details), className, callback)
}
