/*
 * Tests LiveSDK's public entry points against the shared testing server. initialize checks its
 * config and reuses the runtime for an equal one. open and the other calls need initialization and
 * allow a single container. The container page receives the session, and the host hears open and
 * close. The wallet balance answers on the main thread whether the call succeeds, the token is
 * rejected or the server is down. Tests that stop the server or set a callback undo it in finally.
 */
package com.zb.live.sdk

import android.app.Activity
import android.os.Looper
import navigation.LiveRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.runtime.HeaderMode
import sdk.runtime.LiveRuntime
import testing.OpenContainer
import testing.beforeInitialize
import testing.idleUntil
import testing.initSdk
import testing.server
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveSDKTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun initializeValidatesThenStartsOrReusesTheRuntime() {
        // The runtime generation counts runtime starts, and rejected configs must leave it
        // unchanged.
        val generation = LiveRuntime.generation().get()
        assertThrows(IllegalArgumentException::class.java) { LiveSDK.initialize(app, LiveConfig(" ", "host", "s")) }
        assertThrows(IllegalArgumentException::class.java) { LiveSDK.initialize(app, LiveConfig("app", "", "s")) }
        assertEquals(generation, LiveRuntime.generation().get())
        val answers = mutableListOf<Pair<Boolean, String?>>()
        val config = LiveConfig("app-test", "reuse-${System.nanoTime()}", "s")
        LiveSDK.initialize(app, config, LiveTheme.DARK) { ok, error -> answers += ok to error }
        // An equal config reuses the runtime, so two initializes advance the generation by one.
        // The later theme still wins, and both callbacks report success.
        LiveSDK.initialize(app, config.copy(), LiveTheme.LIGHT) { ok, error -> answers += ok to error }
        assertEquals(generation + 1, LiveRuntime.generation().get())
        assertEquals(LiveTheme.LIGHT, LiveRuntime.defaultTheme())
        // A different hostUid starts a new runtime.
        LiveSDK.initialize(app, config.copy(hostUid = "another"))
        assertEquals(generation + 2, LiveRuntime.generation().get())
        assertEquals(listOf(true to null, true to null), answers)
        // The page files show up in filesDir only after initialize returns, so the test waits for
        // index.html.
        idleUntil { File(app.filesDir, "h5/index.html").isFile }
    }

    @Test
    fun openStartsTheContainerScreenOnlyOnce() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        beforeInitialize {
            // Before initialization these calls throw IllegalStateException, and handleBack
            // reports false.
            assertThrows(IllegalStateException::class.java) { LiveSDK.open(host) }
            assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
            assertThrows(IllegalStateException::class.java) { LiveSDK.getWalletBalance { _, _, _ -> } }
            assertFalse(LiveSDK.handleBack())
        }
        initSdk()
        LiveSDK.openBottomTabs(host)
        assertEquals(HeaderMode.BOTTOM_TABS.name, shadowOf(host).nextStartedActivity.getStringExtra("header_mode"))
        LiveSDK.openRecharge(host, LiveTheme.DARK)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(listOf(LiveRoute.RECHARGE.name, "DARK"), listOf(intent.getStringExtra("route"), intent.getStringExtra("theme")))
        // The recorded intent is replayed into a LiveContainerActivity to check what its page
        // loads.
        val controller = Robolectric.buildActivity(LiveContainerActivity::class.java, intent).setup()
        val screen = controller.get()
        val fragment = screen.supportFragmentManager.fragments.single() as LiveContainerFragment
        idleUntil { shadowOf(fragment.webView).lastLoadedUrl != null }
        val entry = "file://" + File(app.filesDir, "h5/index.html").absolutePath
        // The page loads the copied index.html with route, theme and header as query parameters.
        // h5BaseUrl is its folder with a trailing slash.
        assertEquals("$entry?route=recharge&theme=dark&header=header_entries", shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(entry.substringBeforeLast('/') + "/", fragment.h5BaseUrl)
        // While a container is active, open starts nothing and createFragment throws. Back
        // finishes the screen, and destroying it clears isContainerActive.
        LiveSDK.open(host)
        assertNull(shadowOf(host).nextStartedActivity)
        assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
        assertTrue(LiveSDK.handleBack())
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertFalse(LiveRuntime.isContainerActive)
    }

    @Test
    fun containerPageGetsTheSessionAndTheHostHearsOpenAndClose() {
        initSdk()
        val heard = mutableListOf<String>()
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onContainerOpened() { heard += "open" }
            override fun onContainerClosed() { heard += "close" }
        })
        try {
            val page = OpenContainer()
            val userId = LiveRuntime.account().accountId()!!
            // The session script injected into the page carries the account's userId.
            assertTrue(page.scripts().first { "__LIVE_SESSION__" in it }.contains("\"userId\":\"$userId\""))
            idleUntil { server.enterCount(userId) == 1 }
            @Suppress("DEPRECATION")
            shadowOf(page.fragment.webView).setCanGoBack(true)
            assertTrue(LiveSDK.handleBack())
            assertEquals(1, shadowOf(page.fragment.webView).goBackInvocations)
            page.close()
            assertEquals(listOf("open", "close"), heard)
            OpenContainer().close()
            // A second container adds another open and close, so the callback hears every
            // container.
            assertEquals(4, heard.size)
        } finally {
            LiveSDK.setContainerCallback(null)
        }
        assertTrue(LiveSDK.isInitialized && LiveSDK.isAuthReady && LiveSDK.isFileUploadAvailable && LiveSDK.isS3Configured && LiveSDK.isR2Configured)
    }

    @Test
    fun walletBalanceAnswersOnTheMainThread() {
        initSdk()
        val answers = mutableListOf<String>()
        val callback = WalletBalanceCallback { code, message, balance ->
            answers += "$code $message ${balance?.diamond} ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        LiveSDK.getWalletBalance(callback)
        idleUntil { answers.size == 1 }
        // A forged stored token makes the server answer 401 with no balance.
        app.getSharedPreferences("live_sdk_auth", 0).edit().putString("access_token", "forged").commit()
        LiveSDK.getWalletBalance(callback)
        idleUntil { answers.size == 2 }
        // With the server stopped the answer has code -1; its message is not checked.
        server.stop()
        try {
            LiveSDK.getWalletBalance(callback)
            idleUntil { answers.size == 3 }
        } finally {
            server.start()
        }
        assertEquals(listOf("0 ok 1000 true", "401 unauthorized null true"), answers.take(2))
        assertTrue(answers[2].startsWith("-1 "))
    }
}
