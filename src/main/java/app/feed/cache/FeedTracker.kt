/*
 * Records feed traces. Every helper formats its arguments into one line and hands it to record.
 * record keeps the newest 200 lines in a deque guarded by its own lock and also writes the line to
 * Logger. recent copies the deque under the same lock, so readers get a snapshot while other
 * threads keep recording.
 */
package app.feed.cache

import logging.Logger

/** The feed's one trace recorder: every trace is a line written through Logger and kept in memory. */
object FeedTracker {
    private const val TAG = "FeedTrace"
    private const val KEEP = 200
    private val lines = ArrayDeque<String>()

    fun record(type: String, detail: String) {
        // trim drops the trailing space left when the detail ends empty, as report does with no
        // message.
        val line = "$type $detail".trim()
        synchronized(lines) {
            lines.addLast(line)
            // Removing the oldest line once the size passes KEEP caps the deque at 200 lines.
            // Logging happens after the lock is released.
            if (lines.size > KEEP) lines.removeFirst()
        }
        Logger.info(TAG, line)
    }

    /** The most recent traces, oldest first. */
    fun recent(): List<String> = synchronized(lines) { lines.toList() }

    fun setVisible(visible: Boolean) = record("feed_visible", "visible=$visible")

    fun mark(name: String, roomId: String) = record("mark_$name", "room=$roomId")

    fun report(name: String, roomId: String, message: String = "") = record(name, "room=$roomId $message")

    fun recordSkip(roomId: String, reason: String) = record("skip", "room=$roomId reason=$reason")

    fun enterDropped(roomId: String, reason: String) = record("enter_dropped", "room=$roomId reason=$reason")

    fun sessionReady(roomId: String, switching: Boolean, sessionOnly: Boolean) =
        record("session_ready", "room=$roomId switch=$switching sessionOnly=$sessionOnly")

    fun roomEvent(name: String, roomId: String, detail: String = "") = record(name, "room=$roomId $detail")

    fun roomError(name: String, roomId: String, code: Int, detail: String) =
        record(name, "room=$roomId code=$code $detail")

    fun event(
        name: String,
        pagerGeneration: Int,
        roomId: String,
        anchorId: String = "",
        accountId: String = "",
        enterGen: Int = -1,
        pool: String = "",
        detail: String = "",
    ) = record(name, "pagerGen=$pagerGeneration room=$roomId anchor=$anchorId account=$accountId enterGen=$enterGen pool=[$pool] $detail")

    /**
     * Lists at most the first five room ids, while size still counts the whole pool.
     */
    fun poolSummary(pool: List<RoomItem>, pagerGeneration: Int): String =
        "gen=$pagerGeneration size=${pool.size} ids=${pool.take(5).joinToString(",") { it.roomId }}"
}
