/*
 * Hosts the live container: a WebView with the H5 page over a native feed controller and room
 * coordinator, all wired into LiveRuntime. onViewCreated builds the feed and coordinator,
 * registers them and their listeners with LiveRuntime, starts the feed, and loads the entry page
 * once the installer finishes. Each finished page load then injects the session and calls
 * LiveRuntime.flushEvents. viewsReady guards work that can outlive the view. onDestroyView clears
 * the flags before releasing the feed, coordinator and WebView. The page reaches native code
 * through LiveJsBridge, and HostActions carries out its requests to open links, pay, pick images
 * and copy text.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.live.coordinator.LiveRoomCoordinator
import com.zb.live.sdk.feed.LiveFeedController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.LiveRoute
import org.json.JSONObject
import sdk.runtime.BridgeDispatcher
import sdk.runtime.HeaderMode
import sdk.runtime.LiveRuntime
import sdk.runtime.PaymentPageLauncher

/** The live container: the H5 page in a WebView over the native feed and room coordinator. */
class LiveContainerFragment : Fragment() {
    /**
     * Created with the fragment so onCreateView can register it on the WebView.
     */
    val bridge = LiveJsBridge(this)
    lateinit var webView: WebView
        private set
    /**
     * True from onViewCreated until onDestroyView. Code that runs later on the main thread checks
     * it before touching webView.
     */
    var viewsReady = false
        private set
    /**
     * Set when the WebView finishes a load and cleared with the view. It is volatile so a write is
     * seen across threads.
     */
    @Volatile var pageReady = false
        private set
    var h5BaseUrl = ""
    var latestRecommendLoadEvent: Pair<String, Map<String, Any?>>? = null
    var screenCapturePage = ""
        private set
    /**
     * Read lazily from the arguments, so it needs the Bundle that newInstance sets. Missing values
     * fall back to the light theme, the home route and header entries.
     */
    val containerPage: ContainerPage by lazy {
        val args = requireArguments()
        ContainerPage(
            LiveTheme.valueOf(args.getString(ARG_THEME) ?: LiveTheme.LIGHT.name),
            LiveRoute.valueOf(args.getString(ARG_ROUTE) ?: LiveRoute.HOME.name),
            HeaderMode.valueOf(args.getString(ARG_HEADER) ?: HeaderMode.HEADER_ENTRIES.name),
        )
    }
    internal lateinit var feed: LiveFeedController
        private set
    internal lateinit var coordinator: LiveRoomCoordinator
        private set
    /**
     * Only one pick is held; a second pickImage call replaces the waiting callback.
     */
    private var pendingPick: ((String?, String?) -> Unit)? = null

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        LiveRuntime.attachFragment(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveRuntime.containerOpened()
        LiveRuntime.scope().launch { enterLiveModuleIfNeeded() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page reaches bridge as window.LiveBridgeNative.
            addJavascriptInterface(bridge, "LiveBridgeNative")
            webViewClient = object : WebViewClient() {
                // onPageFinished fires for every finished load, so onPageLoaded runs again after
                // each navigation.
                override fun onPageFinished(view: WebView, url: String) = onPageLoaded()
            }
        }
        val root = FrameLayout(context)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The back button appears only when newInstance asked for it, as LiveContainerActivity
        // always does.
        if (requireArguments().getBoolean(ARG_BACK)) {
            val back = Button(context).apply {
                setText(R.string.live_back)
                setOnClickListener { handleBack() }
            }
            root.addView(back, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewsReady = true
        feed = LiveFeedController(requireContext().applicationContext)
        // The coordinator takes the feed and its previewManager, so the feed is built first.
        coordinator = LiveRoomCoordinator(feed, feed.previewManager)
        LiveRuntime.feedCoordinator = coordinator
        LiveRuntime.hostActions = HostActions(this)
        // The lambda reads coordinator.state each time it is called, so the feed sees the current
        // state rather than a copy.
        feed.coordinatorState = { coordinator.state }
        feed.onItemsUpdatedCallback = RoomsLoadedEmitter(feed, this)
        feed.onItemsAppendedCallback = RoomsAppendedEmitter(feed, this)
        feed.onPreviewCallback = RoomTapHandler(coordinator)
        LiveRuntime.feedVisibilityListener = FeedFlagSetter(feed)
        LiveRuntime.screenCaptureListener = ScreenCaptureUpdate(view, this)
        LiveRuntime.feedRefreshListener = { feed.refresh(initial = false) }
        LiveRuntime.panelListener = { open -> feed.panelOpen = open }
        // start runs only after every callback and listener above is set.
        feed.start()
        LiveRuntime.scope().launch {
            // awaitInstall suspends until the installer answers the entry, so the page loads after
            // onViewCreated has returned.
            val entry = LiveRuntime.installer().awaitInstall()
            loadEntryPage(this@LiveContainerFragment, entry)
        }
    }

    private fun onPageLoaded() {
        pageReady = true
        LiveRuntime.scope().launch {
            val auth = LiveRuntime.authManager()
            // A failed token refresh is ignored; the injected session then carries whatever
            // TokenStore holds.
            runCatching { auth.ensureValidAccessToken() }
            // The view may be destroyed while the token call suspends. This check keeps the
            // destroyed WebView from being used.
            if (!viewsReady) return@launch
            injectSession(auth.sessionInfo(), this@LiveContainerFragment)
            LiveRuntime.flushEvents(this@LiveContainerFragment)
        }
    }

    override fun onDestroyView() {
        // The flags are cleared first, so bridge scripts posted from now on are dropped before the
        // WebView is destroyed.
        viewsReady = false
        pageReady = false
        feed.release()
        coordinator.resetState()
        webView.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        LiveRuntime.detachFragment(this)
        super.onDestroy()
    }

    /** Goes back in the page, or closes the container when the page has no history. */
    fun handleBack(): Boolean {
        // Without a view or page history, back closes the container. Either way the press is
        // reported as handled.
        if (viewsReady && webView.canGoBack()) {
            webView.goBack()
        } else {
            closeContainer()
        }
        return true
    }

    /**
     * In the container activity the activity finishes. Anywhere else the fragment removes itself,
     * allowing state loss in case the host's state is already saved.
     */
    fun closeContainer() {
        val host = activity
        if (host is LiveContainerActivity) {
            host.finish()
        } else if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and screen recordings while capture is
     * blocked.
     */
    fun updateScreenCaptureState(page: String, blocked: Boolean) {
        screenCapturePage = page
        val window = requireActivity().window
        if (blocked) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Copies a picked image into the cache; answers its path. */
    fun copyUriToCache(uri: Uri): String? {
        // Answers null when the resolver can't open the uri. The file name carries the current
        // time, so successive picks get separate files.
        val context = requireContext()
        return context.contentResolver.openInputStream(uri)?.use { input ->
            val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { input.copyTo(it) }
            file.absolutePath
        }
    }

    internal fun pickImage(callback: (String?, String?) -> Unit) {
        // The callback waits in pendingPick until onActivityResult answers under
        // REQUEST_PICK_IMAGE.
        pendingPick = callback
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
    }

    @Deprecated("The picker answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // With no waiting callback the result is dropped. Clearing pendingPick first makes each
        // callback run at most once.
        val callback = pendingPick ?: return
        pendingPick = null
        val uri = data?.data
        // A cancelled pick or an empty result answers (null, null).
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback(null, null)
            return
        }
        // The copy and callback run on the IO dispatcher, off the main thread.
        LiveRuntime.scope().launch(Dispatchers.IO) { pickImageTask(this@LiveContainerFragment, uri, callback) }
    }

    companion object {
        const val REQUEST_PICK_IMAGE = 4101
        private const val ARG_THEME = "theme"
        private const val ARG_BACK = "show_back"
        private const val ARG_ROUTE = "route"
        private const val ARG_HEADER = "header_mode"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            initialTheme: LiveTheme,
            showBackButton: Boolean,
            route: LiveRoute = LiveRoute.HOME,
            headerMode: HeaderMode = HeaderMode.HEADER_ENTRIES,
        ): LiveContainerFragment = LiveContainerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_THEME, initialTheme.name)
                putBoolean(ARG_BACK, showBackButton)
                putString(ARG_ROUTE, route.name)
                putString(ARG_HEADER, headerMode.name)
            }
        }
    }
}

/** Adds the container's theme, route and header mode to the H5 entry URL. */
class ContainerPage(val theme: LiveTheme, val route: LiveRoute, val headerMode: HeaderMode) {
    /**
     * The parameters are added after any query the entry already has. For example,
     * "index.html?a=1" with the DARK theme gives
     * "index.html?a=1&route=...&theme=dark&header=header_entries".
     */
    fun resolve(entry: String): String = Uri.parse(entry).buildUpon()
        .appendQueryParameter("route", route.path)
        .appendQueryParameter("theme", theme.name.lowercase())
        .appendQueryParameter("header", headerMode.name.lowercase())
        .build()
        .toString()
}

/** What the page asks of the host app through the bridge. */
class HostActions(private val fragment: LiveContainerFragment) {
    /**
     * requireContext runs when HostActions is built, so it must be created while the fragment is
     * attached.
     */
    val openPay: (String) -> Unit = PaymentPageLauncher(fragment.requireContext().applicationContext)

    /**
     * A blank url, or a failed start such as no app handling the link, answers false.
     */
    fun openUrl(url: String): Boolean = url.isNotBlank() && runCatching {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess

    fun pickImage(callback: (String?, String?) -> Unit) = fragment.pickImage(callback)

    fun copyText(text: String, label: String): Boolean {
        // Answers false when the clipboard service is unavailable.
        val clipboard = fragment.requireContext().getSystemService(ClipboardManager::class.java) ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        return true
    }
}

/**
 * The page's bridge: `LiveBridgeNative.postMessage('{"action","params","callbackId"}')` runs the
 * action on the main thread and answers `window.LiveBridge.onNativeCallback(callbackId, {code, message, data})`.
 */
class LiveJsBridge(private val fragment: LiveContainerFragment) {
    private val main = Handler(Looper.getMainLooper())
    private val dispatcher = BridgeDispatcher(LiveRuntime)

    @JavascriptInterface
    fun postMessage(message: String) {
        // The message is parsed on the WebView's calling thread, while the action and its reply
        // are posted to the main looper.
        val call = JSONObject(message)
        val callbackId = call.optString("callbackId")
        main.post {
            dispatcher.dispatch(call.optString("action"), call.optJSONObject("params") ?: JSONObject()) { code, text, data ->
                val reply = JSONObject().put("code", code).put("message", text).put("data", data ?: JSONObject.NULL)
                // callbackId is quoted as a JS string and the reply is written as a JSON literal.
                // The guard skips the call when the page has no LiveBridge yet.
                evaluate("window.LiveBridge && window.LiveBridge.onNativeCallback(${JSONObject.quote(callbackId)}, $reply);")
            }
        }
    }

    fun emitEvent(event: String, data: Map<String, Any?>) {
        val payload = JSONObject().put("event", event).put("data", JSONObject(data))
        evaluate("window.LiveBridge && window.LiveBridge.onNativeEvent($payload);")
    }

    private fun evaluate(js: String) {
        // Each script runs on the main looper and is dropped when the view is gone by then,
        // because onDestroyView destroys webView.
        main.post { if (fragment.viewsReady) fragment.webView.evaluateJavascript(js, null) }
    }
}
