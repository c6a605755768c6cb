/*
 * Keeps a main-thread registry of LandscapeInfo objects keyed by id and batches their changes.
 * Additions and info change events go into one pending delta. Creating that delta schedules
 * validateAction, which applies every info, then dispatches the delta on onChange and clears it.
 * Until initComplete() runs, no deltas are recorded, and get and put skip the thread check.
 */
package yo.lib.mp.gl.landscape.model

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.thread.ScheduledTask

object LandscapeInfoCollection {
    var isInitialized = false

    private val infoMap = HashMap<String, LandscapeInfo>()

    var onChange = EventDispatcher<Event>()

    private var debugInfoMapIterating = false

    /**
     * Delta aggregates change event accumulated since last validation event.
     */
    private var delta: LandscapeInfoCollectionDelta? = null

    /**
     * Runs validate() through the dispatcher's thread controller; requestDelta() schedules it and
     * apply() starts it.
     */
    private val validateAction = ScheduledTask({
        validate()
    }, "LandscapeInfoCollection.validate()", Dispatcher.threadController())

    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The cast assumes every event from an info's onChange is a DeltaEvent carrying a
            // LandscapeInfoDelta; a null id throws even before initialization.
            val deltaInfo = (event as DeltaEvent).value as LandscapeInfoDelta
            val id = deltaInfo.info.id ?: throw IllegalStateException("Required value was null.")
            if (!isInitialized) return
            assertMainThread()
            requestDelta().put(id, deltaInfo)
        }
    }

    /**
     * Call this method in order to trigger all invalidated infos to make them apply invalidations.
     */
    @JvmStatic
    fun apply() {
        assertMainThread()
        validateAction.start()
    }

    private fun applyInvalidInfos() {
        assertMainThread()
        // Each registered info applies its own pending invalidations, whether or not a delta
        // exists.
        for (key in infoMap.keys) {
            val info = infoMap[key] ?: throw IllegalStateException("Required value was null.")
            info.apply()
        }
        debugInfoMapIterating = false
    }

    private fun assertMainThread() {
        Dispatcher.currentThread().checkThread()
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        return infoMap.get(info.id) != null
    }

    @JvmStatic
    operator fun get(landscapeId: String): LandscapeInfo? {
        if (isInitialized) assertMainThread()
        return infoMap[landscapeId]
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        if (isInitialized) assertMainThread()
        if (info == null) {
            Log2.i("LandscapeInfoCollection.put(), info missing")
            return
        }
        // An id must be non-null, non-empty and not #temp; a repeated id throws only when
        // DebugFlags.duplicateChecks is on, and otherwise replaces the stored entry.
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        if (id == "") throw IllegalStateException("landscapeId can't be null")
        check(id != "#temp")
        if (DebugFlags.duplicateChecks) {
            if (infoMap.containsKey(id)) throw RuntimeException("Info collection already has item for " + id)
        }
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        infoMap[id] = info
        // The listener is attached later through the current thread's queue, so a change the info
        // reports before that task runs is not recorded.
        Dispatcher.currentThread().enqueue {
            info.onChange.addListener(onInfoChange)
        }
        if (!isInitialized) return
        // Only additions made after initComplete() are reported as changes.
        requestDelta().put(id, LandscapeInfoDelta(info))
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        // Removing an unknown id throws; the info's listener is detached at once.
        val info = infoMap.remove(landscapeId) ?: throw IllegalStateException("Required value was null.")
        info.onChange.removeListener(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        // Skips work while a run is still pending.
        if (!validateAction.isIdle) return
        applyInvalidInfos()
        // The event is sent only if a delta was collected, and the field is cleared before
        // dispatch, so changes made by listeners start a new delta.
        val delta = delta ?: return
        this.delta = null
        val event = DeltaEvent(Event.defaultType(), delta)
        onChange.dispatch(event)
    }

    fun has(s: String?): Boolean {
        assertMainThread()
        if (s == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(s)
    }

    /**
     * Throws on a second call; any delta left from before is dropped, so no event reports the
     * initial fill.
     */
    fun initComplete() {
        if (isInitialized) throw IllegalStateException("already initialized")
        isInitialized = true

        delta = null
    }

    /**
     * Creates the delta lazily and schedules validation only when it creates one, so all changes
     * made before the run share one delta and one event.
     */
    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        return delta.let {
            if (it == null) {
                val newDelta = LandscapeInfoCollectionDelta()
                // Starting a new delta schedules a validation.
                validateAction.scheduleRun()
                delta = newDelta
                newDelta
            } else it
        }
    }
}
