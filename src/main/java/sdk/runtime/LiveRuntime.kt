/*
 * Keeps the SDK's process-wide state in one object. start() bumps a generation counter, hands the
 * config to ConfigApplier, creates the H5 package handle and domain registry, and launches install
 * and network warm-up on appScope. applyConfig, report, scheduleAfterLogout and
 * queryExistingCandidate ignore a generation that a later start() has replaced, or answer stale
 * for it. One LiveContainerFragment at a time is held weakly, and page events queue until its page
 * is ready. The IM part signs an ImClient in per account, joins room groups through Session, swaps
 * clients when another account is connected, and recovers sign-in through jobs on appScope.
 */
package sdk.runtime

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.feed.cache.FeedCache
import app.feed.cache.FeedTracker
import app.live.coordinator.LiveRoomCoordinator
import auth.ApiClient
import auth.AuthManager
import auth.TokenStore
import com.zb.live.sdk.HostActions
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.R
import connection.CandidateConnection
import gift.GiftPlayer
import im.ImClient
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import logging.Logger
import packaging.PackageHandle
import rtc.NetworkCoordinator

/** The SDK's runtime: config and platform session, the live container, the IM session and its recovery. */
object LiveRuntime {
    private const val TAG = "SdkRuntime"
    private const val DEFAULT_IM_APP = "im-app"
    private const val BACKOFF_BASE_MS = 500L
    private const val BACKOFF_MAX_MS = 30_000L
    private const val NETWORK_WAIT_SECONDS = 10L
    /**
     * Delay before connectExistingIm runs StaleConnectionCheck on a home sign-in that was still
     * undecided.
     */
    private const val STALE_CONNECTION_MS = 30_000L

    /**
     * One visit to a room. snapshotFor hands out the same instance for a room id until
     * releaseSnapshot removes it, so applyImCredentials can tell by identity whether a join still
     * belongs to the visit it began for.
     */
    class RoomSnapshot(private val roomId: String, val generation: Long) {
        fun roomId(): String = roomId
    }

    /**
     * Fields change only through update(), so a rejected update leaves the previous values in
     * place. A new instance has expiresAt 0, which recoverHome treats as expired.
     */
    class ImCredentials {
        @Volatile var token = ""; private set
        @Volatile var userId = ""; private set
        @Volatile var userSig = ""; private set
        @Volatile var expiresAt = 0L; private set

        /** Takes a complete, unexpired credential; answers false for anything else. */
        fun update(token: String, userId: String, userSig: String, expiresAt: Long): Boolean {
            // userSig is not checked. An expiresAt equal to the current millisecond counts as
            // expired and is refused.
            if (token.isBlank() || userId.isBlank() || expiresAt <= System.currentTimeMillis()) return false
            this.token = token
            this.userId = userId
            this.userSig = userSig
            this.expiresAt = expiresAt
            return true
        }
    }

    /** An account the IM session should be signed in as, and the group it waits to join while that stays current. */
    class Target(
        val userId: String,
        private val authManager: AuthManager,
        private val credentials: ImCredentials,
        val groupId: String? = null,
        val isCurrent: () -> Boolean = { true },
    ) {
        fun authManager(): AuthManager = authManager
        fun credentials(): ImCredentials = credentials
    }

    /** A room whose IM join waits for credentials. */
    class RoomTarget(val roomId: String, val groupId: String, val isCurrent: () -> Boolean)

    /** The signed-in IM client and the room group it has joined. */
    class Session(val client: ImClient, val userId: String) {
        @Volatile var groupId: String? = null
            private set

        /**
         * Nothing is called when this is already the recorded group and the client still lists it.
         * Otherwise the old group is left first, so at most one group is recorded, and groupId is
         * set only when joinGroup answers 0.
         */
        fun join(groupId: String): Boolean {
            if (this.groupId == groupId && groupId in client.groups()) return true
            leave()
            return (client.joinGroup(groupId) == 0).also { if (it) this.groupId = groupId }
        }

        fun leave() {
            groupId?.let(client::leaveGroup)
            groupId = null
        }
    }

    /** ok is null while undecided. */
    class RecoveryResult(private val ok: Boolean?, private val retry: Boolean) {
        fun ok(): Boolean? = ok
        fun retry(): Boolean = retry
    }

    class CandidateRequest(val userId: String)

    /**
     * Filled by queryExistingCandidate. accountState is the client's state in lower case, or
     * "none" without a client, or "stale". roomState is "in_room" when this client's session has a
     * group, else "none".
     */
    class CandidateState(private val accountState: String, private val roomState: String) {
        fun accountState(): String = accountState
        fun roomState(): String = roomState
    }

    /**
     * exists is null when the account id is blank or the generation is stale. connected needs both
     * the CONNECTED state and the same account.
     */
    class ExistingCandidate(
        private val exists: Boolean?,
        private val started: Boolean,
        private val connected: Boolean,
        private val state: CandidateState,
    ) {
        fun exists(): Boolean? = exists
        fun started(): Boolean = started
        fun connected(): Boolean = connected
        fun state(): CandidateState = state
    }

    /**
     * Pending marks per generation, kept in concurrent sets. onTokenExpired uses the token set to
     * launch one token recovery per generation, and connectExistingIm marks the home set when it
     * launches home recovery.
     */
    class RecoveryFlags {
        private val home = ConcurrentHashMap.newKeySet<Long>()
        private val token = ConcurrentHashMap.newKeySet<Long>()

        fun isHomeRecoveryPending(generation: Long): Boolean = generation in home
        fun setHomeRecoveryPending(generation: Long, pending: Boolean) = mark(home, generation, pending)
        fun isTokenRecoveryPending(generation: Long): Boolean = generation in token
        fun setTokenRecoveryPending(generation: Long, pending: Boolean) = mark(token, generation, pending)

        private fun mark(set: MutableSet<Long>, generation: Long, pending: Boolean) {
            if (pending) set.add(generation) else set.remove(generation)
        }
    }

    class AgoraConfig {
        @Volatile internal var store: TokenStore? = null
        fun appId(): String = store?.rtcAppId().orEmpty()
        fun uid(): String = store?.rtcUid().orEmpty()
    }

    /**
     * The device id is read once from private preferences, or generated as a random UUID and
     * saved. It stays the same across launches until the app's data is cleared.
     */
    class Metrics(context: Context) {
        private val prefs = context.getSharedPreferences("live_sdk_device", Context.MODE_PRIVATE)
        private val deviceId = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

        fun getDeviceId(): String = deviceId

        fun track(name: String, props: Map<String, Any?>) = Logger.info("Metrics", "$name $props")
    }

    /** The API host's addresses; refresh() resolves them again and reports the resource domain. */
    class DomainRegistry(private val baseUrl: String) {
        @Volatile var addresses: List<String> = emptyList()
            private set

        fun refresh() {
            // Blocking DNS lookup of the API host. If it throws, for example for an unresolvable
            // host, addresses keep their previous value.
            addresses = InetAddress.getAllByName(URL(baseUrl).host).map { it.hostAddress.orEmpty() }
            ResourceDomainReporter(baseUrl)
        }
    }

    /**
     * SupervisorJob keeps one failed job from cancelling its siblings, and the handler logs the
     * failure instead of letting it reach the thread. Work runs on the main thread unless launched
     * with Dispatchers.IO, as several jobs here are.
     */
    val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main +
            CoroutineExceptionHandler { _, error -> Logger.error(TAG, "runtime job failed", error) },
    )
    val scope: CoroutineScope get() = appScope
    fun scope(): CoroutineScope = appScope

    /**
     * Set by start(). applyConfig and awaitHttpNetworkReady read it, so calling them before
     * start() throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set
    lateinit var metrics: Metrics
        private set
    lateinit var hostActions: HostActions
    val agoraConfig = AgoraConfig()
    val networkCoordinator = NetworkCoordinator()
    val giftPlayer = GiftPlayer()
    /**
     * The feed coordinator and the four listeners below belong to the open container, and
     * detachFragment resets all of them to null.
     */
    internal var feedCoordinator: LiveRoomCoordinator? = null
    var panelListener: ((Boolean) -> Unit)? = null
    var feedVisibilityListener: ((Boolean) -> Unit)? = null
    var screenCaptureListener: ((String, Boolean) -> Unit)? = null
    var feedRefreshListener: (() -> Unit)? = null

    /**
     * Bumped by each start(). Work that captured an older value is ignored wherever the code
     * compares it with get().
     */
    private val generation = AtomicLong()
    private val sequence = AtomicLong()
    /**
     * Guards the container reference, the client-replacement decision in signIn and the logout
     * hand-off in releaseSession.
     */
    private val lock = Any()
    private val tokenMutex = Mutex()
    private val tokens = RecoveryFlags()
    private val feedCache = FeedCache()
    private val snapshots = ConcurrentHashMap<String, RoomSnapshot>()
    /**
     * Events waiting for a ready page, guarded by the list's own monitor rather than lock.
     * flushEvents emits them in arrival order.
     */
    private val pendingEvents = mutableListOf<Pair<String, Map<String, Any?>>>()
    @Volatile private var config: LiveConfig? = null
    @Volatile private var api: ApiClient? = null
    @Volatile private var auth: AuthManager? = null
    @Volatile private var installer: PackageHandle? = null
    @Volatile private var domains: DomainRegistry? = null
    @Volatile private var theme = LiveTheme.LIGHT
    /**
     * Held weakly, so a fragment dropped without detachFragment can still be collected, after
     * which isContainerActive reads false.
     */
    @Volatile private var container: WeakReference<LiveContainerFragment>? = null
    @Volatile private var containerCallback: LiveContainerCallback? = null
    /**
     * The context the network callback was registered with, so repeated start() calls with the
     * same context register only once.
     */
    @Volatile private var networkWatched: Context? = null

    /**
     * client is assigned only through setCurrentClient, and session only by login or by clearing
     * the client.
     */
    @Volatile private var client: ImClient? = null
    @Volatile private var session: Session? = null
    @Volatile private var roomTarget: RoomTarget? = null
    /**
     * An account waiting while another account's client is logged out. signIn sets it and
     * scheduleAfterLogout clears it.
     */
    @Volatile private var pendingTarget: Target? = null
    @Volatile private var pendingCode: Int? = null
    @Volatile private var replacing = false
    @Volatile private var loggingOut = false
    @Volatile private var attempts = 0

    /** Applies the config, installs the bundled H5 package and warms the network in the background. */
    fun start(context: Context, config: LiveConfig, theme: LiveTheme) {
        // Bumping the counter first makes generation checks in jobs from an earlier start() fail
        // from here on.
        val gen = generation.incrementAndGet()
        this.context = context
        this.theme = theme
        metrics = Metrics(context)
        ConfigApplier(gen, config, TokenStore(context)).invoke()
        networkCoordinator.logListener = RtcLogFunction(feedCache)
        val baseUrl = context.getString(R.string.live_api_base_url)
        domains = DomainRegistry(baseUrl)
        val handle = PackageHandle(context, gen)
        installer = handle
        watchNetwork(context)
        // The four steps run in order on one IO coroutine. An exception in any of them skips the
        // rest and is only logged by appScope's handler.
        appScope.launch(Dispatchers.IO) {
            SilentPackageUpdater(handle, gen)()
            HttpNetworkReadyWaiter()()
            AwaitInstallSuspend()()
            ResourceDomainReporter(baseUrl)
        }
    }

    fun applyConfig(generation: Long, config: LiveConfig, tokenStore: TokenStore) {
        // A config from an earlier start() is dropped.
        if (generation != this.generation.get()) return
        // Stored tokens belonging to another host user are wiped. A store with no host uid is kept
        // as it is.
        if (tokenStore.hostUid() != null && tokenStore.hostUid() != config.hostUid) tokenStore.clear()
        val api = ApiClient(context.getString(R.string.live_api_base_url), config, tokenStore, metrics.getDeviceId())
        this.config = config
        this.api = api
        auth = AuthManager(api, tokenStore)
        agoraConfig.store = tokenStore
    }

    fun generation(): AtomicLong = generation
    fun sequence(): AtomicLong = sequence
    fun lock(): Any = lock
    fun tokenMutex(): Mutex = tokenMutex
    fun tokens(): RecoveryFlags = tokens
    /**
     * Becomes true once applyConfig has stored both values. Until then the accessors below throw
     * IllegalStateException.
     */
    fun isReady(): Boolean = api != null && config != null
    fun config(): LiveConfig = checkNotNull(config) { "LiveSDK.initialize() has not run" }
    fun api(): ApiClient = checkNotNull(api) { "LiveSDK.initialize() has not run" }
    fun account(): ApiClient = api()
    fun authManager(): AuthManager = checkNotNull(auth) { "LiveSDK.initialize() has not run" }
    val authManager: AuthManager get() = authManager()
    fun installer(): PackageHandle = checkNotNull(installer) { "LiveSDK.initialize() has not run" }
    fun domainRegistry(): DomainRegistry = checkNotNull(domains) { "LiveSDK.initialize() has not run" }
    fun rtcLog(): FeedCache = feedCache
    /**
     * Doubles BACKOFF_BASE_MS per attempt, with the shift capped at 6. Attempt 0 gives 500 ms,
     * attempt 3 gives 4000 ms, and attempt 6 gives 32000, which is cut to BACKOFF_MAX_MS (30000
     * ms).
     */
    fun backoff(attempt: Int): Long = min(BACKOFF_BASE_MS shl min(attempt, 6), BACKOFF_MAX_MS)

    fun defaultTheme(): LiveTheme = theme

    /**
     * The event carries the lower-case name, such as "dark". With no ready page it waits in
     * pendingEvents.
     */
    fun applyTheme(theme: LiveTheme) {
        this.theme = theme
        reportEvent("theme_changed", mapOf("theme" to theme.name.lowercase()))
    }

    /** Blocks until a network is up, at most NETWORK_WAIT_SECONDS. */
    fun awaitHttpNetworkReady() {
        // Returns at once when there is no ConnectivityManager or a network is already active.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        if (connectivity.activeNetwork != null) return
        val ready = CountDownLatch(1)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = ready.countDown()
        }
        connectivity.registerDefaultNetworkCallback(callback)
        try {
            // On timeout await answers false, which is ignored here, so the caller cannot tell
            // whether a network came up.
            ready.await(NETWORK_WAIT_SECONDS, TimeUnit.SECONDS)
        } finally {
            connectivity.unregisterNetworkCallback(callback)
        }
    }

    private fun watchNetwork(context: Context) {
        // Compared by identity: a second start() with the same context adds no callback, but a
        // different context registers another one.
        if (networkWatched === context) return
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        networkWatched = context
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // onAvailable also fires right after registration when a network is up. Recovery
            // therefore waits until a loss has been seen first.
            @Volatile private var lost = false

            override fun onLost(network: Network) {
                lost = true
            }

            override fun onAvailable(network: Network) {
                if (!lost) return
                lost = false
                appScope.launch(Dispatchers.IO) { with(NetworkCapabilitiesRecoveryJob()) { run() } }
            }
        })
    }

    /** Sends an event to the page, or keeps it until a container's page is ready. */
    fun reportEvent(event: String, data: Map<String, Any?>) {
        val fragment = container?.get()
        // The event is queued when there is no container, when the fragment was collected, or when
        // its page is not ready yet.
        if (fragment == null || !fragment.pageReady) {
            synchronized(pendingEvents) { pendingEvents += event to data }
            return
        }
        fragment.bridge.emitEvent(event, data)
    }

    internal fun flushEvents(fragment: LiveContainerFragment) {
        // The queue is taken and cleared under its monitor, then emitted outside it, so emitEvent
        // never runs while the monitor is held.
        val events = synchronized(pendingEvents) { pendingEvents.toList().also { pendingEvents.clear() } }
        events.forEach { (event, data) -> fragment.bridge.emitEvent(event, data) }
    }

    // The live container.

    val isContainerActive: Boolean get() = container?.get() != null

    fun setContainerCallback(callback: LiveContainerCallback?) {
        containerCallback = callback
    }

    /**
     * One container at a time. A different live fragment is refused with false. The same fragment,
     * or a new one after the old was collected, is accepted.
     */
    fun attachFragment(fragment: LiveContainerFragment): Boolean = synchronized(lock) {
        val current = container?.get()
        if (current != null && current !== fragment) return false
        container = WeakReference(fragment)
        true
    }

    internal fun containerOpened() {
        containerCallback?.onContainerOpened()
    }

    internal fun detachFragment(fragment: LiveContainerFragment) {
        synchronized(lock) {
            // A fragment that is no longer current changes nothing, so a late detach cannot clear
            // a newer container.
            if (container?.get() !== fragment) return
            container = null
        }
        feedCoordinator = null
        panelListener = null
        feedVisibilityListener = null
        screenCaptureListener = null
        feedRefreshListener = null
        containerCallback?.onContainerClosed()
    }

    fun handleBack(): Boolean = container?.get()?.handleBack() ?: false

    /**
     * Does nothing without a live container. Otherwise the fragment closes itself and is detached
     * here, which also fires onContainerClosed.
     */
    fun close() {
        val fragment = container?.get() ?: return
        fragment.closeContainer()
        detachFragment(fragment)
    }

    /**
     * Builds a new weak reference on each call. Answers null when no container is live or it has
     * no activity.
     */
    fun currentActivityReference(): WeakReference<Activity>? = container?.get()?.activity?.let { WeakReference(it) }

    // Rooms.

    fun snapshotFor(roomId: String): RoomSnapshot? =
        if (roomId.isBlank()) null else snapshots.getOrPut(roomId) { RoomSnapshot(roomId, generation.get()) }

    fun releaseSnapshot(roomId: String) {
        snapshots.remove(roomId)
    }

    /**
     * Same as snapshotFor: a blank id gives null. Otherwise the room's existing snapshot is reused
     * and keeps the generation it was created with, even after a later start().
     */
    fun prepareRoom(roomId: String): RoomSnapshot? = snapshotFor(roomId)

    fun onRoomLog(roomId: String) = FeedTracker.roomEvent("room_im_joined", roomId)

    /** The page left a room without the native feed: the feed resumes at that room. */
    fun setFeedRoomState(roomId: String) {
        // Releasing the snapshot makes a join still in flight for that visit count as no longer
        // current.
        releaseSnapshot(roomId)
        FeedTracker.roomEvent("feed_room_state", roomId)
    }

    /** Tells the platform that the live module opened; false when that could not be recorded. */
    suspend fun recordEnter(): Boolean = runCatching {
        // The access token is refreshed first. Any exception, including an uninitialised runtime,
        // ends in false, and so does a code other than 0 or a missing code (read as -1).
        authManager().ensureValidAccessToken()
        authManager().request("POST", "/live/api/v1/enter", null, null).optInt("code", -1) == 0
    }.getOrElse {
        Logger.warn(TAG, "enter record failed", it)
        false
    }

    // The IM session.

    fun im(): Session = checkNotNull(session) { "no IM session" }
    fun currentClient(): ImClient? = client
    fun currentState(): Target? = pendingTarget
    fun isReplacing(): Boolean = replacing
    fun setReplacing(replacing: Boolean) { this.replacing = replacing }
    fun isLoggingOut(): Boolean = loggingOut
    fun setLoggedOut(loggingOut: Boolean) { this.loggingOut = loggingOut }
    fun attempts(): Int = attempts
    fun setAttempts(attempts: Int) { this.attempts = attempts }
    fun setPending(code: Int?) { pendingCode = code }
    /**
     * True only when a current client exists and its id matches, so with no client it answers
     * false.
     */
    fun isTokenValid(clientId: String): Boolean = client?.id() == clientId

    /**
     * Clearing the client also drops the session. A new client keeps the old session until login
     * replaces it.
     */
    fun setCurrentClient(client: ImClient?) {
        this.client = client
        if (client == null) session = null
    }

    /** Stops the current client's events reaching the page; the client itself stays for a retry. */
    fun clearClient() {
        client?.clearListeners()
    }

    /**
     * Joins the room's IM group with its enter credentials. Missing credentials leave the join
     * pending and RoomCredentialRecoveryJob fetches them while the room is still the target.
     */
    suspend fun joinIm(
        snap: RoomSnapshot?,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        groupId: String,
        isCurrent: () -> Boolean,
    ): Boolean {
        val roomId = snap?.roomId() ?: groupId
        if (userId.isBlank() || token.isBlank() || groupId.isBlank()) {
            // Any missing credential parks the room as roomTarget and answers false; a blank group
            // id falls back to the room id. The recovery job runs on the main dispatcher.
            val target = RoomTarget(roomId, groupId.ifBlank { roomId }, isCurrent)
            roomTarget = target
            appScope.launch { RoomCredentialRecoveryJob(false, target).run() }
            return false
        }
        // expireAt arrives in seconds: for example, 100 becomes 100000 ms for ImCredentials.
        return joinRoomGroup(appKey, userId, token, expireAt * 1000L, groupId, isCurrent)
    }

    suspend fun applyImCredentials(
        room: RoomSnapshot?,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        groupId: String,
        onJoined: () -> Unit,
    ): Boolean = joinIm(room, appKey, userId, token, expireAt, groupId) {
        // The join counts as current when there is no snapshot, or while the map still holds this
        // very snapshot. After releaseSnapshot or a new visit it does not.
        room == null || snapshots[room.roomId()] === room
    }.also { if (it) onJoined() }

    /**
     * Room recovery should go on only while this target is still the pending room, the config is
     * applied and the room's own check holds.
     */
    fun isRoomReady(target: RoomTarget): Boolean = roomTarget === target && isReady() && target.isCurrent()

    suspend fun recoverRoom(target: RoomTarget): Boolean {
        val token = authManager().fetchImToken()?.takeIf { it.success() } ?: return false
        // Uses the default IM app key and passes the token's expiresAt() as it stands.
        return joinRoomGroup(DEFAULT_IM_APP, token.userId(), token.token(), token.expiresAt(), target.groupId, target.isCurrent)
    }

    private fun joinRoomGroup(
        appKey: String,
        userId: String,
        token: String,
        expiresAt: Long,
        groupId: String,
        isCurrent: () -> Boolean,
    ): Boolean {
        // A new credential object per join. Blank or expired values answer false before any client
        // is touched.
        val credentials = ImCredentials()
        if (!credentials.update(token, userId, "", expiresAt)) return false
        val session = signIn(Target(userId, authManager(), credentials, groupId, isCurrent), appKey, generation.get()) ?: return false
        // Checked again after sign-in, because the room may have been left while it ran.
        if (!isCurrent()) return false
        // A successful join clears roomTarget, which makes isRoomReady false and ends room
        // recovery.
        return session.join(groupId).also { if (it) roomTarget = null }
    }

    /** The session of [target]'s account; another account signed in is replaced first, and null answers. */
    private fun signIn(target: Target, appKey: String, gen: Long): Session? {
        // A connected session of the same account is reused. If a different account is connected,
        // the target waits in pendingTarget, replacement starts without delay and null is
        // answered. scheduleAfterLogout later signs the waiting account in.
        synchronized(lock) {
            session?.takeIf { it.userId == target.userId && it.client.state() == ImClient.State.CONNECTED }?.let { return it }
            val current = client
            if (current != null && current.userId() != target.userId && current.state() == ImClient.State.CONNECTED) {
                pendingTarget = target
                retryReplacement(gen, skipDelay = true)
                return null
            }
        }
        // Outside the lock, the current client is reused in whatever state it is in, since it is
        // not connected to another account. Without one, a new client is made.
        return login(client ?: newClient(appKey, gen), target, gen)
    }

    /**
     * A blank app key uses DEFAULT_IM_APP. The new client becomes current at once, before any
     * login.
     */
    private fun newClient(appKey: String, gen: Long): ImClient =
        ImClient(appKey.ifBlank { DEFAULT_IM_APP }).also {
            setCurrentClient(it)
            Logger.info(TAG, "IM client ${it.id()} created generation=$gen")
        }

    /**
     * The session and listeners are installed before login, so state changes during login already
     * reach their callbacks. Each callback carries this client and generation, which lets report()
     * drop them once either is replaced.
     */
    private fun login(client: ImClient, target: Target, gen: Long): Session? {
        val credentials = target.credentials()
        val session = Session(client, credentials.userId)
        this.session = session
        val stateCallback = ImStateCallback(session, gen, client)
        client.stateListener = { state ->
            stateCallback(state)
            if (state == ImClient.State.TOKEN_EXPIRED) onTokenExpired(gen, client, target)
        }
        client.messageListener = ImMessageCallback(session, gen, client)
        client.privateListener = ImPrivateMessageCallback(session, gen, client)
        // Code 0 means success. Any other code answers null and leaves the session and listeners
        // in place.
        val code = client.login(credentials.userId, credentials.token)
        if (code != 0) {
            Logger.warn(TAG, "IM login failed code=$code client=${client.id()}")
            return null
        }
        return session
    }

    private fun onTokenExpired(gen: Long, client: ImClient, target: Target) {
        // One token recovery per generation: another expiry while the mark is set is ignored.
        if (tokens.isTokenRecoveryPending(gen)) return
        tokens.setTokenRecoveryPending(gen, true)
        appScope.launch { TokenRecoveryRetryJob(gen, client, target).run() }
    }

    /** Signs the client in again with renewed credentials and rejoins its group. */
    fun applyImToken(generation: Long, credentials: ImCredentials, client: ImClient) {
        // A failed login returns silently. On success the session's last group is joined again.
        if (client.login(credentials.userId, credentials.token) != 0) return
        session?.groupId?.let { client.joinGroup(it) }
        Logger.info(TAG, "IM token renewed generation=$generation client=${client.id()}")
    }

    /** Page events from the IM client reach the page only for the current client and generation. */
    fun report(provider: Session, generation: Long, client: ImClient, event: String, data: Map<String, Any?>) {
        // Drops events from an older generation or from a client that is no longer current.
        if (generation != this.generation.get() || client !== currentClient()) return
        // The added keys win over same-named keys in data, because the right-hand map overrides in
        // plus.
        reportEvent(event, data + mapOf("generation" to generation, "clientId" to client.id(), "userId" to provider.userId))
    }

    fun stateMap(state: ImClient.State): Map<String, Any?> = mapOf("state" to state.name.lowercase())

    fun retryReplacement(generation: Long, skipDelay: Boolean) {
        val client = client ?: return
        appScope.launch { ReplacementAttemptJob(skipDelay, generation, client).run() }
    }

    /** After the old account logged out, signs in the account that waited and joins its group. */
    fun scheduleAfterLogout(generation: Long, target: Target?) {
        // The waiting target is cleared first, even when the call turns out stale or has no
        // target.
        pendingTarget = null
        if (target == null || generation != this.generation.get()) return
        appScope.launch(Dispatchers.IO) {
            val session = login(newClient(DEFAULT_IM_APP, generation), target, generation) ?: return@launch
            // The group is joined only while the target is still current, and a successful join
            // clears roomTarget.
            target.groupId?.takeIf { target.isCurrent() }?.let { if (session.join(it)) roomTarget = null }
        }
    }

    /** Signs the platform account's IM in, unless a connection already serves it. */
    suspend fun connectExistingIm(): ExistingCandidate {
        authManager().ensureValidAccessToken()
        val gen = generation.get()
        // A missing account id becomes blank, which later makes exists null.
        val request = CandidateRequest(api().accountId().orEmpty())
        // A client already connected as this account is answered as it is, with no new sign-in.
        val existing = ExistingCandidateSuspend(request, CandidateConnection(client), gen)()
        if (existing.connected()) return existing
        // The current client is reused when it has no account or this account. Otherwise a new
        // client replaces it as current.
        val client = client?.takeIf { it.userId() == null || it.userId() == request.userId } ?: newClient(DEFAULT_IM_APP, gen)
        val connection = CandidateConnection(client)
        feedCache.attach(gen, connection)
        val target = Target(request.userId, authManager(), ImCredentials())
        // ok null means undecided: the home mark is set, a recovery job starts, and the connection
        // is checked after STALE_CONNECTION_MS. Success or a refusal launches neither.
        if (recoverHome(target, client, sequence.incrementAndGet()).ok() == null) {
            tokens.setHomeRecoveryPending(gen, true)
            appScope.launch { HomeExistingRecoveryJob(false, gen, target, client).run() }
            appScope.launch {
                delay(STALE_CONNECTION_MS)
                StaleConnectionCheck(gen, connection)()
            }
        }
        // The answer is read again after the attempt, from the connection that was used for it.
        return ExistingCandidateSuspend(request, connection, gen)()
    }

    suspend fun imAccountState(): ExistingCandidate {
        // Works before initialize: without an API client the account id is blank.
        val userId = api?.accountId().orEmpty()
        return ExistingCandidateSuspend(CandidateRequest(userId), CandidateConnection(client), generation.get())()
    }

    fun queryExistingCandidate(request: CandidateRequest, connection: CandidateConnection, generation: Long): ExistingCandidate {
        // A call for a replaced generation gets a fixed stale answer with nothing started.
        if (generation != this.generation.get()) return ExistingCandidate(null, false, false, CandidateState("stale", "none"))
        val client = connection.client
        // Example: a CONNECTING client of the same account gives exists true, started true,
        // connected false and accountState "connecting".
        return ExistingCandidate(
            exists = if (request.userId.isBlank()) null else client?.userId() == request.userId,
            started = client != null && client.state() != ImClient.State.IDLE,
            connected = client?.state() == ImClient.State.CONNECTED && client.userId() == request.userId,
            state = CandidateState(
                client?.state()?.name?.lowercase() ?: "none",
                session?.takeIf { it.client === client }?.groupId?.let { "in_room" } ?: "none",
            ),
        )
    }

    /** ok: true once signed in, null while the service can't be reached, false when refused. */
    suspend fun recoverHome(target: Target, client: ImClient, sequence: Long): RecoveryResult {
        // A token is fetched only when the held credential has expired. A new ImCredentials, with
        // expiresAt 0, always fetches.
        val credentials = target.credentials()
        if (credentials.expiresAt <= System.currentTimeMillis()) {
            val token = target.authManager().fetchImToken() ?: return RecoveryResult(null, false)
            // An unsuccessful token, or one that update() rejects as blank or expired, counts as a
            // refusal.
            if (!token.success() || !credentials.update(token.token(), token.userId(), token.userSig(), token.expiresAt())) {
                return RecoveryResult(false, false)
            }
        }
        Logger.info(TAG, "home IM recovery sequence=$sequence client=${client.id()}")
        if (login(client, target, generation.get()) != null) {
            // On success the feed cache's attachment for the current generation is detached.
            feedCache.detach(generation.get())
            return RecoveryResult(true, false)
        }
        // A client still CONNECTING leaves the result undecided, which makes connectExistingIm
        // launch the recovery job. Any other failure is a refusal.
        return if (client.state() == ImClient.State.CONNECTING) RecoveryResult(null, false) else RecoveryResult(false, false)
    }

    /** Logs the client out and drops the session. */
    fun releaseSession() {
        // Without a client nothing happens. Otherwise loggingOut is set under the lock before
        // logout starts.
        val client = synchronized(lock) { client?.also { loggingOut = true } } ?: return
        // The completion clears the current client only if it is still this one, so a client made
        // in the meantime survives.
        client.logout {
            synchronized(lock) {
                loggingOut = false
                if (this.client === client) setCurrentClient(null)
            }
        }
    }
}
