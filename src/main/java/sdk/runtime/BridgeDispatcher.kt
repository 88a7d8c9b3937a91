/*
 * Routes named bridge actions with JSON parameters to collaborators on LiveRuntime and reports
 * results through a callback taking a numeric code, a message and optional JSON data. dispatch
 * picks a branch by action string, reads and checks that branch's parameters, calls the auth
 * manager, network coordinator, optional feed coordinator, gift player, host actions or metrics,
 * then answers. Some branches answer at once, while others answer later from a coroutine on
 * runtime.appScope using the Main dispatcher, or from a post to the main looper. Branches that
 * depend on the native feed coordinator either fall back to network-coordinator behaviour or reply
 * 400 when it is null.
 */
package sdk.runtime

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.feed.cache.FeedContext
import app.feed.cache.FeedRoomParser
import app.feed.cache.FeedTracker
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import org.json.JSONObject

/**
 * Holds only the runtime reference and re-reads runtime.feedCoordinator on every call, so
 * behaviour follows whatever coordinator and listeners the runtime has at that moment.
 */
class BridgeDispatcher(
    private val runtime: LiveRuntime
) {
    // Accepts Int, Long, other numbers or numeric strings; longs outside 0..Int.MAX_VALUE fall back to 0.
    fun readIntParam(params: JSONObject, key: String): Int {
        // A missing key and an explicit JSON null both yield 0 before any conversion is tried.
        if (!params.has(key) || params.isNull(key)) return 0
        val raw = params.opt(key) ?: return 0
        // Long and other Number values are widened to Long, and a Double is truncated, so 3.9
        // becomes 3. Strings are parsed as Long, and a non-numeric string or any other type yields
        // 0.
        val n: Long = when (raw) {
            is Int -> return raw
            is Long -> raw
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: return 0
            else -> return 0
        }
        // Example: the string "3000000000" parses to a Long above Int.MAX_VALUE, so the result is
        // 0, while "42" gives 42.
        return if (n in 0..Int.MAX_VALUE.toLong()) n.toInt() else 0
    }

    /**
     * Code 0 means success, and the message may carry a status such as "accepted" or
     * "already_in_room". Actions that match no branch are logged and answered with 404.
     */
    fun dispatch(
        action: String,
        params: JSONObject,
        callback: (code: Int, message: String, data: JSONObject?) -> Unit,
    ) {
        when (action) {
            "auth_getSession" -> {
                // The token check runs before session info is read, and any throwable from either
                // step, from the put or from the device id lookup becomes code 500 with the
                // exception message.
                runtime.appScope.launch(Dispatchers.Main) {
                    try {
                        runtime.authManager.ensureValidAccessToken()
                        val session = runtime.authManager.sessionInfo()
                            .put("deviceId", runtime.metrics.getDeviceId())
                        callback(0, "success", session)
                    } catch (err: Throwable) {
                        callback(500, err.message ?: "auth failed", null)
                    }
                }
            }

            "live_getContainerState" -> {
                // If there is no feed coordinator, or buildState returns null, a minimal FEED
                // state is returned with an empty roomId and the playing flag taken from the
                // network coordinator.
                val state = runtime.feedCoordinator?.buildState()
                    ?: run {
                        callback(
                            0,
                            "success",
                            JSONObject()
                                .put("mode", "FEED")
                                .put("roomId", "")
                                .put("playing", runtime.networkCoordinator.isPlaying),
                        )
                        // This is a non-local return out of the inline run, so it leaves dispatch
                        // entirely after the fallback answer has been sent.
                        return
                    }
                val data = JSONObject()
                    .put("mode", state.mode().name)
                    .put("overlay", state.overlay().name)
                    .put("roomId", state.roomId())
                    .put("playing", state.playing())
                    .put("rtcUpgradedInPlace", state.rtcUpgradedInPlace())
                    .put("switchGeneration", state.switchGeneration())
                    .put("capabilities", JSONObject(state.capabilities().values()))
                // Optional fields are added only when present, so callers see an absent key
                // instead of JSON null.
                state.errorMessage()?.let { data.put("errorMessage", it) }
                state.session()?.let { data.put("session", JSONObject(it.toMap())) }
                callback(0, "success", data)
            }

            "live_previewStop" -> {
                // When the native feed is active, no preview is stopped, but the reply still uses
                // code 0 so the caller does not treat it as a failure.
                if (runtime.feedCoordinator != null) {
                    callback(0, "ignored_native_feed", null)
                    return
                }
                runtime.networkCoordinator.stopPreview()
                callback(0, "success", null)
            }

            "live_joinRoom" -> {
                val currentFeedCoordinator = runtime.feedCoordinator
                if (currentFeedCoordinator != null) {
                    val liveState = currentFeedCoordinator.buildState()
                    // The mode is compared by enum name. If the coordinator already reports ROOM,
                    // no second join is started and the current room is echoed back instead.
                    if (liveState != null && liveState.mode()?.name == "ROOM") {
                        Logger.info(
                            "BridgeDispatcher",
                            "live_joinRoom skipped — already in room ${liveState.roomId()}",
                        )
                        callback(
                            0,
                            "already_in_room",
                            JSONObject()
                                .put("roomId", liveState.roomId())
                                .put("rtcUpgradedInPlace", liveState.rtcUpgradedInPlace()),
                        )
                        return
                    }
                }
                // optString returns an empty string for missing keys, which is why the checks
                // below use isBlank.
                val roomId = params.optString("roomId")
                val channel = params.optString("channel")
                val token = params.optString("token")
                val rawUid = params.optInt("uid", 0)
                // A uid of 0 or below is replaced by the configured uid. For example, 0 with a
                // configured "12345" becomes 12345.
                val uid = resolveUid(rawUid)
                // hostUid goes through readIntParam, so numeric strings and longs are accepted and
                // invalid values become 0.
                val hostUid = readIntParam(params, "hostUid")
                val appId = runtime.agoraConfig.appId()
                // appId is checked before channel and token, so a missing login answers 500 even
                // when the join parameters are also absent.
                if (appId.isBlank()) {
                    callback(500, "agora appId missing — login first", null)
                    return
                }
                if (token.isBlank() || channel.isBlank()) {
                    callback(400, "channel/token required", null)
                    return
                }
                // Only the appId length and whether a token is present are logged, not their
                // values.
                Logger.info(
                    "BridgeDispatcher",
                    "live_joinRoom roomId=$roomId channel=$channel rawUid=$rawUid uid=$uid appIdLen=${appId.length} tokenPresent=${token.isNotBlank()}",
                )
                // The IM channel falls back from imChannel to im_channel, and then to the room id.
                val imChannel = params.optString("imChannel").ifBlank {
                    params.optString("im_channel").ifBlank { roomId }
                }
                // The room is prepared before the network join, and the returned scoped room is
                // what the IM credentials are applied to.
                val scopedRoom = runtime.prepareRoom(roomId)
                runtime.networkCoordinator.joinRoom(roomId, channel, token, appId, uid, hostUid)
                // The success reply below does not wait for this coroutine, so it says nothing
                // about IM credentials. A false result from applyImCredentials is only logged.
                runtime.appScope.launch(Dispatchers.Main) {
                    val ok = runtime.applyImCredentials(
                        scopedRoom,
                        params.optString("imAppKey").ifBlank { params.optString("im_app_key").ifBlank { params.optString("appkey").ifBlank { params.optString("app_key") } } },
                        params.optString("imUserId").ifBlank { params.optString("im_user_id").ifBlank { params.optString("userId").ifBlank { params.optString("user_id") } } },
                        params.optString("imToken").ifBlank { params.optString("im_token") },
                        params.optInt("imExpireAt", params.optInt("token_expire_at", 0)),
                        imChannel,
                    ) {
                        // This lambda is handed to applyImCredentials and forwards to
                        // runtime.onRoomLog for the joined room.
                        runtime.onRoomLog(roomId)
                    }
                    if (!ok) {
                        Logger.warn("BridgeDispatcher", "live_joinRoom IM pending credentials room=$roomId")
                    }
                }
                callback(0, "success", JSONObject().put("roomId", roomId))
            }

            "live_muteRemote" -> {
                // The mute flag defaults to false, so a call without "mute" unmutes remote audio.
                runtime.networkCoordinator.setRemoteMuted(params.optBoolean("mute", false))
                callback(0, "success", null)
            }

            "live_setTicketAudioMuted" -> {
                val muted = params.optBoolean("muted", false)
                // The target room comes from roomId or room_id and may be empty. It is passed
                // through unchanged.
                val targetRoomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.networkCoordinator.setTicketAudioMuted(muted, targetRoomId)
                callback(0, "success", null)
            }

            "live_setVideoMasked" -> {
                val masked = params.optBoolean("masked", false)
                val targetRoomId = params.optString("roomId").ifBlank { params.optString("room_id") }
                runtime.networkCoordinator.setVideoMasked(masked, targetRoomId)
                callback(0, "success", null)
            }

            "live_leaveRoom" -> {
                // live_leaveRoom and live_exitToFeed share one path. keepPlayback defaults to true
                // and roomClosed defaults to false.
                val keepPlayback = params.optBoolean("keepPlayback", true)
                val roomClosed = params.optBoolean("roomClosed", false)
                exitToFeed(keepPlayback, roomClosed, callback)
            }

            "live_exitToFeed" -> {
                val keepPlayback = params.optBoolean("keepPlayback", true)
                val roomClosed = params.optBoolean("roomClosed", false)
                exitToFeed(keepPlayback, roomClosed, callback)
            }

            "live_feedAcceptTrace" -> {
                val traceType = params.optString("event")
                val traceDetail = params.optString("detail", "")
                // The trace is forwarded unvalidated, and this branch answers with "ok" rather
                // than "success".
                FeedTracker.record(traceType, traceDetail)
                callback(0, "ok", null)
            }

            "pay_openH5" -> {
                // Both url and pay_url are accepted. The value is trimmed, and a blank result
                // answers 400 before anything is posted.
                val url = params.optString("url").ifBlank {
                    params.optString("pay_url")
                }
                val open = url.trim()
                if (open.isBlank()) {
                    callback(400, "url required", null)
                    return
                }
                // openPay runs on the main looper, so the reply arrives after dispatch returns.
                // Exceptions are logged with the url and mapped to 500.
                Handler(Looper.getMainLooper()).post {
                    try {
                        runtime.hostActions.openPay(open)
                        callback(0, "success", JSONObject().put("url", open))
                    } catch (e: Throwable) {
                        Logger.error("BridgeDispatcher", "pay_openH5 failed url=$open", e)
                        callback(500, e.message ?: "open pay failed", null)
                    }
                }
            }

            "live_openUrl" -> {
                val url = params.optString("url")
                // The boolean from openUrl decides the reply, and failure uses code -1 rather than
                // an HTTP-style code.
                if (runtime.hostActions.openUrl(url)) {
                    callback(0, "success", null)
                } else {
                    callback(-1, "open_url_failed", null)
                }
            }

            "live_setPanelOpen" -> {
                // The panel counts as open if either "open" or "blocking" is true.
                val open = params.optBoolean("open", false) || params.optBoolean("blocking", false)
                runtime.panelListener?.invoke(open)
                callback(0, "success", JSONObject().put("open", open))
            }

            "live_setFeedVisible" -> {
                val visible = params.optBoolean("visible", true)
                // The tracker is updated before the listener runs. visible defaults to true when
                // absent.
                FeedTracker.setVisible(visible)
                runtime.feedVisibilityListener?.invoke(visible)
                callback(0, "success", JSONObject().put("visible", visible))
            }

            "live_setScreenCapturePage" -> {
                val page = params.optString("page").trim()
                val roomVisible = params.optBoolean("roomVisible", false)
                // The page is trimmed before being handed to the listener and echoed back.
                runtime.screenCaptureListener?.invoke(page, roomVisible)
                callback(0, "success", JSONObject().put("page", page).put("roomVisible", roomVisible))
            }

            "live_switchRoom" -> {
                val coordinator = runtime.feedCoordinator
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val delta = params.optInt("delta", 0)
                // A delta of 0 would request no movement, so it is rejected. Any non-zero value,
                // positive or negative, is passed on as is.
                if (delta == 0) {
                    callback(400, "delta required", null)
                    return
                }
                coordinator.onFeedIndexChanged(delta)
                // The reply is "accepted" because the switch itself is carried out by the
                // coordinator after this call.
                callback(0, "accepted", JSONObject().put("delta", delta))
            }

            "live_seamlessEnter" -> {
                val coordinator = runtime.feedCoordinator
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val roomId = params.optString("roomId")
                val feedContext = FeedContext.parse(params.optString("feedContext"))
                // Rooms are parsed only when feedContext parsed to a non-null value. Otherwise
                // rooms stays null even if an array was supplied.
                val rooms = params.optJSONArray("rooms")?.let { arr ->
                    if (feedContext != null) FeedRoomParser.parse(arr) else null
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                FeedTracker.mark("seamless", roomId.ifBlank { "current_feed" })
                Logger.info(
                    "BridgeDispatcher",
                    "live_seamlessEnter roomId=$roomId feedContext=$feedContext rooms=${rooms?.size} page=$page hasMore=$hasMore",
                )
                // A blank roomId enters the coordinator's current feed room. Any other id preloads
                // that room with the supplied feed data.
                if (roomId.isBlank()) {
                    coordinator.enterCurrentFeedRoom()
                } else {
                    coordinator.preloadRoom(roomId, feedContext, rooms, page, hasMore)
                }
                callback(0, "accepted", JSONObject().put("roomId", roomId))
            }

            "live_applyFeedPool" -> {
                val coordinator = runtime.feedCoordinator
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                val startRoomId = params.optString("startRoomId").ifBlank { params.optString("roomId") }
                // An unparseable or missing feedContext defaults to RECOMMEND rather than failing.
                val feedContext = FeedContext.parse(params.optString("feedContext")) ?: FeedContext.RECOMMEND
                val rooms = params.optJSONArray("rooms")
                // The raw array is checked for presence and length first, then the parsed list, so
                // entries the parser rejects surface as "rooms empty".
                if (startRoomId.isBlank() || rooms == null || rooms.length() == 0) {
                    callback(400, "startRoomId and rooms required", null)
                    return
                }
                val parsed = FeedRoomParser.parse(rooms)
                if (parsed.isEmpty()) {
                    callback(400, "rooms empty", null)
                    return
                }
                val page = params.optInt("page", 1)
                val hasMore = params.optBoolean("hasMore", false)
                Logger.info(
                    "BridgeDispatcher",
                    "live_applyFeedPool context=$feedContext roomId=$startRoomId rooms=${parsed.size} page=$page hasMore=$hasMore",
                )
                coordinator.applyFeedPool(startRoomId, feedContext, parsed, page, hasMore)
                // The resolved feedContext value is echoed, so the caller can see when the
                // RECOMMEND default was applied.
                callback(0, "success", JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.value))
            }

            "live_restoreRecommendFeed" -> {
                val coordinator = runtime.feedCoordinator
                if (coordinator == null) {
                    callback(400, "native feed coordinator missing", null)
                    return
                }
                coordinator.restoreRecommendFeed()
                callback(0, "success", null)
            }

            "gift_stop" -> {
                runtime.giftPlayer.stop()
                callback(0, "success", null)
            }

            "gift_play" -> {
                val url = params.optString("url")
                // The count is clamped to at least 1, so 0 or -3 play once.
                val count = params.optInt("count", 1).coerceAtLeast(1)
                // full_screen wins whenever the key exists, even if its value is false. Otherwise
                // fullScreen is read, and both default to true.
                val fullScreen = if (params.has("full_screen")) params.optBoolean("full_screen", true) else params.optBoolean("fullScreen", true)
                // The reply is sent only from the gift player's completion lambda, carrying its
                // played result and the clamped count.
                runtime.giftPlayer.play(url, count, fullScreen) { played ->
                    callback(0, "success", JSONObject().put("played", played).put("count", count))
                }
            }

            "gift_preload" -> {
                val urls = ArrayList<String>()
                val jsonUrls = params.optJSONArray("urls")
                if (jsonUrls != null) {
                    for (i in 0 until jsonUrls.length()) {
                        // Entries are trimmed and blank ones dropped, so the reported count is the
                        // number of urls actually handed to preload.
                        val s = jsonUrls.optString(i, "").trim()
                        if (s.isNotEmpty()) urls.add(s)
                    }
                }
                val pri = params.optString("priority").lowercase()
                // Priority matching is case-insensitive, and anything other than event or visible,
                // including a missing value, means BACKGROUND.
                val priority = when {
                    pri == "event" -> GiftPreloadPriority.EVENT
                    pri == "visible" -> GiftPreloadPriority.VISIBLE
                    else -> GiftPreloadPriority.BACKGROUND
                }
                runtime.giftPlayer.preload(urls, priority)
                callback(0, "success", JSONObject().put("count", urls.size))
            }

            "user_pickImage" -> {
                runtime.hostActions.pickImage { path, error ->
                    when {
                        // Errors are checked in order: permission_denied maps to 40001, and any
                        // other non-blank error maps to 500.
                        error == "permission_denied" -> callback(40001, "permission denied", null)
                        error != null && error.isNotBlank() -> callback(500, error, null)
                        // No error and no path still counts as success, with empty path, url and
                        // preview strings.
                        path.isNullOrBlank() -> callback(0, "success", JSONObject().put("path", "").put("url", "").put("preview", ""))
                        else -> {
                            runtime.appScope.launch(Dispatchers.Main) {
                                // The preview is built on the IO dispatcher. A null result becomes
                                // an empty preview string, so preview failure never fails the
                                // pick.
                                val preview = withContext(Dispatchers.IO) { compressToDataUrl(path) }
                                callback(0, "success", JSONObject().put("path", path).put("url", path).put("preview", preview ?: ""))
                            }
                        }
                    }
                }
            }

            "http_request" -> {
                runtime.appScope.launch(Dispatchers.Main) {
                    try {
                        // The token is ensured before the path check, so a token failure answers
                        // 500 even for a request with a blank path.
                        runtime.authManager.ensureValidAccessToken()
                        val method = params.optString("method", "GET")
                        val path = params.optString("path")
                        val query = params.optJSONObject("query")
                        val body = params.optJSONObject("body")
                        if (path.isBlank()) {
                            callback(400, "path required", null)
                            return@launch
                        }
                        val data = runtime.authManager.request(method, path, query, body)
                        // The HTTP status is lifted out of the response body, defaulting to 200.
                        // The bridge code stays 0 whatever the status, so callers must read
                        // httpStatus themselves.
                        val httpStatus = data.optInt("_httpStatus", 200)
                        data.remove("_httpStatus")
                        callback(
                            0,
                            "success",
                            JSONObject()
                                .put("httpStatus", httpStatus)
                                .put("body", data),
                        )
                    } catch (err: Throwable) {
                        callback(500, err.message ?: "http failed", null)
                    }
                }
            }

            "system_copyText" -> {
                val text = params.optString("text")
                if (text.isBlank()) {
                    callback(400, "text required", null)
                    return
                }
                // Text must be 1 to 4096 characters, and the clipboard label is cut to 64
                // characters.
                if (text.length > 4096) {
                    callback(400, "text too long", null)
                    return
                }
                val label = params.optString("label", "text").take(64)
                val copied = runtime.hostActions.copyText(text, label)
                if (copied) callback(0, "success", null) else callback(500, "copy failed", null)
            }

            "media_upload" -> {
                val path = params.optString("path").ifBlank { params.optString("localPath") }
                // Purpose defaults to chat and is trimmed and lowercased before the allowlist
                // check, so " Avatar " is accepted as avatar.
                val purpose = params.optString("purpose", "chat").trim().lowercase()
                if (path.isBlank()) {
                    callback(400, "path required", null)
                    return
                }
                if (purpose !in ALLOWED_UPLOAD_PURPOSES) {
                    callback(400, "unsupported upload purpose", null)
                    return
                }
                runtime.appScope.launch(Dispatchers.Main) {
                    // Only a compressed copy is a temporary file that must be deleted afterwards.
                    var pendingFile: File? = null
                    try {
                        // canonicalFile resolves relative segments and links before the startsWith
                        // check. File.startsWith compares whole path components against the
                        // canonical cache directory, so only existing regular files under it pass.
                        val file = File(path).canonicalFile
                        if (!file.exists() || !file.isFile || !file.startsWith(runtime.context.cacheDir.canonicalFile)) {
                            callback(400, "file not found", null)
                            return@launch
                        }
                        // Preparation runs on IO. The prepared file, its upload name and whether
                        // it is a new compressed copy all come from FileCompressor.
                        val prepared = withContext(Dispatchers.IO) { FileCompressor.prepare(file, purpose, runtime.context.cacheDir) }
                        // Only a compressed copy is recorded for deletion, so the caller's
                        // original file under the cache directory is kept.
                        pendingFile = prepared.file.takeIf { prepared.isCompressed }
                        val data = runtime.authManager.uploadFile(prepared.file, purpose, prepared.name)
                        val uploadedPath = data.optString("path")
                        // A response without a path is treated as a failure and reaches the catch
                        // below, where it becomes 500.
                        if (uploadedPath.isBlank()) {
                            throw IllegalStateException("upload response missing path")
                        }
                        callback(0, "success", data)
                    } catch (err: Throwable) {
                        Logger.error("BridgeDispatcher", "media_upload failed", err)
                        // An UploadException code is used only inside 400..599. For example, 413
                        // passes through, while 0 or 302 becomes 500.
                        val code = (err as? UploadException)?.code?.takeIf { it in 400..599 } ?: 500
                        callback(code, err.message ?: "upload failed", null)
                    } finally {
                        // This also runs after the early return for a missing file, but
                        // pendingFile is still null at that point, so nothing is deleted.
                        pendingFile?.delete()
                    }
                }
            }

            "im_connectExisting" -> {
                runtime.appScope.launch(Dispatchers.Main) {
                    // Any failure is logged and turned into null, so this branch always answers
                    // code 0 with a status derived below.
                    val connected = runCatching { runtime.connectExistingIm() }
                        .onFailure { err -> Logger.warn("BridgeDispatcher", "im_connectExisting failed", err) }
                        .getOrNull()
                    // connected takes precedence over started. Without a result, the status is
                    // unavailable.
                    val status = when {
                        connected?.connected() == true -> "connected"
                        connected?.started() == true -> "started"
                        else -> "unavailable"
                    }
                    callback(
                        0,
                        status,
                        JSONObject()
                            .put("connected", connected?.connected() == true)
                            .put("exists", connected?.exists() ?: JSONObject.NULL)
                            .put("started", connected?.started() == true)
                            .put("accountState", connected?.state()?.accountState() ?: "unavailable")
                            .put("roomState", connected?.state()?.roomState() ?: "none"),
                    )
                }
            }

            "live_feed_refresh" -> {
                runtime.feedRefreshListener?.invoke()
                callback(0, "success", null)
            }

            "app_close" -> {
                // The runtime is closed before the reply is sent.
                runtime.close()
                callback(0, "success", null)
            }

            "metrics_track" -> {
                val name = params.optString("name")
                val props = params.optJSONObject("props")
                // props are copied key by key as returned by opt, so nested JSON objects or arrays
                // are passed to track unchanged.
                val map = mutableMapOf<String, Any?>()
                if (props != null) {
                    val iterator = props.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        map[key] = props.opt(key)
                    }
                }
                runtime.metrics.track(name, map)
                callback(0, "success", null)
            }

            "metrics_flush" -> {
                // Flushing only logs here and always reports success.
                Logger.info("BridgeDispatcher", "metrics_flush")
                callback(0, "success", null)
            }

            else -> {
                Logger.warn("BridgeDispatcher", "unknown action: $action")
                callback(404, "unknown action: $action", null)
            }
        }
    }

    /**
     * With a coordinator, the exit is delegated and answered with "exit_to_feed". Without one,
     * keepPlayback and roomClosed are not used, and the room is left directly.
     */
    fun exitToFeed(keepPlayback: Boolean, roomClosed: Boolean, callback: (code: Int, message: String, data: JSONObject?) -> Unit) {
        val feedCoordinator = runtime.feedCoordinator
        if (feedCoordinator != null) {
            feedCoordinator.exitToFeed(keepPlayback, roomClosed)
            callback(0, "exit_to_feed", null)
            return
        }
        // The current room id is read before leaveRoom, so the feed state records the room being
        // left. It is an empty string when there is none.
        val roomId = runtime.networkCoordinator.currentRoomId()
        runtime.setFeedRoomState(roomId ?: "")
        runtime.networkCoordinator.leaveRoom()
        // Gift playback is stopped after leaving so no room animation continues over the feed.
        runtime.giftPlayer.stop()
        callback(0, "success", null)
    }

    /**
     * A positive uid is kept. Otherwise the configured uid string is parsed, and a non-numeric or
     * out-of-range string yields 0.
     */
    fun resolveUid(uid: Int): Int {
        if (uid > 0) return uid
        val agoraUid = runtime.agoraConfig.uid()
        return agoraUid.toIntOrNull() ?: 0
    }

    companion object {
        /**
         * media_upload rejects any purpose outside this set with 400.
         */
        private val ALLOWED_UPLOAD_PURPOSES = setOf("avatar", "room_cover", "chat", "file", "common")

        /**
         * MAX_DECODE_SIDE bounds the subsampled decode, and MAX_OUTPUT_SIDE bounds the longest
         * side of the final preview.
         */
        private const val MAX_DECODE_SIDE = 960
        private const val MAX_OUTPUT_SIDE = 480
        private const val JPEG_QUALITY = 72

        // Downsamples the picked image and returns it as a JPEG data URL for a chat preview.
        private fun compressToDataUrl(path: String): String? {
            return try {
                val bounds = BitmapFactory.Options()
                // The first pass reads only the dimensions without allocating pixels. A file that
                // is not a decodable image leaves them at 0 or below and returns null.
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, bounds)
                val width = bounds.outWidth
                val height = bounds.outHeight
                if (width <= 0 || height <= 0) {
                    return null
                }
                val decode = BitmapFactory.Options()
                var sample = 1
                // The sample size doubles until the longest side divided by it is at most 960. For
                // 4000x3000 that runs 4000, 2000, 1000, 500, giving a sample of 8.
                while ((maxOf(width, height) / sample) > MAX_DECODE_SIDE) {
                    sample *= 2
                }
                decode.inSampleSize = sample
                val decoded = BitmapFactory.decodeFile(path, decode) ?: return null
                val maxIn = maxOf(decoded.width, decoded.height).coerceAtLeast(1)
                // The factor never exceeds 1, so small images are not enlarged. A 500x375 decode
                // gives 480/500 = 0.96, and so 480x360.
                val factor = minOf(1f, MAX_OUTPUT_SIDE.toFloat() / maxIn.toFloat())
                val dstWidth = (decoded.width * factor).toInt().coerceAtLeast(1)
                val dstHeight = (decoded.height * factor).toInt().coerceAtLeast(1)
                // When no resize is needed, the decoded bitmap itself is compressed.
                val scaled = if (dstWidth == decoded.width && dstHeight == decoded.height) {
                    decoded
                } else {
                    // createScaledBitmap may return its source, so the source is recycled only
                    // when a distinct bitmap came back.
                    Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, true).also {
                        if (it !== decoded) {
                            decoded.recycle()
                        }
                    }
                }
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                // After compression, exactly one live bitmap remains, and it is recycled on either
                // branch.
                if (scaled !== decoded) {
                    scaled.recycle()
                } else {
                    decoded.recycle()
                }
                // NO_WRAP keeps the base64 on one line, as the data URL needs.
                return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } catch (err: Throwable) {
                Logger.warn("BridgeDispatcher", "chat preview failed: ${err.message}")
                null
            }
        }
    }
}
