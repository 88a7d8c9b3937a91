/*
 * Drives a swipeable feed of live rooms: it loads pages of rooms, keeps the list and the selected
 * index, and reports changes to the UI through callbacks. refresh and applyPool bump
 * loadGeneration, and loadMore, the access check and refreshRecommendApply drop their result
 * unless the generation and tab still match, so a stale load cannot overwrite a newer one.
 * Selecting a room prefetches neighbour covers, schedules an idle preload of the previous and next
 * slots, may run an access check, and starts loadMore near the end of the list. A selected index
 * beyond the loaded rooms is parked in pendingIndex until appended rooms reach it, and release
 * cancels all coroutines.
 */
package com.zb.live.sdk.feed

import android.content.Context
import android.view.TextureView
import app.live.coordinator.CoordState
import app.live.coordinator.RoomMode
import app.feed.cache.CoverImageCache
import app.feed.cache.FeedApi
import app.feed.cache.FeedContext
import app.feed.cache.FeedDeduper
import app.feed.cache.FeedPage
import app.feed.cache.FeedTracker
import app.feed.cache.FeedType
import app.feed.cache.RoomItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import playback.PlayerController
import sdk.runtime.LiveRuntime

/** @property feedType 当前tab*/
internal class LiveFeedController(private val app: Context) {
    /** The preview slots: the previous, current and next room's TextureView. */
    class TextureProvider(context: Context) {
        /**
         * Three slots, addressed by PREV_SLOT, CURRENT_SLOT and NEXT_SLOT, all created up front
         * with the controller's context.
         */
        private val views = List(SLOTS) { TextureView(context) }

        /**
         * Returns null instead of throwing for an index outside 0..2, and callers skip their work
         * on null.
         */
        fun textureAt(index: Int): TextureView? = views.getOrNull(index)
    }

    /** The native list's state: its items, or the empty state. */
    class RecommendAdapter {
        var items: List<RoomItem> = emptyList()
            private set
        var showingEmpty = false
            private set

        /**
         * Any submit, even of an empty list, clears the empty state, so notifyEmpty has to follow
         * submit for the empty state to show.
         */
        fun submit(items: List<RoomItem>) {
            this.items = items
            showingEmpty = false
        }

        fun notifyEmpty() {
            showingEmpty = true
        }
    }

    enum class DisplayState {
        LOADING, REFRESHING, EMPTY, CONTENT;

        /**
         * For example, REFRESHING gives "refreshing".
         */
        fun label(): String = name.lowercase()
    }

    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings, and Main is the
     * default, so state is touched on the main thread unless a launch picks another dispatcher.
     */
    val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val previewManager = PlayerController()
    val textureProvider = TextureProvider(app)
    private val adapter = RecommendAdapter()

    var feedType = FeedType.RECOMMEND
        private set
    private var recommendItems: List<RoomItem> = emptyList()
    var currentIndex = -1
        private set
    /**
     * -1 means no index is waiting for rooms to load.
     */
    private var pendingIndex = -1
    /**
     * Async work captures this value and compares it before applying anything, so results from a
     * superseded load are dropped.
     */
    private var loadGeneration = 0
    private var page = 1
    private var cursor = ""
    private var hasMore = false
    private var loading = false
    private var refreshing = false
    private var feedVisible = true
    var panelOpen = false
    var dualPromotedRoomId: String? = null
        private set
    private var settleJob: Job? = null

    var coordinatorState: (() -> CoordState)? = null
    var onItemsUpdatedCallback: ((List<RoomItem>, Boolean, Int) -> Unit)? = null
    var onItemsAppendedCallback: ((List<RoomItem>, Int, Boolean, Int) -> Unit)? = null
    var onPreviewCallback: ((RoomItem, Int) -> Unit)? = null
    var onRefreshFinishedCallback: ((Boolean) -> Unit)? = null
    var onRecommendRefreshFinished: ((Boolean) -> Unit)? = null

    /** The first load. */
    fun start() = refresh(initial = true)

    /** Loads page 1 of the recommend feed again; an initial load leaves the pull-to-refresh state alone. */
    fun refresh(initial: Boolean) {
        feedType = FeedType.RECOMMEND
        val loadId = ++loadGeneration
        // A stale loadMore returns without clearing loading, so clearing it here lets the new
        // generation start its own load-more.
        setLoading(false)
        if (!initial) setRefreshing(true)
        lifecycleScope.launch { RefreshRecommendTask(initial, this@LiveFeedController, loadId).run() }
    }

    fun release() = lifecycleScope.cancel()

    /**
     * Both must match, so a tab change through applyPool invalidates loads even if the generation
     * were equal.
     */
    fun isLoadCurrent(loadId: Int, tab: FeedType): Boolean = loadId == loadGeneration && tab == feedType

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    fun isRefreshing(): Boolean = refreshing
    fun recommendAdapter(): RecommendAdapter = adapter
    fun roomList(): List<RoomItem> = recommendItems
    fun pool(): List<RoomItem> = recommendItems
    fun currentRoom(): RoomItem? = recommendItems.getOrNull(currentIndex)
    /**
     * Returns the selected index, not the page counter.
     */
    fun currentPage(): Int = currentIndex
    fun pagerGeneration(): Int = loadGeneration
    fun isPaused(): Boolean = !feedVisible || panelOpen
    fun navContext(): FeedContext = FeedContext.of(feedType)

    fun roomMode(): RoomMode =
        if (coordinatorState?.invoke() == CoordState.ROOM) RoomMode.LIVE_ROOM else RoomMode.FEED_PREVIEW

    /**
     * The order matters: loading wins over refreshing, and refreshing wins over an empty list.
     */
    fun displayState(): DisplayState = when {
        loading -> DisplayState.LOADING
        refreshing -> DisplayState.REFRESHING
        recommendItems.isEmpty() -> DisplayState.EMPTY
        else -> DisplayState.CONTENT
    }

    fun setFeedFlag(on: Boolean) {
        feedVisible = on
        FeedTracker.record("feed_flag", "on=$on")
    }

    fun markReady(ready: Boolean) = FeedTracker.record("room_ready", "ready=$ready room=${currentRoom()?.roomId}")

    fun markDualPromoted(roomId: String) {
        dualPromotedRoomId = roomId
        FeedTracker.roomEvent("dual_promoted", roomId)
    }

    fun trace(event: String, roomId: String, anchorId: String, detail: String) =
        FeedTracker.record(event, "room=$roomId anchor=$anchorId $detail")

    /** The pager settled on [index], as after a swipe; an index past the loaded rooms waits for them. */
    fun onPageSelected(index: Int) {
        val item = recommendItems.getOrNull(index)
        if (item == null) {
            // For example, if the pager lands on 12 with 10 rooms loaded, 12 waits here until
            // appendItems grows the list past it.
            pendingIndex = index
            return
        }
        selectItem(index, item, false)
    }

    /** Applies a pool of rooms from [context] and selects [roomId] in it. */
    fun applyPool(rooms: List<RoomItem>, roomId: String, context: FeedContext, replace: Boolean, page: Int, hasMore: Boolean) {
        feedType = context.type
        // Makes in-flight loads for the previous pool fail isLoadCurrent, and clearing loading
        // lets a load-more for the new pool start.
        loadGeneration++
        setLoading(false)
        updatePage(page)
        updateHasMore(hasMore)
        // In append mode the existing ids and the new rooms go to FeedDeduper.dedupe, and only
        // what it returns is appended. currentIndex is not reset here.
        submitItems(if (replace) rooms else recommendItems + FeedDeduper.dedupe(recommendItems.map { it.roomId }.toSet(), rooms))
        goTo(roomId)
    }

    fun goTo(roomId: String) {
        // If roomId is absent, nothing is selected and currentIndex keeps its old value.
        val index = recommendItems.indexOfFirst { it.roomId == roomId }
        if (index >= 0) selectItem(index, recommendItems[index], true)
    }

    fun syncIndex(index: Int) = onPageSelected(index)

    fun restoreFeed() {
        // Reloads only when another tab's pool is shown or nothing is loaded yet.
        if (feedType != FeedType.RECOMMEND || recommendItems.isEmpty()) refresh(initial = true)
    }

    fun isStreamSettled(room: RoomItem): Boolean =
        currentRoom()?.roomId == room.roomId && previewManager.isPlaying(room.roomId)

    /** The room's primary stream is ready: it takes the current slot at once. */
    fun prepareSwitch(roomId: String) {
        val room = recommendItems.firstOrNull { it.roomId == roomId } ?: return
        // Skipped when the slot is missing, and no delay or generation check applies.
        textureProvider.textureAt(CURRENT_SLOT)?.let { previewManager.attach(room, it) }
        FeedTracker.roomEvent("prepare_switch", roomId)
    }

    /** The room's stream is not ready yet: it is promoted onto the current slot after a short wait. */
    fun preheatSwitch(roomId: String) {
        val room = recommendItems.firstOrNull { it.roomId == roomId } ?: return
        val view = textureProvider.textureAt(CURRENT_SLOT) ?: return
        // Runs on Main after 300 ms and is not tied to settleJob, so a later swipe does not cancel
        // it; only release does.
        lifecycleScope.launch {
            delay(DUAL_PROMOTE_DELAY_MS)
            DualPromoteFallbackTask(this@LiveFeedController, room, view).run()
        }
    }

    /**
     * The room must still be current and the feed visible with no panel open.
     */
    private fun canOpenPreview(roomId: String): Boolean = !isPaused() && currentRoom()?.roomId == roomId

    private fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    private fun updateRecommendCursor(cursor: String) {
        this.cursor = cursor
    }

    private fun updatePage(page: Int) {
        this.page = page
    }

    private fun updateHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    private fun indexOfCurrentItem(items: List<RoomItem>): Int {
        // With no current room this gives 0. A room missing from the new list gives -1, which
        // becomes 0. For example, if the current room sits at 2 in the new list, the result is 2.
        val roomId = currentRoom()?.roomId ?: return 0
        return items.indexOfFirst { it.roomId == roomId }.coerceAtLeast(0)
    }

    private fun replaceRecommendItems(items: List<RoomItem>, index: Int) {
        submitItems(items)
        currentIndex = index
    }

    private fun submitItems(items: List<RoomItem>) {
        recommendItems = items
        adapter.submit(items)
    }

    private fun appendItems(items: List<RoomItem>) {
        submitItems(recommendItems + items)
        // The callback gets only the new rooms, plus the new total size.
        onItemsAppendedCallback?.invoke(items, recommendItems.size, hasMore, page)
        val pending = pendingIndex
        // For example, with pendingIndex 12 and the list growing from 10 to 25, room 12 is now
        // selected.
        if (pending >= 0 && pending < recommendItems.size) {
            pendingIndex = -1
            selectItem(pending, recommendItems[pending], false)
        }
    }

    /** Selects [item]; a silent (programmatic) select does not count as the pager settling on it. */
    private fun selectItem(index: Int, item: RoomItem, silent: Boolean) {
        currentIndex = index
        // getOrNull drops -1 at the start and the index past the end.
        val neighbors = listOf(index - 1, index + 1).mapNotNull { recommendItems.getOrNull(it) }
        // The cover prefetch runs on IO and is not checked against the generation.
        lifecycleScope.launch(Dispatchers.IO) { prefetchNeighbors(neighbors.map { it.coverUrl }, index) }
        // A room that requires access gets its preview callback only from the access check, even
        // on a non-silent select.
        if (item.requiresAccess) {
            checkRecommendPreviewStatus(item, index)
        } else if (!silent) {
            onPreviewCallback?.invoke(item, index)
        }
        scheduleIdlePreload(index)
        // For example, with 20 rooms any index of 17 or higher triggers it. The loading flag keeps
        // a second request from starting.
        if (!loading && hasMore && index >= recommendItems.size - LOAD_MORE_THRESHOLD) {
            setLoading(true)
            val loadId = loadGeneration
            val tab = feedType
            // A snapshot of the ids at trigger time, used to dedupe every page this load fetches.
            val seen = recommendItems.map { it.roomId }.toSet()
            lifecycleScope.launch { loadMore(page + 1, cursor, loadId, tab, seen) }
        }
    }

    private fun scheduleIdlePreload(index: Int) {
        // Only the latest settled index keeps its preload, which runs after IDLE_PRELOAD_DELAY_MS.
        settleJob?.cancel()
        // Pairs each existing neighbour with its slot and a tag, and drops neighbours that are
        // missing.
        val candidates = listOf(index - 1 to PREV_SLOT, index + 1 to NEXT_SLOT).mapNotNull { (position, slot) ->
            recommendItems.getOrNull(position)?.let { Triple(it, slot, if (slot == PREV_SLOT) "idle_prev" else "idle_next") }
        }
        settleJob = lifecycleScope.launch {
            IdlePreloadTask(IDLE_PRELOAD_DELAY_MS, this@LiveFeedController, index, index, candidates).run()
        }
    }

    private fun checkRecommendPreviewStatus(room: RoomItem, targetIndex: Int) {
        val loadId = loadGeneration
        lifecycleScope.launch {
            // A failed token refresh is ignored, and the check still runs.
            runCatching { LiveRuntime.authManager().ensureValidAccessToken() }
            val status = runCatching { FeedApi.checkAccess(room.roomId) }
            status.onFailure { Logger.warn("LiveFeed", "access-status failed room=${room.roomId}: ${it.message}") }
            // Goes on only when checkAccess returned false; a result of true or a failure ends
            // here.
            if (status.getOrNull() != false) return@launch
            withContext(Dispatchers.Main) {
                // Rechecks on the main thread that the generation matches, the coordinator is in
                // FEED and the recommend tab is shown.
                if (loadId != loadGeneration || coordinatorState?.invoke() != CoordState.FEED || feedType != FeedType.RECOMMEND) return@withContext
                val current = recommendItems.getOrNull(targetIndex) ?: return@withContext
                // The same room must still sit at targetIndex, be selected and still require
                // access.
                if (currentIndex != targetIndex || current.roomId != room.roomId || !current.requiresAccess) return@withContext
                FeedTracker.report("recommend_access_status", room.roomId, message = "index=$targetIndex")
                if (canOpenPreview(room.roomId)) onPreviewCallback?.invoke(recommendItems[targetIndex], targetIndex)
            }
        }
    }

    private suspend fun loadMore(firstPage: Int, firstCursor: String, loadId: Int, tab: FeedType, seen: Set<String>) {
        runCatching { LiveRuntime.authManager().ensureValidAccessToken() }
        var page = firstPage
        var cursor = firstCursor
        var attempts = 0
        var found: FeedPage? = null
        // Keep fetching pages until deduplication leaves enough new items
        while (found == null) {
            if (!isLoadCurrent(loadId, tab)) return
            // runCatching also catches cancellation, which is why the failure branch rethrows it.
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
                // If too few new rooms remain, the loop moves to the page after the one the
                // response reports, with its cursor, and found stays null.
                if (FeedDeduper.needsMore(filtered.size, it.hasMore, nextAttempt)) {
                    page = it.page + 1
                    cursor = it.cursor
                    attempts = nextAttempt
                    null
                } else it.copy(items = filtered)
            }) {
                if (it is CancellationException) throw it
                // Clears loading only if this load is still current. The page logged is the one
                // that failed.
                withContext(Dispatchers.Main) { if (isLoadCurrent(loadId, tab)) setLoading(false) }
                Logger.warn("LiveFeed", "loadMore failed context=$tab page=$page")
                return
            }
        }
        val pageResult: FeedPage = found
        withContext(Dispatchers.Main) {
            if (!isLoadCurrent(loadId, tab)) return@withContext
            setLoading(false)
            // Only the recommend tab keeps a cursor, and the other tabs page by number.
            if (tab == FeedType.RECOMMEND) updateRecommendCursor(pageResult.cursor)
            updatePage(pageResult.page)
            updateHasMore(pageResult.hasMore)
            // An empty final page leaves the list unchanged but still advances page and hasMore.
            if (pageResult.items.isNotEmpty()) appendItems(pageResult.items)
        }
    }

    private suspend fun prefetchNeighbors(urls: List<String>, currentIndex: Int) {
        CoverImageCache.prefetch(urls)
        Logger.info("LiveFeed", "prefetch covers around index=$currentIndex count=${urls.size}")
    }

    /**
     * Applies a fetched recommend page 1. A background apply leaves the pull-to-refresh state
     * alone.
     */
    suspend fun refreshRecommendApply(loadId: Int, background: Boolean, result: FeedPage) {
        if (!isLoadCurrent(loadId, FeedType.RECOMMEND)) return
        if (!background) {
            setRefreshing(false)
            onRefreshFinishedCallback?.invoke(false)
        }
        updateRecommendCursor(result.cursor)
        updatePage(result.page)
        updateHasMore(result.hasMore)
        if (result.items.isNotEmpty()) {
            // Keeps the viewer on the same room if it survived the refresh, otherwise on index 0.
            val nextIndex = indexOfCurrentItem(result.items)
            replaceRecommendItems(result.items, nextIndex)
            onItemsUpdatedCallback?.invoke(result.items, result.hasMore, result.page)
            // Any pending index referred to the old list, so it is discarded.
            pendingIndex = -1
            // The select is silent so the pager is not treated as having settled, but neighbours,
            // preload, access and load-more still run.
            selectItem(nextIndex, result.items[nextIndex], true)
        } else {
            // The list empties while currentIndex keeps its old value, so currentRoom returns
            // null.
            submitItems(result.items)
            onItemsUpdatedCallback?.invoke(result.items, result.hasMore, result.page)
            pendingIndex = -1
            recommendAdapter().notifyEmpty()
            Logger.warn("LiveFeed", "recommend empty")
        }
    }

    private companion object {
        /**
         * Slot indices 0 to 2 must stay below SLOTS, or textureAt returns null.
         */
        const val SLOTS = 3
        const val PREV_SLOT = 0
        const val CURRENT_SLOT = 1
        const val NEXT_SLOT = 2
        const val LOAD_MORE_THRESHOLD = 3
        const val IDLE_PRELOAD_DELAY_MS = 300L
        const val DUAL_PROMOTE_DELAY_MS = 300L
    }
}
