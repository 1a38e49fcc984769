/*
 * A suspend callable that runs ConditionalMainTask on the main dispatcher, but only when the
 * keep-alive setting is on; otherwise it does nothing.
 */
package app.vpn.tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.ServiceSettings

class ConditionalLauncher : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (ServiceSettings.keepAlive()) {
            withContext(Dispatchers.Main, ConditionalMainTask())
        }
    }
}
