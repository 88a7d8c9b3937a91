/*
 * Records each ThreadContextElement in context order together with the old value its update
 * returned, then restores them in reverse so the last change is undone first.
 */
package coroutines.threads

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

internal class ThreadContextValues(val context: CoroutineContext, size: Int) {

    private val values = arrayOfNulls<Any>(size)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(size)

    /**
     * Next free slot.
     */
    var index = 0

    fun append(element: ThreadContextElement<*>, value: Any?) {
        values[index] = value
        @Suppress("UNCHECKED_CAST")
        elements[index++] = element as ThreadContextElement<Any?>
    }

    fun restore(context: CoroutineContext) {
        for (idx in elements.indices.reversed()) {
            elements[idx]!!.restoreThreadContext(context, values[idx])
        }
    }
}
