/*
 * Checks the IM session that the runtime ties to room entry and account recovery, using the
 * in-process ImClient service and the local platform API server. withPage gives each test a
 * freshly initialized SDK and open container, and closes the container even when the test fails.
 * Tests move the main looper's fake clock with idleFor to reach timed steps, such as the 500 ms
 * wait before a room's group is joined. They call initSdk again mid-test to start a new
 * generation, then check that work from the old one no longer reaches the page or the client.
 * ImClient's static switches live for the whole JVM, so they are reset in finally blocks.
 */
package sdk.runtime

import android.net.ConnectivityManager
import android.os.Looper
import im.ImClient
import im.ImClient.State.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImSessionTest {
    /**
     * Advances only the main looper's fake clock and runs the tasks due by then; ImClient's expiry
     * timer and other background threads still run on real time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun client() = LiveRuntime.currentClient()!!
    /**
     * Builds a token in the im.<user>.<expiresAtMillis>.<hex> form that ImClient.login checks,
     * valid for ten minutes of wall time.
     */
    private fun token(user: String) = "im.$user.${System.currentTimeMillis() + 600_000}.ab"

    /** live_joinRoom params; IM credentials only when [user] is given. */
    private fun join(room: String, user: String? = null) = JSONObject().put("roomId", room).put("channel", "c")
        .put("token", "t").put("imChannel", "g_$room").apply {
            // imExpireAt is in seconds while the token's expiry field is in milliseconds; both
            // point ten minutes ahead.
            if (user != null) put("imUserId", user).put("imToken", token(user)).put("imExpireAt", System.currentTimeMillis() / 1000 + 600)
        }

    private fun withPage(test: (OpenContainer) -> Unit) {
        initSdk()
        val page = OpenContainer()
        try { test(page) } finally { page.close() }
    }

    @Test
    fun roomImJoinsOnEnterWaitsForCredentialsAndLeavesOnExit() = withPage { page ->
        page.pump { page.event("live_feed_rooms_loaded") != null }
        val rooms = page.event("live_feed_rooms_loaded")!!.getJSONArray("rooms")
        val id = rooms.getJSONObject(1).getString("room_id")
        // Enters the second room of the feed the page was sent, passing that feed's room list as
        // context.
        page.call("live_seamlessEnter", JSONObject().put("roomId", id).put("feedContext", "recommend").put("rooms", rooms))
        page.pump { LiveRuntime.currentClient()?.groups() == setOf("g_$id") }
        page.call("live_exitToFeed")
        page.pump { client().groups().isEmpty() }
        // This join carries no IM credentials, yet it still joins g_1003, but only once 500 ms of
        // looper time pass: nothing at 499 ms, then the group after one more.
        page.call("live_joinRoom", join("1003"))
        idleFor(499)
        assertEquals(emptySet<String>(), client().groups())
        idleFor(1)
        page.pump { client().groups() == setOf("g_1003") }
        // A room that stopped being the target is not joined later.
        page.call("live_joinRoom", join("1005"))
        page.call("live_joinRoom", join("1006", client().userId()))
        idleFor(500)
        // The real sleep lets background login work finish, which the fake clock does not cover;
        // the pump then runs what that work posted back.
        Thread.sleep(300)
        page.pump { true }
        assertEquals(setOf("g_1006"), client().groups())
    }

    @Test
    fun imEventsReachThePageTaggedForTheCurrentGenerationOnly() = withPage { page ->
        val user = "p${System.nanoTime()}"
        // A second client on the same service acts as another member: its group message reaches
        // others in g_1008, and its private message goes by user id.
        val other = ImClient("im-app")
        page.call("live_joinRoom", join("1008", user))
        page.pump { LiveRuntime.currentClient()?.groups() == setOf("g_1008") }
        other.login("o", token("o"))
        other.joinGroup("g_1008")
        other.sendGroupMessage("g_1008", mapOf("text" to "hi"))
        other.sendPrivateMessage(user, mapOf("text" to "pm"))
        page.pump { page.event("im_private") != null }
        for (event in listOf("im_state", "im_message", "im_private")) {
            val data = page.event(event)!!
            // All three events must carry the runtime's current generation and this client's id.
            assertEquals(LiveRuntime.generation().get(), data.getLong("generation"))
            assertEquals(client().id(), data.getString("clientId"))
        }
        assertEquals("connected", page.event("im_state")!!.getString("state"))
        assertEquals("pm", page.event("im_private")!!.getString("text"))
        // A new initSdk starts a new generation; the "late" message sent after it must not reach
        // the page, so the last im_message is still "hi".
        initSdk()
        other.sendGroupMessage("g_1008", mapOf("text" to "late"))
        page.pump { true }
        assertEquals("hi", page.event("im_message")!!.getString("text"))
        other.logout {}
    }

    @Test
    fun existingAccountRecoveryWaitsForTheServiceAndStopsOnNewGeneration() = withPage { page ->
        try {
            // While the service is down, ImClient.login answers PENDING and leaves the client
            // CONNECTING.
            ImClient.serviceAvailable = false
            val data = page.call("im_connectExisting").getJSONObject("data")
            // The fields are read in the listed order, e.g. exists=true, started=true,
            // connected=false.
            assertEquals("true true false connecting none", listOf("exists", "started", "connected", "accountState", "roomState").joinToString(" ") { data.getString(it) })
            val stale = client()
            initSdk()
            ImClient.serviceAvailable = true
            // The old generation's client must stay CONNECTING even after the service is back, so
            // its recovery did not go on past the generation change.
            idleFor(600)
            assertEquals(CONNECTING, stale.state())
            ImClient.serviceAvailable = false
            page.call("im_connectExisting")
            idleFor(500)
            assertEquals(CONNECTING, client().state())
            ImClient.serviceAvailable = true
            // In the current generation recovery keeps trying: CONNECTING while the service is
            // down, then CONNECTED within 1000 ms once it is up.
            idleFor(1000)
            assertEquals(CONNECTED, client().state())
            assertFalse(LiveRuntime.tokens().isHomeRecoveryPending(LiveRuntime.generation().get()))
            // A connection still coming up after the stale wait is released; the check leaves the RTC log alone.
            initSdk()
            ImClient.serviceAvailable = false
            page.call("im_connectExisting")
            val lines = LiveRuntime.rtcLog().rtcLines()
            idleFor(30_000)
            assertNull(LiveRuntime.currentClient())
            assertEquals(lines, LiveRuntime.rtcLog().rtcLines())
        } finally {
            // Restores the service switch for later tests, even if an assertion failed.
            ImClient.serviceAvailable = true
        }
    }

    @Test
    fun replacementLogsTheOldAccountOutFirstAndRetriesRefusedLogouts() = withPage { page ->
        try {
            val first = "a${System.nanoTime()}"
            page.call("live_joinRoom", join("1009", first))
            page.pump { LiveRuntime.currentClient()?.groups() == setOf("g_1009") }
            val old = client()
            // Makes the next two logouts fail; while the client is connected, ImClient reports
            // each one as failed but still logged in.
            ImClient.failNextLogouts(2, 6208)
            page.call("live_joinRoom", join("1010", "b$first"))
            idleFor(1000)
            // After 1000 ms the new account still waits for the old one to log out, so the current
            // client is unchanged.
            assertSame(old, client())
            idleFor(500)
            page.pump { LiveRuntime.currentClient()?.groups() == setOf("g_1010") }
            // After 500 ms more the refused logouts have been retried: the old client is
            // LOGGED_OUT and the new one is in g_1010.
            assertEquals(LOGGED_OUT, old.state())
            assertEquals("b$first", client().userId())
        } finally {
            ImClient.failNextLogouts(0, 0)
        }
    }

    @Test
    fun expiredImTokenIsRenewedFromThePlatform() = withPage { page ->
        try {
            // Server IM tokens now live one second, so ImClient's timer marks the client
            // TOKEN_EXPIRED soon after login; the TTL is restored right after the call, so the
            // renewed token lasts.
            server.setImTokenTtlMillis(1000)
            page.call("im_connectExisting")
        } finally {
            server.setImTokenTtlMillis(600_000)
        }
        // The page must have seen token_expired, and the client must be CONNECTED again with a
        // renewed token.
        page.pump { page.scripts().any { "token_expired" in it } && client().state() == CONNECTED }
    }

    @Test
    fun rtcLogReachesFeedCacheAndNetworkReturnRefreshesDomains() = withPage { page ->
        page.call("live_joinRoom", join("1011"))
        // The RTC log gets its join line as soon as the call returns, before any pumping.
        assertTrue(LiveRuntime.rtcLog().rtcLines().last().startsWith("join room=1011"))
        page.pump { page.event("resource_domain") != null }
        val reports = { page.scripts().count { "resource_domain" in it } }
        val before = reports()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Replays a loss and return of the active network to every registered network callback.
        for (callback in shadowOf(manager).networkCallbacks) callback.run { onLost(manager.activeNetwork!!); onAvailable(manager.activeNetwork!!) }
        page.pump { LiveRuntime.domainRegistry().addresses == listOf("127.0.0.1") && reports() > before }
    }
}
