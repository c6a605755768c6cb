/*
 * Keeps the registered LocationInfo objects in insertion order, keyed by id without the "gn:"
 * prefix. It listens to each object's onChange, queues every delta it receives and lets a
 * scheduled task send them as one batch through changeEvent. A district can be added only after
 * its city, since getCity() and addInfo look the city up here. While enabled, each public call
 * first runs pending work of the dispatcher's thread controller.
 */
package app.location

import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.config2.Task2
import app.math.HexUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.thread.ScheduledTask

object LocationInfoCollection {
    private var enabled = false

    private val changeEvent = EventDispatcher<Event>()
    @JvmField
    var addedEvent = EventDispatcher<LocationInfo>()
    @JvmField
    var removedEvent = EventDispatcher<LocationInfo>()
    private val infosById: MutableMap<String, LocationInfo> = LinkedHashMap()

    private val pollTask = object : Task2 {
        override fun run() {
            flushDeltas()
        }
    }
    private val thread = ScheduledTask(pollTask, "LocationInfoCollection", Dispatcher.threadController())
    /**
     * Deltas received since the last flush; replaced by a new list on each flush.
     */
    private var deltas: MutableList<LocationInfoDelta> = ArrayList()

    class DeltaList (val infoDeltas: MutableList<LocationInfoDelta>) {
        override fun toString(): String {
            var result = "LocationInfoCollection\n"
            for(deltaInfo in infoDeltas) {
                result += deltaInfo.toString() + "\n"
            }
            return result
        }
    }

    /**
     * Queues the delta and schedules a run of the task, which delivers the batch.
     */
    private val listener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Deltas pile up here until the scheduled run calls flushDeltas, so several apply()
            // calls can arrive in one batch.
            pollInstance()
            val info = (event as DeltaEvent).value as LocationInfoDelta
            deltas.add(info)
            getThread().scheduleRun()
        }
    }

    init {
        pollInstance()
    }

    private fun pollInstance() {
        // Does nothing until setEnabled(true).
        if (!enabled) return
        Dispatcher.threadController()?.runPending()
    }

    /**
     * Dispatches [changeEvent] with list of unhandled deltas.
     */
    @JvmStatic
    fun flushDeltas() {
        pollInstance()
        // The list is swapped before dispatch, so deltas queued while listeners run go to the next
        // batch. An empty batch is still dispatched.
        val deltaList = DeltaList(deltas)
        deltas = ArrayList()
        changeEvent.dispatch(DeltaEvent("change", deltaList))
    }

    @JvmStatic
    fun getAllIds(): Set<String> {
        pollInstance()
        val set: MutableSet<String> = HashSet<String>()
        for(id in getInfoMap().keys) {
            // Keys are stored in short form and returned in global form.
            set.add(LocationIds2.toGlobalId(id))
        }
        return set
    }

    @JvmStatic
    fun getByIdOrThrow(id: String): LocationInfo {
        return findById(id) ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun getInfoMap(): MutableMap<String, LocationInfo> {
        pollInstance()
        return infosById
    }

    @JvmStatic
    fun findById(id: String?): LocationInfo? {
        pollInstance()
        if(id == null) return null
        // A null id gives null; other ids are reduced to their key part before lookup.
        val key = LocationIds2.requireIdPart(id)
        return getInfoMap()[key]
    }

    fun getChangeEvent() = changeEvent

    fun getThread() = thread

    fun addInfo(info: LocationInfo?) {
        pollInstance()
        if (info == null) throw IllegalStateException("info is null")
        val serverInfo = info.serverInfo
        var id: String = info.id
        // "gn:123" is stored as "123"; an id already in the map has its entry replaced.
        if (id.indexOf("gn:") == 0) id = id.substring(3)
        // A district whose city is not registered is rejected with the ids put into the error
        // report.
        if (serverInfo.isDistrict()) {
            val cityId = serverInfo.getCityId()
            val uglyId: String? = LocationIds2.normalizeIdOrNull(cityId)
            val cityInfo = findById(uglyId)
            if (cityInfo == null) {
                ErrorReporter.put("locationId", info.id)
                ErrorReporter.put("cityId", uglyId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        getInfoMap()[id] = info
        info.onChange.add(listener)
        addedEvent.dispatch(info)
    }

    fun removeInfo(info: LocationInfo) {
        pollInstance()
        val id: String = checkNotNull(info.id)
        val uglyId = LocationIds2.requireIdPart(id)
        // The listener is removed even when the id is not found; removedEvent fires only if an
        // entry was removed.
        info.onChange.remove(listener)
        val success = getInfoMap().remove(uglyId) != null
        Log2.info("LocationInfoCollection", "remove " + info.id + " success " + success)
        if(!success) return
        removedEvent.dispatch(info)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun toString(): String {
        pollInstance()
        var result = ""
        for ((key, value) in getInfoMap().entries) {
            val gluedId = LocationIds2.toGlobalId(key)
            val s = "\n" + "    " + gluedId + ", " + value.getName() + "\n" + "    " + HexUtil.indent(value.toString()) + "\n\n\n" + "    "
            result += s.trimIndent()
        }
        return result
    }
}
