/*
 * Mutable recovery bookkeeping: a failure count checked against a threshold of 3, and the last
 * recovery time checked against a 300,000 ms cooldown.
 */
package app.vpn.tasks

class RecoveryState {
    var failures = 0
    val failureThreshold = 3
    var lastRecoveryAt: Long? = null
    val cooldownMs = 5 * 60 * 1000L
}
