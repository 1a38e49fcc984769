/*
 * Packs several unrelated producers into one no-argument function: the integer kind picks a
 * branch, and source is cast to the type that branch expects. Depending on kind, it yields a
 * notification builder, a source handle, an activity side effect, a Wire adapter, a provider
 * authority string or the camera manager. The cast happens only when the function is invoked. So a
 * kind paired with the wrong source fails with ClassCastException then, not at construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.vpn.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import binding.ReflectedField
import camera.CameraHost
import com.hiddify.hiddify.MainActivity
import com.squareup.wire.ProtoAdapter
import share.ShareHandler
import stream.LazySource
import stream.SourceHandle
import util.AppContext

class ServiceFactory(val kind: Int, val source: Any?) : () -> Any? {
    /**
     * Any kind outside 0 to 4 falls into the last branch, so an unknown kind is treated as the
     * camera case.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val notification = source as ServiceNotification
            val context: Context = notification.service
            // Returns the builder unbuilt. It is ongoing, alerts only once and has low priority.
            // Tapping it brings an existing MainActivity to the front, and its single action sends
            // a close broadcast limited to this app's package; both PendingIntents use request
            // code 0 and FLAG_IMMUTABLE.
            NotificationCompat.Builder(notification.service, "service")
                .setShowWhen(false)
                .setOngoing(true)
                .setContentTitle("Skyline")
                .setOnlyAlertOnce(true)
                .setSmallIcon(2131165353)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(
                    NotificationCompat.Action.Builder(
                        0,
                        context.getText(2131689664),
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            Intent("com.hiddify.app.SERVICE_CLOSE").setPackage(AppContext.get().packageName),
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    ).build()
                )
        }
        1 -> {
            // Reads the wrapped source's current value and wraps it in a new SourceHandle on each
            // call.
            SourceHandle((source as LazySource).source.value)
        }
        2 -> {
            (source as ComponentActivity).reportFullyDrawn()
            // Only the fully-drawn report matters here, so the branch yields null.
            null
        }
        3 -> {
            val binding = source as ReflectedField
            // A non-empty key adapter name marks a map field, so the result is a map adapter from
            // the key adapter to the value adapter, both loaded through the field's class loader.
            // With an empty key name, a single adapter is loaded and tagged with the field's
            // label.
            if (binding.keyAdapterString.isNotEmpty()) {
                val keyAdapter = ProtoAdapter.get(binding.keyAdapterString, binding.classLoader)
                ProtoAdapter.newMapAdapter(
                    keyAdapter,
                    ProtoAdapter.get(binding.adapterString, binding.classLoader)
                ) as ProtoAdapter<Any>
            } else {
                ProtoAdapter.get(binding.adapterString, binding.classLoader)
                    .withLabel(binding.label) as ProtoAdapter<Any>
            }
        }
        // Derives a provider authority from the package name; for example, package a.b gives
        // a.b.flutter.share_provider.
        4 -> (source as ShareHandler).context().packageName + ".flutter.share_provider"
        else -> (source as CameraHost).context.getSystemService("camera") as CameraManager
    }
}
