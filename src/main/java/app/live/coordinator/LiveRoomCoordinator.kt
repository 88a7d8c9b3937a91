/*
 * Moves the app between a recommend feed and an entered live room. enterRoom, preloadRoom and
 * onPagerSettled start one enter job at a time. That job leaves IM, fetches enter credentials over
 * the API, joins IM, moves the feed pager to the room and then activates the room state. Each new
 * enter, exitToFeed and resetState increment an AtomicInteger generation. A running job keeps the
 * value it started with and drops itself at each checkpoint once the generation or the pager's
 * current room has changed. State lives in volatile fields that buildState collects for the host
 * callbacks.
 */
package app.live.coordinator

import app.feed.cache.FeedContext
import app.feed.cache.FeedTracker
import app.feed.cache.RoomCacheRegistry
import app.feed.cache.RoomItem
import com.zb.live.sdk.feed.LiveFeedController
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import org.json.JSONObject
import playback.PlayerController
import sdk.runtime.LiveRuntime

/**
 * 直播房间协调：并行执行 RTC 升级与 IM 加入。
 *
 * Room join coordinator: fetch enter credentials, join IM, seamless switch, feed pool sync.
 *
 * Generation guards prevent stale enter completions.
 */
internal class LiveRoomCoordinator(
    private val feed: LiveFeedController,
    private val player: PlayerController,
) {

    /**
     * Set only inside this class; the shown code uses FEED and ROOM.
     */
    @Volatile var state: CoordState = CoordState.FEED
        private set
    @Volatile private var mode: RoomMode = RoomMode.FEED_PREVIEW
    @Volatile private var currentRoom: RoomItem? = null
    @Volatile private var roomInfo: RoomInfo? = null
    /**
     * Holds the sessionOnly flag from activateRoom, which the enter path always passes as true.
     * exitToFeed clears it, and buildState reports it.
     */
    @Volatile private var pendingSwitch: Boolean = false

    /**
     * Reported by buildState as cachedRoomId; every enter, activation and exit clears it.
     */
    @Volatile private var activeRoomId: String? = null
    /**
     * Snapshot taken for the room being entered. onPagerSettled passes its roomId to the
     * same-anchor check, and exit and reset release it by room id.
     */
    @Volatile private var feedSnapshot: LiveRuntime.RoomSnapshot? = null
    /**
     * A running enter job compares its captured value with this counter; any increment makes that
     * job stale.
     */
    private val generation = AtomicInteger(0)

    var onStateChanged: ((CoordinatorState) -> Unit)? = null
    var onEnterCallback: ((RoomItem, RoomInfo) -> Unit)? = null
    var onSwitchCallback: ((RoomItem, RoomInfo) -> Unit)? = null
    var onErrorCallback: ((RoomItem, String, Int, Boolean) -> Unit)? = null
    var onPreviewClosed: (() -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var onSeamlessChanged: ((Boolean) -> Unit)? = null
    var onFeedRequested: (() -> Unit)? = null

    private var enterJob: Job? = null
    /**
     * Debounced enter started by onPagerSettled; a newer settle cancels it.
     */
    private var settleJob: Job? = null

    /**
     * All four conditions must hold. After an exit, state is FEED, so this is false even though
     * currentRoom still holds the old room.
     */
    private fun isInRoom(roomId: String): Boolean =
        state == CoordState.ROOM &&
            currentRoom?.id() == roomId &&
            roomInfo != null &&
            mode == RoomMode.LIVE_ROOM

    /**
     * If the feed has no current room, the elvis falls back to roomId and only the generation
     * decides. Example: a job starts with gen 3 for room A; the pager then moves to B, or
     * exitToFeed makes the counter 4; either way this returns false.
     */
    private fun isCurrentGeneration(gen: Int, roomId: String): Boolean =
        gen == generation.get() && (feed.currentRoom()?.id() ?: roomId) == roomId

    /** Join IM for the entered room; logs when credentials are still pending. */
    private suspend fun joinIm(info: RoomInfo, gen: Int, roomId: String, snap: LiveRuntime.RoomSnapshot?) {
        // The trailing lambda lets LiveRuntime test for staleness while it joins. The group falls
        // back to the room id when imGroupId is blank.
        val im =
            LiveRuntime.joinIm(
                snap,
                info.imAppKey,
                info.imUserId,
                info.imToken,
                info.tokenExpireAt.toInt(),
                info.imGroupId.ifBlank { info.roomId },
            ) { isCurrentGeneration(gen, roomId) }
        // A false result is only logged; the enter carries on and nothing here retries.
        if (!im) {
            Logger.warn("LiveRoomCoord", "IM join pending — waiting for credentials room=${info.roomId}")
        }
    }

    private fun disconnectIm() {
        // Leave failures are swallowed so that exit, reset and enter keep going.
        runCatching { LiveRuntime.im().leave() }
    }

    /**
     * Exit to the recommend feed; ignored when already in FEED.
     */
    fun exitToFeed(
        stopPlayback: Boolean = true,
        switchToFeed: Boolean = false,
    ) {
        if (state == CoordState.FEED) {
            Logger.info("LiveRoomCoord", "exitToFeed ignored — already FEED")
            return
        }
        // Prefers the coordinator's room, then the pager's room, then an empty id.
        val streamId = currentRoom?.id() ?: feed.currentRoom()?.id() ?: ""
        LiveRuntime.releaseSnapshot(streamId)
        feedSnapshot = null
        // The increment comes before the cancels, so a job still between suspension points fails
        // its next generation check.
        generation.incrementAndGet()
        enterJob?.cancel()
        settleJob?.cancel()

        // The reset runs on Main later; until it does, state stays ROOM and a second exitToFeed
        // call gets past the FEED guard.
        LiveRuntime.scope().launch(Dispatchers.Main) {
            disconnectIm()
            state = CoordState.FEED
            mode = RoomMode.FEED_PREVIEW
            roomInfo = null
            activeRoomId = null
            pendingSwitch = false
            notifyStateChanged()
            if (switchToFeed) {
                onFeedRequested?.invoke()
            }
            if (stopPlayback) {
                onPreviewClosed?.invoke()
            }
        }
    }

    /**
     * Enter room (or seamless switch); cancels the previous enter job and bumps the generation.
     */
    fun enterRoom(room: RoomItem, switching: Boolean = false, forcePrimary: Boolean = true) {
        val roomId = room.id()
        if (!canStartEnter(roomId, switching)) return
        // The snapshot is taken synchronously, before the job launches.
        val snap = LiveRuntime.snapshotFor(roomId)
        startEnterJob(room, switching, forcePrimary, snap)
    }

    private fun startEnterJob(
        room: RoomItem,
        switching: Boolean,
        forcePrimary: Boolean,
        snap: LiveRuntime.RoomSnapshot?,
    ) {
        feedSnapshot = snap
        // The generation is bumped before the old job is cancelled, so that job turns stale even
        // if it runs on until its next suspension.
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        activeRoomId = null
        enterJob =
            LiveRuntime.scope().launch {
                enterRoomSessionOnly(room, gen, switching, snap)
            }
    }

    /** Enter the room the pager currently shows, unless it is already entered. */
    fun enterCurrentFeedRoom() {
        // Reads the pager's room inside the coroutine rather than on the calling thread.
        LiveRuntime.scope().launch {
            val room = feed.currentRoom()
            if (room == null) {
                onLog?.invoke("no current feed room")
                return@launch
            }
            if (isInRoom(room.id())) {
                Logger.info("LiveRoomCoord", "enterCurrentFeedRoom ignored — already in ${room.id()}")
                return@launch
            }
            enterRoom(room, switching = false)
        }
    }

    /** Rejects the enter when seamless enter is off or the room is already entered (unless switching). */
    fun canStartEnter(roomId: String, switching: Boolean): Boolean {
        // When this flag is off, every entry point that calls this method is rejected.
        if (!LiveRuntime.config().seamlessEnter) {
            LiveRuntime.scope().launch {
                onLog?.invoke("seamlessEnter disabled")
            }
            return false
        }
        // switching skips the already-in-room check, which lets onPagerSettled re-enter the same
        // room.
        if (!switching && isInRoom(roomId)) {
            Logger.info("LiveRoomCoord", "enterRoom ignored — already in room=$roomId")
            FeedTracker.enterDropped(roomId, "already_in_room")
            return false
        }
        return true
    }

    fun preloadRoom(
        roomId: String,
        feedContext: FeedContext?,
        rooms: List<RoomItem>?,
        anchorIndex: Int,
        forcePreload: Boolean,
    ) {
        // Passing switching = (state == ROOM) means the already-in check never rejects here: in
        // ROOM it is skipped, and outside ROOM isInRoom is false. Only the seamlessEnter flag can
        // stop a preload.
        if (!canStartEnter(roomId, state == CoordState.ROOM)) return
        val snap = LiveRuntime.snapshotFor(roomId)
        LiveRuntime.scope().launch {
            if (feedContext != null && rooms != null) {
                // The pool is applied first; the enter starts only if the feed's current room is
                // roomId afterwards.
                feed.applyPool(rooms, roomId, feedContext, true, anchorIndex, forcePreload)
            }
            val room = feed.currentRoom()?.takeIf { it.id() == roomId } ?: return@launch
            startEnterJob(room, state == CoordState.ROOM, true, snap)
        }
    }

    private suspend fun enterRoomSessionOnly(
        room: RoomItem,
        gen: Int,
        switching: Boolean,
        snap: LiveRuntime.RoomSnapshot?,
    ) {
        Logger.info(
            "LiveRoomCoord",
            "enterRoom sessionOnly room=${room.id()} switch=$switching gen=$gen",
        )
        // Used only in the trace below; readiness is read again at activation.
        val streamingAtEnter = player.isPrimaryReady(room)

        // IM is left before the fetch, so the previous room's group is dropped even if this enter
        // later goes stale.
        disconnectIm()
        if (!isCurrentGeneration(gen, room.id())) {
            dropStaleEnter(gen, room.id(), "session_only_before_fetch")
            return
        }

        // A failed ensureToken is ignored. A JoinException from fetchRoomInfo, or error() on a
        // null result, is not caught here and ends the launched job.
        val info = withContext(Dispatchers.IO) {
            runCatching { LiveRuntime.api().ensureToken() }
            fetchRoomInfo(room) ?: error("enter room failed")
        }
        if (!isCurrentGeneration(gen, room.id())) {
            dropStaleEnter(gen, room.id(), "session_only_after_fetch")
            return
        }

        // coroutineScope waits for the launched joinIm child, so this continues only after the IM
        // attempt finishes. With a block that returns true, the result is non-null.
        awaitEnter(info, gen, room.id(), snap) {
            true
        } ?: return

        if (!isCurrentGeneration(gen, room.id())) {
            dropStaleEnter(gen, room.id(), "session_only_before_apply")
            return
        }

        // goTo runs on Main; the pager change can race with user swipes, so the generation and
        // room are checked again right after.
        withContext(Dispatchers.Main) {
            if (feed.currentRoom()?.id() != room.id()) {
                feed.goTo(room.id())
            }
        }

        if (!isCurrentGeneration(gen, room.id())) {
            dropStaleEnter(gen, room.id(), "session_only_resync")
            return
        }

        activateRoom(
            room = room,
            info = info,
            switching = switching,
            sessionOnly = true,
            primaryReady = player.isPrimaryReady(room),
        )
        feed.trace(
            "coord_session_only_ok",
            room.id(),
            info.roomId,
            "switch=$switching streamingAtEnter=$streamingAtEnter",
        )
        FeedTracker.sessionReady(info.roomId, switching, true)
        Logger.info("LiveRoomCoord", "ROOM sessionOnly ready room=${info.roomId} switch=$switching gen=$gen")
    }

    /**
     * Runs block while the IM join proceeds. Returns null when block returns false, and in every
     * case only after both have finished.
     */
    private suspend fun awaitEnter(
        info: RoomInfo,
        gen: Int,
        roomId: String,
        snap: LiveRuntime.RoomSnapshot?,
        block: suspend () -> Boolean,
    ): Boolean? = coroutineScope {
        launch { joinIm(info, gen, roomId, snap) }
        if (block()) true else null
    }

    /**
     * Pager settled on [room] while in a room: enter it now, or after a short debounce when no stream is ready yet.
     */
    fun onPagerSettled(room: RoomItem) {
        if (state != CoordState.ROOM) return
        val gen = feed.pagerGeneration()
        FeedTracker.event(
            "coord_pager_settled",
            gen,
            room.id(),
            anchorId = roomInfo?.roomId ?: "",
            accountId = LiveRuntime.account().accountId() ?: "",
            pool = FeedTracker.poolSummary(feed.pool(), gen),
            detail = "last=${currentRoom?.id() ?: ""} streamSettled=${feed.isStreamSettled(room)}" +
                " primaryReady=${player.isPrimaryReady(room)}",
        )
        feed.trace(
            "coord_pager_settled",
            room.id(),
            roomInfo?.roomId ?: "",
            "streamSettled=${feed.isStreamSettled(room)} primaryReadyOnTarget=${player.isPrimaryReady(room)}" +
                " last=${currentRoom?.id() ?: ""}",
        )
        val snapshotKey = feedSnapshot?.roomId()
        val sameAnchor = shouldRestoreImOnSettle(
            currentRoom?.id(),
            room.id(),
            mode == RoomMode.ERROR,
            snapshotKey,
        )
        // Settling on the room already entered, not in ERROR and not flagged by the same-anchor
        // check, only hides the seamless overlay.
        if (currentRoom?.id() == room.id() && mode != RoomMode.ERROR && !sameAnchor) {
            onSeamlessChanged?.invoke(false)
            return
        }
        if (sameAnchor) {
            Logger.info(
                "LiveRoomCoord",
                "same-room settle restoring IM room=${room.id()}",
            )
        }
        // Only the latest settle may schedule a debounced enter.
        settleJob?.cancel()
        // With no settled stream and no ready primary, the enter waits 150 ms. Example: a swipe
        // A→B→C within 150 ms cancels B's pending enter here when C settles; if the pager has
        // moved anyway, the check below drops it.
        if (!feed.isStreamSettled(room) && !player.isPrimaryReady(room)) {
            FeedTracker.roomEvent(
                "pager_settled_no_stream",
                room.id(),
                detail = "hasCred=${room.hasCredentials()} last=${currentRoom?.id() ?: ""}",
            )
            settleJob =
                LiveRuntime.scope().launch {
                    delay(150L)
                    if (feed.currentRoom()?.id() != room.id()) {
                        FeedTracker.enterDropped(room.id(), "pager_moved")
                        Logger.info("LiveRoomCoord", "drop debounced settle room=${room.id()} pager moved")
                        return@launch
                    }
                    FeedTracker.roomEvent(
                        "debounced_enter",
                        room.id(),
                        detail = "hasCred=${room.hasCredentials()} debounceMs=150",
                    )
                    enterRoom(room, switching = true, forcePrimary = false)
                }
            return
        }

        // A stream is available, so the enter starts at once.
        enterRoom(room, switching = true, forcePrimary = true)
    }

    /** Drop stale completion and report it. */
    private fun dropStaleEnter(gen: Int, roomId: String, stage: String) {
        Logger.info("LiveRoomCoord", "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feed.currentRoom()?.id()}")
        FeedTracker.enterDropped(roomId, stage)
        FeedTracker.event(
            "coord_enter_stale",
            feed.pagerGeneration(),
            roomId,
            anchorId = roomInfo?.roomId.orEmpty(),
            accountId = LiveRuntime.account().accountId().orEmpty(),
            enterGen = gen,
            pool = FeedTracker.poolSummary(feed.pool(), feed.pagerGeneration()),
            detail = "stage=$stage pager=${feed.currentRoom()?.id() ?: ""}",
        )
    }

    /**
     * Does the same release, generation bump and cancel as exitToFeed, but synchronously on the
     * caller's thread. It has no FEED guard and invokes no host callback.
     */
    fun resetState() {
        val streamId = currentRoom?.id() ?: feed.currentRoom()?.id() ?: ""
        LiveRuntime.releaseSnapshot(streamId)
        feedSnapshot = null
        generation.incrementAndGet()
        enterJob?.cancel()
        enterJob = null
        settleJob?.cancel()
        settleJob = null
        disconnectIm()
        state = CoordState.FEED
        mode = RoomMode.FEED_PREVIEW
        roomInfo = null
        activeRoomId = null
    }

    private fun activateRoom(
        room: RoomItem,
        info: RoomInfo,
        switching: Boolean,
        sessionOnly: Boolean,
        primaryReady: Boolean,
    ) {
        // Fields are set before notifyStateChanged so that buildState reports ROOM and the new
        // roomInfo.
        pendingSwitch = sessionOnly
        currentRoom = room
        roomInfo = info
        state = CoordState.ROOM
        mode = RoomMode.LIVE_ROOM
        activeRoomId = null
        // Syncs the pager again in case it moved after the last staleness check.
        if (feed.currentRoom()?.id() != room.id()) {
            feed.goTo(room.id())
        }
        feed.markReady(true)
        notifyStateChanged()
        if (switching) {
            onSwitchCallback?.invoke(room, info)
        } else {
            onEnterCallback?.invoke(room, info)
        }
        notifySwitchState(room, primaryReady)
    }

    private fun notifyStateChanged() {
        onStateChanged?.invoke(buildState())
    }

    /** Fetch enter session + credentials (blocking; call off main thread). */
    private fun fetchRoomInfo(room: RoomItem): RoomInfo? {
        val data = LiveRuntime.api().request(
            "POST",
            "/room/api/v1/rooms/${room.id()}/enter",
            body = JSONObject(),
        )
        // A response without "code" gives -1 and is treated as a failure.
        val code = data.optInt("code", -1)
        if (code != 0) {
            val message = data.optString("message").ifBlank { "enter failed code=$code" }
            // This code is tracked separately before the throw.
            if (code == 6002) {
                FeedTracker.roomError("enter_api_reject", room.id(), code, "msg=$message")
            }
            throw JoinException(code, message)
        }
        val roomData = data.optJSONObject("data") ?: return null
        // Example: "room_id": 0 or absent → room.id(); 812 → "812".
        val roomId = roomData.optLong("room_id", 0L)
            .takeIf { it > 0 }
            ?.toString()
            ?: room.id()
        val channel = roomData.optString("rtc_channel").ifBlank { room.rtcChannel() }
        val token = roomData.optString("rtc_token").ifBlank { room.rtcToken() }
        // A missing key keeps the RoomItem's uid.
        val tokenUid = roomData.optInt("rtc_token_uid", room.rtcTokenUid())
        val rtcHostUid =
            roomData.optIntSafe("rtc_host_uid").takeIf { it > 0 }
                ?: roomData.optIntSafe("host_rtc_uid").takeIf { it > 0 }
                ?: 0
        // Tried in order: im_group_id, im_channel, then the resolved roomId.
        val imChannel = roomData.optString("im_group_id")
            .ifBlank { roomData.optString("im_channel").ifBlank { roomId } }
        val im = roomData.optJSONObject("im")
        val sessionId = roomData.optLong("session_id", 0L)
        val imApp =
            roomData.optString("im_app_key")
                .ifBlank { roomData.optString("appkey").ifBlank { roomData.optString("app_key") } }
                .ifBlank { im?.optString("appkey") ?: "" }
                .ifBlank { im?.optString("app_key") ?: "" }
        // opt() can return JSONObject.NULL, whose toString is "null", so that string is filtered
        // out. A numeric id such as 1234 becomes "1234".
        val imUser =
            (roomData.opt("im_user_id")?.toString()?.takeIf { it != "null" } ?: "")
                .ifBlank { roomData.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
                .ifBlank { roomData.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
                .ifBlank { im?.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
                .ifBlank { im?.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
        val imToken =
            roomData.optString("im_token")
                .ifBlank { im?.optString("token") ?: "" }
        val tokenExpire = roomData.optLong("token_expire_at", 0L)
        val onlineCount = roomData.optInt("online_count", 0)
        return RoomInfo(
            roomId = roomId,
            sessionId = sessionId,
            rtcChannel = channel,
            rtcToken = token,
            rtcTokenUid = tokenUid,
            rtcHostUid = rtcHostUid,
            imGroupId = imChannel,
            imAppKey = imApp,
            imUserId = imUser,
            imToken = imToken,
            tokenExpireAt = tokenExpire,
            onlineCount = onlineCount,
        )
    }

    /** Tells the host whether the seamless overlay is needed and hands the room to the feed. */
    fun notifySwitchState(room: RoomItem, primaryReady: Boolean) {
        onSeamlessChanged?.invoke(!primaryReady)
        if (primaryReady) {
            feed.prepareSwitch(room.id())
            return
        }
        feed.preheatSwitch(room.id())
    }

    fun buildState(): CoordinatorState {
        // Falls back from the API room id to the entered room, then to the pager's room, then to
        // an empty string.
        val anchor = roomInfo?.roomId ?: currentRoom?.id() ?: feed.currentRoom()?.id() ?: ""
        val stage = LiveRuntime.account().loginState()
        val appStream =
            if (state == CoordState.ROOM && mode != RoomMode.ERROR) {
                AppStream.forRoom()
            } else {
                AppStream.forFeed()
            }
        return CoordinatorState(
            state = state,
            mode = mode,
            anchorId = anchor,
            stage = stage,
            appStream = appStream,
            roomInfo = roomInfo,
            pendingSwitch = pendingSwitch,
            cachedRoomId = activeRoomId,
            generation = generation.get(),
            source = feed.displayState().label(),
        )
    }

    /** Steps the feed's pager [delta] rooms from its current index while in a room. */
    fun onFeedIndexChanged(delta: Int) {
        if (state != CoordState.ROOM) return
        // No bounds check here: page 4 with delta -1 syncs to 3.
        feed.syncIndex(feed.currentPage() + delta)
    }

    fun restoreRecommendFeed() {
        LiveRuntime.scope().launch(Dispatchers.Main) {
            feed.restoreFeed()
        }
    }

    /**
     * Apply a recommend-feed pool on the main thread.
     */
    fun applyFeedPool(
        roomId: String,
        feedContext: FeedContext,
        rooms: List<RoomItem>,
        anchorIndexHint: Int,
        anchorAtCapHint: Boolean,
    ) {
        LiveRuntime.scope().launch(Dispatchers.Main) {
            feed.applyPool(
                rooms,
                roomId,
                feedContext,
                true,
                anchorIndexHint,
                anchorAtCapHint,
            )
        }
    }

    /**
     * The IM join runs on LiveRuntime's scope, not as a child of this coroutineScope, so it is
     * neither awaited nor cancelled with this call. The upgrade result is recorded in
     * RoomCacheRegistry before the staleness check.
     */
    private suspend fun runRtcAndImParallel(
        room: RoomInfo,
        generation: Int,
        roomId: String,
        snap: LiveRuntime.RoomSnapshot?,
        upgrade: suspend () -> Boolean
    ): Boolean? = coroutineScope {

        RoomCacheRegistry.cancel(room.roomId)
        // IM join 不阻塞升级
        LiveRuntime.scope.launch(Dispatchers.IO) {
            runCatching { joinIm(room, generation, roomId, snap) }
                .onFailure { Logger.warn("LiveRoomCoord", "joinIm failed room=${room.roomId}", it) }
        }
        val ok = async(Dispatchers.Main) {
            upgrade()
        }.await()
        RoomCacheRegistry.record(room.roomId, ok)
        if (!isCurrentGeneration(generation, roomId)) {
            dropStaleEnter(generation, roomId, "after_upgrade")
            return@coroutineScope null
        }

        return@coroutineScope ok
    }

    companion object {
        /** Reads a non-negative int that may arrive as a number or numeric string; anything else is 0. */
        private fun JSONObject.optIntSafe(key: String): Int {
            if (!has(key) || isNull(key)) return 0
            val value = opt(key) ?: return 0
            // An Int is returned as is, including a negative one; the range check below applies
            // only to other numbers and numeric strings.
            if (value is Int) return value
            val longValue = when (value) {
                is Long -> value
                is Number -> value.toLong()
                is String -> value.toLongOrNull() ?: return 0
                else -> return 0
            }
            // Example: "42" → 42, 12.9 → 12, -5L → 0, 3000000000 → 0.
            return if (longValue in 0L..Int.MAX_VALUE.toLong()) longValue.toInt() else 0
        }
    }
}
