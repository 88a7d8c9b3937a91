/*
 * Retries room credential recovery after an optional first backoff, stopping at the first success
 * or once the room target is no longer ready.
 */
package sdk.runtime

import kotlinx.coroutines.delay

internal class RoomCredentialRecoveryJob(
    private val skipDelay: Boolean,
    private val target: LiveRuntime.RoomTarget,
) {
    suspend fun run() {
        var attempt = 0
        if (!skipDelay) {
            delay(LiveRuntime.backoff(attempt++))
        }
        while (LiveRuntime.isRoomReady(target)) {
            if (LiveRuntime.recoverRoom(target)) {
                return
            }
            delay(LiveRuntime.backoff(attempt++))
        }
    }
}
