/*
 * Reports a page of rooms appended to the feed: it writes one tracker record and emits one bridge
 * event for the web layer. Both carry the feed's current nav-context key, and each room is
 * serialized through RoomJsonMapper.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import app.feed.cache.FeedTracker
import app.feed.cache.RoomItem
import app.feed.cache.RoomJsonMapper

internal class RoomsAppendedEmitter(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment,
) : (List<RoomItem>, Int, Boolean, Int) -> Unit {
    override operator fun invoke(
        rooms: List<RoomItem>,
        totalSize: Int,
        hasMore: Boolean,
        page: Int,
    ) {
        emitRoomsAppended(rooms, totalSize, hasMore, page)
    }
    private fun emitRoomsAppended(
        rooms: List<RoomItem>,
        totalSize: Int,
        hasMore: Boolean,
        page: Int,
    ) {
        // Read once per call, so the tracker line and the event carry the same key.
        val feedNavContext = feed.navContext().key()
        FeedTracker.record(
            "rooms_appended",
            "ctx=$feedNavContext count=${rooms.size} total=$totalSize page=$page",
        )
        // hasMore appears only in the event, not in the tracker line; a call with 3 rooms logs
        // count=3.
        fragment.bridge.emitEvent(
            "live_feed_rooms_appended",
            mapOf(
                "rooms" to rooms.map(RoomJsonMapper::toJson),
                "totalSize" to totalSize,
                "hasMore" to hasMore,
                "page" to page,
                "feedNavContext" to feedNavContext,
            ),
        )
    }
}
