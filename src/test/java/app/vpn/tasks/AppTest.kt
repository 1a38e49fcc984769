/*
 * Robolectric tests that drive the app from the outside. They cover the consent flow through the
 * activity, the notification contents, the keep-alive alarm, cleanup on stop, the timing of
 * watchdog recovery, and the lazy helpers. Service work runs on IO-dispatcher threads, so until
 * idles the main looper between checks to let Android callbacks run. The annotated fields exist
 * only so that fieldAdapters can reflect on them.
 */
package app.vpn.tasks

import android.app.Activity
import android.app.AlarmManager
import android.os.ParcelFileDescriptor
import binding.ReflectedField
import camera.CameraHost
import com.hiddify.hiddify.MainActivity
import com.hiddify.hiddify.bg.VPNService
import com.squareup.wire.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.*
import logging.Logger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import recovery.RecoveryChecks
import settings.ServiceSettings
import share.ShareHandler
import stream.*
import util.AppContext

/**
 * Wire adapter reference format: the adapter class name, then '#', then the static field that
 * holds the adapter.
 */
const val WIRE = "com.squareup.wire.ProtoAdapter#"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity

    /**
     * The key and value adapters together should resolve to a map adapter.
     */
    @WireField(tag = 1, keyAdapter = "${WIRE}STRING", adapter = "${WIRE}INT32")
    private val map = mapOf<String, Int>()

    /**
     * The REPEATED label should turn the element adapter into its repeated form.
     */
    @WireField(tag = 2, adapter = "${WIRE}STRING", label = WireField.Label.REPEATED)
    private val list = listOf<String>()

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in total, and then fails.
     */
    private fun until(done: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        fail()
    }

    private fun startService(): VPNService {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Answering the pending consent intent with RESULT_OK makes the activity start the
        // service, which is then picked up as the next started service.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(VPNService::class.java, shadowOf(activity).nextStartedService!!)
            .create().startCommand(0, 1).get()
        // The generation reaches 1 once start work has launched its watchdog.
        until { service.generation.get() == 1L }
        return service
    }

    private fun alarms() = shadowOf(AppContext.get().getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Matches the exact message under the watchdog's log tag.
     */
    private fun warned(message: String) = ShadowLog.getLogsForTag("A/Watchdog").any { it.msg == message }

    @Test
    fun launch() {
        val notification = shadowOf(startService()).lastForegroundNotification
        assertTrue(activity.fullyDrawnReporter.isFullyDrawnReported)
        assertEquals("Skyline", shadowOf(notification).contentTitle)
        assertEquals("Stop", notification.actions[0].title)
        // With keep-alive at its default of off, starting schedules no alarm.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun stop() {
        // The flag write must report a successful commit before the service starts with keep-alive
        // on.
        assertEquals(true, runBlocking { FlagLauncher(true)(this) })
        val service = startService()
        // With keep-alive on, starting schedules exactly one repeating alarm.
        until { alarms().size == 1 }
        runBlocking { FlagLauncher(false)(this) }
        // A real pipe end is installed as the tunnel descriptor so the test can check that
        // stopping closes it and clears the field.
        val descriptor = ParcelFileDescriptor.createPipe()[0]
        service.fileDescriptor = descriptor
        // Fires the notification's Stop action, the same one checked in launch.
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        // tryAcquire consumes the single permit that cleanup releases when it finishes.
        until { service.stopSignal.tryAcquire() }
        assertFalse(descriptor.fileDescriptor.valid())
        assertNull(service.fileDescriptor)
        // single throws unless exactly one stop event was replayed.
        ServiceStatusBus.shared.replayCache.single()
        assertTrue(alarms().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun watchdog() = runTest {
        // Virtual time from runTest drives the watchdog; with a 30-second check interval, poll(n)
        // advances n intervals plus 1 ms and asserts the total recovery count.
        var code = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // With code 0 the exchange closes without a response, so the probe throws and logs; later,
        // a 500 fails quietly and a 204 passes.
        server.createContext("/") { if (code > 0) it.sendResponseHeaders(code, -1); it.close() }
        server.start()
        ServiceSettings.preferences().edit().putString("probe_url", "http://127.0.0.1:${server.address.port}/").commit()
        val generation = AtomicLong(1)
        var status: () -> Any? = { "up" }
        var canCheck = true
        var recoveries = 0
        val job = backgroundScope.launch {
            TrafficWatchdog(RecoveryChecks(generation, Logger("A/Watchdog"), { status() }, { canCheck }, { recoveries++ }), 1)(this)
        }
        fun poll(times: Int, recovered: Int) {
            advanceTimeBy(30000L * times + 1)
            assertEquals(recovered, recoveries)
        }
        // Two failed checks stay below the threshold of 3, and the third triggers the first
        // recovery.
        poll(2, 0)
        poll(1, 1)
        assertTrue(warned("Traffic probe failed for generation 1"))
        assertTrue(warned("VPN traffic checks failed; recovering the tunnel"))
        // Inside the five-minute cooldown, further failures do not recover again, but they keep
        // accumulating.
        poll(3, 1)
        // The cooldown is measured on the Android clock rather than virtual time, so it is
        // advanced separately; one more failure then recovers at once.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        poll(1, 2)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // A 2xx probe, a status other than "up", or canCheck being false each resets the count.
        // That is why two failures followed by a reset, and later two more failures, never reach
        // 3; the failing state is restored after each reset.
        for (reset in listOf({ code = 204 }, { status = { "other" } }, { canCheck = false })) {
            poll(2, 2)
            reset()
            poll(1, 2)
            code = 500
            status = { "up" }
            canCheck = true
        }
        poll(2, 2)
        // A throwing status callback logs a warning and neither counts as a failure nor resets the
        // count, so the next failure makes 3 and recovers.
        status = { error("no status") }
        poll(1, 2)
        assertTrue(warned("VPN recovery check failed"))
        status = { "up" }
        poll(1, 3)
        // Once the generation moves on, the watchdog stops checking and its job completes.
        generation.set(2)
        poll(1, 3)
        assertTrue(job.isCompleted)
        server.stop(0)
    }

    @Test
    fun messageSource() {
        val source = object : MessageSource<String> {
            override fun read() = null
            override fun close() {}
        }
        // The handle must wrap the very same source instance, not a copy.
        assertSame(source, (LazySource(lazy { source }).value as SourceHandle).source)
    }

    @Test
    fun fieldAdapters() {
        // Reflects on this class's own annotated fields declared above.
        val adapter = { name: String -> ReflectedField(javaClass.getDeclaredField(name)).adapter!! }
        assertEquals("MapProtoAdapter", adapter("map").javaClass.simpleName)
        // Expects the identical repeated string adapter instance, not merely an equal one.
        assertSame(ProtoAdapter.STRING.asRepeated(), adapter("list"))
    }

    /**
     * The authority is computed lazily from the handler and compared against the expected fixed
     * value.
     */
    @Test
    fun shareAuthority() =
        assertEquals("com.hiddify.hiddify.flutter.share_provider", ShareHandler(AppContext.get()).providerAuthority)

    /**
     * The lazily resolved manager must be the same object the context returns for the camera
     * service.
     */
    @Test
    fun cameraManager() =
        assertSame(AppContext.get().getSystemService("camera"), CameraHost(AppContext.get()).cameraManager)
}
