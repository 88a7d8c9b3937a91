/*
 * Forwards each IM message map to LiveRuntime.report tagged "im_message", with the stored session,
 * generation and client.
 */
package sdk.runtime

import im.ImClient

internal class ImMessageCallback(
    private val provider: LiveRuntime.Session,
    private val generation: Long,
    private val client: ImClient,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        LiveRuntime.report(provider, generation, client, "im_message", data)
    }
}
