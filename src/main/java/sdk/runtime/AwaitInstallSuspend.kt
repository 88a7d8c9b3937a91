/*
 * Suspend lambda that waits until the runtime installer finishes installing.
 */
package sdk.runtime

internal class AwaitInstallSuspend : suspend () -> Unit {
    override suspend fun invoke() {
        LiveRuntime.installer().awaitInstall()
    }
}
