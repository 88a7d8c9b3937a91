package sdk.runtime

import kotlinx.coroutines.delay

private class RoomCredentialRecoveryJob(
    private val skipDelay: Boolean,
    private val target: SdkRuntime.RoomTarget,
) {
    suspend fun run() {
        var attempt = 0
        if (!skipDelay) {
            delay(SdkRuntime.backoff(attempt++))
        }
        // Retries with growing backoff until recovery succeeds or the room target stops being
        // ready.
        while (SdkRuntime.isRoomReady(target)) {
            if (SdkRuntime.recoverRoom(target)) {
                return
            }
            delay(SdkRuntime.backoff(attempt++))
        }
    }
}
