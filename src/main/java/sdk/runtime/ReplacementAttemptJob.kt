package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay
import logging.Logger

private class ReplacementAttemptJob(
    private val skipDelay: Boolean,
    private val generation: Long,
    private val client: ImClient,
) {
    suspend fun run() {
        if (!skipDelay) {
            // The attempt count lives in SdkRuntime, so backoff grows across jobs. With skipDelay
            // the count is left unchanged.
            val attempt = SdkRuntime.attempts()
            SdkRuntime.setAttempts(attempt + 1)
            delay(SdkRuntime.backoff(attempt))
        }
        // These checks run under the runtime lock. Any mismatch in generation, logout or client
        // drops this attempt.
        val proceed = synchronized(SdkRuntime.lock()) {
            if (!SdkRuntime.isReplacing() ||
                generation != SdkRuntime.generation().get() ||
                SdkRuntime.isLoggingOut() ||
                SdkRuntime.currentClient() !== client
            ) {
                return@synchronized false
            }
            SdkRuntime.setReplacing(true)
            true
        }
        if (!proceed) {
            return
        }
        Logger.shared.info("SdkRuntime", "IM replacement logout start generation=$generation attempt=${SdkRuntime.attempts()}")
        client.logout(object : (ImClient.LogoutResult) -> Unit {
            override fun invoke(result: ImClient.LogoutResult) {
                synchronized(SdkRuntime.lock()) {
                    // The replacing flag is cleared whatever the logout result.
                    SdkRuntime.setReplacing(false)
                }
                // A callback for a client that is no longer current is ignored.
                if (SdkRuntime.currentClient() !== client) {
                    return
                }
                val current = SdkRuntime.generation().get()
                // Only a successful logout that leaves no session counts as complete. It resets
                // the attempt count for the next cycle.
                if (result.success() && !result.stillLoggedIn()) {
                    Logger.shared.info("SdkRuntime", "IM replacement logout complete generation=$current")
                    SdkRuntime.setLoggedOut(false)
                    SdkRuntime.setCurrentClient(null)
                    SdkRuntime.setPending(null)
                    SdkRuntime.setAttempts(0)
                    SdkRuntime.scheduleAfterLogout(current, SdkRuntime.currentState())
                } else {
                    Logger.shared.warn("SdkRuntime", "IM replacement logout failed code=${result.code()} stillLoggedIn=${result.stillLoggedIn()}")
                    // On failure the code is kept, the client cleared, and another attempt
                    // scheduled with a delay under the current generation.
                    SdkRuntime.setPending(result.code())
                    SdkRuntime.clearClient()
                    SdkRuntime.retryReplacement(current, skipDelay = false)
                }
            }
        })
    }
}
