package com.zb.live.sdk.feed

import android.content.Context
import auth.AuthManager
import app.live.coordinator.CoordState
import app.feed.cache.CoverImageCache
import feeds.FeedApi
import feeds.FeedDeduper
import feeds.FeedPage
import feeds.FeedType
import feeds.RoomItem
import feeds.RoomMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger

/** @property feedType 当前tab*/
internal class LiveFeedController(private val app: Context) {
    private fun checkRecommendPreviewStatus(room: RoomItem, targetIndex: Int) {
        val loadId = loadGeneration
        lifecycleScope.launch {
            // A failed token refresh is ignored and the request is still sent.
            runCatching { AuthManager.tokenManager().ensureValidAccessToken() }
            val status = runCatching { FeedApi.checkAccess(room.roomId) }
            status.onFailure { Logger.instance.warn("LiveFeed", "access-status failed room=${room.roomId}: ${it.message}") }
            // Continues only when the check succeeded and returned false; a failed call or true
            // leaves the feed alone.
            if (status.getOrNull() != false) return@launch
            withContext(Dispatchers.Main) {
                // The check runs off the main thread, so a refresh, tab switch or coordinator
                // change in the meantime makes the result stale.
                if (loadId != loadGeneration || coordinatorState?.invoke() != CoordState.FEED || feedType != FeedType.RECOMMEND) return@withContext
                val current = recommendItems.getOrNull(targetIndex) ?: return@withContext
                // Drops the result if the user has swiped away or the slot now holds another room.
                if (currentIndex != targetIndex || current.roomId != room.roomId || !current.requiresAccess) return@withContext
                RoomMode.instance.report("recommend_access_status", room.roomId, message = "index=$targetIndex")
                if (canOpenPreview(room.roomId)) onPreviewCallback?.invoke(recommendItems[targetIndex], targetIndex)
            }
        }
    }

    private suspend fun loadMore(firstPage: Int, firstCursor: String, loadId: Int, tab: FeedType, seen: Set<String>) {
        runCatching { AuthManager.tokenManager().ensureValidAccessToken() }
        var page = firstPage
        var cursor = firstCursor
        var attempts = 0
        var found: FeedPage? = null
        // Keep fetching pages until deduplication leaves enough new items
        while (found == null) {
            if (!isLoadCurrent(loadId, tab)) return
            found = runCatching {
                when (tab) {
                    FeedType.RECOMMEND -> FeedApi.fetchRecommend(page, 15, cursor)
                    FeedType.DISCOVER_FEED -> FeedApi.fetchDiscover(page, 20)
                    FeedType.FOLLOW_RECOMMEND -> FeedApi.fetchFollowRecommend(page, 20)
                    FeedType.FOLLOWING -> FeedApi.fetchFollowing(page, 20)
                    else -> return
                }
            }.fold({
                val filtered = FeedDeduper.dedupe(seen, it.items)
                val nextAttempt = attempts + 1
                // attempts counts pages already discarded as too thin and is handed to needsMore
                // with each new page.
                if (FeedDeduper.needsMore(filtered.size, it.hasMore, nextAttempt)) {
                    // Continues from the page number the server returned, not a local counter.
                    page = it.page + 1
                    cursor = it.cursor
                    attempts = nextAttempt
                    null
                } else it.copy(items = filtered)
            }) {
                // Rethrows cancellation so a cancelled load stops instead of being logged as a
                // fetch failure.
                if (it is CancellationException) throw it
                // Loading is cleared only if this load is still current, so a newer load keeps its
                // spinner.
                withContext(Dispatchers.Main) { if (isLoadCurrent(loadId, tab)) setLoading(false) }
                Logger.instance.warn("LiveFeed", "loadMore failed context=$tab page=$page")
                return
            }
        }
        val pageResult: FeedPage = found
        withContext(Dispatchers.Main) {
            if (!isLoadCurrent(loadId, tab)) return@withContext
            setLoading(false)
            if (tab == FeedType.RECOMMEND) updateRecommendCursor(pageResult.cursor)
            updatePage(pageResult.page)
            updateHasMore(pageResult.hasMore)
            if (pageResult.items.isNotEmpty()) appendItems(pageResult.items)
        }
    }

    private suspend fun prefetchNeighbors(urls: List<String>, currentIndex: Int) {
        CoverImageCache.instance.prefetch(urls)
        Logger.instance.info("LiveFeed", "prefetch covers around index=$currentIndex count=${urls.size}")
    }

    private suspend fun refreshRecommendApply(loadId: Int, background: Boolean, result: FeedPage) {
        if (!isLoadCurrent(loadId, FeedType.RECOMMEND)) return
        // Background refreshes leave the pull-to-refresh state untouched.
        if (!background) {
            setRefreshing(false)
            onRefreshFinishedCallback?.invoke(false)
        }
        updateRecommendCursor(result.cursor)
        updatePage(result.page)
        updateHasMore(result.hasMore)
        if (result.items.isNotEmpty()) {
            val nextIndex = indexOfCurrentItem(result.items)
            replaceRecommendItems(result.items, nextIndex)
            onItemsUpdatedCallback?.invoke(result.items, result.hasMore, selectedIndex)
            // Cleared before selectItem so an older pending selection does not override nextIndex.
            pendingIndex = -1
            selectItem(nextIndex, result.items[nextIndex], true)
        } else {
            submitItems(result.items)
            onItemsUpdatedCallback?.invoke(result.items, result.hasMore, selectedIndex)
            pendingIndex = -1
            recommendAdapter().notifyEmpty()
            Logger.instance.warn("LiveFeed", "recommend empty")
        }
    }
}
