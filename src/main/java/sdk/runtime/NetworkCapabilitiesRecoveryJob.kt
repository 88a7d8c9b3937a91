package sdk.runtime

import kotlinx.coroutines.CoroutineScope
import logging.Logger

private class NetworkCapabilitiesRecoveryJob {
    suspend fun CoroutineScope.run() {
        try {
            // Any Throwable from the refresh, cancellation included, is logged here and not
            // rethrown.
            SdkRuntime.domainRegistry().refresh()
        } catch (error: Throwable) {
            Logger.shared.warn("SdkRuntime", "domain recovery failed: ${error.message}")
        }
    }
}
