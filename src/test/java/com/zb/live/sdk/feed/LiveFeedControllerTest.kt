/*
 * Tests LiveFeedController inside an opened container against the testing server. Refresh and
 * load-more keep the selection and skip rooms already listed. Pools that the page pushes through
 * live_applyFeedPool replace or extend the list. Access checks and previews follow only the
 * settled selection, and covers load off the main thread before neighbours preview. Every test
 * runs through withFeed, which waits for fifteen rooms and afterwards puts rooms 1001 to 1040 back
 * on air so server changes stay inside one test.
 */
package com.zb.live.sdk.feed

import android.os.Looper
import app.feed.cache.CoverImageCache
import app.feed.cache.FeedContext
import app.live.coordinator.CoordState
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.OpenContainer
import testing.initSdk
import testing.server

@RunWith(RobolectricTestRunner::class)
class LiveFeedControllerTest {
    /**
     * A per-run query string that marks this class's cover URLs for the ResponseCache probe and
     * keeps them apart from covers cached earlier.
     */
    private val tag = "t${System.nanoTime()}"

    private fun withFeed(block: (OpenContainer, LiveFeedController) -> Unit) {
        initSdk()
        val c = OpenContainer()
        try {
            c.pump { c.fragment.feed.roomList().size == 15 }
            block(c, c.fragment.feed)
        } finally {
            (1001..1040).forEach { server.setRoomLive("$it", true) }
            c.close()
        }
    }

    private fun ids(c: OpenContainer, event: String) =
        c.event(event)!!.getJSONArray("rooms").let { a -> List(a.length()) { a.getJSONObject(it).getString("room_id") } }

    /**
     * 300 ms of main-looper time lets delayed selection work run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun pool(c: OpenContainer, context: String, start: Int, rooms: List<Int>) = c.call(
        "live_applyFeedPool",
        JSONObject().put("feedContext", context).put("startRoomId", "$start").put("hasMore", true).put("rooms", JSONArray(
            rooms.map { JSONObject().put("room_id", it).put("requires_access", it % 4 == 0).put("cover_url", "${server.baseUrl()}/covers/$it.png?$tag") })),
    )

    @Test
    fun refreshReplacesItemsKeepingSelectionShowsEmptyAndKeepsFeedOnFailure() = withFeed { c, feed ->
        feed.onPageSelected(5)
        server.setRoomLive("1002", false)
        c.call("live_feed_refresh")
        // Taking 1002 off air shifts the refreshed list by one: 1003 moves to index 1 and 1006,
        // still current, to index 4. The fifteenth loaded room becomes 1016.
        c.pump { feed.roomList()[1].roomId == "1003" && !feed.isRefreshing() }
        assertEquals(4 to "1006", feed.currentIndex to feed.currentRoom()?.roomId)
        assertEquals("1016", ids(c, "live_feed_rooms_loaded")[14])
        val auth = RuntimeEnvironment.getApplication().getSharedPreferences("live_sdk_auth", 0)
        auth.edit().putString("access_token", "bad").commit()
        server.setRoomLive("1003", false)
        // With a bad token the refresh fails, and the old list, still holding 1003, is kept.
        feed.refresh(initial = false)
        c.pump { !feed.isRefreshing() }
        auth.edit().remove("access_token").commit()
        assertEquals("1003", feed.roomList()[1].roomId)
        (1001..1040).forEach { server.setRoomLive("$it", false) }
        feed.refresh(initial = false)
        c.pump { feed.recommendAdapter().showingEmpty }
        assertEquals(emptyList<String>(), ids(c, "live_feed_rooms_loaded"))
        assertEquals(emptyList<Any>(), c.fragment.latestRecommendLoadEvent!!.second["rooms"])
    }

    @Test
    fun loadMoreNearTheEndAppendsUnseenRoomsAndDropsStaleLoads() = withFeed { c, feed ->
        feed.onPageSelected(12)
        c.pump { feed.roomList().size == 30 }
        assertEquals("1016", ids(c, "live_feed_rooms_appended")[0])
        feed.onPageSelected(27)
        feed.refresh(initial = false)
        // After index 27 is selected and the feed refreshed, the list settles at fifteen rooms in
        // the content state.
        c.pump { feed.roomList().size == 15 && !feed.isRefreshing() }
        assertEquals("content", feed.displayState().label())
        // A recommend pool of 1001 to 1027 starting at 1027 appends only rooms above 1027, such as
        // 1040. Ids compare as strings here, which holds because all have four digits.
        pool(c, "recommend", 1027, (1001..1027).toList())
        c.pump { feed.roomList().size > 27 }
        val added = ids(c, "live_feed_rooms_appended")
        assertTrue("1040" in added && added.none { it <= "1027" })
        // The discover pool holds seventeen rooms: 1040 down to 1025, plus 1015. The next page
        // continues down from 1020 and skips 1015, which is already listed.
        pool(c, "discover", 1025, (1040 downTo 1025) + 1015)
        c.pump { feed.roomList().size > 17 }
        assertEquals((1020 downTo 1001).minus(1015).map { "$it" }, ids(c, "live_feed_rooms_appended"))
        assertEquals("discover", c.event("live_feed_rooms_appended")!!.getString("feedNavContext"))
    }

    @Test
    fun accessCheckOpensPreviewOnlyForStillSelectedRoomInFeedOnRecommend() = withFeed { c, feed ->
        val opened = mutableListOf<String>()
        var state = CoordState.FEED
        var asked = 0
        feed.onPreviewCallback = { room, _ -> opened += room.roomId }
        // Counts how often the controller asks for the coordinator state, one ask per access check
        // that runs.
        feed.coordinatorState = { asked++; state }
        // Selecting 3 and then 4 at once runs one check, for 1005, which is still selected.
        feed.onPageSelected(3)
        feed.onPageSelected(4)
        c.pump { asked == 1 }
        // In ROOM the check for index 7 opens nothing. Back in FEED, index 11 opens 1012. The
        // discover pool's start room is checked but opens no preview.
        state = CoordState.ROOM
        feed.onPageSelected(7)
        c.pump { asked == 2 }
        state = CoordState.FEED
        feed.onPageSelected(11)
        c.pump { opened.size == 2 }
        pool(c, "discover", 1004, listOf(1004))
        c.pump { asked == 4 }
        assertEquals(listOf("1005", "1012"), opened)
    }

    @Test
    fun selectPrefetchesCoversThenPreloadsNeighboursAndPromotesOnlyCurrentRoom() {
        val threads = mutableListOf<Thread>()
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? {
                // Records the thread of every request carrying this run's tag, and returns null so
                // each request still reaches the server.
                if (uri.query == tag) threads += Thread.currentThread()
                return null
            }

            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
        try {
            withFeed { c, feed ->
                pool(c, "recommend", 1006, (1001..1012).toList())
                c.pump { CoverImageCache.getCachedBitmap(feed.roomList()[6].coverUrl) != null }
                // No tagged cover was fetched on the main thread.
                assertFalse(Looper.getMainLooper().thread in threads)
                settle()
                // The pool starts at 1006, so once settled both neighbours, 1005 and 1007, are
                // previewing.
                assertTrue(feed.previewManager.isPlaying("1005") && feed.previewManager.isPlaying("1007"))
                // While the feed is hidden, selecting index 8 starts no neighbour preview.
                c.call("live_setFeedVisible", JSONObject().put("visible", false))
                feed.onPageSelected(8)
                settle()
                assertFalse(feed.previewManager.isPlaying("1010"))
                c.call("live_setFeedVisible", JSONObject().put("visible", true))
                // Preheating 1009 and then selecting index 9 (1010) does not promote 1009.
                // Preheating the now-current 1010 does.
                feed.preheatSwitch("1009")
                feed.onPageSelected(9)
                settle()
                assertNotEquals("1009", feed.dualPromotedRoomId)
                feed.preheatSwitch("1010")
                settle()
                assertEquals("1010", feed.dualPromotedRoomId)
            }
        } finally {
            ResponseCache.setDefault(null)
        }
    }

    @Test
    fun coordinatorRestoresRecommendFeedAndSwitchesOntoCurrentRoom() = withFeed { c, feed ->
        feed.onPageSelected(2)
        feed.prepareSwitch("1003")
        // prepareSwitch on the current room 1003 leaves its stream settled.
        assertTrue(feed.isStreamSettled(feed.currentRoom()!!))
        val state = c.call("live_getContainerState").getJSONObject("data")
        assertEquals("content", state.getJSONObject("capabilities").getString("source"))
        pool(c, "discover", 1040, listOf(1040, 1039))
        c.pump { feed.roomList()[0].roomId == "1040" }
        // Restoring replaces the discover pool with the fifteen-room recommend feed and its
        // navigation context.
        c.call("live_restoreRecommendFeed")
        c.pump { feed.roomList().size == 15 }
        assertEquals(FeedContext.RECOMMEND, feed.navContext())
    }
}
