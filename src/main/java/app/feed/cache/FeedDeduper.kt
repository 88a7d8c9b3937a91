package app.feed.cache

import app.live.coordinator.RoomMode

/** Drops rooms a feed already shows and decides when a thinned page needs the next one. */
object FeedDeduper {
    /** A page left with fewer new rooms than this fetches the next one. */
    const val MIN_NEW_ITEMS = 5
    const val MAX_ATTEMPTS = 3

    fun dedupe(seen: Set<String>, items: List<RoomItem>): List<RoomItem> =
        items.filter { it.roomId !in seen }.distinctBy { it.roomId }

    fun needsMore(newItems: Int, hasMore: Boolean, attempt: Int): Boolean =
        hasMore && newItems < MIN_NEW_ITEMS && attempt < MAX_ATTEMPTS
}

/** Idle preloads run only on a live slot of the current page while the feed previews. */
object IdlePreloadGate {
    fun allows(paused: Boolean, slot: Int, mode: RoomMode, onCurrentPage: Boolean): Boolean =
        !paused && slot >= 0 && mode == RoomMode.FEED_PREVIEW && onCurrentPage
}
