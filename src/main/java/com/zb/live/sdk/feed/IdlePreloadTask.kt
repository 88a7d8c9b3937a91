/*
 * After an optional delay, preloads previews of candidate rooms into their texture views on the
 * main thread. The idle gate is checked before and after the switch to Main, since pause state,
 * mode or page can change in between. Nothing loads while the slot's room already plays a preview.
 */
package com.zb.live.sdk.feed

import app.feed.cache.FeedTracker
import app.feed.cache.IdlePreloadGate
import app.feed.cache.RoomItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import logging.Logger

internal class IdlePreloadTask(
    private val delayMillis: Long,
    private val feed: LiveFeedController,
    private val slot: Int,
    private val pageIndex: Int,
    private val candidates: List<Triple<RoomItem, Int, String>>
) {
    suspend fun run() {
        if (delayMillis > 0L) delay(delayMillis)
        if (!IdlePreloadGate.allows(feed.isPaused(), slot, feed.roomMode(), pageIndex == feed.currentPage())) return
        withContext(Dispatchers.Main) {
            if (!IdlePreloadGate.allows(feed.isPaused(), slot, feed.roomMode(), pageIndex == feed.currentPage())) {
                return@withContext
            }
            val currentRoomId = feed.roomList().getOrNull(slot)?.roomId
            if (currentRoomId != null && feed.previewManager.isPlaying(currentRoomId)) {
                FeedTracker.recordSkip(currentRoomId, "idle_protect_wait_dual")
                return@withContext
            }
            candidates.forEach { (room, textureIndex, source) ->
                if (feed.isPaused() || pageIndex != feed.currentPage()) return@withContext
                val textureView = feed.textureProvider.textureAt(textureIndex)
                if (textureView == null) {
                    FeedTracker.recordSkip(room.roomId, "idle_no_texture")
                    // A missing texture skips only this candidate; later ones still load.
                    return@forEach
                }
                feed.previewManager.preload(room, textureView, source)
                Logger.info("LiveFeed", "idle preload room=${room.roomId} slot=$textureIndex source=$source")
            }
        }
    }
}
