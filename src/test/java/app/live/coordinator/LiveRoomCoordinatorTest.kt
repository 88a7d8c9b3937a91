/*
 * Tests LiveRoomCoordinator through the page bridge of an opened container. Each test enters,
 * switches or leaves rooms with bridge calls, then waits on the coordinator's state and generation
 * or on FeedTracker trace lines. The generation advances once per entry attempt that starts, which
 * lets the tests tell an ignored request from a started one. Each test starts with a fresh
 * container whose recommend feed already holds fifteen rooms.
 */
package app.live.coordinator

import android.os.Looper
import app.feed.cache.FeedTracker
import app.feed.cache.FeedType
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.runtime.LiveRuntime
import testing.OpenContainer
import testing.initSdk
import testing.server
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveRoomCoordinatorTest {
    private lateinit var page: OpenContainer
    private val coordinator get() = page.fragment.coordinator
    private val feed get() = page.fragment.feed

    @Before
    fun open() {
        initSdk()
        page = OpenContainer()
        page.pump { feed.roomList().size == 15 }
    }

    @After
    fun close() = page.close()

    /**
     * Sends the room list from the page's latest live_feed_rooms_loaded event, as the page itself
     * does.
     */
    private fun enterParams(roomId: String) =
        JSONObject().put("roomId", roomId).put("feedContext", "recommend").put("rooms", page.event("live_feed_rooms_loaded")!!.getJSONArray("rooms"))

    private fun enter(roomId: String) = page.call("live_seamlessEnter", enterParams(roomId))

    /**
     * Waits until the coordinator is in ROOM and its built state names the given room.
     */
    private fun awaitRoom(roomId: String) = page.pump { coordinator.state == CoordState.ROOM && coordinator.buildState().roomId() == roomId }

    /**
     * Waits for a FeedTracker line containing the given text, so the tests can assert on drops and
     * rejections that leave no other trace.
     */
    private fun traced(line: String) = page.pump { FeedTracker.recent().any { line in it } }

    @Test
    fun entersARoomFromThePageAndReportsIt() {
        var entered = ""
        var overlay: Boolean? = null
        coordinator.onEnterCallback = { room, _ -> entered = room.roomId }
        coordinator.onSeamlessChanged = { overlay = it }
        // The call answers "accepted" at once, but the room is entered asynchronously, hence
        // awaitRoom.
        assertEquals("accepted", enter("1002").getString("message"))
        awaitRoom("1002")
        val state = page.call("live_getContainerState").getJSONObject("data")
        assertEquals(listOf("ROOM", "LIVE_ROOM", "g_1002"), listOf(state.getString("mode"), state.getString("overlay"), state.getJSONObject("session").getString("imGroupId")))
        assertEquals("1002", entered)
        assertEquals(true, overlay)
        // The runtime client joins the room's IM group g_1002, after which joinRoom answers
        // already_in_room.
        page.pump { LiveRuntime.currentClient()?.groups()?.contains("g_1002") == true }
        assertEquals("already_in_room", page.call("live_joinRoom").getString("message"))
        // An enter without a room id while already in a room leaves the generation at 1, so no new
        // entry starts.
        page.call("live_seamlessEnter")
        assertEquals(1, coordinator.buildState().generation)
    }

    @Test
    fun entersTheCurrentFeedRoomWithoutARoomId() {
        page.call("live_seamlessEnter")
        awaitRoom("1001")
    }

    @Test
    fun refusedOrDisabledEntersLeaveTheFeed() {
        // With 1003 off air the server rejects entry with code 6002. The generation still reaches
        // 1 but the coordinator stays in FEED, and the finally block puts the room back on air.
        server.setRoomLive("1003", false)
        try {
            enter("1003")
            traced("enter_api_reject room=1003 code=6002")
            page.pump { coordinator.buildState().generation == 1 }
            assertEquals(CoordState.FEED, coordinator.state)
        } finally {
            server.setRoomLive("1003", true)
        }
        // After reinitializing with seamlessEnter off, an enter leaves the generation unchanged.
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("app-test", "no-seamless", "secret", seamlessEnter = false))
        enter("1002")
        assertEquals(1, coordinator.buildState().generation)
    }

    @Test
    fun aStaleEnterIsDroppedAndOnlyTheLatestRoomBecomesActive() {
        // Posting the raw message and stepping the main looper one task at a time stops just after
        // the entry starts. Moving the feed to 1003 then drops it with reason
        // session_only_before_fetch.
        page.fragment.bridge.postMessage(JSONObject().put("action", "live_seamlessEnter").put("params", enterParams("1002")).toString())
        val looper = shadowOf(Looper.getMainLooper())
        while (coordinator.buildState().generation == 0) looper.runOneTask()
        feed.goTo("1003")
        traced("enter_dropped room=1002 reason=session_only_before_fetch")
        assertEquals(CoordState.FEED, coordinator.state)
        enter("1004")
        awaitRoom("1004")
    }

    @Test
    fun pagerSettlesInARoom() {
        enter("1002")
        awaitRoom("1002")
        val generation = coordinator.buildState().generation
        var overlay: Boolean? = null
        coordinator.onSeamlessChanged = { overlay = it }
        // A preview while in a room turns the overlay off without starting a new entry.
        feed.onPreviewCallback!!.invoke(feed.currentRoom()!!, 1)
        assertEquals(false, overlay)
        assertEquals(generation, coordinator.buildState().generation)

        // Attaching the preview of list index 2 (room 1003) to texture 1 readies it for switchRoom
        // with delta 1. That switch advances the generation once.
        val ready = feed.roomList()[2]
        feed.previewManager.attach(ready, feed.textureProvider.textureAt(1)!!)
        assertEquals("accepted", page.call("live_switchRoom", JSONObject().put("delta", 1)).getString("message"))
        assertEquals(generation + 1, coordinator.buildState().generation)
        awaitRoom("1003")

        // Selecting index 4 (1005) and moving on to 1006 within 150 ms drops the pending 1005
        // entry as pager_moved.
        feed.onPageSelected(4)
        feed.goTo("1006")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        traced("enter_dropped room=1005 reason=pager_moved")
        feed.onPageSelected(5)
        // Right after index 5 is selected nothing has started; the room is entered only after
        // another 150 ms of looper time.
        assertEquals(generation + 1, coordinator.buildState().generation)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        awaitRoom("1006")
        page.call("live_switchRoom", JSONObject().put("delta", -1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        awaitRoom("1005")
        // switchRoom without a delta is refused with code 400.
        assertEquals(400, page.call("live_switchRoom").getInt("code"))
    }

    @Test
    fun exitsToTheFeed() {
        // exitToFeed answers exit_to_feed even when no room is open.
        assertEquals("exit_to_feed", page.call("live_exitToFeed").getString("message"))
        enter("1002")
        awaitRoom("1002")
        page.pump { LiveRuntime.currentClient()?.groups() == setOf("g_1002") }
        val states = mutableListOf<CoordState>()
        coordinator.onStateChanged = { states += it.state }
        page.call("live_leaveRoom")
        page.pump { coordinator.state == CoordState.FEED }
        // Leaving the room notifies onStateChanged once, with FEED, and the client leaves every
        // group.
        assertEquals(listOf(CoordState.FEED), states)
        assertTrue(LiveRuntime.currentClient()!!.groups().isEmpty())
        enter("1003")
        awaitRoom("1003")
        // resetState goes to FEED and clears the session without notifying onStateChanged. The
        // recorded states therefore stay FEED from leaving and ROOM from entering 1003.
        coordinator.resetState()
        assertEquals(CoordState.FEED, coordinator.state)
        assertNull(coordinator.buildState().session())
        assertEquals(listOf(CoordState.FEED, CoordState.ROOM), states)
    }

    @Test
    fun poolActionsReachTheFeed() {
        val rooms = page.event("live_feed_rooms_loaded")!!.getJSONArray("rooms")
        // A pool without feedContext and rooms is refused with code 400.
        assertEquals(400, page.call("live_applyFeedPool", JSONObject().put("startRoomId", "1004")).getInt("code"))
        page.call("live_applyFeedPool", JSONObject().put("startRoomId", "1004").put("feedContext", "discover").put("rooms", rooms))
        page.pump { feed.feedType == FeedType.DISCOVER_FEED && feed.currentRoom()?.roomId == "1004" }
        page.call("live_restoreRecommendFeed")
        page.pump { feed.feedType == FeedType.RECOMMEND }
        // Restoring the recommend feed does not enter a room.
        assertFalse(coordinator.state == CoordState.ROOM)
    }
}
