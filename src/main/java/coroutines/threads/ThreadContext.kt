/*
 * Switches and restores thread-local state for the ThreadContextElements in a coroutine context.
 * initialState folds the context into a compact value: 0 when there are none, the element itself
 * when there is exactly one, or an Int count of two or more. updateThreadContext turns that value
 * into a restore token, and restoreThreadContext must later get that same token to undo the
 * change.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.threads

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.Symbol
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

private val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")
private val countAll: (Any?, Element) -> Any? = { countOrElement, element ->
    if (element !is ThreadContextElement<*>) {
        countOrElement
    } else {
        when {
            // The first element replaces 0 with itself, and a second one falls to the else branch
            // as 2, so three elements go 0, element, 2, 3.
            countOrElement == 0 -> element
            countOrElement is Int -> countOrElement + 1
            else -> 2
        }
    }
}

private val findOne: (ThreadContextElement<*>?, Element) -> ThreadContextElement<*>? = { foundElement, element ->
    foundElement ?: element as? ThreadContextElement<*>
}

private val updateState: (ThreadContextValues, Element) -> ThreadContextValues = { state, element ->
    state.apply {
        (element as? ThreadContextElement<Any?>)?.let { threadElement ->
            append(threadElement, threadElement.updateThreadContext(context))
        }
    }
}

internal fun initialState(context: CoroutineContext): Any = context.fold(0, countAll)!!

internal fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    val state = oldState ?: initialState(context)
    return when {
        state == 0 -> NO_THREAD_ELEMENTS
        state is Int -> context.fold(ThreadContextValues(context, state), updateState)
        else -> (state as ThreadContextElement<Any?>).updateThreadContext(context)
    }
}

internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    when {
        oldState === NO_THREAD_ELEMENTS -> {
            // no changes we're asked to restore, nothing to do
        }
        oldState is ThreadContextValues -> oldState.restore(context)
        else -> (context.fold(null, findOne) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
    }
}
