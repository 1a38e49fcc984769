package app.vpn.tasks

import android.os.SystemClock

class RecoveryState {
    var failures = 0
    val failureThreshold = 3
    var lastRecoveryAt: Long? = null
    val cooldownMs = 5 * 60 * 1000L
}

object RecoveryClock {
    val INSTANCE: () -> Any? = { SystemClock.elapsedRealtime() }
}
