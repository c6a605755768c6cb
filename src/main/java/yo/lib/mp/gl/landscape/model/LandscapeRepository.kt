/*
 * Persists each landscape's user state to the history-log database and restores it at load time.
 * After start(), a collection change is reduced to the ids that have a modified delta. Those infos
 * are copied on the calling thread and written in one transaction on a background ThreadTask.
 * LoadTask first runs loadNativeLandscapeInfos, then reads every history record into the
 * collection, creating entries that are missing, and calls initComplete only on success.
 * requestLoadTask hands out one shared LoadTask, which the caller starts.
 */
package yo.lib.mp.gl.landscape.model

import database.AppHolder
import app.config2.ErrorReporter
import app.config2.Log2
import core.nowMillis
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import store.HistoryRecord
import app.math.AppUtil

class LandscapeRepository {

    /**
     * Keeps only ids with at least one modified delta, so {a:[unmodified, modified],
     * b:[unmodified]} yields {a}. An id whose delta list is null is reported and skipped. An empty
     * result triggers no database write.
     */
    private val onLandscapeCollectionChange = EventListener<Event> {
        val value = (it as DeltaEvent).delta as LandscapeInfoCollectionDelta
        val modifiedIds = HashSet<String>()
        for ((id, deltaList) in value.map) {
            if (deltaList == null) {
                ErrorReporter.report(IllegalStateException("deltas missing"))
                continue
            }
            for (delta in deltaList) {
                if (delta.isModified) {
                    modifiedIds.add(id)
                    break
                }
            }
        }
        if (modifiedIds.isEmpty()) return@EventListener
        handleCollectionChange(modifiedIds)
    }

    private fun handleCollectionChange(ids: Set<String>) {
        Log2.log(LOG_TAG, "handleLandscapeChange: count=${ids.size}")
        // Copies are taken before the thread starts, so the writer works on snapshots rather than
        // live objects. checkNotNull throws if an id is no longer in the collection.
        val list = ids.map { checkNotNull(LandscapeInfoCollection[it]).copy() }
        object : ThreadTask() {
            override fun doRun() {
                val db = AppHolder.getDatabase().historyLog()
                // All modified landscapes are inserted inside a single transaction.
                db.transaction {
                    for (info in list) {
                        val viewJsonList = info.views.map {
                            val map = mutableMapOf<String, JsonElement>()
                            it.writeJson(map)
                            JsonObject(map)
                        }
                        val viewsJson = JsonUtils.toJsonString(JsonArray(viewJsonList))
                        // Booleans are stored as 1/0 longs, and orientation slots 1 and 2 are
                        // stored as JSON strings. readInfo decodes these columns with the same
                        // encoding, so the two must change together.
                        db.insert(
                            info.id,
                            if (info.isNew) 1L else 0L,
                            if (info.isNotified) 1L else 0L,
                            info.likeStatus.status.toLong(),
                            if (info.isRedownloadPending) 1L else 0L,
                            info.timestamp,
                            info.getOrientationInfo(1).toJsonString(),
                            info.getOrientationInfo(2).toJsonString(),
                            info.filesExpirationGmt,
                            info.trialDaysCounter.toLong(),
                            0L,
                            info.trialTimestamp,
                            info.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonUtils.encodeOrNull(info.customJson),
                            if (info.isRewardedTrial) 1L else 0L,
                            info.openCounter.toLong()
                        )
                    }
                }
            }
        }.start()

    }

    /**
     * Any nonzero long reads back as true, and a null timestamp becomes 0.
     */
    private fun readInfo(info: LandscapeInfo, record: HistoryRecord) {
        info.isNew = record.isNew != 0L
        info.isNotified = record.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(record.likeStatus.toInt())
        info.isRedownloadPending = record.isRedownloadPending != 0L
        info.trialDaysCounter = record.trialDaysCounter.toInt()
        info.openCounter = record.openCounter.toInt()
        info.timestamp = record.timestamp ?: 0L
        info.trialTimestamp = record.trialTimestamp
        info.isRewardedTrial = record.rewardedTrial != 0L
        // Orientation info is replaced only when its JSON parses. serverInfo and customJson are
        // assigned even when parsing gives null.
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientationInfo1Json)?.let {
            info.setOrientationInfo(1, it)
        }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientationInfo2Json)?.let {
            info.setOrientationInfo(2, it)
        }
        info.filesExpirationGmt = record.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(record.serverInfoJson)
        // Views are merged by id: a view with a matching id is updated in place, otherwise a new
        // view is appended. If the views JSON cannot be parsed, existing views stay untouched.
        val viewInfoArray = JsonUtils.parseArraySafe(record.viewsJson)
        viewInfoArray?.forEach {
            val id = JsonUtils.getString(it, "id")
            var viewInfo = info.findViewById(id)
            if (viewInfo == null) {
                viewInfo = LandscapeViewInfo(info)
                info.views.add(viewInfo)
            }
            // The cast throws if an array element is not a JSON object.
            viewInfo.readJson(it as JsonObject)
        }
        info.customJson = JsonUtils.parseObjectOrNull(record.customJson)
    }

    /**
     * Loads stored history into LandscapeInfoCollection on a worker thread.
     */
    class LoadTask(val repository: LandscapeRepository) : ThreadTask() {
        override fun doFinish(e: TaskEvent) {
            if (!isSuccess) return
            LandscapeInfoCollection.initComplete()
        }

        override fun doRun() {
            // Native infos are registered first, so database records update those entries instead
            // of creating duplicates.
            repository.loadNativeLandscapeInfos.invoke()
            val t = nowMillis()
            val db = AppHolder.getDatabase().historyLog()
            val recordList = db.getHistory().executeAsList()
            for (record in recordList) {
                val id = record.id
                var info = LandscapeInfoCollection[id]
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, record)
            }
            Log2.log(LOG_TAG, "readFromDatabase: ${recordList.size} records in ${nowMillis() - t} ms")
        }
    }

    /**
     * Unlike the change listener's writes, this runs synchronously on the caller's thread.
     */
    fun removeLandscape(landscapeId: String) {
        val db = AppHolder.getDatabase().historyLog()
        db.remove(landscapeId)
        Log2.log(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    /**
     * Flushes AppUtil's queue, then returns the cached task, creating it on the first call. Later
     * calls return the same instance whether or not it has run.
     */
    fun requestLoadTask(): LoadTask {
        AppUtil.flushQueue()
        var result = loadTask
        if (result == null) {
            result = LoadTask(this)
            loadTask = result
        }
        return result
    }

    var loadTask: LoadTask? = null

    /**
     * Must be assigned before LoadTask.doRun, or the lateinit access throws.
     */
    lateinit var loadNativeLandscapeInfos: () -> Unit

    /**
     * Call this to let repository to store db changes
     */
    fun start() {
        // Until this is called, collection changes are not written to the database.
        LandscapeInfoCollection.onChange.addListener(onLandscapeCollectionChange)
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
