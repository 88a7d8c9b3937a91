/*
 * Sends info, warning and error lines to android.util.Log under the caller's tag, passing any
 * Throwable so its stack trace is logged too.
 */
package logging

import android.util.Log

/** The SDK's one logger, over android.util.Log. */
object Logger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warn(tag: String, msg: String, error: Throwable? = null) {
        Log.w(tag, msg, error)
    }

    fun error(tag: String, msg: String, error: Throwable? = null) {
        Log.e(tag, msg, error)
    }
}
