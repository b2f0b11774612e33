package presence

import kotlinx.coroutines.CoroutineScope

/** Fetches the camera presence data on [scope]; the camera side hands in [source]. */
class PresenceFetcher(val scope: CoroutineScope, private val source: suspend () -> Any?) {
  suspend fun fetchData(): Any? = source()
}
