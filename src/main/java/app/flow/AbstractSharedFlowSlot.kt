package app.flow

import kotlin.coroutines.Continuation

/**
 * A slot that a shared flow hands out to one of its collectors.
 */
abstract class AbstractSharedFlowSlot<F> {
    /**
     * Attempts to allocate this slot to a flow (returns `true` when allocated),
     * otherwise it is already allocated (returns `false`).
     */
    abstract fun tryTake(flow: F): Boolean

    /**
     * Returns the continuations to resume once this slot is released;
     * `null` entries are skipped.
     */
    abstract fun takePendingResumes(flow: F): Array<Continuation<Unit>?>
}
