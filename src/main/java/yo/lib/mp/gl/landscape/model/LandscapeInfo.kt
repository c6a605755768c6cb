/*
 * Holds one landscape's record, keyed by an id string: trial, like and timestamp state, an
 * optional manifest, and a list of view infos. Each tracked setter calls invalidateAll, which
 * grows a single pending LandscapeInfoDelta and schedules validate on the object's thread
 * controller. validate then takes the delta and dispatches one OnChange event carrying it. An
 * instance on another thread can call syncToMainInfo to bind itself to the main-thread instance
 * from LandscapeInfoCollection, and sealed copies are then posted both ways and loaded with
 * setContent. The delta's isThreadCopy flag marks changes that arrived this way so they are not
 * sent back.
 */
package yo.lib.mp.gl.landscape.model

import app.config2.DebugFlags
import app.config2.Dispatcher
import core.Runnable
import app.datetime.TimeUtils
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.landscape.NativeLandscapes
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.task2.Task2
import rs.lib.thread.ScheduledTask
import rs.lib.thread.ThreadSealable

class LandscapeInfo(val id: String): ThreadSealable() {
    companion object {
        const val FILE_NAME_SUFFIX = ".yla"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val FILE_EXTENSION = "yla"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"
        const val MIME_TYPE = "application/yowindow"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"

        @JvmStatic
        fun normalizeId(landscapeId: String?): String? {
            if (landscapeId == null) {
                return null
            }
            var landscapeId: String = landscapeId
            if (landscapeId.indexOf("file://") == 0) {
                landscapeId = landscapeId.substring(7)
            }
            if (landscapeId.indexOf("assets://") == 0) {
                landscapeId = landscapeId.substring(9)
            }
            return landscapeId
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String): String {
            return "file://" + absolutePath
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        fun isNative(landscapeId: String): Boolean {
            return NativeLandscapes.isNative(landscapeId)
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }
    }

    @JvmField
    var hasManifest = false

    /**
     * Only ThreadInitTask sets this. requestDelta, validate and dispose check isInitialized to
     * tell a bound thread copy apart from an unbound instance.
     */
    lateinit var mainInfo: LandscapeInfo

    /**
     * The tracked setters share one rule: they require the owning thread and an unsealed object,
     * ignore an equal value, and otherwise mark the whole record changed through invalidateAll.
     */
    var openCounter = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var timestamp: Long = 0L
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var filesExpirationGmt: Long = 0L
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * This has a plain setter, so changing it alone schedules no OnChange event, although
     * setContent still copies it.
     */
    var serverVersionCheckTimestamp: Long = 0L
    var trialTimestamp: Long = 0L
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialDaysCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRewardedTrial: Boolean = false
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }
    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * onMainInfoChange is added to the main instance's dispatcher, and that happens on the main
     * thread.
     */
    var onChange = EventDispatcher<Event>(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    val views = ArrayList<LandscapeViewInfo>()
    /**
     * These flags skip the thread and seal asserts in their own setters, but a real change still
     * reaches invalidateAll, which runs both asserts.
     */
    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    private var localPathField: String? = null
    private var landscapeBuilder: (() -> DisplayObject?)? = null
    private lateinit var _manifest: LandscapeManifest

    fun getManifest(): LandscapeManifest {
        return _manifest
    }

    /** Property form of getManifest(), getDefaultView() and the local path, as Kotlin callers read them. */
    var manifest: LandscapeManifest
        @JvmName("manifestValue") get() = getManifest()
        @JvmName("manifestAssign") set(value) = setManifest(value)

    val defaultView: LandscapeViewInfo
        @JvmName("defaultViewValue") get() = getDefaultView()

    var localPath: String?
        @JvmName("localPathValue") get() = getLocalPath()
        @JvmName("localPathAssign") set(value) = setLocalPath(value)

    var serverInfo: ServerLandscapeInfo? = null

    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * Selected by orientation codes 1 and 2. Replacing either through setOrientationInfo does not
     * call invalidateAll.
     */
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    var customJson: JsonObject? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }


    /**
     * The single pending change set. Once requestDelta creates it, the delta collects every change
     * until validate takes it and sets this back to null.
     */
    internal var delta: LandscapeInfoDelta? = null

    /**
     * Clearing the delta before dispatching means changes made by listeners start a fresh delta
     * and a new run. A bound copy pushes a sealed snapshot to the main thread only when its delta
     * came from a local edit, not from a replay.
     */
    private val validate = object : Runnable() {
        override fun run() {
            assertThread()
            val delta = delta ?: return
            this@LandscapeInfo.delta = null
            if (this@LandscapeInfo::mainInfo.isInitialized && !delta.isThreadCopy) {
                val info = copy()
                info.seal()
                Dispatcher.getMainThreadController().post {
                    mainInfo.setContent(info)
                    // Marks the delta that setContent just produced on the main instance, so
                    // onMainInfoChange skips it instead of copying it straight back. If nothing
                    // differed, no delta exists and nothing is marked.
                    mainInfo.delta?.isThreadCopy = true
                }
            }
            val event = DeltaEvent(Event.OnChange, delta)
            onChange.dispatch(event)
        }
    }

    /**
     * Both apply and requestDelta drive validate through this task.
     */
    private val validateAction: ScheduledTask

    // A local id carries its path after the scheme
    init {
        if (id.startsWith("file://")) {
            setLocalPath(id.replace("file://", ""))
        }
        if (id.startsWith("assets://")) {
            setLocalPath(id.replace("assets://", ""))
        }
        // threadController comes from ThreadSealable, so validate runs on whichever thread owns
        // this object.
        validateAction = ScheduledTask(validate, "Landscape.validate()", threadController)
    }

    /**
     * Binds this instance to its main-thread counterpart. On the main thread it looks up the main
     * instance by id, throwing if there is none, and snapshots and seals it. It then posts the
     * snapshot to this object's thread, loads it with setContent and finishes the task.
     * Cancellation is checked at both hops.
     */
    inner class ThreadInitTask: Task2() {
        override fun doStart() {
            Dispatcher.getMainThreadController().post {
                if (isCancelled) return@post
                val landscape = LandscapeInfoCollection.get(id) ?: throw IllegalStateException("Required value was null.")
                this@LandscapeInfo.mainInfo = landscape
                val info = mainInfo.copy()
                info.seal()
                threadController.post {
                    if (isCancelled) return@post
                    setContent(info)
                    delta?.isThreadCopy = true
                    done()
                }
                // The listener is added on the main thread, so every later change on the main
                // instance is copied over as well.
                mainInfo.onChange.add2(onMainInfoChange)
            }
        }
    }

    /**
     * Lazy, so every call to syncToMainInfo starts and returns the same task.
     */
    private val threadInitTask: ThreadInitTask by lazy { ThreadInitTask() }

    /**
     * Starts validation directly instead of waiting for a scheduleRun from requestDelta.
     */
    fun apply() {
        assertThread()
        validateAction.start()
    }

    /**
     * The new instance re-derives its local path from the id in init, then setContent copies all
     * other state. Every caller in this class seals the copy before posting it to another thread.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    /**
     * Sealing cascades to each view, so a sealed snapshot's views cannot be changed either.
     */
    override fun doSeal() {
        val n = views.size
        for (i in 0 until n) {
            views[i].seal()
        }
    }

    /**
     * The removal is posted to the main thread because the listener was added there, on mainInfo's
     * dispatcher.
     */
    fun dispose() {
        Dispatcher.getMainThreadController().post {
            if (this::mainInfo.isInitialized) {
                mainInfo.onChange.remove3(onMainInfoChange)
            }
        }
    }

    fun disLike() {
        assertThread()
        val likeStatus = LikeStatus.DISLIKED
        if (this.likeStatus == likeStatus) return
        this.likeStatus = likeStatus
        invalidateAll()
    }

    /**
     * A linear scan. A null viewId matches the view whose id is null, which setManifest relies on
     * to find the default view.
     */
    fun findViewById(viewId: String?): LandscapeViewInfo? {
        val n = views.size
        for (i in 0 until n) {
            val view = views[i]
            if (view.id == viewId) {
                return view
            }
        }
        return null
    }

    /**
     * The default view is simply the first one, so this throws while views is still empty, before
     * any manifest or content with views has been applied.
     */
    fun getDefaultView(): LandscapeViewInfo {
        assertThread()
        return views[0]
    }

    fun getLandscapeBuilder(): (() -> DisplayObject?)? {
        assertThread()
        return landscapeBuilder
    }

    fun getLocalPath(): String? {
        assertThread()
        return localPathField
    }

    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Does not dispatch anything. It only makes sure a delta exists, flags every part of it as
     * changed, and leaves dispatch to the scheduled validate.
     */
    fun invalidateAll() {
        assertThread()
        assertSeal()
        val delta = requestDelta()
        delta.setAll(true)
    }

    fun isContentUri(): Boolean {
        return isContentUrl(id)
    }

    fun isLiked(): Boolean {
        return likeStatus === LikeStatus.LIKED
    }

    fun isNative(): Boolean {
        return isNative(id)
    }

    /**
     * Two fixed ids are always premium. Any other id is premium only when serverInfo exists and
     * reports it.
     */
    fun isPremium(): Boolean {
        return when (id) {
            "com.yowindow.ocean", "com.yowindow.station" -> true
            else -> serverInfo?.isPremium() == true
        }
    }

    /**
     * A day count of zero means no trial. An unset start timestamp counts as an active trial.
     * Otherwise the trial lasts for days × 86,400,000 ms, so 3 days stays active until 259,200,000
     * ms after trialTimestamp.
     */
    fun isTrialMode(): Boolean {
        if (trialDaysCounter == 0) return false
        return TimeUtils.isUnset(trialTimestamp) || Dispatcher.currentTimeMillis() - trialTimestamp < trialDaysCounter * 86400000L
    }

    fun like() {
        assertThread()
        val likeStatus = LikeStatus.LIKED
        if (this.likeStatus == likeStatus) return
        this.likeStatus = likeStatus
        invalidateAll()
    }

    /**
     * Reuses the pending delta if there is one. On a bound copy it resets isThreadCopy, so a local
     * edit counts as its own and is pushed to the main instance. Every call reschedules validate.
     */
    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        if (this::mainInfo.isInitialized) {
            delta.isThreadCopy = false
        }
        validateAction.scheduleRun()
        return delta
    }

    /**
     * Copies through the public setters, so each field that differs adds to the delta and
     * schedules validate. Callers that load a replayed snapshot mark that delta as a thread copy
     * afterwards.
     */
    fun setContent(ob: LandscapeInfo) {
        assertThread()

        if (ob.hasManifest) {
            setManifest(ob.getManifest())
        }
        // Only the reference is assigned, so both objects then hold the same server info, and this
        // assignment alone triggers no event.
        serverInfo = ob.serverInfo

        // When the counts differ, the views are rebuilt as copies owned by this object. Otherwise
        // they are updated in place, matched by position rather than by id.
        if (views.size != ob.views.size) {
            views.clear()
            for (item in ob.views) {
                val view = item.copy(this)
                views.add(view)
            }
        } else {
            val n = ob.views.size

            var i = 0
            while (i < n) {
                val ob = ob.views[i]
                views[i].setContent(ob)
                i++
            }
        }
        // The builder setter asserts an unsealed object but does not add to the delta.
        setLandscapeBuilder(ob.getLandscapeBuilder())
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        isRewardedTrial = ob.isRewardedTrial
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null local path in ob leaves this object's path in place.
        if (ob.getLocalPath() != null) {
            setLocalPath(ob.getLocalPath())
        }
        openCounter = ob.openCounter
        // Transforms are copied into this object's own OrientationInfo instances, so they are
        // never shared with ob.
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
        customJson = ob.customJson
    }

    fun setLandscapeBuilder(landscapeBuilder: (() -> DisplayObject?)?) {
        assertThread()
        assertSeal()
        this.landscapeBuilder = landscapeBuilder
    }

    fun setLocalPath(localPath: String?) {
        assertThread()
        assertSeal()
        if (DebugFlags.isDebug && localPath != null && localPath.startsWith("file://")) {
            throw IllegalArgumentException("path must NOT contain schema")
        }
        if (DebugFlags.isDebug && id.startsWith("content://")) {
            throw IllegalArgumentException("Document landscapes do NOT have local path")
        }
        this.localPathField = localPath
    }

    /**
     * Seals the manifest, then updates the view with each view manifest's id, creating and
     * appending that view if none exists. Afterwards a view with a null id must exist, or
     * checkNotNull throws IllegalStateException, and it gets the manifest's default view. Only the
     * delta's manifest part is flagged, not the whole record.
     */
    fun setManifest(value: LandscapeManifest) {
        assertThread()
        _manifest = value
        if (!value.isSealed) {
            value.seal()
        }

        hasManifest = true
        for (viewManifest in value.views) {
            val viewId = viewManifest.id
            var viewInfo = findViewById(viewId)

            if (viewInfo == null) {
                viewInfo = LandscapeViewInfo(this)
                viewInfo.id = viewId
                views.add(viewInfo)
            }
            viewInfo.setManifest(viewManifest)
        }
        checkNotNull(findViewById(null)).setManifest(value.getDefaultView())

        requestDelta().setManifest(true)
    }

    /**
     * Stores the given object itself and records no delta.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * check throws IllegalStateException if this object is owned by the main thread. Returns the
     * task so callers can wait for the first snapshot to load.
     */
    fun syncToMainInfo(): Task2 {
        val mainThreadController = Dispatcher.getMainThreadController()
        check(threadController != mainThreadController)
        threadInitTask.start()

        return threadInitTask
    }

    /**
     * Runs on the main thread for each change event of mainInfo and expects a DeltaEvent holding a
     * LandscapeInfoDelta. It skips deltas that validate marked as coming from this copy. Any other
     * delta is copied, sealed and posted here, and the resulting local delta is marked so validate
     * does not push it back.
     */
    internal val onMainInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).value as LandscapeInfoDelta
            if (delta.isThreadCopy) return
            val info = mainInfo.copy()
            info.seal()
            threadController.post {
                setContent(info)
                this@LandscapeInfo.delta?.isThreadCopy = true
            }
        }
    }

    /**
     * The manifest, server info, orientation and view sections are appended only when present,
     * after the fixed field list.
     */
    override fun toString(): String {
        var s = """
id=$id
localPath=${getLocalPath()}
isNew=$isNew
isNotified=$isNotified
isRedownloadPending=$isRedownloadPending
isReloadPending=$isReloadPending
isPremium=${isPremium()}
isLiked=${isLiked()}
filesExpirationGmt=${TimeUtils.formatTimestamp(filesExpirationGmt)}
timestamp=${TimeUtils.formatTimestamp(timestamp)}
serverVersionCheckTimestamp=${TimeUtils.formatTimestamp(serverVersionCheckTimestamp)}
trialTimestamp=${TimeUtils.formatTimestamp(trialTimestamp)}
trialDaysCounter=${trialDaysCounter}
isRewardedTrial=${isRewardedTrial}
likeStatus=$likeStatus
openCounter=$openCounter
landscapeBuilder=${getLandscapeBuilder()}
        """.trimIndent()

        if (hasManifest) {
            s += "\nmanifest...\n" + getManifest()
        }
        serverInfo?.let {
            s += "\nserverInfo...\n$it"
        }
        portraitInfo.transform?.let {
            s += "\nportraitInfo...\n${portraitInfo.toJsonString()}"
        }
        landscapeInfo.transform?.let {
            s += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}"
        }
        views.forEachIndexed { i, view ->
            s += "\nview${i}\n${view}"
        }
        return s
    }
    enum class LikeStatus(
            /**
             * Positive means like.
             * Negative means dislike.
             * Zero means not liked or disliked.
             */
            val status: Int) {
        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {
            /**
             * Any value other than -1, 0 or 1 throws IllegalStateException.
             */
            fun fromInt(value: Int): LikeStatus {
                return values().firstOrNull { it.status == value } ?: throw IllegalStateException("Required value was null.")
            }
        }
    }

    /**
     * A null transform means no transform is recorded for that orientation. toJsonString then
     * returns null and writeJson writes nothing.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null

        companion object {
            /**
             * A null, empty or unparseable string, or JSON that is not an object, gives null.
             */
            fun fromJsonStringOrNull(json: String?): OrientationInfo? {
                if (json == null || json == "") return null
                val transformJson = JsonUtils.parseOrNull(json) ?: return null
                val result = OrientationInfo()
                if (!result.readJson(transformJson)) return null
                return result
            }
        }

        /**
         * Returns false and leaves transform unchanged unless json is an object. A missing scale
         * becomes 1.0, a missing pan keeps the pan the new transform was built with, and a missing
         * x or y becomes 0, so {"scale":2} gives scale 2.
         */
        fun readJson(json: JsonElement): Boolean {
            val transform = LandscapeTransform()
            json as? JsonObject ?: return false
            this.transform = transform
            transform.scale = JsonUtils.getFloatOr(json, "scale", 1.0f)
            JsonUtils.getObject(json, "pan")?.let {
                transform.pan.x = JsonUtils.getFloatOr(it, "x", 0f)
                transform.pan.y = JsonUtils.getFloatOr(it, "y", 0f)
            }
            return true
        }

        /**
         * Reuses the existing transform through assign when both sides have one, and builds a new
         * copy when only ob has one. It clears the transform when ob has none, and never keeps a
         * reference to ob's transform.
         */
        fun setContent(ob: OrientationInfo) {
            val oldTransform = this.transform
            val obTransform = ob.transform
            if (oldTransform == null) {
                if (obTransform != null) {
                    this.transform = LandscapeTransform(obTransform)
                } else {
                    this.transform = null
                }
            } else {
                if (obTransform != null) {
                    oldTransform.assign(obTransform)
                } else {
                    this.transform = null
                }
            }
        }

        fun toJsonString(): String? {
            val transform = transform ?: return null
            val map = LinkedHashMap<String, JsonElement>()
            writeJson(map)
            return JsonUtils.toJsonString(JsonObject(map))
        }

        /**
         * Writes scale at the top level and x and y inside a nested pan object, so scale 1.5 with
         * pan (10, -4) yields keys scale and pan, the latter holding x 10 and y -4.
         */
        fun writeJson(map: MutableMap<String, JsonElement>) {
            val transform = this.transform ?: return
            JsonUtils.putFloat(map, "scale", transform.scale)
            val transformMap = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(transformMap, "x", transform.pan.x)
            JsonUtils.putFloat(transformMap, "y", transform.pan.y)
            JsonUtils.putObject(map, "pan", JsonObject(transformMap))
        }
    }
}
