/*
 * Schedules a repeating wake-up alarm that starts the VPN service about every fifteen minutes.
 * WatchdogAlarm builds the immutable foreground-service PendingIntent, and ConditionalMainTask
 * registers that intent with AlarmManager.
 */
package app.vpn.tasks

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.hiddify.hiddify.bg.VPNService
import kotlinx.coroutines.CoroutineScope
import util.AppContext

object WatchdogAlarm {
    /**
     * The same request code and explicit intent produce a matching PendingIntent on every call, so
     * rescheduling replaces the alarm and cancelling finds it.
     */
    fun pendingIntent(context: Context) =
        PendingIntent.getForegroundService(context, 0, Intent(context, VPNService::class.java), PendingIntent.FLAG_IMMUTABLE)
}

class ConditionalMainTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Elapsed-realtime wakeup that first fires one interval from now and then once per
        // interval; being inexact, the system may batch it with other alarms.
        val context = AppContext.get()
        (context.getSystemService("alarm") as AlarmManager).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            WatchdogAlarm.pendingIntent(context)
        )
    }
}
