/*
 * Checks that Signal.remove, given a fresh ::onValue reference to the same function on the same
 * object, matches the listener that was added, so only the value 1 is seen.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalFunctionTest {
    private val seen = ArrayList<Int>()

    private fun onValue(v: Int) {
        seen.add(v)
    }

    @Test
    fun functionReferenceAddedAndRemovedByTheSameReference() {
        val signal = Signal<Int>()
        signal.add(::onValue)
        signal.dispatch(1)
        signal.remove(::onValue)
        signal.dispatch(2)
        assertEquals(listOf(1), seen)
    }
}
