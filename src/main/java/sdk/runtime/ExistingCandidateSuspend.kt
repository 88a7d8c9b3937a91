/*
 * Captures a candidate request, a connection and a generation so LiveRuntime's existing-candidate
 * query can run later as a suspend call.
 */
package sdk.runtime

import connection.CandidateConnection

internal class ExistingCandidateSuspend(
    private val request: LiveRuntime.CandidateRequest,
    private val connection: CandidateConnection,
    private val generation: Long,
) {
    suspend operator fun invoke(): LiveRuntime.ExistingCandidate =
        LiveRuntime.queryExistingCandidate(request, connection, generation)
}
