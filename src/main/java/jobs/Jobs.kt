/*
 * Work on coroutines: a job whose end can be handed on, and the launch of a fetch on a scope.
 */
package jobs

import analysis.FetchDataAction
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import scopes.WorkScope

class FutureRunner(private val job: Job) {
  fun addCompletionHandler(handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
}

object Launcher {
  @JvmStatic
  fun launch(scope: WorkScope, context: CoroutineContext?, block: FetchDataAction, mask: Int): Job =
    scope.launch(context ?: EmptyCoroutineContext) { block.run() }
}
