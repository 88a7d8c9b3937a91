package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay

private class HomeExistingRecoveryJob(
    private val skipDelay: Boolean,
    private val generation: Long,
    private val target: SdkRuntime.Target,
    private val client: ImClient,
) {
    suspend fun run() {
        var attempt = 0
        if (!skipDelay) {
            // The first wait uses attempt 0, so later backoffs start from 1.
            delay(SdkRuntime.backoff(attempt++))
        }
        // Stop if recovery is no longer pending, the runtime isn't ready, or a newer generation
        // has started.
        if (
            !SdkRuntime.tokens().isHomeRecoveryPending(generation) ||
            !SdkRuntime.isReady() ||
            generation != SdkRuntime.generation().get()
        ) {
            return
        }
        var result: SdkRuntime.RecoveryResult = SdkRuntime.recoverHome(
            target,
            client,
            SdkRuntime.sequence().incrementAndGet(),
        )
        while (generation == SdkRuntime.generation().get()) {
            val success = result.ok()
            // A null result is undecided: wait and try again.
            if (success == null) {
                delay(SdkRuntime.backoff(attempt++))
            } else if (!success) {
                // A definite failure ends recovery and clears the pending flag.
                SdkRuntime.tokens().setHomeRecoveryPending(generation, false)
                return
            } else {
                // Success with retry clears pending and stops. Success without retry keeps pending
                // set and loops after a backoff.
                SdkRuntime.tokens().setHomeRecoveryPending(generation, !result.retry())
                if (result.retry()) {
                    return
                }
                delay(SdkRuntime.backoff(attempt++))
            }
            // State can change while suspended, so it is checked again before each new attempt.
            if (!SdkRuntime.tokens().isHomeRecoveryPending(generation) ||
                !SdkRuntime.isReady() ||
                generation != SdkRuntime.generation().get()
            ) {
                return
            }
            result = SdkRuntime.recoverHome(
                target,
                client,
                SdkRuntime.sequence().incrementAndGet(),
            )
        }
    }
}
