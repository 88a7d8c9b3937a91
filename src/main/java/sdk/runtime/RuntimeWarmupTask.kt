package sdk.runtime

import kotlinx.coroutines.runBlocking

/** Blocks the calling thread until the installer has finished. */
internal object RuntimeWarmupTask : () -> Unit {
    override fun invoke() {
        // Parks this thread until awaitInstall returns; avoid calling it on the main thread.
        runBlocking {
            LiveRuntime.installer().awaitInstall()
        }
    }
}
