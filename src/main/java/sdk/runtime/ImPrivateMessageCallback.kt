/*
 * Forwards each private IM message map to LiveRuntime.report tagged "im_private", with the stored
 * session, generation and client.
 */
package sdk.runtime

import im.ImClient

internal class ImPrivateMessageCallback(
    private val provider: LiveRuntime.Session,
    private val generation: Long,
    private val client: ImClient,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        LiveRuntime.report(provider, generation, client, "im_private", data)
    }
}
