/*
 * Runs the example host end to end. The activity attaches LiveSdkPlugin to its own engine, sends
 * initialize and then open as Dart would, and records each reply. The test checks both replies and
 * that the started screen is LiveContainerActivity.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.livesdk.LiveSdkPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.PlatformApiServer

/**
 * The example host: a Flutter host activity that starts the platform API stand-in, attaches
 * LiveSdkPlugin to its engine and, as the Dart side would, calls initialize and then open.
 */
class ExampleHostActivity : Activity() {
    val engine = FlutterEngine()
    /**
     * One line per channel reply, in arrival order, for the test to compare.
     */
    val answers = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The plugin is attached in onCreate, so setup() must run before callDart.
        LiveSdkPlugin.INSTANCE.attachToEngine(this, engine)
    }

    /**
     * Delivers straight to the engine's binary messenger. Success, error and notImplemented each
     * become one answer line.
     */
    fun callDart(method: String, arguments: Map<String, Any?>) {
        engine.dartExecutor.binaryMessenger.deliver("com.xpron/live_sdk", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer("$method -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("$method -> error $errorCode: $errorMessage")
            override fun notImplemented() = answer("$method -> not implemented")
        })
    }

    private fun answer(line: String) {
        answers += line
        println(line)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {
    @Test
    fun hostInitializesAndOpensTheLiveScreen() {
        // The stand-in may already serve this port for other tests in this JVM.
        val server = runCatching { PlatformApiServer(18480).apply { start() } }.getOrNull()
        // If start failed, server is null and the finally block leaves the already running server
        // alone.
        try {
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            // initialize asks for the light theme, while open asks for dark.
            host.callDart("initialize", mapOf("hostUid" to "example-host", "theme" to "light"))
            host.callDart("open", mapOf("theme" to "dark"))
            // Idling the main looper lets both calls finish before the answers and the started
            // activity are read.
            shadowOf(Looper.getMainLooper()).idle()
            val opened = shadowOf(host).nextStartedActivity
            println("screen opened: ${opened.component?.className} route=${opened.getStringExtra("route")} theme=${opened.getStringExtra("theme")}")
            // initialize answers a map with success true and no error, and open answers true.
            assertEquals(listOf("initialize -> {success=true, error=null}", "open -> true"), host.answers)
            assertEquals("com.zb.live.sdk.LiveContainerActivity", opened.component?.className)
        } finally {
            server?.stop()
        }
    }
}
