/*
 * Provides a single process-wide entry point that checks the configuration, starts the shared
 * LiveRuntime and then passes host-app calls to it. Two volatile fields hold the initialization
 * state, and most entry points check the initialized flag before doing anything. Screens are shown
 * either by starting LiveContainerActivity with a route and header mode, or by returning a
 * fragment registered with the runtime. Neither path opens a second container while one is active.
 * Wallet balance is fetched on a runtime coroutine and reported back with a numeric code.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import errors.SdkException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import navigation.LiveRoute
import sdk.runtime.HeaderMode
import sdk.runtime.LiveRuntime

object LiveSDK {
    private const val TAG = "LiveSDK"

    /**
     * Set only after LiveRuntime.start returns, so other threads that read true can rely on the
     * runtime having been started.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * Compared by equals in initialize to decide whether a repeat call can reuse the running
     * runtime instead of starting it again.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    /**
     * Lets the try expression produce success or failure as one value, so a single main-thread
     * callback reports either; code 0 means success.
     */
    data class BalanceCallbackResult(
        val code: Int,
        val message: String,
        val balance: WalletBalance?
    )

    @JvmStatic
    val isInitialized: Boolean
        get() = initialized

    @JvmStatic
    val isAuthReady: Boolean
        get() = true

    /**
     * The S3 and R2 flags below mirror this one, so all three simply follow the initialized flag.
     */
    @JvmStatic
    val isFileUploadAvailable: Boolean
        get() = initialized

    @JvmStatic
    val isS3Configured: Boolean
        get() = isFileUploadAvailable

    @JvmStatic
    val isR2Configured: Boolean
        get() = isFileUploadAvailable

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        LiveRuntime.setContainerCallback(callback)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        callback: ((Boolean, String?) -> Unit)? = null
    ) {
        require(!config.appId.isBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isBlank()) { "LiveConfig.hostUid is required" }

        // For example, a second call with an equal config only reapplies the theme and reports
        // (true, null); a different config goes on to start the runtime again.
        if (initialized && installedConfig == config) {
            LiveRuntime.applyTheme(theme)
            notifyRuntimeReady(callback)
            Logger.info(TAG, "initialize reused existing runtime")
            return
        }
        // The application context is passed so the long-lived runtime does not hold on to the
        // caller's Activity.
        LiveRuntime.start(context.applicationContext, config, theme)
        installedConfig = config
        initialized = true
        notifyRuntimeReady(callback)
    }

    @JvmStatic
    @JvmOverloads
    fun open(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LiveRoute.HOME, theme, HeaderMode.HEADER_ENTRIES)
    }

    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LiveRoute.HOME, theme, HeaderMode.BOTTOM_TABS)
    }

    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment {
        if (!initialized) {
            throw IllegalStateException("Call LiveSDK.initialize() before createFragment()")
        }
        if (LiveRuntime.isContainerActive) {
            throw IllegalStateException("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        // A null theme falls back to the runtime default here, whereas launch passes null through
        // to the intent.
        val requestedTheme = theme ?: LiveRuntime.defaultTheme()
        val fragment = LiveContainerFragment.newInstance(
            initialTheme = requestedTheme,
            showBackButton = false
        )
        // The earlier check avoids building a fragment needlessly, and this result also rejects
        // the case where a container became active after that check.
        if (!LiveRuntime.attachFragment(fragment)) {
            throw IllegalStateException("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        return fragment
    }

    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        launch(activity, LiveRoute.RECHARGE, theme, HeaderMode.HEADER_ENTRIES)
    }

    @JvmStatic
    fun handleBack(): Boolean {
        // Returning false before initialization lets the host handle the back press itself.
        if (!initialized) return false
        return LiveRuntime.handleBack()
    }

    @JvmStatic
    fun close() {
        LiveRuntime.close()
    }

    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        if (!initialized) {
            throw IllegalStateException("Call LiveSDK.initialize() before getWalletBalance()")
        }
        LiveRuntime.scope().launch(Dispatchers.Default) {
            val result = try {
                val balance = LiveRuntime.authManager().fetchWalletBalance()
                BalanceCallbackResult(0, "ok", balance)
            } catch (e: SdkException) {
                BalanceCallbackResult(e.code, e.message, null)
            } catch (e: Throwable) {
                Logger.error(TAG, "getWalletBalance failed", e)
                BalanceCallbackResult(-1, e.message ?: "get wallet balance failed", null)
            }
            // The callback is always delivered on the main thread.
            withContext(Dispatchers.Main) {
                callback.onResult(result.code, result.message, result.balance)
            }
        }
    }

    private fun launch(activity: Activity, route: LiveRoute, theme: LiveTheme?, mode: HeaderMode) {
        if (!initialized) {
            throw IllegalStateException("Call LiveSDK.initialize() before open()")
        }
        if (LiveRuntime.isContainerActive) {
            // Unlike createFragment, this logs a warning and returns without throwing.
            Logger.warn(TAG, "open ignored: container already active")
            return
        }
        val intent = LiveContainerActivity.createIntent(
            context = activity,
            initialTheme = theme,
            initial = route,
            headerMode = mode
        )
        activity.startActivity(intent)
    }

    private fun notifyRuntimeReady(callback: ((Boolean, String?) -> Unit)?) {
        // The callback runs synchronously on the caller's thread and always reports success with
        // no message.
        callback?.invoke(true, null)
    }
}
