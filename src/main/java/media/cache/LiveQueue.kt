/*
 * Extends MutableLiveData so that an observer receives a value only if setValue ran after its last
 * delivery. A new observe does not replay the stored value, and neither does reactivation. Each
 * observer is wrapped. pendingFlags, keyed by the observer's toString, records whether a value is
 * waiting. setValue marks every flag true, and the wrapper clears the flag before it calls
 * onChanged.
 */
package media.cache

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.config2.DebugFlags

class LiveQueue<T> : MutableLiveData<T>() {

    companion object {

        private fun <T> dispatchIfPending(observer: Observer<in T>, liveQueue: LiveQueue<T>, value: T) {
            val observerString = observer.toString()
            val pending = liveQueue.pendingFlags[observerString]
            // A null flag, for an observer already removed, counts as not pending.
            if (pending == true) {
                liveQueue.pendingFlags[observerString] = false
                observer.onChanged(value)
            }
        }
    }

    private val pendingFlags = HashMap<String, Boolean>()

    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // When DebugFlags.checkSingleObserver is set, a second observe throws Error.
        if (hasObservers() && DebugFlags.checkSingleObserver) throw Error("Only one observer is allowed")
        // Starting at false makes LiveData's initial dispatch to the new wrapper a no-op.
        this.pendingFlags[observer.toString()] = false
        val wrapper = Observer<T> {
            dispatchIfPending(observer, this, it)
        }
        wrappers[observer] = wrapper
        super.observe(owner, wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // Matches either the original observer or its wrapper; LiveData's own removal on lifecycle
        // destroy passes the wrapper.
        val original = wrappers.entries.firstOrNull { it.key == observer || it.value == observer }?.key
        if (original != null) {
            val wrapper = wrappers.remove(original)!!
            pendingFlags.remove(original.toString())
            super.removeObserver(wrapper)
        } else {
            super.removeObserver(observer)
        }
    }

    override fun setValue(value: T) {
        // Flags must be raised before super.setValue, because that call dispatches to the wrappers
        // at once.
        for (flag in pendingFlags.keys) pendingFlags[flag] = true
        super.setValue(value)
    }
}
