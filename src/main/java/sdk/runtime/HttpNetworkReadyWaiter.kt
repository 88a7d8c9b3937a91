/*
 * Runs the same readiness wait as HttpNetworkReadyRetry, under its own callable type.
 */
package sdk.runtime

internal class HttpNetworkReadyWaiter : () -> Unit {
    override fun invoke() {
        LiveRuntime.awaitHttpNetworkReady()
    }
}
