/*
 * Retries home recovery for one runtime generation until recovery fails, the pending flag clears,
 * or a newer generation starts. After an optional first wait and a guard on the pending flag,
 * readiness and generation, it loops on recoverHome, giving each call a fresh sequence number. The
 * result's ok() value then picks the next step: retry, stop or success.
 */
package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay

internal class HomeExistingRecoveryJob(
    private val skipDelay: Boolean,
    private val generation: Long,
    private val target: LiveRuntime.Target,
    private val client: ImClient,
) {
    suspend fun run() {
        var attempt = 0
        if (!skipDelay) {
            // The first wait uses attempt 0 and moves the counter to 1, so backoffs in the loop
            // start at 1. With skipDelay they start at 0.
            delay(LiveRuntime.backoff(attempt++))
        }
        // The same guard runs inside the loop: skip recovery when nothing is pending, the runtime
        // isn't ready, or the generation has moved on.
        if (
            !LiveRuntime.tokens().isHomeRecoveryPending(generation) ||
            !LiveRuntime.isReady() ||
            generation != LiveRuntime.generation().get()
        ) {
            return
        }
        var result: LiveRuntime.RecoveryResult = LiveRuntime.recoverHome(
            target,
            client,
            LiveRuntime.sequence().incrementAndGet(),
        )
        while (generation == LiveRuntime.generation().get()) {
            val success = result.ok()
            // A null ok() gives no verdict, so the pending flag is left as is and recovery is
            // retried after a backoff.
            if (success == null) {
                delay(LiveRuntime.backoff(attempt++))
            } else if (!success) {
                // A false verdict ends recovery for good and clears the pending flag for this
                // generation.
                LiveRuntime.tokens().setHomeRecoveryPending(generation, false)
                return
            } else {
                // Success without retry clears pending and stops. Success with retry keeps pending
                // set and loops after a backoff.
                LiveRuntime.tokens().setHomeRecoveryPending(generation, result.retry())
                if (!result.retry()) {
                    return
                }
                delay(LiveRuntime.backoff(attempt++))
            }
            // This is rechecked after every wait, since the flag, readiness or generation may have
            // changed while this job was suspended.
            if (!LiveRuntime.tokens().isHomeRecoveryPending(generation) ||
                !LiveRuntime.isReady() ||
                generation != LiveRuntime.generation().get()
            ) {
                return
            }
            result = LiveRuntime.recoverHome(
                target,
                client,
                LiveRuntime.sequence().incrementAndGet(),
            )
        }
    }
}
