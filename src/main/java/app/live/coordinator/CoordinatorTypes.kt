package app.live.coordinator

/** Whether the container shows the feed or a joined room. */
enum class CoordState { FEED, ROOM }

/** What the room layer shows over the feed. */
enum class RoomMode { FEED_PREVIEW, LIVE_ROOM, ERROR }

/** Which stream the app plays: the feed's preview or the joined room's. */
enum class AppStream {
    FEED,
    ROOM;

    companion object {
        fun forFeed(): AppStream = FEED
        fun forRoom(): AppStream = ROOM
    }
}

/** The enter credentials of a room, as POST /room/api/v1/rooms/{id}/enter answers them. */
data class RoomInfo(
    val roomId: String,
    val sessionId: Long,
    val rtcChannel: String,
    val rtcToken: String,
    val rtcTokenUid: Int,
    val rtcHostUid: Int,
    val imGroupId: String,
    val imAppKey: String,
    val imUserId: String,
    val imToken: String,
    val tokenExpireAt: Long,
    val onlineCount: Int,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "roomId" to roomId,
        "sessionId" to sessionId,
        "rtcChannel" to rtcChannel,
        "rtcTokenUid" to rtcTokenUid,
        "rtcHostUid" to rtcHostUid,
        "imGroupId" to imGroupId,
        "imUserId" to imUserId,
        "tokenExpireAt" to tokenExpireAt,
        "onlineCount" to onlineCount,
    )
}

/** The enter API refused the room with [code]. */
class JoinException(val code: Int, message: String) : Exception(message)

/**
 * A settle on the room already entered restores its IM when the room is in error or its snapshot
 * no longer belongs to it.
 */
fun shouldRestoreImOnSettle(
    currentRoomId: String?,
    settledRoomId: String,
    inError: Boolean,
    snapshotKey: String?,
): Boolean = currentRoomId == settledRoomId && (inError || snapshotKey != settledRoomId)

/** The coordinator's state as buildState() reports it to the page. */
class CoordinatorState(
    val state: CoordState,
    val mode: RoomMode,
    val anchorId: String,
    val stage: String,
    val appStream: AppStream,
    val roomInfo: RoomInfo?,
    val pendingSwitch: Boolean,
    val cachedRoomId: String?,
    val generation: Int,
    val source: String,
) {
    class Capabilities(private val values: Map<String, Any?>) {
        fun values(): Map<String, Any?> = values
    }

    fun mode(): CoordState = state
    fun overlay(): RoomMode = mode
    fun roomId(): String = anchorId
    fun playing(): Boolean = appStream == AppStream.forRoom()
    fun rtcUpgradedInPlace(): Boolean = pendingSwitch
    fun switchGeneration(): Int = generation
    fun session(): RoomInfo? = roomInfo
    fun errorMessage(): String? = if (mode == RoomMode.ERROR) "room $anchorId failed" else null
    fun capabilities(): Capabilities = Capabilities(
        mapOf("stage" to stage, "appStream" to appStream.name, "source" to source, "cachedRoomId" to cachedRoomId),
    )
}
