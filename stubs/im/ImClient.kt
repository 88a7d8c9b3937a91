// Stand-in for the IM service's client SDK: an in-process service that keeps each client's login,
// groups and listeners, checks the platform's IM tokens ("im.<userId>.<expiresAtMillis>.<hex>"),
// expires them on time and delivers group and private messages between clients for real.
package im

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ImClient(val appKey: String) {
    enum class State { IDLE, CONNECTING, CONNECTED, TOKEN_EXPIRED, LOGGED_OUT }

    class LogoutResult(private val success: Boolean, private val stillLoggedIn: Boolean, private val code: Int) {
        fun success() = success
        fun stillLoggedIn() = stillLoggedIn
        fun code() = code
    }

    private val id = "im-client-${ids.incrementAndGet()}"
    private val groups = mutableSetOf<String>()
    @Volatile private var userId: String? = null
    @Volatile private var token: String? = null
    @Volatile private var state = State.IDLE

    @Volatile var stateListener: ((State) -> Unit)? = null
    @Volatile var messageListener: ((Map<String, Any?>) -> Unit)? = null
    @Volatile var privateListener: ((Map<String, Any?>) -> Unit)? = null

    fun id(): String = id
    fun userId(): String? = userId
    fun state(): State = state
    fun groups(): Set<String> = synchronized(service) { groups.toSet() }

    /** 0 when connected, PENDING while the service is unreachable, TOKEN_REJECTED for a bad or expired token. */
    fun login(userId: String, token: String): Int {
        val expiresAt = token.split('.').takeIf { it.size == 4 && it[0] == "im" && it[1] == userId }?.get(2)?.toLongOrNull()
        if (expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            changeState(State.TOKEN_EXPIRED)
            return TOKEN_REJECTED
        }
        synchronized(service) {
            this.userId = userId
            this.token = token
            if (!serviceAvailable) {
                changeState(State.CONNECTING)
                return PENDING
            }
            clients.add(this)
        }
        changeState(State.CONNECTED)
        timer.schedule({
            if (this.token == token && state == State.CONNECTED) changeState(State.TOKEN_EXPIRED)
        }, expiresAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        return 0
    }

    fun joinGroup(groupId: String): Int = synchronized(service) {
        if (state != State.CONNECTED) return NOT_LOGGED_IN
        groups.add(groupId)
        0
    }

    fun leaveGroup(groupId: String) {
        synchronized(service) { groups.remove(groupId) }
    }

    /** Delivers [data] to every other connected member of [groupId]; answers how many got it. */
    fun sendGroupMessage(groupId: String, data: Map<String, Any?>): Int {
        val to = synchronized(service) {
            if (groupId !in groups) return 0
            clients.filter { it !== this && it.state == State.CONNECTED && groupId in it.groups }
        }
        to.forEach { it.messageListener?.invoke(data + mapOf("groupId" to groupId, "from" to userId)) }
        return to.size
    }

    fun sendPrivateMessage(toUserId: String, data: Map<String, Any?>): Int {
        val to = synchronized(service) { clients.filter { it.userId == toUserId && it.state == State.CONNECTED } }
        to.forEach { it.privateListener?.invoke(data + mapOf("from" to userId)) }
        return to.size
    }

    fun logout(callback: (LogoutResult) -> Unit) {
        val failure = synchronized(service) {
            if (logoutFailures > 0) {
                logoutFailures--
                logoutFailureCode
            } else {
                clients.remove(this)
                groups.clear()
                token = null
                0
            }
        }
        if (failure != 0) {
            callback(LogoutResult(false, state == State.CONNECTED, failure))
            return
        }
        changeState(State.LOGGED_OUT)
        callback(LogoutResult(true, false, 0))
    }

    fun clearListeners() {
        stateListener = null
        messageListener = null
        privateListener = null
    }

    private fun changeState(next: State) {
        state = next
        stateListener?.invoke(next)
    }

    companion object {
        const val PENDING = 1
        const val TOKEN_REJECTED = 7001
        const val NOT_LOGGED_IN = 6014

        private val ids = AtomicInteger()
        private val service = Any()
        private val clients = mutableSetOf<ImClient>()
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "im-service").apply { isDaemon = true } }

        /** While false, logins stay CONNECTING, as with the service out of reach. */
        @Volatile var serviceAvailable = true

        private var logoutFailures = 0
        private var logoutFailureCode = 0

        /** The next [count] logouts fail with [code], as when the service refuses them. */
        fun failNextLogouts(count: Int, code: Int) = synchronized(service) {
            logoutFailures = count
            logoutFailureCode = code
        }
    }
}
