/*
 * Deferred action that applies a config and token store to LiveRuntime, tagged with its captured
 * generation.
 */
package sdk.runtime

import auth.TokenStore
import com.zb.live.sdk.LiveConfig

internal class ConfigApplier(
    private val generation: Long,
    private val config: LiveConfig,
    private val tokenStore: TokenStore,
) : () -> Unit {
    override fun invoke() {
        LiveRuntime.applyConfig(generation, config, tokenStore)
    }
}
