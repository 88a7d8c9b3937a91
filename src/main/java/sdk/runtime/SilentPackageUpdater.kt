/*
 * Prepares a package and commits it only if the runtime generation is unchanged, logging any
 * failure rather than throwing it.
 */
package sdk.runtime

import logging.Logger
import packaging.PackageHandle

internal class SilentPackageUpdater(
    private val handle: PackageHandle,
    private val generation: Long,
) {
    operator fun invoke() {
        try {
            handle.prepare()
            if (generation == LiveRuntime.generation().get()) {
                handle.commit()
            }
        } catch (error: Throwable) {
            Logger.warn("SdkRuntime", "package warm/silent update failed: ${error.message}")
        }
    }
}
