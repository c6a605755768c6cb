/*
 * Builds and starts Android share intents for the landscape on screen. The choices are a JPEG
 * screenshot (full screen, or square in portrait when the square flag is on) with localized
 * weather text and a link, a stored landscape file, or a plain-text link to a remote landscape.
 * share() opens a chooser dialog, the chosen mode sets shareMode, and a composite task runs text,
 * screenshot and, for remote or native landscapes, a dynamic-link subtask. The sharing flag,
 * cancelled flag, current task and progress dialog are shared state: showProgress sets them,
 * handleError clears them, and cancelling the progress dialog cancels the task. Launches go
 * through the fragment's activity result controller, with a listener that unlocks the UI once a
 * result arrives whose first argument is true.
 */
package app.backstack

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.FileProvider
import host.AppHost
import app.base.BuildFlags
import app.config2.Log2
import app.bitmap.BitmapCapture
import app.config.AppRegistry
import app.config.StoreLinks
import app.config.StoreType
import app.config2.DebugFlags
import app.config2.TaskRunnable
import app.core.HostController
import app.datetime.TimeUtils
import app.i18n.DayMonthNames
import app.i18n.Localization
import app.landscape.NativeLandscapes
import app.math.AppUtil
import app.moment.MomentModel
import app.result.ActivityResultController
import app.share.ShareHelper
import util.TextUtil
import util.StringUtil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import data.UnitFormatter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.thread.ThreadControllers
import weather.WeatherFormatter
import yo.activity.MainActivity
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Shares screenshots, landscape files and landscape links.
 */
class ShareController(private val fragment: MainFragment) {
    /**
     * Task being run for the open progress dialog; onProgressCancel cancels it.
     */
    private var task: Task2? = null
    /**
     * True from showProgress until handleError runs or a cancelled task finishes; share() ignores
     * requests while it is set.
     */
    private var sharing = false
    /**
     * Set when the progress dialog is cancelled and reset by showProgress; captureScreenshot
     * checks it after rendering and after reading pixels so it can drop the work.
     */
    private var cancelled = false
    private var progressDialog: AlertDialog? = null

    fun release() {
    }

    /**
     * Will show options to share, possibly with link to the landscape
     * or a landscape file or a screenshot (or squared screenshot in portrait mode)
     */
    fun share() {
        // Must be called on the main thread, because the flag check and the dialog touch UI state
        // without locking.
        AppHost.instance().mainThreadController.assertThread()
        if (sharing) {
            Log2.debug("Share requested while sharing, skipped")
            return
        }
        // The dialog only offers choices; a share starts when an item is picked.
        showShareDialog()
    }

    /**
     * Capture mode passed to the screen: 1 is full screen, 2 is square. In mode 2 a 1080x1920
     * stage is captured as 1080x1080, and every capture resets the screen to 0 afterwards.
     */
    private var shareMode = 1

    /*
         * Shares a full screen screenshot or in portrait mode a squared screenshot.
         */
    fun startScreenshotShare() {
        // The progress dialog and sharing flag are set first, so a second share() is refused and a
        // cancel can reach the task once it is stored below.
        showProgress()
        val rootController = HostController.instance()
        val locationManager = rootController.model.locationManager
        // The landscape is the one mapped to the selected location, and checkNotNull throws if
        // that landscape has no info in the collection.
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(HostController.instance().landscapeManager.findLandscapeIdForLocation(locationManager.selectedId)))
        val shareTask = ShareTask(landscapeInfo)
        // The finish callback assembles the message and launches the chooser.
        shareTask.onFinishCallback = onFinishListener
        shareTask.start()
        task = shareTask
    }

    /**
     * Shares a screenshot with a caller-supplied subject and message; no text or link subtask
     * runs.
     */
    fun shareText(subject: String, message: String) {
        val screenshotTask = ScreenshotTask()
        screenshotTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = event.task as ScreenshotTask
                // The dialog already closed through its own cancel, so only the sharing flag is
                // cleared here.
                if (task.isCancelled) {
                    sharing = false
                    return
                }
                // handleError runs on both success and failure, because it is what dismisses the
                // progress dialog and clears the sharing flag before any intent starts.
                handleError(task.error)
                val error = task.error
                if (error != null) {
                    return
                }
                // The uri is set whenever the screenshot task finished without an error.
                startShareIntent(checkNotNull(task.uri), subject, message)
            }
        }
        showProgress()
        screenshotTask.start()
        task = screenshotTask
    }

    /**
     * Finish callback for ShareTask; it combines the composed text, the screenshot uri and the
     * best available link into one send intent.
     */
    private val onFinishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ShareTask
            // A cancelled task returns before handleError; the dialog is already gone through its
            // own cancel, so only the sharing flag is cleared here.
            if (task.isCancelled) {
                sharing = false
                return
            }
            handleError(task.error)
            val error = task.error
            if (error != null) {
                return
            }
            val text = checkNotNull(task.textTask.text)
            val rootController = fragment.rootController
            // The subject uses the main info of the model's current location, not the landscape
            // info that was handed to ShareTask.
            val landscapeInfo = checkNotNull(rootController.model.location.getMainInfo())
            val name = landscapeInfo.getName()
            val subject = Localization.translate("YoWindow Weather") + ": " + name
            // The store short URL is the fallback; the dynamic link replaces it only when the link
            // subtask exists and succeeded.
            var url = StoreLinks.getShortUrl()
            val linkTask = task.linkTask
            if (linkTask != null && linkTask.isSuccess()) {
                url = checkNotNull(linkTask.link)
            }
            val label = Localization.translate("Download YoWindow Weather")
            // The result is the weather text, a newline, then the localized download label, a
            // space and the URL.
            val message = "$text\n$label $url"
            startShareIntent(checkNotNull(task.screenshotTask.uri), subject, message)
        }
    }

    /**
     * Sends the JPEG at uri with a subject and text through the system chooser.
     */
    private fun startShareIntent(uri: Uri, subject: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // The list stays empty, so the chooser receives an empty initial-intents array.
        val extraIntents = ArrayList<Intent>()
        val shareLabel = Localization.translate("Share")
        val chosen = Intent.createChooser(intent, shareLabel)
        val initialIntents = extraIntents.toTypedArray()
        chosen.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents as Array<Parcelable>)
        // The UI stays locked until the result listener below sees a true first argument.
        fragment.lockUi()
        val resultController = fragment.activityResults
        // A new listener is added on each share and removes itself once it unlocks the UI.
        resultController.onResult.add(object : EventListener<ActivityResultController.Event> {
            override fun onEvent(value: ActivityResultController.Event?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.unlockUi()
                    resultController.onResult.remove(this)
                }
            }
        })
        resultController.startActivity(fragment, chosen)
    }

    /**
     * Builds parallel lists of mode ids and localized names; the index the user clicks picks the
     * same position in modeIds.
     */
    private fun showShareDialog() {
        val modeIds = ArrayList<String>()
        modeIds.add("screenshot")
        val modeNames = ArrayList<String>()
        modeNames.add(Localization.translate("Screenshot"))
        val configuration = fragment.resources.configuration
        val orientation = configuration.orientation
        if (BuildFlags.squareShareEnabled && orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Both lists get the square entry at index 0, so they stay aligned. A portrait picture
            // landscape gives square, screenshot, file.
            modeIds.add(0, "square")
            modeNames.add(0, Localization.translate("Square"))
        }
        val screen = fragment.rootController.glHost.screen
        val landscapeController = screen.landscape
        val landscapeInfo = landscapeController.requestInfo()
        // The file entry is offered only for picture-type landscapes.
        if (TextUtil.isEqual(landscapeInfo.manifest.type, "picture")) {
            modeIds.add("file")
            modeNames.add(Localization.translate("Landscape file"))
        }
        val id = checkNotNull(landscapeInfo.id)
        // Decided now so the file choice can later go to either a file share (local or content
        // ids) or a link share.
        val localLandscape = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localization.translate("Share"))
        val items = modeNames.toTypedArray()
        // The orientation read here is passed on, so the square check uses the orientation at the
        // time the dialog was built.
        builder.setItems(items) { dialog, which -> onShareItemClick(modeIds, localLandscape, this, landscapeInfo, orientation, dialog, which) }
        builder.show()
    }

    /**
     * Maps the clicked index i to a mode id; the dialog argument is not used.
     */
    private fun onShareItemClick(modeIds: List<String>, localLandscape: Boolean, that: ShareController, landscapeInfo: LandscapeInfo, orientation: Int, b: DialogInterface?, i: Int) {
        val modeId = modeIds[i]
        when {
            "file" == modeId -> {
                if (localLandscape) {
                    that.shareLandscapeFile()
                } else {
                    that.shareLandscapeLink(landscapeInfo)
                }
            }
            "square" == modeId -> {
                // Starts at full screen and moves to square only when the flag and the saved
                // portrait orientation still hold.
                that.shareMode = 1
                if (BuildFlags.squareShareEnabled && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    that.shareMode = 2
                }
                that.startScreenshotShare()
            }
            "screenshot" == modeId -> {
                that.shareMode = 1
                that.startScreenshotShare()
            }
        }
    }

    private val mainActivity: MainActivity get() = fragment.mainActivity

    /**
     * Shares a privately stored landscape file
     */
    private fun shareLandscapeFile() {
        // The queue is flushed before the landscape info is read, as in shareLandscapeLink.
        AppUtil.flushQueue()
        val controller = fragment.rootController
        val landscapeController = controller.glHost.screen.landscape
        // The checks and the intent use the main info of the requested landscape.
        val landscapeInfo = landscapeController.requestInfo().mainInfo
        if (landscapeInfo.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val id = checkNotNull(landscapeInfo.id)
        // Ids starting with "http" are refused here; remote landscapes are offered as a link
        // instead.
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val intent = createShareIntent(mainActivity, landscapeInfo)
        startForResult(intent)
    }

    /**
     * Starts intent through the result controller with a self-removing unlock listener; this path
     * does not call lockUi itself.
     */
    private fun startForResult(intent: Intent) {
        val resultController = fragment.activityResults
        resultController.onResult.add(object : EventListener<ActivityResultController.Event> {
            override fun onEvent(value: ActivityResultController.Event?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.unlockUi()
                    resultController.onResult.remove(this)
                }
            }
        })
        resultController.startActivity(fragment, intent)
    }

    /**
     * Shares a text message carrying the store link and a landscape file URL built from the
     * landscape id.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        AppUtil.flushQueue()
        val appName = Localization.translate("YoWindow Weather")
        val landscapeLabel = Localization.translate("Landscape")
        // The subject joins the app name and the Landscape label, and adds the manifest name when
        // there is one.
        var subject = "$appName | $landscapeLabel"
        val label = info.manifest.name
        if (label != null) {
            subject += " | $label"
        }
        val id = checkNotNull(info.id)
        val landscapeUrl = "http://files.example/l/" + StringUtil.toLandscapeName(id) + "/landscape.yla"
        // Plain-text body; EXTRA_HTML_TEXT below carries the same two links as anchors for
        // receivers that accept HTML.
        val s = Localization.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                Localization.translate("Download YoWindow Weather") + " https://share.example/xUoH\n" +
                Localization.translate("Landscape file") + " " + landscapeUrl + "\n        \n"
        val html = """
            ${Localization.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://share.example/xUoH">${Localization.translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$landscapeUrl">${Localization.translate("Landscape file")}</a>
            """.trimIndent()
        val text = s
        val shareLabel = Localization.translate("Share")
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        intent.type = "text/plain"
        // Adds FLAG_ACTIVITY_NEW_TASK to the flags already on the intent.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val resultController = fragment.activityResults
        resultController.onResult.add(object : EventListener<ActivityResultController.Event> {
            override fun onEvent(value: ActivityResultController.Event?) {
                if (value != null && value.args[0] as Boolean) {
                    fragment.unlockUi()
                    resultController.onResult.remove(this)
                }
            }
        })
        val chosen = Intent.createChooser(intent, shareLabel)
        resultController.startActivity(fragment, chosen)
    }

    /**
     * Composite task for a screenshot share; onFinishListener reads its subtasks after it
     * finishes.
     */
    private inner class ShareTask(info: LandscapeInfo) : CompositeTask() {
        private val landscape: LandscapeInfo = info
        val textTask: TextTask = TextTask()
        val screenshotTask: ScreenshotTask = ScreenshotTask()
        var linkTask: DynamicLinkTask? = null
            private set

        /**
         * Text and screenshot subtasks are always added; the dynamic-link subtask is added only in
         * the case below, so linkTask may stay null.
         */
        override fun doInit() {
            add(textTask)
            add(screenshotTask)
            // No dynamic link is requested for the HUAWEI store type, and in that case the message
            // falls back to the store short URL.
            if (AppRegistry.store != StoreType.HUAWEI) {
                val id = checkNotNull(landscape.id)
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val task: DynamicLinkTask = DynamicLinkTask(landscape)
                    add(task, true)
                    linkTask = task
                }
            }
        }

        /**
         * Writes text on the thread controller, then finishes on the main thread.
         */
        inner class TextTask : Task2() {
            var text: String? = null

            /**
             * Builds the location name, a date phrase when the moment is not live, and the
             * temperature and sky description on a second line. For example, a tomorrow moment
             * with both values gives the tomorrow forecast phrase, a newline, then the
             * temperature, a comma and the description.
             */
            private fun composeText(d: MomentModel): String {
                val moment = d.moment
                val location = d.location
                var text = location.requireCurrentInfo().getName().orEmpty()
                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        text = Localization.format("Today in {0} (forecast)", text)
                    } else if (moment.isTomorrow()) {
                        text = Localization.format("Tomorrow in {0} (forecast)", text)
                    } else {
                        val time: Long = moment.getLocalTime()
                        val gmt: Long = moment.getGmt()
                        // TimeUtils.getMonth indexes the month name array directly.
                        val dayMonth = DayMonthNames.monthNames()[TimeUtils.getMonth(time)] + " " + TimeUtils.getDayOfMonth(time)
                        val forecastRange = location.updater.forecast.getRange()
                        // Inside the forecast range the weekday is added. The weekday index is
                        // getDayOfWeek minus one, so that value is taken as 1-based.
                        if (forecastRange != null && forecastRange.contains(gmt)) {
                            val dayMonth2 = DayMonthNames.weekdayNames()[TimeUtils.getDayOfWeek(time) - 1] + " (" + dayMonth + ")"
                            text = Localization.format("Weather forecast for {0} in {1}", dayMonth2, text)
                        } else {
                            // Outside the forecast range only the name and the month-day are
                            // given, as in "Name, Month 5".
                            text = "$text, $dayMonth"
                        }
                    }
                }
                val weather = d.weather
                if (weather.hasWeather) {
                    var temp = ""
                    val weatherRecord = weather.temperature
                    if (weatherRecord.hasValue()) {
                        val tempC = weatherRecord.value
                        temp += UnitFormatter.format("temperature", tempC, true)
                    }
                    if (weather.sky.condition.isProvided()) {
                        temp += ", " + WeatherFormatter.formatDescription(weather)
                    }
                    // trimIndent removes the blank first and last lines and the common indent, so
                    // a single newline and the temperature string are appended.
                    text += ("\n\n                " + temp + "\n                ").trimIndent()
                }
                return text
            }

            /**
             * The moment model is read here, on the main thread, before the work goes to the
             * thread controller. Cancellation is checked both before composing and before done().
             */
            override fun doStart() {
                val model = fragment.rootController.model.momentModel
                fragment.rootController.threadController.execute(object : TaskRunnable() {
                    override fun run() {
                        if (isCancelled) return
                        text = composeText(model)
                        AppHost.instance().mainThreadController.post {
                            if (isCancelled) return@post
                            done()
                        }
                    }
                })
            }
        }
    }

    /**
     * The short-link request is built in the field initializer, when the object is constructed,
     * not in doStart.
     */
    inner class DynamicLinkTask(info: LandscapeInfo) : Task2() {
        private val landscape: LandscapeInfo = info
        private val landscapeId: String = checkNotNull(info.id)
        private val linkTask: Task<ShortDynamicLink> = createDynamicLink(landscapeId)
        var link: String? = null

        override fun doStart() {
            // The listener is not bound to the activity, so the task still finishes when the
            // activity stops meanwhile.
            linkTask.addOnCompleteListener(object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) {
                        return
                    }
                    // A failed link request finishes this task with an error, and onFinishListener
                    // then uses the store URL.
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", Localization.translate("Error")))
                        return
                    }
                    val result = task.result
                    val shortLink: Uri? = result?.shortLink
                    val previewLink: Uri? = if (DebugFlags.isDebug) task.result?.previewLink else null
                    link = shortLink.toString()
                    done()
                }
            })
        }
    }

    /**
     * Cancelling the dialog cancels the current task and sets the flag that captureScreenshot
     * checks.
     */
    private val onProgressCancel = DialogInterface.OnCancelListener { dialog ->
        task?.cancel()
        cancelled = true
    }

    /**
     * This task saves screenshot image into a file
     */
    private inner class ScreenshotTask : Task2() {
        var uri: Uri? = null
            private set

        override fun doStart() {
            val threadController = fragment.rootController.threadController
            threadController.execute(object : TaskRunnable() {
                override fun run() {
                    if (isCancelled) {
                        return
                    }
                    val bitmap = captureScreenshot()
                    val threadController = ThreadControllers.getMainController()
                    threadController.post {
                        if (isCancelled) return@post
                        saveScreenshot(checkNotNull(bitmap))
                    }
                }
            })
        }

        /**
         * Writes to the external cache dir, or the internal cache dir when none is present. The
         * file name is fixed, so each share replaces the previous screenshot.
         */
        private fun saveScreenshot(bitmap: Bitmap) {
            val activity: Activity = checkNotNull(fragment.activity)
            var externalCacheDir = activity.externalCacheDir
            if (externalCacheDir == null) {
                externalCacheDir = activity.cacheDir
            }
            val dir: File = checkNotNull(externalCacheDir)
            val file = File(dir, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            var uri: Uri?
            try {
                // The bitmap is recycled on both the failure and the success path once compression
                // is done.
                compressTo(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                Log2.error("file save error...\n" + e)
                bitmap.recycle()
                errorFinish(RsError("error", Localization.translate("Error")))
                return
            }

            bitmap.recycle()
            val file2 = File(file.absolutePath)
            // Below API 24 a file uri is used; from 24 on, a content uri comes from the
            // FileProvider authority.
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file2)
            } else {
                try {
                    uri = FileProvider.getUriForFile(activity, "yo.app.fileprovider", file2)
                } catch (ee: IllegalArgumentException) {
                    var message = "file=${file2.absolutePath},exists=${file2.exists()},isFile=${file2.isFile}"
                    Log2.report("Unable to share screenshot", message)
                    errorFinish(RsError("error", Localization.translate("Error")))
                    return
                }
            }
            this.uri = uri
            done()
        }

        @Throws(IOException::class)
        private fun compressTo(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, path: String) {
            val stream = FileOutputStream(path)
            bitmap.compress(format, quality, stream)
            stream.flush()
            stream.close()
        }
    }

    /**
     * Turns the screen's capture mode on, draws one frame, then resets the mode to 0 before
     * reading pixels. It returns null if the progress dialog was cancelled in between.
     */
    private fun captureScreenshot(): Bitmap? {
        val stageController = fragment.rootController.glHost
        val hud = stageController.screen
        val renderer = stageController.getRenderer()
        hud.setCaptureMode(shareMode)
        hud.apply()
        // The frame is drawn synchronously, so the captured pixels show the capture-mode layout.
        renderer.onDrawFrame(null as GL10?)
        hud.setCaptureMode(0)
        if (cancelled) {
            return null
        }
        val stage = stageController.getStage()
        val stageWidth = stage.width.toInt()
        val stageHeight = stage.height.toInt()
        val width = stageWidth
        // The square mode uses the stage width as height, giving a width-by-width capture from the
        // origin.
        val height = if (shareMode == 2) stageWidth else stageHeight
        val bitmap = BitmapCapture.capture(0, 0, width, height)
        if (cancelled) {
            return null
        }
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Dismisses and forgets the progress dialog and clears the sharing flag for any result; only a
     * non-null error also shows a toast.
     */
    private fun handleError(error: RsError?) {
        val progressDialog = this.progressDialog
        progressDialog?.dismiss()
        this.progressDialog = null
        sharing = false
        if (error != null) {
            Toast.makeText(fragment.activity, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
            return
        }
    }

    /**
     * Resets the shared flags and shows a cancelable wait dialog whose cancel runs
     * onProgressCancel.
     */
    private fun showProgress() {
        sharing = true
        cancelled = false
        val builder = AlertDialog.Builder(mainActivity)
        val text = Localization.translate("Please wait...")
        builder.setMessage(text).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(onProgressCancel)
        val progressDialog = builder.create()
        progressDialog.show()
        this.progressDialog = progressDialog
    }

    companion object {
        /**
         * Wraps the landscape's stream bundle, made with the app's file provider authority, in a
         * share intent.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return ShareHelper.createShareIntent(ShareHelper.createStreamBundle(context, landscapeInfo, "yo.app.fileprovider"))
        }

        fun createDynamicLink(landscapeId: String): Task<ShortDynamicLink> {
            // Native ids are mapped to a files URL built from their short id; any other id is used
            // as the deep link unchanged.
            val landscapeUrl = if (LandscapeInfo.isNative(landscapeId)) "http://files.example/l/" + NativeLandscapes.getShortId(landscapeId) else landscapeId
            return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(landscapeUrl))
                .setDomainUriPrefix("https://share.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder()
                    .setMinimumVersion(844)
                    .build()
                )
                .setIosParameters(DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        }
    }
}
