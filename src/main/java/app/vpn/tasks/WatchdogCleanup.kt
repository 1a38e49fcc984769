/*
 * Tears down a VPNService run in a fixed order. It closes the tunnel descriptor and announces a
 * stop on the shared status bus. It cancels the watchdog alarm unless keep-alive is on, runs
 * MainThreadStop on the main dispatcher, and finally releases stopSignal.
 */
package app.vpn.tasks

import android.app.AlarmManager
import android.content.Context
import android.util.Log
import com.hiddify.hiddify.bg.VPNService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.ServiceSettings
import util.AppContext

class WatchdogCleanup(val service: VPNService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing the field after closing means a second cleanup finds null and skips the close.
        service.fileDescriptor?.let {
            it.close()
            service.fileDescriptor = null
        }

        ServiceStatusBus.shared.emit(StopEvent())
        // With keep-alive on, the watchdog alarm stays scheduled.
        if (!ServiceSettings.keepAlive()) {
            val context: Context = AppContext.get()
            val manager = context.getSystemService("alarm") as? AlarmManager
            if (manager != null) {
                try {
                    manager.cancel(WatchdogAlarm.pendingIntent(context))
                } catch (e: Exception) {
                    Log.w(
                        "A/Watchdog",
                        "\u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a \u043d\u0435 \u0441\u043d\u044f\u0442: " + e.message
                    )
                }
            }
        }
        withContext(Dispatchers.Main, MainThreadStop(service))
        // This is released last, so anything waiting on stopSignal resumes only after the
        // main-thread stop has finished.
        service.stopSignal.release()
    }
}
