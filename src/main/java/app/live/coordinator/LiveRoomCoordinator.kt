package app.live.coordinator

import app.feed.cache.RoomCacheRegistry
import core.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import sdk.runtime.LiveRuntime

/**
 * 直播房间协调：并行执行 RTC 升级与 IM 加入。
 */
internal class LiveRoomCoordinator {

    /**
     * Returns null when a newer switch superseded this one during the upgrade, and false when the
     * upgrade itself failed.
     */
    private suspend fun runRtcAndImParallel(
        room: LiveRoom,
        generation: Int,
        roomId: String,
        mode: LiveRuntime.Mode,
        upgrade: suspend () -> Boolean
    ): Boolean? = coroutineScope {

        RoomCacheRegistry.cancel(room.roomKey())
        // IM join 不阻塞升级
        LiveRuntime.scope.launch(Dispatchers.IO) {
            // Launched in LiveRuntime.scope rather than this scope, so it is not awaited, outlives
            // this call, and its failure is only logged.
            runCatching { joinIm(room, generation, roomId, mode) }
                .onFailure { Logger.t("LiveRoomCoord", "joinIm failed room=${room.roomKey()}", it) }
        }
        val ok = async(Dispatchers.Main) {
            upgrade()
        }.await()
        // Recorded before the generation check, so a stale upgrade still stores its result.
        RoomCacheRegistry.record(room.roomKey(), ok)
        if (!isCurrent(generation, roomId)) {
            abortSwitch(generation, roomId, "after_upgrade")
            return@coroutineScope null
        }

        return@coroutineScope ok
    }
}
