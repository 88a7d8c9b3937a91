/*
 * Checks that updateThreadContext sets every ThreadContextElement in context order. It also checks
 * that restoreThreadContext then restores them in reverse, each with the state it returned. This
 * is shown for zero, one and three elements. CoroutineName is not such an element and logs
 * nothing.
 */
package coroutines.threads

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Test

class ThreadContextTest {
    private val log = mutableListOf<String>()

    private inner class Value(val name: String) : ThreadContextElement<String> {
        // Each instance gets its own key, so adding several Values to a context keeps all of them
        // instead of replacing one with the next.
        override val key = object : CoroutineContext.Key<Value> {}
        override fun updateThreadContext(context: CoroutineContext) = "old $name".also { log += "set $name" }
        override fun restoreThreadContext(context: CoroutineContext, oldState: String) { log += oldState }
    }

    @Test fun restoresEveryValueInReverseOrder() {
        for (names in listOf(listOf(), listOf("a"), listOf("a", "b", "c"))) {
            log.clear()
            val context = names.fold<String, CoroutineContext>(CoroutineName("x")) { context, name -> context + Value(name) }
            restoreThreadContext(context, updateThreadContext(context, null))
            assertEquals(names.map { "set $it" } + names.reversed().map { "old $it" }, log)
        }
    }
}
