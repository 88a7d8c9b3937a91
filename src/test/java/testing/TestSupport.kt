package testing

import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import platform.PlatformApiServer
import java.util.concurrent.atomic.AtomicInteger

/** The platform API stand-in on the port the SDK's base URL resource names, one per test JVM. */
val server: PlatformApiServer by lazy { PlatformApiServer(18480).also { it.start() } }

private val users = AtomicInteger()

/** Initializes the SDK for a new host user, so the runtime starts afresh. */
fun initSdk(hostUid: String = "host${users.incrementAndGet()}-${System.nanoTime() % 100000}"): LiveConfig {
    server
    val config = LiveConfig("app-test", hostUid, "secret")
    LiveSDK.initialize(RuntimeEnvironment.getApplication(), config)
    return config
}

/** Runs main-looper work (and lets background work finish) until [done] holds. */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}

/** A host activity showing a container from LiveSDK.createFragment(), its page loaded. */
class OpenContainer {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val fragment = LiveSDK.createFragment() as LiveContainerFragment
    private val scripts = mutableListOf<String>()
    private var seen: String? = null
    private var calls = 0

    init {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        pump { shadowOf(fragment.webView).lastLoadedUrl != null }
        shadowOf(fragment.webView).webViewClient.onPageFinished(fragment.webView, shadowOf(fragment.webView).lastLoadedUrl)
        pump { scripts().any { it.contains("__LIVE_SESSION__") } }
    }

    /** Every script evaluated in the page so far, in order. */
    fun scripts(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val last = shadowOf(fragment.webView as WebView).lastEvaluatedJavascript
            if (last != null && last !== seen) {
                seen = last
                scripts += last
            }
            if (looper.isIdle) break
            looper.runOneTask()
        }
        return scripts
    }

    /** Runs main-looper work, keeping every script the page gets, until [done] holds. */
    fun pump(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            scripts()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
            Thread.sleep(10)
        }
    }

    /** Calls [action] as the page does and answers the callback's {code, message, data}. */
    fun call(action: String, params: JSONObject = JSONObject(), timeoutMs: Long = 5000): JSONObject {
        val id = "t${++calls}"
        fragment.bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", id).toString())
        var reply: JSONObject? = null
        pump(timeoutMs) {
            reply = scripts().firstOrNull { it.contains("onNativeCallback(\"$id\"") }?.let {
                JSONObject(it.substringAfter("onNativeCallback(\"$id\", ").removeSuffix(");"))
            }
            reply != null
        }
        return reply!!
    }

    /** The data of the last event [name] the page received, or null. */
    fun event(name: String): JSONObject? = scripts().lastOrNull { it.contains("\"event\":\"$name\"") }
        ?.let { JSONObject(it.substringAfter("onNativeEvent(").removeSuffix(");")).getJSONObject("data") }

    fun close() {
        LiveSDK.close()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs [block] as if LiveSDK.initialize had not run yet. */
fun <T> beforeInitialize(block: () -> T): T {
    val field = LiveSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }
    val was = field.getBoolean(null)
    field.setBoolean(null, false)
    try {
        return block()
    } finally {
        field.setBoolean(null, was)
    }
}
