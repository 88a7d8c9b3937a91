package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

private class TokenRecoveryRetryJob(
    private val generation: Long,
    private val client: ImClient,
    private val provider: SdkRuntime.Target,
) {
    suspend fun run() {
        var attempt = 0
        while (
            generation == SdkRuntime.generation().get() &&
            SdkRuntime.isTokenValid(client.id())
        ) {
            // Fetching and applying the token happen under the shared token mutex.
            val recovered = SdkRuntime.tokenMutex().withLock {
                val result = provider.authManager().fetchImToken()
                // The fetch may suspend, so a result that arrives after a generation change is
                // dropped.
                if (generation != SdkRuntime.generation().get()) {
                    false
                } else {
                    // Applied only when the fetch returned a successful result and the credentials
                    // update accepted it.
                    val applied = result != null &&
                        result.success() &&
                        provider.credentials().update(result.token(), result.userId(), result.userSig(), result.expiresAt())
                    if (applied && generation == SdkRuntime.generation().get()) {
                        SdkRuntime.applyImToken(generation, provider.credentials(), client)
                    }
                    applied
                }
            }
            if (recovered) {
                // The pending flag is cleared only on success. Failures back off and loop while
                // the generation matches and the token stays valid.
                SdkRuntime.tokens().setTokenRecoveryPending(generation, false)
                return
            }
            delay(SdkRuntime.backoff(attempt++))
        }
    }
}
