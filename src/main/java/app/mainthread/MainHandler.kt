/*
 * Builds Handlers bound to a Looper and exposes a coroutine dispatcher over an async Handler on
 * the main looper. An async Handler's messages are not held back by synchronization barriers. Any
 * failure while creating the main dispatcher leaves it null.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandler {

    // Null when the dispatcher for the main looper could not be created.
    @JvmField
    val mainHandler: HandlerDispatcher? = runCatching {
        createMainHandler(Looper.getMainLooper(), async = true).asCoroutineDispatcher()
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        // A synchronous request always gets a plain Handler, with no reflection.
        if (!async) {
            return Handler(looper)
        }
        // API 28+ exposes Handler.createAsync; older releases only have the hidden async constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so it is invoked with a null receiver.
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        try {
            return Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType!!
            ).newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Only a missing constructor falls back to a synchronous Handler; other reflection
            // errors propagate to the caller.
            return Handler(looper)
        }
    }
}
