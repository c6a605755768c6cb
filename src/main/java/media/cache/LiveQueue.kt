package media.cache

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.config2.DebugFlags

/**
 * Each observer gets every set value at most once. LiveData's replay of the latest value on
 * re-activation is suppressed until the next setValue.
 */
class LiveQueue<T> : MutableLiveData<T>() {

    companion object {

        private fun <T> dispatchIfPending(observer: Observer<in T>, liveQueue: LiveQueue<T>, value: T) {
            val observerString = observer.toString()
            // Flags are keyed by observer.toString(), so observers with equal strings share one
            // flag.
            val pending = liveQueue.pendingFlags[observerString]
            if (pending == true) {
                liveQueue.pendingFlags[observerString] = false
                observer.onChanged(value)
            }
        }
    }

    private val pendingFlags = HashMap<String, Boolean>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasObservers() && DebugFlags.checkSingleObserver) throw Error("Only one observer is allowed")
        // Starts false, so a value already held is not delivered on subscribe.
        this.pendingFlags[observer.toString()] = false
        super.observe(owner, Observer {
            dispatchIfPending(observer, this, it)
        })
    }

    override fun setValue(value: T) {
        // Mark everyone pending before super dispatches, or the wrapped observers would drop this
        // value.
        for (flag in pendingFlags.keys) pendingFlags[flag] = true
        super.setValue(value)
    }
}
