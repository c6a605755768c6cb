/*
 * Keeps one in-memory ShowcaseModel and moves it to and from two database tables: a single
 * location record and the landscape group rows that belong to it. Reading fetches rows on a worker
 * thread, then applies them to the model in a block posted to the main dispatcher. Writing copies
 * the model into entities when the task is constructed, and a background transaction then replaces
 * both tables. Loading is handed to LoadShowcaseTask. Nullable task fields allow at most one read
 * and one load at a time, and finish callbacks clear those fields before dispatching their events.
 */
package yo.lib.model.landscape

import app.device2.Assertions
import database.AppHolder
import app.json2.JsonUtils
import kotlinx.serialization.SerializationException
import app.widget.store.LandscapeGroup
import records.LandscapeGroupDao
import records.LocationRecord
import records.LocationRecordDao
import rs.lib.mp.event.EventDispatcher
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.file.ExecuteTask
import app.math.AppUtil
import app.datetime.TimeUtils
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel

class LandscapeShowcaseRepository {
    @JvmField
    val onReadShowcaseFinished = EventDispatcher<Task2>()
    @JvmField
    val onShowcaseLoadFinished = EventDispatcher<Task2>()
    private var readShowcaseTask: ReadTask? = null
    private var readTask: ReadTask? = null
    private var loadShowcaseTask: LoadShowcaseTask? = null

    var showcaseModel = ShowcaseModel()
        private set

    /**
     * Both tables are cleared in one transaction so the location record and its groups go
     * together; the call asserts it is not on a worker thread.
     */
    fun deleteShowcaseRecords() {
        Log2.debug(LOG_TAG, "deleteShowcaseRecords")
        AppUtil.assertNotWorkerThread()
        AppHolder.getDatabase().transaction {
            val landscapeGroupDao = AppHolder.getDatabase().landscapeGroupDao()
            landscapeGroupDao.flush()
            val locationRecordDao = AppHolder.getDatabase().locationRecordDao()
            locationRecordDao.clear()
        }
    }

    fun isShowcaseLoading(): Boolean {
        AppUtil.flushQueue()
        return loadShowcaseTask != null
    }

    /**
     * A call made while a read is pending is ignored, so all callers wait on that task's single
     * onReadShowcaseFinished event. The field is nulled before dispatch, so a listener may start
     * another read.
     */
    fun readShowcaseDatabase() {
        AppUtil.flushQueue()
        if (readShowcaseTask != null) {
            Log2.debug(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this)
        readShowcaseTask = task
        task.onFinishSignal.addOnceFunction {
            Log2.debug("LandscapeShowcaseRepository::ReadTask", "finished")
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(task)
        }
        task.start()
    }

    private class ReadTask(val host: LandscapeShowcaseRepository) : ThreadTask() {
        /**
         * Only the first location record is used, and groups are fetched only when that record
         * exists, so both checkNotNull calls hold on main. With an empty table the model is left
         * as it was. A SerializationException is reported and replaces the model with a fresh
         * empty one rather than a half-read one.
         */
        override fun doRun() {
            Log2.debug("LandscapeShowcaseRepository::ReadTask", "doRun")
            var showcaseEntity: LocationRecord? = null
            var groupEntities: List<LandscapeGroup>? = null
            AppHolder.getDatabase().transaction {
                val locationRecordDao: LocationRecordDao = AppHolder.getDatabase().locationRecordDao()
                val list: List<LocationRecord> = locationRecordDao.getSnapshot().executeAsList()
                if (list.isNotEmpty()) {
                    showcaseEntity = list[0]
                    val groupDao: LandscapeGroupDao = AppHolder.getDatabase().landscapeGroupDao()
                    groupEntities = groupDao.getRecords().executeAsList()
                }
            }
            Dispatcher.main().post {
                if (showcaseEntity != null) {
                    try {
                        host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groupEntities))
                    } catch (e: SerializationException) {
                        ErrorReporter.instance.report(e)
                        Log2.logException(e)
                        Log2.debug(LOG_TAG, "doRun: resetting current model")

                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }

    }

    /**
     * A single callback is shared by every load task; it nulls the field before dispatching so
     * listeners can request another load.
     */
    private val onLoadTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            Log2.info("LandscapeShowcaseRepository::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.dispatch(event.task)
        }
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    /**
     * A tracked task that is not running is treated as an inconsistent state and throws. A running
     * one turns this call into a no-op, even if its forceVersionCheck differs from the requested
     * one.
     */
    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        AppUtil.flushQueue()
        Log2.debug(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=" + forceVersionCheck)
        val loadShowcaseTask = loadShowcaseTask
        if (loadShowcaseTask != null) {
            if (!loadShowcaseTask.isRunning()) {
                throw IllegalStateException("RequestShowcaseTask is not running unexpectedly")
            }
            // we do not support queuing
            return
        }
        val task = LoadShowcaseTask(this)
        task.forceVersionCheck = forceVersionCheck
        this.loadShowcaseTask = task
        task.onFinishCallback = onLoadTaskFinished
        task.start()
    }

    /**
     * The model is copied into entities in init, on the constructing thread, so edits made after
     * construction do not change what doRun writes. For example, a model with 3 groups yields one
     * LocationRecord and 3 LandscapeGroup entities, each with row id 0 and showcaseId equal to the
     * model id. If the timestamp formats to null, checkNotNull throws in the constructor.
     */
    inner class WriteTask : ExecuteTask<Any>() {
        val showcaseEntity: LocationRecord
        val groupEntities = ArrayList<LandscapeGroup>()

        init {
            val id: Long = showcaseModel.id
            val timestamp: String = checkNotNull(TimeUtils.formatTimestamp(showcaseModel.timestamp))
            val groupCount: Long = showcaseModel.groupCount
            val versionCheckTimestamp: Long = showcaseModel.versionCheckTimestamp
            val serverJsonString: String? = showcaseModel.serverJsonString
            showcaseEntity = LocationRecord(id, timestamp, groupCount, 0, versionCheckTimestamp, serverJsonString);
            for (groupModel in showcaseModel.groups) {
                // convert to local model JSON
                val jsonString: String = JsonUtils.toJsonString(groupModel.localModel.toJson())
                val groupId: Long = groupModel.groupId
                val dataString: String = ""
                val relatedId = showcaseModel.id
                groupEntities.add(LandscapeGroup(0, groupId, relatedId, dataString, jsonString))
            }

        }

        /**
         * Both tables are cleared before inserting, so the location table keeps one row and groups
         * from any earlier showcase are dropped; the clear and the inserts share one transaction.
         */
        override fun doRun() {
            AppHolder.getDatabase().transaction {
                val app = AppHolder
                val locationRecordDao = app.getDatabase().locationRecordDao()
                val landscapeDao = app.getDatabase().landscapeGroupDao()
                // Single-entity table
                locationRecordDao.clear()
                landscapeDao.flush()
                locationRecordDao.track(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.groupCount,
                    0,
                    showcaseEntity.versionCheckTimestamp,
                    showcaseEntity.serverJsonString
                )
                for (landscapeGroup in groupEntities) {
                    landscapeDao.addRecord(
                        landscapeGroup.groupId,
                        landscapeGroup.showcaseId,
                        "",
                        landscapeGroup.json
                    )

                }
            }
        }

    }

    /**
     * An empty group list is flagged twice, by assertion and by an error report. If the assertion
     * does not throw, the write still runs and leaves the group table empty.
     */
    fun writeAsync() {
        AppUtil.flushQueue()
        Assertions.checkFalse(
            showcaseModel.groups.isEmpty(),
            "Showcase with NO groups is going to be saved"
        )
        if (showcaseModel.groups.isEmpty()) {
            ErrorReporter.instance.report(
                IllegalStateException("Showcase with NO groups is going to be saved")
            )
        }
        val task = WriteTask()
        task.start()
    }

    /**
     * Adds one group row without clearing the others. The group JSON and showcaseModel.id are both
     * read when doRun runs on the worker, not when this method is called.
     */
    fun writeGroupAsync(group: GroupModel) {
        AppUtil.flushQueue()
        val task: ExecuteTask<*> = object : ExecuteTask<Any>() {
            override fun doRun() {
                Log2.debug(LOG_TAG, "writeGroupAsync: doRun")
                val jsonString: String = JsonUtils.toJsonString(group.localModel.toJson())
                val dataString: String = ""
                AppHolder.getDatabase().landscapeGroupDao().addRecord(
                    group.groupId, showcaseModel.id, dataString, jsonString
                )
            }
        }
        task.start()
    }

    companion object {
        private const val LOG_TAG: String = "LandscapeShowcaseRepository"
    }
}
