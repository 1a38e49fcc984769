/*
 * Puts a service in the foreground. show first creates a low-importance channel, because the
 * notification needs that channel to exist. It then builds the notification from a builder that is
 * made lazily on first use and calls startForeground with id 1.
 */
package app.vpn.tasks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import androidx.core.app.NotificationCompat

class ServiceNotification(val service: Service) {
    val builder by lazy(ServiceFactory(0, this))

    fun show() {
        (service.getSystemService("notification") as NotificationManager)
            .createNotificationChannel(NotificationChannel("service", "Service", NotificationManager.IMPORTANCE_LOW))
        service.startForeground(1, (builder as NotificationCompat.Builder).build())
    }
}
