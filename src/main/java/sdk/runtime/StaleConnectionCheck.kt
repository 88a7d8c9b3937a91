package sdk.runtime

import connection.CandidateConnection

internal class StaleConnectionCheck(
    private val generation: Long,
    private val connection: CandidateConnection,
) : () -> Unit {
    override fun invoke() {
        // Release only if this is the same connection and still the current generation.
        if (generation == LiveRuntime.generation().get() && LiveRuntime.rtcLog().connection(generation) === connection) {
            LiveRuntime.releaseSession()
        }
    }
}
