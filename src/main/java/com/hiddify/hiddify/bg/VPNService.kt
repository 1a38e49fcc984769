/*
 * Hosts the tunnel. The descriptor, the generation counter and the stop semaphore are shared with
 * the task classes, which read and replace them. Start work is launched only while no tunnel is
 * open. A system revoke and a private close broadcast both lead to the same cleanup. All of this
 * work runs on a scope backed by the IO dispatcher.
 */
package com.hiddify.hiddify.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.vpn.tasks.ConditionalLauncher
import app.vpn.tasks.ServiceNotification
import app.vpn.tasks.ServiceStarter
import app.vpn.tasks.WatchdogCleanup
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VPNService : VpnService() {
    /**
     * Null means no tunnel is open; while it is non-null, further start commands do nothing.
     */
    var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Starts with zero permits; the test waits for a release to know that cleanup has finished.
     */
    val stopSignal = Semaphore(0)
    /**
     * Incremented on each start and stop; the test shows that a running watchdog ends once the
     * value changes.
     */
    val generation = AtomicLong()
    val scope = CoroutineScope(Dispatchers.IO)
    val notification = ServiceNotification(this)

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onRevoke()
    }

    override fun onCreate() {
        super.onCreate()
        // Not exported, so only broadcasts from inside this app reach the close receiver.
        registerReceiver(closeReceiver, IntentFilter("com.hiddify.app.SERVICE_CLOSE"), RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start, for example from the keep-alive alarm, launches nothing while the
        // tunnel is up.
        if (fileDescriptor == null) {
            scope.launch(block = ServiceStarter(this))
            scope.launch(block = ConditionalLauncher())
        }
        // START_STICKY has the system recreate a killed service with a null intent, which is why
        // the intent parameter is nullable.
        return START_STICKY
    }

    override fun onRevoke() {
        // Cleanup runs asynchronously on the scope; the callback returns right away.
        scope.launch(block = WatchdogCleanup(this))
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // service.
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }
}
