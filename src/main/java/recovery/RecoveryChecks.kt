/*
 * Bundles what a traffic watchdog needs: the shared generation, a logger, and callbacks for tunnel
 * status, whether a check is possible, and triggering recovery. hasTraffic probes the configured
 * URL with 5-second connect and read timeouts and treats any 2xx reply as traffic.
 */
package recovery

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import logging.Logger
import settings.ServiceSettings

class RecoveryChecks(
    val currentGeneration: AtomicLong,
    val logger: Logger,
    val statusProvider: () -> Any?,
    val canCheck: () -> Boolean,
    val recover: () -> Unit
) {
    companion object {
        fun hasTraffic(checks: RecoveryChecks, generation: Long) = try {
            (URL(ServiceSettings.probeUrl()).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000
                readTimeout = 5000
                // Reading responseCode performs the request. A 204 passes, while a 500 fails
                // without throwing and so is not logged. A malformed URL throws
                // MalformedURLException, an IOException, so it is logged as a failed probe.
                responseCode in 200..299
            }
        } catch (error: IOException) {
            checks.logger.warn("Traffic probe failed for generation $generation", error)
            false
        }
    }
}
