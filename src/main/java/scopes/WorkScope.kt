/*
 * A plain alias: WorkScope is CoroutineScope, which Launcher launches fetches on.
 */
package scopes

import kotlinx.coroutines.CoroutineScope

typealias WorkScope = CoroutineScope
