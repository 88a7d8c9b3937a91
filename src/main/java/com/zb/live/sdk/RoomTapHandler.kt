/*
 * Adapts the coordinator into a (RoomItem, Int) -> Unit tap callback; a tap passes only the room
 * to onPagerSettled and ignores the index.
 */
package com.zb.live.sdk

import app.live.coordinator.LiveRoomCoordinator
import app.feed.cache.RoomItem

internal class RoomTapHandler(
    private val coordinator: LiveRoomCoordinator,
) : (RoomItem, Int) -> Unit {
    override operator fun invoke(room: RoomItem, index: Int) {
        onRoomTapped(room, index)
    }
    private fun onRoomTapped(room: RoomItem, index: Int) {
        coordinator.onPagerSettled(room)
    }
}
