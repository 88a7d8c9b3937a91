/*
 * Attaches a room's preview to the view and marks it dual-promoted, only while that room is still
 * current.
 */
package com.zb.live.sdk.feed

import android.view.TextureView
import app.feed.cache.RoomItem

internal class DualPromoteFallbackTask(
    private val feed: LiveFeedController,
    private val room: RoomItem,
    private val view: TextureView
) {
    fun run() {
        if (feed.currentRoom()?.roomId != room.roomId) return
        feed.previewManager.attach(room, view)
        feed.markDualPromoted(room.roomId)
    }
}
