/*
 * Wraps ApiClient and TokenStore for coroutine callers, and each call switches to the IO
 * dispatcher. The upload, balance and IM token calls first make sure a login exists through
 * ensureToken. Upload and balance throw on a non-zero envelope code. fetchImToken instead turns
 * every failure into null and reports a refused answer through success() being false.
 */
package auth

import com.zb.live.sdk.WalletBalance
import errors.SdkException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sdk.runtime.UploadException

/** The SDK's auth client: the platform session and the calls made on its behalf, off the main thread. */
class AuthManager(private val api: ApiClient, private val store: TokenStore) {

    /** The platform's answer to POST /im/api/v1/token. */
    class ImToken(
        private val success: Boolean,
        private val token: String,
        private val userId: String,
        private val userSig: String,
        private val expiresAt: Long,
    ) {
        fun success() = success
        fun token() = token
        fun userId() = userId
        fun userSig() = userSig
        fun expiresAt() = expiresAt
    }

    /**
     * A refused login raises SdkException from ApiClient.ensureToken.
     */
    suspend fun ensureValidAccessToken(): String = withContext(Dispatchers.IO) { api.ensureToken() }

    /**
     * Values are read straight from TokenStore, so accessToken is null once the stored token has
     * expired. JSONObject.put with a null value removes the key, so null fields are left out.
     */
    fun sessionInfo(): JSONObject = JSONObject()
        .put("userId", store.userId())
        .put("hostUid", store.hostUid())
        .put("nickname", store.nickname())
        .put("accessToken", store.accessToken())

    suspend fun request(method: String, path: String, query: JSONObject?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) { api.request(method, path, query, body) }

    /** Answers the upload's data ({path, size, purpose}); a refusal raises UploadException with its code. */
    suspend fun uploadFile(file: File, purpose: String, name: String): JSONObject = withContext(Dispatchers.IO) {
        api.ensureToken()
        val answer = api.upload(file, purpose, name)
        val code = answer.optInt("code", -1)
        if (code != 0) throw UploadException(code, answer.optString("message").ifBlank { "upload failed code=$code" })
        answer.getJSONObject("data")
    }

    suspend fun fetchWalletBalance(): WalletBalance = withContext(Dispatchers.IO) {
        api.ensureToken()
        val answer = api.request("GET", "/wallet/api/v1/balance")
        val code = answer.optInt("code", -1)
        if (code != 0) throw SdkException(code, answer.optString("message").ifBlank { "balance failed code=$code" })
        val data = answer.getJSONObject("data")
        // Both diamond and diamond_debt must be present, or getLong throws.
        WalletBalance(data.getLong("diamond"), data.getLong("diamond_debt"))
    }

    /** A new IM token, or null when the platform can't be reached. */
    suspend fun fetchImToken(): ImToken? = withContext(Dispatchers.IO) {
        // runCatching turns a failed login, a network error or unparsable JSON into null. An
        // answer with a non-zero code still yields an ImToken, with success false and whatever
        // data it carried.
        runCatching {
            api.ensureToken()
            val answer = api.request("POST", "/im/api/v1/token")
            val data = answer.optJSONObject("data") ?: JSONObject()
            ImToken(
                answer.optInt("code", -1) == 0,
                data.optString("token"),
                data.optString("user_id"),
                data.optString("user_sig"),
                data.optLong("expires_at"),
            )
        }.getOrNull()
    }
}
