package app.flow

/**
 * Hands out slots to the collectors of a shared flow.
 * The slots are kept in an array that starts with two entries and doubles in size
 * whenever all of them are in use. The number of used slots is tracked in [numSlots].
 * The search for a slot in [acquireSlot] starts at index [cursor] and wraps around,
 * so that slots are tried in round-robin order.
 */
public abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    /**
     * Null until the first acquireSlot, so getSlots returns null before any collector has taken a
     * slot.
     */
    private var slots: Array<S?>? = null // allocated when needed

    private var numSlots = 0 // number of allocated (!free) slots
    private var cursor = 0 // actual "start" position of round-robin search, init to 0

    protected fun getSlots(): Array<S?>? = slots

    protected abstract fun createSlotArray(size: Int): Array<S?>
    protected abstract fun createSlot(): S

    @Suppress("UNCHECKED_CAST")
    protected fun acquireSlot(): S = synchronized(this) {
        // Grows before the search whenever every entry is counted as taken. For example, 2 used of
        // 2 gives an array of 4 with two null entries at the end.
        val curSlots = slots.let { current ->
            if (current == null) createSlotArray(2).also { slots = it }
            else if (numSlots >= current.size) current.copyOf(2 * current.size).also { slots = it }
            else current
        }

        var index = cursor
        var slot: S
        do {
            // Null entries are filled only when the search reaches them.
            slot = curSlots[index] ?: createSlot().also { curSlots[index] = it }
            if (++index >= curSlots.size) index = 0
        } while (!(slot as AbstractSharedFlowSlot<Any>).tryTake(this))
        // The next search starts just after the slot handed out, wrapping to 0 at the end.
        cursor = index
        numSlots++
        slot
    }

    @Suppress("UNCHECKED_CAST")
    protected fun releaseSlot(slot: S) {
        // The continuations are taken under the lock but resumed after it is released, so resumed
        // code never runs inside this flow's monitor.
        val resumes = synchronized(this) {
            numSlots--
            if (numSlots == 0) cursor = 0 // reset search position
            (slot as AbstractSharedFlowSlot<Any>).takePendingResumes(this)
        }
        resumes.forEach {
            it?.resumeWith(Result.success(Unit))
        }
    }
}
