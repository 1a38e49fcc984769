/*
 * Stops the service. It first increments the shared generation so that work tied to the old value
 * can tell it is outdated, then removes the notification and stops the service itself.
 */
package app.vpn.tasks

import android.app.Service
import com.hiddify.hiddify.bg.VPNService
import kotlinx.coroutines.CoroutineScope

class MainThreadStop(val service: VPNService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.generation.incrementAndGet()
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }
}
