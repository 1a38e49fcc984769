/*
 * Runs a ServiceStartTask for the given VPN service on the main dispatcher and suspends until it
 * completes.
 */
package app.vpn.tasks

import com.hiddify.hiddify.bg.VPNService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServiceStarter(val service: VPNService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main, ServiceStartTask(service))
    }
}
