/*
 * Fetches feed pages and room access from the platform API. Each public method builds a query,
 * fetch turns the answer's data into a FeedPage, and call runs the request on the IO dispatcher
 * and unwraps the {code, message, data} envelope. Callers get either parsed data or an
 * SdkException.
 */
package app.feed.cache

import errors.SdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sdk.runtime.LiveRuntime

/** The platform API's feed and access endpoints. */
object FeedApi {
    /**
     * Only the recommend feed sends a cursor along with page and size.
     */
    suspend fun fetchRecommend(page: Int, size: Int, cursor: String): FeedPage =
        fetch("/feed/api/v1/recommend", JSONObject().put("page", page).put("size", size).put("cursor", cursor))

    suspend fun fetchDiscover(page: Int, size: Int): FeedPage = fetch("/feed/api/v1/discover", paging(page, size))

    suspend fun fetchFollowRecommend(page: Int, size: Int): FeedPage =
        fetch("/feed/api/v1/follow_recommend", paging(page, size))

    suspend fun fetchFollowing(page: Int, size: Int): FeedPage = fetch("/feed/api/v1/following", paging(page, size))

    /** True when the user may watch the room without the preview. */
    suspend fun checkAccess(roomId: String): Boolean =
        call("GET", "/room/api/v1/rooms/$roomId/access", null).getBoolean("has_access")

    private fun paging(page: Int, size: Int) = JSONObject().put("page", page).put("size", size)

    private suspend fun fetch(path: String, query: JSONObject): FeedPage {
        val data = call("GET", path, query)
        // items must be present or getJSONArray throws. A missing has_more reads as false, and a
        // missing page falls back to the requested one: asking for page 3 and getting no page back
        // gives 3.
        return FeedPage(
            items = FeedRoomParser.parse(data.getJSONArray("items")),
            hasMore = data.optBoolean("has_more", false),
            page = data.optInt("page", query.optInt("page", 1)),
            cursor = data.optString("cursor"),
        )
    }

    private suspend fun call(method: String, path: String, query: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val answer = LiveRuntime.api().request(method, path, query)
        val code = answer.optInt("code", -1)
        // A missing code reads as -1, so an empty body counts as a failure. A blank message is
        // replaced by one naming the path and code.
        if (code != 0) throw SdkException(code, answer.optString("message").ifBlank { "$path failed code=$code" })
        answer.optJSONObject("data") ?: throw SdkException(-1, "$path answered no data")
    }
}
