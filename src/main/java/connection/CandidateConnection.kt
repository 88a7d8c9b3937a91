package connection

import im.ImClient

/** The IM client that may already serve an existing account; null when none was started. */
class CandidateConnection(val client: ImClient?)
