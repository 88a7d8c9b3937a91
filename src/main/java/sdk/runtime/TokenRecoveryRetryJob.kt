/*
 * Retries fetching an IM token while this generation is current and the client's token is reported
 * valid. Each pass fetches and applies credentials under the shared token mutex. On success it
 * clears the token-recovery pending flag and stops; otherwise it backs off with a rising attempt
 * index.
 */
package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal class TokenRecoveryRetryJob(
    private val generation: Long,
    private val client: ImClient,
    private val provider: LiveRuntime.Target,
) {
    suspend fun run() {
        // The backoff index starts at 0 because the first fetch runs without any wait.
        var attempt = 0
        while (
            generation == LiveRuntime.generation().get() &&
            LiveRuntime.isTokenValid(client.id())
        ) {
            // Fetching and applying the token happen under the shared token mutex.
            val recovered = LiveRuntime.tokenMutex().withLock {
                val result = provider.authManager().fetchImToken()
                // The fetch can suspend, so the generation is checked again before its result is
                // used.
                if (generation != LiveRuntime.generation().get()) {
                    false
                } else {
                    // A null result, an unsuccessful fetch, or credentials that refuse the update
                    // all count as failure, which leads to a backoff.
                    val applied = result != null &&
                        result.success() &&
                        provider.credentials().update(result.token(), result.userId(), result.userSig(), result.expiresAt())
                    // The generation is checked once more because the credential update runs
                    // between the two checks.
                    if (applied && generation == LiveRuntime.generation().get()) {
                        LiveRuntime.applyImToken(generation, provider.credentials(), client)
                    }
                    applied
                }
            }
            if (recovered) {
                LiveRuntime.tokens().setTokenRecoveryPending(generation, false)
                return
            }
            delay(LiveRuntime.backoff(attempt++))
        }
    }
}
