package session

import org.json.JSONObject

/** Writes a session as a JavaScript expression the page can assign. */
object SessionCodec {
    fun encode(session: JSONObject): String =
        session.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
}
