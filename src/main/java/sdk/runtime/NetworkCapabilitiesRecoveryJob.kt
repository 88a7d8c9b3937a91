/*
 * Refreshes the domain registry once, logging any thrown error as a warning instead of letting it
 * leave the coroutine.
 */
package sdk.runtime

import kotlinx.coroutines.CoroutineScope
import logging.Logger

internal class NetworkCapabilitiesRecoveryJob {
    suspend fun CoroutineScope.run() {
        try {
            LiveRuntime.domainRegistry().refresh()
        } catch (error: Throwable) {
            Logger.warn("SdkRuntime", "domain recovery failed: ${error.message}")
        }
    }
}
