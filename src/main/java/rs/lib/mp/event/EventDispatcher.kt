package rs.lib.mp.event

import app.config2.Dispatcher
import app.config2.Log2

open class EventDispatcher<T>(private val checkThread: Boolean = false) {
    private val listeners by lazy { ArrayList<EventListener<T>>() }
    private val listenerByFunction by lazy { LinkedHashMap<(T) -> Unit, EventListener<T>>() }

    // one-shot listeners
    private var oneShotListeners: MutableSet<EventListener<T>>? = null

    /**
     * during dispatching the listener is marked for deletion
     */
    private var removedDuringDispatch: MutableSet<EventListener<T>>? = null

    /**
     * True only inside dispatch; remove3 uses it to choose between a delayed and an immediate
     * removal.
     */
    private var isDispatching = false

    private fun checkThread() {
        if (!checkThread) return
        checkNotNull(Dispatcher.threadController).runPending()
    }

    /**
     * A listener of a supertype of T (for example EventListener<Event> on a dispatcher of DeltaEvent)
     * takes every T, so it is kept in the list of T listeners.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asOwn(listener: EventListener<in T>): EventListener<T> = listener as EventListener<T>

    private fun insertListener(listener: EventListener<T>, once: Boolean) {
        if (once) {
            // oneShotListeners will be empty most of the time,
            // that's why lazy logics is here

            // put to one-shot listeners set
            var oneShots = oneShotListeners
            if (oneShots == null) {
                oneShots = HashSet()
                oneShotListeners = oneShots
            }
            oneShots.add(listener)
        }
        // regular add, assume one-shot listener works like any other listener
        if (listeners.contains(listener)) {
            // it could be the case when we delete listener in the middle of dispatching

            // if it is gone on next dispatching, that's check will be no more needed
            // you might have this check disabled to optimize the production code
            if (removedDuringDispatch?.contains(listener) == true) {
                // ok, it's the our case
                removedDuringDispatch!!.remove(listener)
                // A listener that was removed during dispatch and then added again is un-marked,
                // so it stays in the list instead of being added twice.
                return
            }
            Log2.warn("MpSignal.add(), listener is already added")
            return
        }
        listeners.add(listener)
    }

    fun add2(listener: EventListener<in T>) {
        checkThread()
        insertListener(asOwn(listener), false)
    }

    fun addFunction(f: (T) -> Unit) {
        checkThread()
        val listener = fromLambda(f)
        // The map is keyed by the lambda, so adding the same function again replaces the old
        // entry. The old wrapper stays in the listener list.
        listenerByFunction[f] = listener
        insertListener(listener, false)
    }

    fun addOnceFunction(f: (T) -> Unit) {
        checkThread()
        // No map entry is made here, so containsFunction and removeFunction cannot find one-shot
        // lambdas.
        insertListener(fromLambda(f), true)
    }

    fun addOnce(listener: EventListener<in T>) {
        checkThread()
        insertListener(asOwn(listener), true)
    }

    @JvmOverloads
    fun dispatch(e: T? = null) {
        checkThread()
        val wasDispatching = isDispatching
        isDispatching = true
        val listenersSize = listeners.size
        // The size is read once, so listeners added during this dispatch are not called until the
        // next dispatch.
        for (i in 0 until listenersSize) {
            val listener = listeners[i]
            // Listeners removed or already fired once in this dispatch stay in the list until the
            // end, but they are skipped here.
            if (removedDuringDispatch?.contains(listener) == true) continue

            // The cast is unchecked, so with the default null argument listeners receive null even
            // when T is not nullable.
            listener.onEvent(e as T)

            // check if one shot listener and remove from list has just been dispatched
            if (oneShotListeners?.remove(listener) == true) {
                // mark as being removed during dispatching
                // so that it knows that technically it is no longer in the list
                // even though it is still there
                if (removedDuringDispatch == null) {
                    removedDuringDispatch = HashSet()
                }
                removedDuringDispatch!!.add(listener)
            }
        }
        if (e is Event) {
            e.dispatchComplete()
        }
        isDispatching = wasDispatching
        if (wasDispatching) return

        // remove the marked listeners
        val toRemoveSet = removedDuringDispatch
        if (toRemoveSet != null) {
            // This return is reached only when the set is empty, so skipping the removal loop
            // loses nothing.
            if (toRemoveSet.isEmpty()) return

            for (listener in toRemoveSet) {
                listeners.remove(listener)
            }
            // clear the set without deallocating just for further usage
            toRemoveSet.clear()
        }
    }

    fun hasListeners(): Boolean {
        checkThread()
        // do check here too, because the requester might expect you to run tasks
        return listeners.size != 0
    }

    fun contains2(listener: EventListener<in T>): Boolean {
        // do not use removedDuringDispatch, since no one expects that,
        // if contains() returns true, you should be able to remove it without exception
        return listeners.contains(asOwn(listener))
    }

    fun containsFunction(f: (T) -> Unit): Boolean {
        return listenerByFunction[f] != null
    }

    fun remove3(listener: EventListener<in T>) {
        checkThread()
        oneShotListeners?.remove(asOwn(listener))
        if (isDispatching) {
            // delay actual remove to after dispatching
            if (removedDuringDispatch == null) {
                removedDuringDispatch = HashSet()
            }
            // The listener is removed only after the loop finishes, so the list being iterated
            // keeps its indices stable.
            removedDuringDispatch!!.add(asOwn(listener))
            return
        }
        // immediate remove
        listeners.remove(asOwn(listener))
    }

    fun clear2() {
        checkThread()
        if (isDispatching) {
            if (removedDuringDispatch == null) {
                removedDuringDispatch = HashSet()
            }
            removedDuringDispatch!!.addAll(listeners)
            oneShotListeners?.clear()
            return
        }
        listeners.clear()
        // The pending removal set is kept, so its marks still apply after the list is cleared.
        oneShotListeners?.clear()
    }

    fun removeFunction(f: (T) -> Unit) {
        checkThread()
        val listener = listenerByFunction.remove(f)
        if (listener != null) {
            remove3(listener)
        }
    }

    // The names below are the ones the callers use. They all lead to the methods above, so a
    // listener added under one name can be removed under any other.

    fun add(listener: EventListener<in T>) = add2(listener)

    /** `dispatcher += ::handler` / `dispatcher -= ::handler`: the same as addFunction / removeFunction. */
    operator fun plusAssign(f: (T) -> Unit) = addFunction(f)

    operator fun minusAssign(f: (T) -> Unit) = removeFunction(f)


    fun addListener(listener: EventListener<in T>) = add2(listener)

    fun addEventListener(listener: EventListener<in T>) = add2(listener)

    fun listen(listener: EventListener<in T>) = add2(listener)

    fun subscribe(listener: EventListener<in T>) = add2(listener)

    fun addHandler(listener: EventListener<in T>) = add2(listener)

    fun addCallback(listener: EventListener<in T>) = add2(listener)

    fun on(listener: EventListener<in T>) = add2(listener)

    fun observe(listener: EventListener<in T>) = add2(listener)

    fun once(listener: EventListener<in T>) = addOnce(listener)

    fun subscribeOnce(listener: EventListener<in T>) = addOnce(listener)

    fun addOnceEventListener(listener: EventListener<in T>) = addOnce(listener)

    fun remove(listener: EventListener<in T>) = remove3(listener)

    fun removeListener(listener: EventListener<in T>) = remove3(listener)

    fun removeEventListener(listener: EventListener<in T>) = remove3(listener)

    fun removeCallback(listener: EventListener<in T>) = remove3(listener)

    fun unsubscribe(listener: EventListener<in T>) = remove3(listener)

    fun off(listener: EventListener<in T>) = remove3(listener)

    fun hasListener(listener: EventListener<in T>): Boolean = contains2(listener)

    fun contains(listener: EventListener<in T>): Boolean = contains2(listener)

    // Lambdas and function references from Kotlin. They are kept by the function, so passing the
    // same reference again removes it. Hidden from Java, where the listener forms above are enough.

    @JvmSynthetic
    fun add(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun addListener(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun listen(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun subscribe(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun addHandler(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun addCallback(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun on(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun observe(f: (T) -> Unit) = addFunction(f)

    @JvmSynthetic
    fun addOnce(f: (T) -> Unit) = addOnceFunction(f)

    @JvmSynthetic
    fun once(f: (T) -> Unit) = addOnceFunction(f)

    @JvmSynthetic
    fun subscribeOnce(f: (T) -> Unit) = addOnceFunction(f)

    @JvmSynthetic
    fun remove(f: (T) -> Unit) = removeFunction(f)

    @JvmSynthetic
    fun removeListener(f: (T) -> Unit) = removeFunction(f)

    @JvmSynthetic
    fun off(f: (T) -> Unit) = removeFunction(f)

    fun removeAll() = clear2()

    fun clear() = clear2()

    fun dispose() {
        clear2()
        listenerByFunction.clear()
    }

    fun fire() = dispatch(null)

    @JvmOverloads
    fun emit(e: T? = null) = dispatch(e)
}
