package sdk.runtime

import im.ImClient

/**
 * Forwards each client state change as im_state, tagged with its generation and client.
 */
private class ImStateCallback(
    private val provider: SdkRuntime.Session,
    private val generation: Long,
    private val client: ImClient,
) : (ImClient.State) -> Unit {
    override fun invoke(state: ImClient.State) {
        SdkRuntime.report(provider, generation, client, "im_state", SdkRuntime.stateMap(state))
    }
}
