/*
 * Broadcasts stop events; a replay of one means a subscriber that arrives late still sees the
 * latest stop.
 */
package app.vpn.tasks

import kotlinx.coroutines.flow.MutableSharedFlow

class StopEvent

object ServiceStatusBus {
    val shared = MutableSharedFlow<StopEvent>(replay = 1)
}
