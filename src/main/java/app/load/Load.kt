/*
 * Loading: a task that loads, a retry policy, and the fallback options a failed load may take.
 */
package app.load

import java.io.IOException

interface LoadTask {
  fun load()
}

interface RetryPolicy

class UnexpectedLoadException(cause: Throwable) : IOException(cause)

/** The fallback types that are available, such as 1 and 2. */
class FallbackOptions(private vararg val types: Int) {
  fun isAvailable(type: Int): Boolean = type in types
}
