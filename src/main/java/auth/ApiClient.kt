/*
 * Sends blocking HTTP requests to the platform API and answers the parsed body with _httpStatus
 * added. ensureToken reuses the stored access token, or logs in with the host config and saves the
 * answer to TokenStore. request, upload and the login all go through send. send attaches any
 * stored token as a Bearer header, writes a body only for non-GET verbs, and reads the error
 * stream for statuses of 400 and up. HTTP failures are not thrown here; callers check the
 * envelope's code.
 */
package auth

import com.zb.live.sdk.LiveConfig
import errors.SdkException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Blocking HTTP client of the platform API: answers the JSON envelope {code, message, data} with
 * the HTTP status added as _httpStatus. Call it off the main thread.
 */
class ApiClient(
    private val baseUrl: String,
    private val config: LiveConfig,
    private val store: TokenStore,
    private val deviceId: String,
) {
    fun accountId(): String? = store.userId()

    fun loginState(): String = if (store.accessToken() != null) "logged_in" else "logged_out"

    /** Logs in with the host's config unless a valid access token is stored; answers the token. */
    @Synchronized
    fun ensureToken(): String {
        // A token is answered only while TokenStore still sees it unexpired, so an expired token
        // leads to a fresh login.
        store.accessToken()?.let { return it }
        val login = JSONObject()
            .put("app_id", config.appId)
            .put("host_uid", config.hostUid)
            .put("secret", config.secretKey)
            .put("device_id", deviceId)
        // send attaches no Authorization header here, because the stored token was just found
        // missing.
        val answer = send("POST", "/auth/api/v1/login", null, login.toString().toByteArray(), "application/json")
        val code = answer.optInt("code", -1)
        if (code != 0) throw SdkException(code, answer.optString("message").ifBlank { "login failed code=$code" })
        val data = answer.getJSONObject("data")
        store.save(config.hostUid, data)
        return data.getString("access_token")
    }

    fun request(method: String, path: String, query: JSONObject? = null, body: JSONObject? = null): JSONObject =
        send(method, path, query, body?.toString()?.toByteArray(), "application/json")

    fun upload(file: File, purpose: String, name: String): JSONObject =
        send(
            "POST",
            "/upload/api/v1/files",
            JSONObject().put("purpose", purpose).put("name", name),
            file.readBytes(),
            "application/octet-stream",
        )

    private fun send(method: String, path: String, query: JSONObject?, body: ByteArray?, contentType: String): JSONObject {
        val verb = method.uppercase()
        // Slashes are trimmed on both sides so base and path join with exactly one: "base/" and
        // "/feed" give "base/feed".
        val connection = URL(baseUrl.trimEnd('/') + "/" + path.trimStart('/') + queryString(query)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = verb
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            store.accessToken()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // A GET never sends a body, even when one is given.
            if (body != null && verb != "GET") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty body becomes {}, so optInt("code", -1) still reports the call as failed.
            return (if (text.isBlank()) JSONObject() else JSONObject(text)).put("_httpStatus", status)
        } finally {
            connection.disconnect()
        }
    }

    private fun queryString(query: JSONObject?): String {
        if (query == null || query.length() == 0) return ""
        // Keys and values are URL-encoded, and each value goes through toString, so numbers and
        // booleans are sent as text.
        return query.keys().asSequence().joinToString("&", prefix = "?") { key ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(query.opt(key).toString(), "UTF-8")
        }
    }
}
