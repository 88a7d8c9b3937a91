/*
 * Refreshes the recommend feed by renewing the access token, fetching recommendations and applying
 * them on the main thread. If the fetch fails, the current feed is kept and listeners are told the
 * refresh ended.
 */
package com.zb.live.sdk.feed

import app.feed.cache.FeedApi
import app.feed.cache.FeedType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import sdk.runtime.LiveRuntime

internal class RefreshRecommendTask(
    private val initial: Boolean,
    private val feed: LiveFeedController,
    private val page: Int
) {
    suspend fun run() {
        // Best effort: the feed request goes ahead even if the token refresh fails.
        runCatching { LiveRuntime.authManager().ensureValidAccessToken() }
        val result = try {
            FeedApi.fetchRecommend(1, 15, "")
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the coroutine stops rather than being reported as a
            // failed fetch.
            if (throwable is CancellationException) throw throwable
            Logger.warn("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", throwable)
            withContext(Dispatchers.Main) {
                // Skips the callbacks when a newer load has replaced this page or feed type.
                if (!feed.isLoadCurrent(page, FeedType.RECOMMEND)) return@withContext
                // Only a non-initial refresh clears the refreshing state and reports false to its
                // finished callback.
                if (!initial) {
                    feed.setRefreshing(false)
                    feed.onRefreshFinishedCallback?.invoke(false)
                }
                feed.onRecommendRefreshFinished?.invoke(initial)
            }
            return
        }
        withContext(Dispatchers.Main) { feed.refreshRecommendApply(page, initial, result) }
    }
}
