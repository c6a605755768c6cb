/*
 * Loads the landscape showcase as a composite task. It first waits for the cached showcase
 * database. It then downloads the full showcase when nothing is cached, or, when the version check
 * has timed out or is forced, downloads only a version timestamp and fetches the full showcase if
 * that differs. The finish handlers update the shared showcase model in YoRepository and set
 * isSaveRequired, which doFinish uses to decide whether to write the repository asynchronously. A
 * companion flag stops a second task from starting while one runs, and with both mock flags on a
 * bundled asset replaces the server requests.
 */
package yo.lib.model.landscape

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.file.TextDiskLoadTask
import app.i18n.Localization
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import app.math.AppUtil
import kotlinx.serialization.json.JsonObject
import landscape.url.LandscapeUrls
import rs.lib.mp.RsError
import rs.lib.task2.CallbackTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseVersionModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo

class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : CompositeTask() {
    /**
     * Set after the showcase model or its version check time changes; doFinish persists the
     * repository only when this is true.
     */
    private var isSaveRequired = false
    /**
     * Loads the showcase from bundled assets instead of the server
     */
    private var isUsingMockShowcase = false
    /**
     * When true, afterRead checks the server version even if the cached check has not timed out
     * yet.
     */
    var forceVersionCheck = false

    /**
     * Applies a full showcase response. It stores the raw JSON and the parsed model, refreshes the
     * server info of each landscape, and stamps the check time so the timeout restarts from now.
     */
    private fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        AppUtil.flushQueue()
        val yoModel = YoRepository
        val showcaseModel = yoModel.showcaseRepository.showcaseModel
        showcaseModel.updateWithServerJson(wrapper.json, wrapper.serverShowcase)

        updateLandscapeServerInfos(wrapper.serverShowcase)

        val now = System.currentTimeMillis()
        showcaseModel.versionCheckTimestamp = now
        isSaveRequired = true
    }

    /**
     * Runs once the cache is available. An empty cache forces a full download; otherwise only a
     * stale or forced version is checked, and a fresh cache finishes without any request.
     */
    private fun afterRead() {
        AppUtil.flushQueue()
        val yoModel = YoRepository
        val showcaseModel = yoModel.showcaseRepository.showcaseModel
        if (!showcaseModel.isLoaded) {
            // nothing cached yet, download the full showcase
            downloadShowcase()
            return
        }

        if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
        }
    }

    /**
     * The two version timestamps are compared as plain strings. Any difference, not only a newer
     * server value, triggers a full download, while a match only records the check time.
     */
    private fun afterVersionDownload(serverVersion: String) {
        AppUtil.flushQueue()
        val yoModel = YoRepository
        val showcaseModel = yoModel.showcaseRepository.showcaseModel
        Log2.info(LOG_TAG, "afterVersionDownload: server=$serverVersion, local=${showcaseModel.serverModel.versionTimestamp}")
        val isChanged = serverVersion != showcaseModel.serverModel.versionTimestamp
        if (isChanged) {
            downloadShowcase()
            return
        }

        showcaseModel.versionCheckTimestamp = System.currentTimeMillis()
        isSaveRequired = true
    }

    private fun createShowcaseDownloadTask(): Task2 {
        // The mock path needs both the instance flag and the debug flag. Its finish handling is
        // posted through the Dispatcher instead of being called from the signal.
        if (isUsingMockShowcase && DebugFlags.mockEnabled) {
            val list = TextDiskLoadTask("assets://showcase/showcase.json")
            list.onFinishSignal.add {
                Dispatcher.instance().post {
                    handleMockShowcaseLoaded(list)
                }
            }
            return list
        }
        val task = JsonDownloadTask(buildShowcaseUrl(), true)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled download leaves the model untouched and does not fail the task.
                if (task.isCancelled()) return

                var jsonObject = task.`object`
                val error = task.getError()
                val success = error == null && jsonObject != null
                Log2.info(LOG_TAG, "showcaseDownload: success=$success")
                if (!success) {
                    var element = task.element
                    // Only a response that parsed to non-object JSON is reported, with its raw
                    // text attached; other failures just end the task with an error.
                    if (element != null && element !is JsonObject) {
                        ErrorReporter.put("json", task.getCachedText())
                        ErrorReporter.report(IllegalStateException("Invalid json response"))
                    }
                    errorFinish(RsError("showcaseDownloadError", Localization.translate("Error")))
                    return
                }
                // The cached raw text is kept next to the parsed model because
                // updateWithServerJson receives both.
                val serverShowcase = ServerShowcaseModel.fromJson(requireNotNull(jsonObject))
                val wrapper = ShowcaseResponseWrapper(requireNotNull(task.getCachedText()), serverShowcase)
                afterDownload(wrapper)
            }
        }
        return task
    }

    private fun downloadShowcase() {
        AppUtil.flushQueue()

        val task = createShowcaseDownloadTask()
        add(task)
    }

    private fun downloadShowcaseTimestamp() {
        Log2.info(LOG_TAG, "downloadVersion")
        AppUtil.flushQueue()

        val url = buildCheckVersionUrl()
        val task =
            if (isUsingMockShowcase && DebugFlags.mockEnabled) {
                val list = TextDiskLoadTask("assets://showcase/showcase.json")
                list.onFinishSignal.add {
                    Dispatcher.instance().post {
                        handleMockShowcaseVersionLoaded(list)
                    }
                }
                list
            }
            else {
                val task = JsonDownloadTask(url)
                task.onFinishSignal.add {
                    handleDownloadFinish(task)
                }
                task
            }
        add(task, true)
    }

    private fun handleDownloadFinish(task: JsonDownloadTask) {
        if (task.isCancelled()) return

        val jsonObject = task.`object`
        val error = task.getError()
        val success = error == null && jsonObject != null
        Log2.info(LOG_TAG, "downloadVersion: success=$success")
        if (!success) {
            var element = task.element
            if (element != null && element !is JsonObject) {
                ErrorReporter.put("json", task.getCachedText())
                ErrorReporter.report(IllegalStateException("Invalid json response"))
            }
            errorFinish(RsError("versionUpdateError", Localization.translate("Error")))
            return
        }
        val version = ServerShowcaseVersionModel.fromJson(requireNotNull(jsonObject))

        // A version payload without a timestamp throws here instead of ending the task with an
        // error.
        afterVersionDownload(requireNotNull(version.versionTimestamp))
    }

    private fun handleMockShowcaseLoaded(textTask: TextDiskLoadTask) {
        // If the asset text is missing, the handler returns without updating the model.
        val text = textTask.name2 ?: return
        val jsonObject = JsonUtils.parse(text)
        var version = ServerShowcaseModel.fromJson(jsonObject)

        val wrapper = ShowcaseResponseWrapper(requireNotNull(textTask.name2), version)
        afterDownload(wrapper)
    }

    /**
     * The mock version check reads the same showcase.json asset, so the timestamp is parsed from
     * the full showcase file.
     */
    private fun handleMockShowcaseVersionLoaded(textTask: TextDiskLoadTask) {
        val text = textTask.name2 ?: return
        val jsonObject = JsonUtils.parse(text)
        var version = ServerShowcaseVersionModel.fromJson(jsonObject)

        afterVersionDownload(requireNotNull(version.versionTimestamp))
    }

    private fun read() {
        val yoModel = YoRepository
        // An already loaded model continues at once. Otherwise a CallbackTask keeps the composite
        // open until readShowcaseDatabase signals completion.
        if (yoModel.showcaseRepository.showcaseModel.isLoaded) {
            Log2.info(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }
        // start showcase loading only when cache is loaded
        Log2.info(LOG_TAG, "read: waiting for cache load")
        val task = CallbackTask()
        yoModel.showcaseRepository.readShowcaseDatabase()
        // The listener fires once. afterRead may add download tasks before done() completes this
        // waiting child.
        yoModel.showcaseRepository.onReadShowcaseFinished.addOnce {
            afterRead()
            task.done()
        }
        add(task, false, "successive")
    }

    private fun updateLandscapeServerInfos(model: ServerShowcaseModel) {
        for (group in model.groups) {
            // i is the landscape's position within its own group, not across the whole showcase.
            group.landscapes.forEachIndexed { i, landscape ->
                val id = landscape.id
                var shortUrl = LandscapeUrls.buildShortUrl(id.toString())
                var info = LandscapeInfoCollection.get(shortUrl)
                if (info == null) {
                    info = LandscapeInfo(shortUrl)
                }
                var serverInfo = info.serverInfo
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }
                var premium = landscape.isPremium
                // Without an explicit flag, the first landscape of a group (i = 0) is free and the
                // second (i = 1) is premium. Either way, setPremium makes it premium only if the
                // group is premium too.
                var isPremium = if (premium == null) {
                    // statically defined premium flag not detected
                    // make only first landscape in gallery not premium
                    i > 0
                } else {
                    // when statically defined use it
                    premium
                }
                serverInfo.setPremium(isPremium && group.isPremium)
                info.serverInfo = serverInfo
                // Existing infos are updated in place; only a newly created info is registered in
                // the collection.
                if (LandscapeInfoCollection.get(shortUrl) == null) {
                    LandscapeInfoCollection.put(info)
                }

                // Invalidating and applying publishes the changed server info to the info's
                // observers.
                info.invalidateAll()
                info.apply()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Cleared before saving so a later task can start, including after an error finish.
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }

    override fun doInit() {
        AppUtil.flushQueue()
        Log2.info(LOG_TAG, "RequestShowcaseTask.doInit(): forced=${forceVersionCheck}")
        // The flag lives in the companion object, so at most one instance in the process can be
        // between doInit and doFinish.
        if (ourAssertIsRunning) {
            throw IllegalStateException("Already running")
        }
        ourAssertIsRunning = true;
        read()
    }

    companion object {
        @kotlin.jvm.JvmField
        var ourInstallVersionCode: Int = 0

        @kotlin.jvm.JvmField
        var ourShowcaseIntroductionVersionCode: Int = 0

        const val LOG_TAG = "LoadShowcaseTask"

        /**
         * Shared by all instances; set in doInit and cleared in doFinish.
         */
        private var ourAssertIsRunning = false

        /**
         * The version-only request is parsed by ServerShowcaseVersionModel, while the full request
         * is parsed by ServerShowcaseModel.
         */
        fun buildCheckVersionUrl(): String {
            return LandscapeUrls.toServerUrl("https://landscape.example/api/showcase?version_only=true")
        }

        /**
         * @return showcase URL for GET request
         */
        fun buildShowcaseUrl(): String {
            return LandscapeUrls.toServerUrl("https://landscape.example/api/showcase")
        }
    }
}
