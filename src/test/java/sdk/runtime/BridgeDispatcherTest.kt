/*
 * Drives the SDK's page-to-native bridge under Robolectric, one or a few bridge actions per test,
 * and checks each reply code and its visible effect on the runtime, the host activity, the local
 * platform API server or device services. open() gives each test a freshly initialized SDK and an
 * open container, and close() shuts it down after the test. Most actions go through
 * container.call, which posts and then waits for the callback. post and reply split that in two,
 * so a test can act while an action is still pending. The tests expect 0 on success and 400 for
 * bad parameters from most actions, -1 from live_openUrl for an empty url, and 404 for an unknown
 * action.
 */
package sdk.runtime

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import app.feed.cache.FeedTracker
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.PayH5Activity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.OpenContainer
import testing.initSdk
import testing.server

@RunWith(RobolectricTestRunner::class)
class BridgeDispatcherTest {
    private lateinit var container: OpenContainer

    /**
     * initSdk must run before OpenContainer, whose fragment comes from LiveSDK.createFragment;
     * each call uses a new host uid, so the runtime starts afresh for every test.
     */
    @Before fun open() {
        initSdk()
        container = OpenContainer()
    }

    @After fun close() = container.close()

    private fun params(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    /**
     * Keeps only the reply's code. call fails the test if no callback arrives within its default
     * timeout.
     */
    private fun code(action: String, vararg pairs: Pair<String, Any>) = container.call(action, params(*pairs)).getInt("code")

    /** Posts [action] without waiting; [reply] later finds its callback. */
    private fun post(action: String, id: String, params: JSONObject = JSONObject()) =
        container.fragment.bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", id).toString())

    /**
     * Looks for the first evaluated script that calls onNativeCallback for this id and parses its
     * argument: for a script onNativeCallback("pick", {...}); it takes the JSON between `"pick", `
     * and the trailing `);`. It answers null until the reply arrives. scripts() drains the main
     * looper, so each lookup also runs pending work.
     */
    private fun reply(id: String): JSONObject? = container.scripts().firstOrNull { it.contains("onNativeCallback(\"$id\"") }
        ?.let { JSONObject(it.substringAfter("onNativeCallback(\"$id\", ").removeSuffix(");")) }

    /**
     * Writes a real 40×30 PNG into the runtime's cache dir, so pick and upload get a decodable
     * image; every call makes a new temp file.
     */
    private fun png(): File = File.createTempFile("pick", ".png", LiveRuntime.context.cacheDir).also { file ->
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun sessionCarriesDeviceId() {
        val session = container.call("auth_getSession").getJSONObject("data")
        assertEquals(LiveRuntime.metrics.getDeviceId(), session.getString("deviceId"))
        assertTrue(session.getString("userId").isNotBlank())
    }

    @Test fun joinRoomNeedsChannelAndTokenThenJoinsRtcWhilePreviewStopDefersToNativeFeed() {
        val rtc = LiveRuntime.networkCoordinator
        // Without a token the join is refused with 400; only the full call reaches the engine.
        assertEquals(400, code("live_joinRoom", "roomId" to "7", "channel" to "ch_7"))
        val joined = container.call("live_joinRoom", params("roomId" to "7", "channel" to "ch_7", "token" to "tk"))
        assertEquals("7", joined.getJSONObject("data").getString("roomId"))
        // The engine's room and channel are the ones from the accepted join, "7" and "ch_7".
        assertEquals("7" to "ch_7", rtc.currentRoomId() to rtc.channel())
        // previewStop answers ignored_native_feed instead of stopping, and the engine must still
        // be playing afterwards.
        assertEquals("ignored_native_feed", container.call("live_previewStop").getString("message"))
        assertTrue(rtc.isPlaying)
    }

    @Test fun muteAndMaskReachTheEngine() {
        val rtc = LiveRuntime.networkCoordinator
        code("live_muteRemote", "mute" to true)
        code("live_setTicketAudioMuted", "muted" to true, "roomId" to "r1")
        // Masking reads room_id while the ticket mute reads roomId; each map is keyed by that id,
        // "r1" or "r2".
        code("live_setVideoMasked", "masked" to true, "room_id" to "r2")
        assertTrue(rtc.remoteMuted)
        assertEquals(true, rtc.ticketAudioMuted["r1"])
        assertEquals(true, rtc.videoMasked["r2"])
        // Unmuting checks that the flag follows the param, not only that it can be set to true.
        code("live_muteRemote", "mute" to false)
        assertFalse(rtc.remoteMuted)
    }

    @Test fun openersStartPaymentPageAndViewIntent() {
        val host = shadowOf(container.activity)
        // A blank url is refused before any activity starts, so the next started activity is the
        // payment page.
        assertEquals(400, code("pay_openH5", "url" to " "))
        assertEquals(0, code("pay_openH5", "url" to "https://pay.example/p?id=1"))
        val pay = host.nextStartedActivity
        assertEquals(PayH5Activity::class.java.name, pay.component?.className)
        assertEquals("https://pay.example/p?id=1", pay.getStringExtra(PayH5Activity.EXTRA_URL))
        // live_openUrl starts an ACTION_VIEW intent carrying the url as data, not the payment
        // activity.
        assertEquals(0, code("live_openUrl", "url" to "https://example.com/a"))
        val view = host.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", view.action to view.dataString)
        assertEquals(-1, code("live_openUrl", "url" to ""))
    }

    @Test fun panelAndVisibilityPauseTheFeed() {
        val feed = container.fragment.feed
        code("live_setPanelOpen", "open" to true)
        assertTrue(feed.panelOpen && feed.isPaused())
        code("live_setPanelOpen", "open" to false)
        // With the panel closed but the feed hidden the feed stays paused; only when both allow it
        // does it resume.
        code("live_setFeedVisible", "visible" to false)
        assertTrue(feed.isPaused())
        code("live_setFeedVisible", "visible" to true)
        assertFalse(feed.isPaused())
    }

    @Test fun screenCapturePageTogglesSecureFlag() {
        val window = container.activity.window
        code("live_setScreenCapturePage", "page" to "room", "roomVisible" to true)
        // The reply can come before the window changes, so the test pumps until FLAG_SECURE shows.
        container.pump { window.attributes.flags and FLAG_SECURE != 0 }
        assertEquals("room", container.fragment.screenCapturePage)
        // Leaving for the feed with roomVisible false must clear the flag again.
        code("live_setScreenCapturePage", "page" to "feed", "roomVisible" to false)
        container.pump { window.attributes.flags and FLAG_SECURE == 0 }
        assertEquals("feed", container.fragment.screenCapturePage)
    }

    @Test fun feedAcceptTraceIsRecorded() {
        // nanoTime makes the detail unique to this run, but the check matches only the "accept_x
        // d-" prefix.
        code("live_feedAcceptTrace", "event" to "accept_x", "detail" to "d-${System.nanoTime()}")
        assertTrue(FeedTracker.recent().any { it.startsWith("accept_x d-") })
    }

    @Test fun giftPlayAnswersPlayedForPreloadedAndNotWhenStopped() {
        // A fresh URL per run keeps earlier preloads from counting. GiftPlayer finishes a play at
        // once with true when its URL is preloaded.
        val url = "https://gift.example/${System.nanoTime()}.svga"
        // The blank entry must be dropped, and "event" must map to GiftPreloadPriority.EVENT.
        code("gift_preload", "urls" to JSONArray(listOf(url, " ")), "priority" to "event")
        assertEquals(GiftPreloadPriority.EVENT, LiveRuntime.giftPlayer.preloaded[url])
        assertFalse(" " in LiveRuntime.giftPlayer.preloaded)
        assertTrue(container.call("gift_play", params("url" to url)).getJSONObject("data").getBoolean("played"))
        // The ".other" URL is not preloaded, so this play stays pending. GiftPlayer.stop() then
        // finishes it with false, which must come back as played=false.
        post("gift_play", "pending", params("url" to "$url.other"))
        assertEquals(0, code("gift_stop"))
        container.pump { reply("pending") != null }
        assertFalse(reply("pending")!!.getJSONObject("data").getBoolean("played"))
    }

    @Test fun pickImageCopiesToCacheWithPreview() {
        // The pick cannot answer until an image is chosen, so it is posted rather than called.
        post("user_pickImage", "pick")
        // Stops pumping at either the picker launch or an early reply; an early reply leaves no
        // started activity, so the next line fails at once instead of timing out.
        container.pump { reply("pick") != null || shadowOf(container.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(container.activity).nextStartedActivity.action)
        @Suppress("DEPRECATION")
        container.fragment.onActivityResult(LiveContainerFragment.REQUEST_PICK_IMAGE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png())))
        container.pump { reply("pick") != null }
        val data = reply("pick")!!.getJSONObject("data")
        val copy = File(data.getString("path"))
        // The copy must sit directly in the activity's cache dir; canonical paths make the
        // comparison hold through symlinks.
        assertEquals(container.activity.cacheDir.canonicalPath, copy.parentFile!!.canonicalPath)
        assertTrue(copy.length() > 0)
        // The preview is a JPEG data URI, even though the source here is PNG.
        assertTrue(data.getString("preview").startsWith("data:image/jpeg;base64,"))
    }

    @Test fun httpRequestReachesPlatformApi() {
        // A new server user starts with 1000 diamonds, so recharging 50 gives 1050; the body
        // travels as a nested object.
        val recharge = container.call("http_request", params("method" to "POST", "path" to "/wallet/api/v1/recharge", "body" to params("amount" to 50))).getJSONObject("data")
        assertEquals(200, recharge.getInt("httpStatus"))
        assertEquals(1050, recharge.getJSONObject("body").getJSONObject("data").getLong("diamond"))
        // With no method given, the request still reaches the GET recommend route, and size=2 caps
        // the page at two rooms.
        val feed = container.call("http_request", params("path" to "/feed/api/v1/recommend", "query" to params("size" to 2))).getJSONObject("data")
        assertEquals(2, feed.getJSONObject("body").getJSONObject("data").getJSONArray("items").length())
        // A request without a path is refused with 400.
        assertEquals(400, code("http_request", "method" to "GET"))
    }

    @Test fun copyTextFillsClipboardWithinLimits() {
        assertEquals(0, code("system_copyText", "text" to "invite-42"))
        val clipboard = container.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("invite-42", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(400, code("system_copyText", "text" to "  "))
        // These two lines pin the limit at exactly 4096 characters: 4097 is refused and 4096 is
        // accepted.
        assertEquals(400, code("system_copyText", "text" to "x".repeat(4097)))
        assertEquals(0, code("system_copyText", "text" to "y".repeat(4096)))
    }

    @Test fun mediaUploadCompressesUploadsAndDeletesTempCopy() {
        // The refusals cover a missing file, an unaccepted purpose, and a path that climbs out of
        // cacheDir through "..", even though the target file exists.
        assertEquals(400, code("media_upload", "path" to "/no/such/file.png", "purpose" to "avatar"))
        assertEquals(400, code("media_upload", "path" to png().path, "purpose" to "video"))
        val secret = File(LiveRuntime.context.filesDir, "private.txt").apply { writeText("secret") }
        assertEquals(400, code("media_upload", "path" to "${LiveRuntime.context.cacheDir}/../files/${secret.name}", "purpose" to "chat"))
        val cache = LiveRuntime.context.cacheDir
        val answer = container.call("media_upload", params("path" to png().path, "purpose" to "avatar"))
        val path = answer.getJSONObject("data").getString("path")
        // Reads the bytes the server stored under the returned path.
        val bytes = server.upload(path)
        // FF D8 opens every JPEG file, so the PNG was re-encoded as JPEG before upload.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        // The server names uploads /uploads/<purpose>/<n>_<name>, so the path shows the purpose
        // and a .jpg name.
        assertTrue(path.startsWith("/uploads/avatar/") && path.endsWith(".jpg"))
        // No upload_ temp copy may remain in the cache after the reply.
        assertTrue(cache.listFiles { f -> f.name.startsWith("upload_") }.isNullOrEmpty())
    }

    @Test fun feedRefreshReloadsFeed() {
        val feed = container.fragment.feed
        val before = feed.pagerGeneration()
        assertEquals(0, code("live_feed_refresh"))
        // Each refresh raises the pager generation by exactly one; the pump then waits for the
        // reload to finish with rooms.
        assertEquals(before + 1, feed.pagerGeneration())
        container.pump { !feed.isRefreshing() && feed.roomList().isNotEmpty() }
    }

    @Test fun appCloseClosesContainerButKeepsSdk() {
        // Posted, not called: the test waits on isContainerActive instead of on a reply.
        post("app_close", "close")
        container.pump { !LiveRuntime.isContainerActive }
        assertTrue(LiveSDK.isInitialized)
    }

    @Test fun metricsTrackFlushAndUnknownAction() {
        code("metrics_track", "name" to "gift_sent", "props" to params("count" to 3))
        // Metrics are logged under tag Metrics as the name followed by the props map.
        assertEquals("gift_sent {count=3}", ShadowLog.getLogsForTag("Metrics").last().msg)
        assertEquals(0, code("metrics_flush"))
        assertEquals(404, code("no_such_action"))
    }
}
