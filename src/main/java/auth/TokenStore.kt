/*
 * Stores the platform login in private shared preferences. save writes the login answer's fields
 * in one apply, the getters read them back, and clear wipes them all. accessToken hides the token
 * once its expires_at time has passed.
 */
package auth

import android.content.Context
import org.json.JSONObject

/** Keeps the platform login (access token, account and RTC ids) in the app's preferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("live_sdk_auth", Context.MODE_PRIVATE)

    fun hostUid(): String? = prefs.getString("host_uid", null)

    /** The access token while it has not expired. */
    fun accessToken(): String? =
        prefs.getString("access_token", null)?.takeIf { prefs.getLong("expires_at", 0L) > System.currentTimeMillis() }

    fun userId(): String? = prefs.getString("user_id", null)
    fun nickname(): String = prefs.getString("nickname", "").orEmpty()
    fun rtcAppId(): String = prefs.getString("rtc_app_id", "").orEmpty()
    fun rtcUid(): String = prefs.getString("rtc_uid", "").orEmpty()

    /**
     * access_token and expires_at are required and throw when absent; the other fields default to
     * empty strings.
     */
    fun save(hostUid: String, login: JSONObject) {
        prefs.edit()
            .putString("host_uid", hostUid)
            .putString("access_token", login.getString("access_token"))
            .putLong("expires_at", login.getLong("expires_at"))
            .putString("user_id", login.optString("user_id"))
            .putString("nickname", login.optString("nickname"))
            .putString("rtc_app_id", login.optString("rtc_app_id"))
            .putString("rtc_uid", login.optString("rtc_uid"))
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
