/*
 * Loads the host at startup as one composite task. Remote config, localization and options load
 * first. When options finish, any migrations whose need flag is set, the registry init task and a
 * ReloadHostTask are queued with the "successive" argument. ReloadHostTask calls initModel, which
 * initializes the shared LocationHostModel and installs it on HostController. When that reload
 * finishes, location tracking starts, post-load migrations are added and two background workers
 * are enqueued; client id assignment and the user weather store are added as plain children.
 */
package app.host

import app.config.AppRegistry
import app.config2.DebugFlags
import app.core.ClientIdTask
import app.core.HostController
import app.i18n.Localization
import app.migration.MigrateFavoriteRecentLocationsTask
import app.migration.MigrateLocationsTask
import app.migration.MigrationRunner
import app.remoteconfig.RemoteConfigTask
import app.weather.UserWeatherStore
import core.AppContext
import app.log.DebugLog
import rs.lib.task2.CompositeTask
import rs.lib.task2.TaskList
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.HandlerExecutor
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.model.repository.Options

class HostLoadTask : CompositeTask() {
    /**
     * Runs only after ReloadHostTask finishes, so HostController.instance.model is already the
     * model installed by initModel when tracking starts on it.
     */
    private val finishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            HostController.instance.model.startLocationTracking()
            addPostLoadTasks()
            CheckShowcaseVersionWorker.enqueue(HostController.instance.context)
            WeatherCachePurgeWorker.enqueue(HostController.instance.context)
        }
    }

        val model = LocationHostModel()

        override fun doChildFinish(childTask: Task2) {
            if (DebugFlags.debug && !DebugFlags.release) {
                DebugLog.logDebug("HostLoadTask", "doChildFinish - " + childTask.javaClass)
            }
        }

        /**
         * The initialized flag lives in the companion object, so a second doInit in the same
         * process throws, even from a new HostLoadTask instance.
         */
        override fun doInit() {
            isCancellable = false
            if (initialized) {
                throw IllegalStateException("HostLoadTask.doInit() already seen")
            }
            initialized = true

            val remoteConfigLoadTask = RemoteConfigTask(HostController.instance.settingsStore)
            add(remoteConfigLoadTask, true)
            val localeLoadTask = Localization.loadTask
            add(localeLoadTask, true)
            val optionsLoadTask = Options.loading.loadTask
            add(optionsLoadTask, true)
            // The two migrations, the registry init and the reload are added only once options
            // have loaded. Each migration is added only when its need flag is true, and the reload
            // is added last so its finish callback can start tracking.
            optionsLoadTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val userProfile = model.userProfile
                    val migrationTask = MigrateFavoriteRecentLocationsTask()
                    if (migrationTask.need) {
                        this@HostLoadTask.add(migrationTask, false, "successive")
                    }
                    val locationMigrationTask = MigrateLocationsTask(userProfile.repository)
                    if (locationMigrationTask.need) {
                        this@HostLoadTask.add(locationMigrationTask, false, "successive")
                    }
                    add(AppRegistry.initTask, false, "successive")
                    val reloadHostTask = ReloadHostTask(this@HostLoadTask)
                    add(reloadHostTask, false, "successive")
                    reloadHostTask.onFinishCallback = finishListener
                }
            }
            val assignClientIdTask = ClientIdTask()
            this.add(assignClientIdTask)

            HandlerExecutor.init(AppContext.Instance.app.handler)
            add(UserWeatherStore())
        }

        /**
         * Builds a TaskList filled by MigrationRunner and adds it as a single child, so the
         * post-load migrations are queued only after the reload.
         */
        private fun addPostLoadTasks() {
            val compositeTask = TaskList()
            val runner = MigrationRunner()
            runner.addMigrationTasks(compositeTask)
            this.add(compositeTask)
        }

        /**
         * Called from ReloadHostTask. The model is published on HostController only after
         * initialize returns, so a throwing initialize leaves the previous model in place.
         */
        internal fun initModel() {
            this.model.initialize()
            HostController.instance.model = this.model
        }

    companion object {
        private var initialized = false
    }
}
