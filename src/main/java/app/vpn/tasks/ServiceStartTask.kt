/*
 * Brings the tunnel up. It shows the foreground notification, replaces any open tunnel descriptor
 * with a newly established one, and launches a traffic watchdog on the service scope. The watchdog
 * is bound to a freshly incremented generation, so a later increment marks it as stale.
 */
package app.vpn.tasks

import android.net.ConnectivityManager
import com.hiddify.hiddify.bg.VPNService
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import recovery.RecoveryChecks

class ServiceStartTask(val service: VPNService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.notification.show()
        // Closing the old descriptor before establishing a new one keeps a restart from leaking
        // the previous tunnel.
        service.fileDescriptor?.close()
        service.fileDescriptor = service.Builder()
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        // The recovery hook goes back through the same start path, so a recovery also
        // re-establishes the tunnel and starts a new watchdog.
        val checks = RecoveryChecks(
            service.generation,
            Logger("A/Watchdog"),
            { service.fileDescriptor },
            { (service.getSystemService("connectivity") as ConnectivityManager).activeNetwork != null },
            { service.scope.launch(block = ServiceStarter(service)) }
        )
        service.scope.launch(block = TrafficWatchdog(checks, service.generation.incrementAndGet()))
    }
}
