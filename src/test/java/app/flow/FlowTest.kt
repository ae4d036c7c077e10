/*
 * Tests three coroutine helpers: slot handout in AbstractSharedFlow through a minimal Slot and
 * Flow pair, how FailedContext delegates to the context it wraps, and the list enumEntries builds
 * over an enum array.
 */
package app.flow

import enums.enumEntries
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class FlowTest {
    /**
     * Free until tryTake marks it taken; takePendingResumes frees it again and returns the
     * continuations queued on it.
     */
    private class Slot : AbstractSharedFlowSlot<Flow>() {
        var taken = false
        val pending = ArrayList<Continuation<Unit>?>()
        /**
         * also reads the old value before storing true, and the negation turns it round: the first
         * call gives true, later calls false.
         */
        override fun tryTake(flow: Flow) = !taken.also { taken = true }
        override fun takePendingResumes(flow: Flow): Array<Continuation<Unit>?> =
            pending.toTypedArray().also { taken = false; pending.clear() }
    }

    private class Flow : AbstractSharedFlow<Slot>() {
        override fun createSlotArray(size: Int) = arrayOfNulls<Slot>(size)
        override fun createSlot() = Slot()
        /**
         * Exposes the protected acquireSlot, releaseSlot and getSlots to the test.
         */
        fun take() = acquireSlot()
        fun release(slot: Slot) = releaseSlot(slot)
        fun slots() = getSlots()
    }

    @Test
    fun slotsAreHandedOutRoundRobinAndTheArrayGrows() {
        val flow = Flow()
        // No array exists before the first slot is taken.
        assertNull(flow.slots())
        val first = flow.take()
        val second = flow.take()
        // Two slots fill an array of two; the third take must grow it to four.
        assertEquals(2, flow.slots()!!.size)
        val third = flow.take()
        assertEquals(4, flow.slots()!!.size)
        assertEquals(listOf(first, second, third), flow.slots()!!.take(3))
        var resumed = false
        second.pending += Continuation(EmptyCoroutineContext) { resumed = true }
        // Release must resume the continuation queued on the slot, which sets resumed.
        flow.release(second)
        assertTrue(resumed)
        val fourth = flow.take()
        // The fourth slot goes to index 3, not back to the freed index 1; only the next take wraps
        // round to the freed second slot.
        assertSame(flow.slots()!![3], fourth)
        assertSame(second, flow.take())
    }

    @Test
    fun failedContextDelegatesEverythingAndIsNotAnElement() {
        val cause = IllegalStateException()
        val context = FailedContext(cause, CoroutineName("flow") + Dispatchers.Unconfined)
        assertEquals(CoroutineName("flow"), context[CoroutineName])
        // Removing the name must also reach the wrapped context.
        assertNull(context.minusKey(CoroutineName)[CoroutineName])
        // The wrapped context holds two elements, a name and a dispatcher, and the fold counts
        // both.
        assertEquals(2, context.fold(0) { count, _ -> count + 1 })
        // Plus must give a plain context, not keep the FailedContext wrapper.
        assertFalse((context + EmptyCoroutineContext) is FailedContext)
        assertSame(cause, context.cause)
    }

    private enum class Mode { COOL, HEAT }

    @Test
    fun enumEntriesIsAListOfTheEntriesByOrdinal() {
        // Wraps values() directly, so the list follows ordinal order.
        val entries = enumEntries(Mode.values())
        assertEquals(listOf(Mode.COOL, Mode.HEAT), entries)
        assertTrue(Mode.HEAT in entries)
        assertEquals(1, entries.lastIndexOf(Mode.HEAT))
        assertFalse(Mode.COOL in enumEntries(arrayOf(Mode.HEAT)))
        // Lookups go by ordinal: HEAT has ordinal 1, past the end of this one-entry list, so
        // indexOf gives -1 even though HEAT is its only entry; COOL, ordinal 0, meets HEAT there
        // and is not found.
        assertEquals(-1, enumEntries(arrayOf(Mode.HEAT)).indexOf(Mode.HEAT))
        try {
            // Index 2 is one past the last entry; the message must give both index and size.
            entries[2]
            fail()
        } catch (e: IndexOutOfBoundsException) {
            assertEquals("index: 2, size: 2", e.message)
        }
    }
}
