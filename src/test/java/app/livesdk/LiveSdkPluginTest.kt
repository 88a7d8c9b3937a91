/*
 * Drives LiveSdkPlugin through its method channel with no Dart side. Each call hands a MethodCall
 * straight to the engine's binary messenger and idles the main looper until the reply lands in an
 * Answer. The calls run in one test and in order, because open, the status queries and the wallet
 * call all follow the earlier initialize.
 */
package app.livesdk

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.beforeInitialize
import testing.idleUntil
import testing.server

@RunWith(RobolectricTestRunner::class)
class LiveSdkPluginTest {
    private class Answer : MethodChannel.Result {
        /**
         * "none" means no reply yet. Errors are turned into "code: message" so expected strings
         * compare directly.
         */
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "$errorCode: $errorMessage" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private val engine = FlutterEngine()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun call(method: String?, arguments: Map<String, Any?>? = null): Any? {
        val answer = Answer()
        engine.dartExecutor.binaryMessenger.deliver("com.xpron/live_sdk", MethodCall(method, arguments), answer)
        idleUntil { answer.value != "none" }
        return answer.value
    }

    @Test
    fun answersEachMethodOnTheChannel() {
        // The shared server is referenced before any call so the plugin's requests have something
        // to reach.
        server
        LiveSdkPlugin.INSTANCE.attachToEngine(host, engine)
        assertEquals("live_sdk_error: Call LiveSDK.initialize() before open()", beforeInitialize { call("open") })
        assertEquals("live_sdk_error: hostUid is empty", call("initialize", mapOf("hostUid" to "  ")))
        // A nanoTime suffix gives each run a fresh hostUid, and a successful initialize answers
        // success true with a null error.
        assertEquals(mapOf("success" to true, "error" to null), call("initialize", mapOf("hostUid" to "plugin-${System.nanoTime()}")))
        assertEquals(listOf(true, true), listOf(call("isInitialized"), call("isAuthReady")))
        // The theme "Light" reaches the started activity as LIGHT. Open without a theme then gets
        // DARK.
        assertEquals(true, call("openRecharge", mapOf("theme" to "Light")))
        assertEquals(listOf("RECHARGE", "LIGHT"), shadowOf(host).nextStartedActivity.run { listOf(getStringExtra("route"), getStringExtra("theme")) })
        assertEquals(true, call("open"))
        assertEquals("DARK", shadowOf(host).nextStartedActivity.getStringExtra("theme"))
        assertEquals(true, call("close"))
        // The wallet balance comes back as a map with code, message and Long amounts.
        assertEquals(mapOf("code" to 0, "message" to "ok", "diamond" to 1000L, "diamondDebt" to 0L), call("getWalletBalance"))
        // An unknown method name and a null method both answer notImplemented.
        assertEquals(listOf("notImplemented", "notImplemented"), listOf(call("unknown"), call(null)))
    }
}
