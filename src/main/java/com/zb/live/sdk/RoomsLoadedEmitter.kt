/*
 * Reports a loaded page of feed rooms: it records a tracker entry, builds one event-name and
 * payload pair, stores it on the fragment and emits it over the bridge.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import app.feed.cache.FeedTracker
import app.feed.cache.RoomItem
import app.feed.cache.RoomJsonMapper

internal class RoomsLoadedEmitter(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment,
) : (List<RoomItem>, Boolean, Int) -> Unit {
    override operator fun invoke(rooms: List<RoomItem>, hasMore: Boolean, page: Int) {
        emitRoomsLoaded(rooms, hasMore, page)
    }
    private fun emitRoomsLoaded(rooms: List<RoomItem>, hasMore: Boolean, page: Int) {
        FeedTracker.record("rooms_loaded", "count=${rooms.size} page=$page hasMore=$hasMore")
        val event = "live_feed_rooms_loaded" to mapOf(
            "rooms" to rooms.map(RoomJsonMapper::toJson),
            "hasMore" to hasMore,
            "page" to page,
            "feedNavContext" to feed.navContext().key(),
        )
        // The stored pair is the same one emitted next, so the fragment keeps the latest loaded
        // event, which has no totalSize.
        fragment.latestRecommendLoadEvent = event
        fragment.bridge.emitEvent(event.first, event.second)
    }
}
