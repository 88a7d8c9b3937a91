/*
 * Plain callback that runs LiveRuntime's HTTP network readiness wait.
 */
package sdk.runtime

internal class HttpNetworkReadyRetry : () -> Unit {
    override fun invoke() {
        LiveRuntime.awaitHttpNetworkReady()
    }
}
