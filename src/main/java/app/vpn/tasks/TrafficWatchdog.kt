/*
 * Polls tunnel health every 30 seconds and asks checks to recover the tunnel after repeated
 * traffic failures, with a cooldown between recoveries. The generation ties the loop to one tunnel
 * run: once checks.currentGeneration changes, the loop exits. The failure count resets whenever
 * checks are unavailable, the status changes, or conditions shift during a check.
 */
package app.vpn.tasks

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import recovery.RecoveryChecks

class TrafficWatchdog(
    val checks: RecoveryChecks,
    val generation: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val state = RecoveryState()
        var previousStatus: Any? = null

        // The first check comes only 30 seconds after start.
        delay(30000L)
        while (scope.isActive) {
            if (checks.currentGeneration.get() != generation) break
            val currentStatus = try {
                val status = checks.statusProvider()
                if (!checks.canCheck() || status == null) {
                    state.failures = 0
                } else {
                    if (previousStatus != status) state.failures = 0
                    val hasTraffic = RecoveryChecks.hasTraffic(checks, generation)
                    // hasTraffic may take time, so the conditions are checked again. If the scope
                    // was cancelled, the generation moved on, checks were disabled or the status
                    // changed, the result is discarded.
                    if (!scope.isActive ||
                        checks.currentGeneration.get() != generation ||
                        !checks.canCheck() ||
                        checks.statusProvider() != status
                    ) {
                        state.failures = 0
                    } else {
                        val now = SystemClock.elapsedRealtime()
                        when {
                            hasTraffic -> state.failures = 0
                            // Counts one more failure; with failureThreshold 3, only the third
                            // consecutive failing check goes on to the cooldown test.
                            ++state.failures < state.failureThreshold -> Unit
                            // If the cooldown has not passed, no branch runs and failures stays at
                            // or above the threshold, so every later failing check retries the
                            // cooldown test.
                            state.lastRecoveryAt == null || now - state.lastRecoveryAt!! >= state.cooldownMs -> {
                                state.failures = 0
                                state.lastRecoveryAt = now
                                checks.logger.warn("VPN traffic checks failed; recovering the tunnel", null)
                                checks.recover()
                            }
                        }
                    }
                }
                status
            } catch (error: Exception) {
                if (scope.isActive) checks.logger.warn("VPN recovery check failed", error)
                // After an exception the previous status is kept, so an equal status on the next
                // pass does not reset the failure count.
                previousStatus
            }
            previousStatus = currentStatus
            delay(30000L)
        }
    }
}
