/*
 * Wraps a coroutine context with a failure cause, while lookups and folds go straight to the
 * delegate context.
 */
package app.flow

import kotlin.coroutines.CoroutineContext

class FailedContext(@JvmField val cause: Throwable, private val delegate: CoroutineContext) :
    CoroutineContext {

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        return delegate[key]
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return delegate.fold(initial, operation)
    }

    /**
     * Removing or adding keys returns the delegate's result, so the new context no longer carries
     * the cause.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return delegate.minusKey(key)
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        return delegate.plus(context)
    }
}
