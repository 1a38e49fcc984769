/*
 * Switches to the IO dispatcher and returns whatever a FlagTask built from the given flag
 * produces.
 */
package app.vpn.tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FlagLauncher(val enabled: Boolean) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        withContext(Dispatchers.IO, FlagTask(enabled))
}
