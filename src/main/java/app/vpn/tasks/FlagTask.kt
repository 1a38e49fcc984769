/*
 * Persists the keep-alive flag and returns the synchronous commit result, which is true only when
 * the write reached storage.
 */
package app.vpn.tasks

import kotlinx.coroutines.CoroutineScope
import settings.ServiceSettings

class FlagTask(val enabled: Boolean) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope) =
        ServiceSettings.preferences().edit().putBoolean("keep_alive", enabled).commit()
}
