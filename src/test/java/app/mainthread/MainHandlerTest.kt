/*
 * Checks MainHandler: createMainHandler gives handlers whose messages are asynchronous exactly
 * when asked, and mainHandler works as a coroutine context that runs work on the main looper.
 */
package app.mainthread

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    private val main = Looper.getMainLooper()

    @Test fun createsPlainOrAsyncHandler() {
        for (async in listOf(false, true)) {
            val handler = MainHandler.createMainHandler(main, async)
            val message = Message.obtain(handler)
            // Sending the message makes the handler apply its async setting to it, which the
            // assertion then reads back.
            handler.sendMessage(message)
            assertEquals(async, message.isAsynchronous)
        }
        shadowOf(main).idle()
    }

    @Test fun mainHandlerRunsWorkOnMainLooper() {
        var ranOn: Looper? = null
        CoroutineScope(MainHandler.mainHandler!!).launch { ranOn = Looper.myLooper() }
        // launch does not run the block inline; it runs only once the paused main looper is idled.
        assertEquals(null, ranOn)
        shadowOf(main).idle()
        assertEquals(main, ranOn)
    }
}
