package app.feed.cache

import org.json.JSONArray
import org.json.JSONObject

/** One live room of a feed, as the platform API lists it. */
data class RoomItem(
    val roomId: String,
    val title: String = "",
    val anchorName: String = "",
    val coverUrl: String = "",
    val requiresAccess: Boolean = false,
    val onlineCount: Int = 0,
    val imGroupId: String = "",
    private val channel: String = "",
    private val token: String = "",
    private val tokenUid: Int = 0,
) {
    fun id(): String = roomId
    fun rtcChannel(): String = channel
    fun rtcToken(): String = token
    fun rtcTokenUid(): Int = tokenUid
    fun hasCredentials(): Boolean = channel.isNotBlank() && token.isNotBlank()
}

/** One page of a feed. */
data class FeedPage(
    val items: List<RoomItem>,
    val hasMore: Boolean,
    val page: Int,
    val cursor: String,
)

/** The feed's tabs. */
enum class FeedType { RECOMMEND, DISCOVER_FEED, FOLLOW_RECOMMEND, FOLLOWING }

/** The feed a pool of rooms came from, as the page names it. */
enum class FeedContext(val value: String, val type: FeedType) {
    RECOMMEND("recommend", FeedType.RECOMMEND),
    DISCOVER("discover", FeedType.DISCOVER_FEED),
    FOLLOW_RECOMMEND("follow_recommend", FeedType.FOLLOW_RECOMMEND),
    FOLLOWING("following", FeedType.FOLLOWING);

    fun key(): String = value

    companion object {
        fun parse(value: String?): FeedContext? = entries.firstOrNull { it.value == value?.trim()?.lowercase() }

        fun of(type: FeedType): FeedContext = entries.first { it.type == type }
    }
}

/** Reads rooms in the API's JSON form; entries without a room id are skipped. */
object FeedRoomParser {
    fun parse(array: JSONArray): List<RoomItem> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parseRoom) }

    fun parseRoom(json: JSONObject): RoomItem? {
        val id = json.opt("room_id")?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        return RoomItem(
            roomId = id,
            title = json.optString("title"),
            anchorName = json.optString("anchor_name"),
            coverUrl = json.optString("cover_url"),
            requiresAccess = json.optBoolean("requires_access", false),
            onlineCount = json.optInt("online_count", 0),
            imGroupId = json.optString("im_group_id"),
            channel = json.optString("rtc_channel"),
            token = json.optString("rtc_token"),
            tokenUid = json.optInt("rtc_token_uid", 0),
        )
    }
}

/** Writes a room in the API's JSON form, which FeedRoomParser reads back. */
object RoomJsonMapper {
    fun toJson(room: RoomItem): JSONObject = JSONObject()
        .put("room_id", room.roomId)
        .put("title", room.title)
        .put("anchor_name", room.anchorName)
        .put("cover_url", room.coverUrl)
        .put("requires_access", room.requiresAccess)
        .put("online_count", room.onlineCount)
        .put("im_group_id", room.imGroupId)
        .put("rtc_channel", room.rtcChannel())
        .put("rtc_token", room.rtcToken())
        .put("rtc_token_uid", room.rtcTokenUid())
}
