/*
 * Runs tasks on a JobDispatcher. submitAndRun subscribes to the request's changedSignal once
 * before starting it, so that when perform fires the signal, dispatch hands the request to the
 * listener.
 */
package app.context

import app.state2.ForecaDataRequest
import app.state2.StatefulTask
import kotlinx.atomicfu.atomic

class RequestDispatcher {
    private var paused: Boolean = false
    var listener: RequestListener? = null

    private val jobDispatcher = JobDispatcher()
    private val mutex = atomic(0)

    /**
     * Counts the submit and submitAndRun calls made so far.
     */
    fun getCount() = mutex.value;

    fun dispatch(request: ForecaDataRequest) {
        // While paused, a finished request is not passed to the listener.
        if(paused) return
        request.setSuspended(true)
        listener?.onRequestReady(request)
    }

    // Ignores the value; [paused] keeps its initial state
    fun setPaused(value: Boolean) {}

    fun submit(request: StatefulTask<Any?>) {
        mutex.incrementAndGet()
        jobDispatcher.launch { request.perform()}
    }

    fun submitAndRun(request: ForecaDataRequest) {
        mutex.incrementAndGet()
        // The one-shot subscription is added before launching, so the signal cannot fire before
        // anyone is listening.
        request.changedSignal.addOnce { dispatch(request) }
        jobDispatcher.launch { request.perform()}
    }


    interface RequestListener {
        fun onRequestReady(request: ForecaDataRequest)
    }
}
