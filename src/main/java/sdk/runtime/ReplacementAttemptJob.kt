/*
 * Runs one attempt to replace the current IM client by logging it out. After an optional backoff,
 * it claims the replacing flag under the runtime lock and then calls logout. The logout callback
 * releases the flag. If the client is still current, success resets the client, pending code and
 * attempt count and schedules post-logout work. Failure records the code, clears the client and
 * asks for another attempt.
 */
package sdk.runtime

import im.ImClient
import kotlinx.coroutines.delay
import logging.Logger

internal class ReplacementAttemptJob(
    private val skipDelay: Boolean,
    private val generation: Long,
    private val client: ImClient,
) {
    suspend fun run() {
        if (!skipDelay) {
            // The attempt count lives in LiveRuntime, so backoff grows across jobs. With skipDelay
            // the count is left unchanged.
            val attempt = LiveRuntime.attempts()
            LiveRuntime.setAttempts(attempt + 1)
            delay(LiveRuntime.backoff(attempt))
        }
        // These checks run under the runtime lock. A replacement already running, or any mismatch
        // in generation, logout or client, drops this attempt.
        val proceed = synchronized(LiveRuntime.lock()) {
            if (LiveRuntime.isReplacing() ||
                generation != LiveRuntime.generation().get() ||
                LiveRuntime.isLoggingOut() ||
                LiveRuntime.currentClient() !== client
            ) {
                return@synchronized false
            }
            LiveRuntime.setReplacing(true)
            true
        }
        if (!proceed) {
            return
        }
        Logger.info("SdkRuntime", "IM replacement logout start generation=$generation attempt=${LiveRuntime.attempts()}")
        // The replacing flag stays set until this callback runs, so any job that reaches the lock
        // meanwhile returns without acting.
        client.logout(object : (ImClient.LogoutResult) -> Unit {
            override fun invoke(result: ImClient.LogoutResult) {
                synchronized(LiveRuntime.lock()) {
                    LiveRuntime.setReplacing(false)
                }
                // The flag is released before this check, so a stale callback for a client that
                // has already been swapped out still frees it.
                if (LiveRuntime.currentClient() !== client) {
                    return
                }
                val current = LiveRuntime.generation().get()
                // Only a successful logout that leaves no session counts. A success with
                // stillLoggedIn true takes the failure branch.
                if (result.success() && !result.stillLoggedIn()) {
                    Logger.info("SdkRuntime", "IM replacement logout complete generation=$current")
                    LiveRuntime.setLoggedOut(false)
                    LiveRuntime.setCurrentClient(null)
                    LiveRuntime.setPending(null)
                    LiveRuntime.setAttempts(0)
                    LiveRuntime.scheduleAfterLogout(current, LiveRuntime.currentState())
                } else {
                    Logger.warn("SdkRuntime", "IM replacement logout failed code=${result.code()} stillLoggedIn=${result.stillLoggedIn()}")
                    // The failure code is kept as pending, and unlike the success branch, the
                    // attempt count is not reset.
                    LiveRuntime.setPending(result.code())
                    LiveRuntime.clearClient()
                    LiveRuntime.retryReplacement(current, skipDelay = false)
                }
            }
        })
    }
}
