/*
 * Converts each IM client state to a map with LiveRuntime.stateMap and reports it tagged
 * "im_state" with the stored session, generation and client.
 */
package sdk.runtime

import im.ImClient

internal class ImStateCallback(
    private val provider: LiveRuntime.Session,
    private val generation: Long,
    private val client: ImClient,
) : (ImClient.State) -> Unit {
    override fun invoke(state: ImClient.State) {
        LiveRuntime.report(provider, generation, client, "im_state", LiveRuntime.stateMap(state))
    }
}
