package app.feed.cache

import connection.CandidateConnection
import java.util.concurrent.ConcurrentHashMap

/** Keeps the RTC engine's recent log lines and the IM connection each runtime generation checks. */
class FeedCache {
    private val rtcLines = ArrayDeque<String>()
    private val connections = ConcurrentHashMap<Long, CandidateConnection>()

    fun logRtc(message: String) = synchronized(rtcLines) {
        rtcLines.addLast(message)
        if (rtcLines.size > KEEP) rtcLines.removeFirst()
    }

    fun rtcLines(): List<String> = synchronized(rtcLines) { rtcLines.toList() }

    fun attach(generation: Long, connection: CandidateConnection) {
        connections[generation] = connection
    }

    /** The connection attached to [generation]. */
    fun connection(generation: Long): CandidateConnection? = connections[generation]

    fun detach(generation: Long) {
        connections.remove(generation)
    }

    private companion object {
        const val KEEP = 200
    }
}

/** The last RTC upgrade result per room; cancel forgets a room before it is upgraded again. */
object RoomCacheRegistry {
    private val results = ConcurrentHashMap<String, Boolean>()

    fun cancel(key: String) {
        results.remove(key)
    }

    fun record(key: String, ok: Boolean) {
        results[key] = ok
    }
}
