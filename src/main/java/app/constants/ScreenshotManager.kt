/*
 * Drives a screenshot mode for the landscape screen: a menu dialog picks a preset shot, the shot's
 * fixed time, weather and city name are applied, the landscape and its season load, and then the
 * GL frame is read back and saved as a PNG. Work is split between the main thread (via Dispatcher
 * or AppContext) for dialogs, toasts, location names and file writes, and app.threadController for
 * scene changes and capture. A batch mode repeats the current shot once per LocaleCatalog city,
 * chaining runNextShot, prepareLocale, prepareFileName, the permission request, beginCapture and
 * takeScreenshot, which then starts the next city. Shared fields such as shotId, localeIndex,
 * shotInProgress and looping carry state between these asynchronous steps.
 */
package app.constants

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.Toast
import app.bitmap.BitmapUtils
import app.config.AppName
import app.config2.Dispatcher
import app.device.DeviceInfo
import app.config2.Log2
import core.AppContext
import app.datetime.TimeUtils
import app.dates.SeasonalVisibility
import app.file.FileUtils
import app.i18n.Localization
import app.main.AppBase
import kotlinx.serialization.json.JsonObject
import permissions.PermissionResultListener
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Matrix2
import yo.app.R
import yo.lib.android.SimpleMenuAdapter
import yo.lib.debug.DebugWeatherUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ScreenshotManager(private val app: AppBase) {
    /**
     * Settings for one shot: startTime and endTime are GMT milliseconds from TimeUtils.createGmt,
     * and an endTime of 0 makes showShot leave the moment live. isDaylight and isNight only choose
     * whether the inspector folder opens on phones and tablets, and preset and forecastPreset name
     * the weather asset files.
     */
    private class ShotInfo {
        var startTime:Long = 0L
        var endTime:Long = 0L
        var isDaylight:Boolean = false
        var isNight: Boolean = false
        var preset: String? = null
        var forecastPreset: String? = null
        var packageName: String? = null
        var cityName: String? = null
        fun setSunsetTime(time:Long) {
        }

        fun setSunriseTime(time:Long) {
        }
    }

    /**
     * Created by showProgressDialog and closed by takeScreenshot, which dereferences it with
     * checkNotNull, so a capture must never run without first showing it.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Checked between each capture step; when true, captureBitmap returns null and takeScreenshot
     * shows "Cancelled" instead of saving.
     */
    private var cancelled = false
    private var listDialog: AlertDialog? = null
    /**
     * Set by overrideSky and read by restoreSkyIfNeeded, so the sun position from shot "2" is
     * undone before another shot or a reset is applied.
     */
    private var skyOverridden = false
    /**
     * Playback state to restore when the menu closes; showShotMenu captures it and togglePlay
     * flips it, so toggling from the menu also changes what is restored on dismiss.
     */
    private var playing = false
    /**
     * Index into LocaleCatalog.cities for the next batch shot; takeScreenshot advances it and
     * wraps it to 0 after the last city.
     */
    private var localeIndex = 0
    /**
     * Guard that stops runNextShot from starting a second capture; cleared when a capture finishes
     * or permission is denied.
     */
    private var shotInProgress = false
    private var looping = false
    /**
     * Key into shotInfos for the current shot; stays empty until showShot runs, and prepareLocale
     * skips renaming the location while it is empty.
     */
    private var shotId: String = ""
    /**
     * Relative path built by prepareFileName and stored by requestPermissionAndSave, then read on
     * the main thread when takeScreenshot saves the bitmap.
     */
    private var fileName: String? = null
    /**
     * Built on first use; startShotsProcess and prepareLocale look shots up here, while showShot
     * builds its own fresh map.
     */
    private val shotInfos: Map<String, ShotInfo> by lazy {
        createShotInfos()
    }

    private val cancelListener = DialogInterface.OnCancelListener { }

    /**
     * Writes the bitmap as PNG and closes the stream in finally even if compress throws; a failure
     * still propagates to the caller, which logs it.
     */
    private fun saveBitmap(b: Bitmap, path: String) {
        val format = Bitmap.CompressFormat.PNG
        val fos = FileOutputStream(path)
        try {
            // PNG is lossless, so the quality argument 0 does not reduce image quality.
            b.compress(format, 0, fos)
            fos.flush()
        } finally {
            fos.close()
        }
        Toast.makeText(app.fragment.activity, "shot taken, path: " + path, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on app.threadController: captures the frame there, then moves to the main thread to
     * write the file and close the dialog, and finally returns to app.threadController to update
     * the batch state.
     */
    private fun takeScreenshot() {
        val b = captureBitmap()
        // A null bitmap only comes from the cancelled checks in captureBitmap; the dialog is
        // hidden and shotInProgress stays set.
        if (b == null) {
            // Cancelled
            Dispatcher.mainThread().post {
                Toast.makeText(app.fragment.activity, "Cancelled", Toast.LENGTH_SHORT).show()
                checkNotNull(progressDialog).hide()
            }
            return
        }


        val t = this
        val myB = b
        Dispatcher.mainThread().post {

            // fileName already contains subfolders, e.g. "store_shots/<code>/p3.png", so the final
            // path ends in Downloads/<app name>/store_shots/<code>/p3.png.
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + AppName.getAppName() + "/" + t.fileName

            // The parent folder is everything before the last "/", and mkdirs creates every
            // missing level so FileOutputStream can open the file.
            val pathSeparatorIndex = path.lastIndexOf("/")
            if (pathSeparatorIndex == -1) {
                throw RuntimeException("Unexpected path, \"/\" missing")
            }
            val parentPath = path.substring(0, pathSeparatorIndex)
            val parent = File(parentPath)
            parent.mkdirs()
            try {

                Log2.info("exportBitmap(), path=" + path)
                t.saveBitmap(myB, path)
            } catch (e: Exception) {
                Log2.error("file save error...\n" + e)
            }

            // The bitmap is recycled whether or not saving succeeded, since nothing else holds it.
            myB.recycle()

            checkNotNull(progressDialog).dismiss()
            // Batch bookkeeping goes back to app.threadController, where runNextShot and the scene
            // changes run.
            this.app.threadController.execute {
                this.localeIndex++
                this.shotInProgress = false
                // After the last city the index wraps and looping stops; e.g. with 3 cities, the
                // third shot moves localeIndex to 3, which resets it to 0 and ends the batch.
                if (this.localeIndex == LocaleCatalog.cities.size) {
                    this.localeIndex = 0
                    this.looping = false
                } else if (this.looping) {
                    this.runNextShot()
                }
            }
        }

    }

    /**
     * Menu handler: ids that are keys in shotInfos switch the scene to that shot, while the three
     * command ids run their action on app.threadController; the two sets of ids do not overlap.
     */
    private fun selectShot(id: String) {
        val info = shotInfos[id]
        if (info != null) {
            switchShot(id)
        }
        app.threadController.post {
            if (id == "resetLandscapeContext") {
                resetLandscape()
            } else if (id == "pause") {
                togglePlay()
            } else  if (id == "shotsProcess") {
                startShotsProcess()
            }
        }
    }

    /**
     * Final loading step before a shot: validates the landscape context, then runs the callback at
     * once or after the current season finishes loading.
     */
    private fun runAfterSeasonLoad(runnable: Runnable?) {
        val screenController = app.glHost
        val landscape = screenController.screen.landscape
        val landscapeController = screenController.landscapeController
        landscapeController.landscapeContext.validate()
        if (landscape.isSeasonLoading()) {
            // The listener removes itself on the first event, so one load finish triggers the
            // callback only once.
            landscape.onSeasonLoadFinish.add(object : EventListener<Event> {
                override fun onEvent(e: Event) {
                    landscape.onSeasonLoadFinish.remove(this)
                    runWithScreenshot(runnable)
                }
            })
        } else {
            runWithScreenshot(runnable)
        }
    }

    private fun togglePlay() {
        playing = !playing
        app.glHost.landscapeController.host.setPlay(playing)
    }

    /**
     * Lets the landscape prepare for the given shot id, then applies the sky override for shot "2"
     * before running the caller's callback.
     */
    private fun runWithScreenshot(runnable:Runnable?) {
        app.glHost.screen.landscape.setupScreenshot(shotId + "") {
            if (shotId == "2") {
                overrideSky()
            }
            if (runnable != null) {
                runnable.run()
            }
        }
    }

    /**
     * Builds the output path for the current city and shot, then hands it to the main thread for
     * the permission request and capture.
     */
    private fun prepareFileName() {
        val info = LocaleCatalog.cities[localeIndex]
        var fileName = "store_shots"
        fileName += "/" + info.code
        // Device tag is "tv" on TV, otherwise "t" for tablet or "p" for phone; a TV check wins
        // over the tablet check.
        var deviceName = if (DeviceInfo.isTablet) "t" else "p"
        deviceName = if (DeviceInfo.isTv) "tv" else deviceName
        var seasonName = ""
        if (SeasonalVisibility.forceVisible) {
            seasonName = "_ny"
        }
        var shotName = shotId
        // Numeric ids are appended directly ("p3"); other ids get an underscore
        // ("p_ocean_sunrise").
        if (shotId.toIntOrNull() == null) {
            shotName = "_" + shotName
        }
        // E.g. a tablet, shot "ocean_sunrise" and forceVisible true give
        // "store_shots/<code>/t_ocean_sunrise_ny.png".
        fileName += "/" + deviceName + shotName + seasonName + ".png"
        Dispatcher.mainThread().execute {
            requestPermissionAndSave(fileName)
        }

    }

    /**
     * Shows a cancelable "Taking screenshot" dialog and keeps it in progressDialog for
     * takeScreenshot to close.
     */
    private fun showProgressDialog() {
        val builder = AlertDialog.Builder(app.fragment.activity)
        builder.setMessage(Localization.translate("Please wait...")).setCancelable(true).setTitle("Taking screenshot")
        builder.setOnCancelListener(cancelListener)
        val progress = builder.create()
        progress.show()
        progressDialog = progress

    }

    /**
     * Renders one frame and reads the stage-sized pixel area back into a bitmap, returning null if
     * cancelled became true at any step.
     */
    private fun captureBitmap(): Bitmap? {
        val stageController = app.glHost
        if (cancelled) {
            // return no bitmap because operation was cancelled
            return null
        }
        // A frame is drawn immediately before reading so the pixels reflect the scene as just
        // configured.
        stageController.getRenderer().onDrawFrame(null)
        if (cancelled) {
            // return no bitmap because operation was cancelled
            return null
        }
        val stage = stageController.getStage()
        val b = BitmapUtils.readPixels(0, 0, stage.width.toInt(), stage.height.toInt())
        if (cancelled) {
            // return no bitmap because operation was cancelled
            return null
        }
        // Marks the bitmap opaque so the saved PNG has no alpha channel.
        b.setHasAlpha(false)
        return b
    }

    /**
     * Returns the scene to the live moment: removes the sky override, passes 0 to setFixedTime,
     * clears both weather JSONs and the location name, then marks the moment model changed.
     */
    private fun resetLandscape() {
        restoreSkyIfNeeded()
        TimeUtils.setFixedTime(0L)
        val momentController = app.model.momentModel
        val locationController = momentController.location
        momentController.moment.setLive()
        momentController.moment.notifyChanged()

        // Null JSON on both the current and forecast updaters removes the preset weather that
        // showShot injected.
        locationController.updater.weather.setJson(null) // clear weather context for current weather
        locationController.updater.forecast.setJson(null) // clear weather context for forecast

        val info = locationController.requireCurrentInfo()
        info.clearName()
        momentController.markAllChanged()
        momentController.cancelValidation()
    }

    /**
     * The dialog is shown on the calling thread (the permission callback), and capture is queued
     * on app.threadController afterwards.
     */
    private fun beginCapture() {
        showProgressDialog()
        app.threadController.post { takeScreenshot() }
    }

    private fun restoreSkyIfNeeded() {
        if (skyOverridden) {
            disableSkyOverride()
        }
    }

    /**
     * Builds every preset keyed by shot id; forceVisible decides whether ids "0" and "1" are the
     * New Year or the summer village variants.
     */
    private fun createShotInfos(): Map<String, ShotInfo> {
        // LinkedHashMap keeps insertion order, so iteration follows the order the shots are added
        // here.
        val result = LinkedHashMap<String, ShotInfo>()

        if (SeasonalVisibility.forceVisible) {

            var info = ShotInfo()
            info.preset = "currentWinter"
            info.forecastPreset = "forecastWinter"
            info.startTime = TimeUtils.createGmt(2017, 1, 11, 10, 30, 0)
            info.endTime = TimeUtils.createGmt(2017, 1, 11, 18, 30, 0)
            info.isNight = true
            info.packageName = "com.yowindow.town"
            result["0"] = info

            info = ShotInfo()
            info.preset = "currentWinter"
            info.forecastPreset = "forecastWinter"
            info.startTime = TimeUtils.createGmt(2017, 1, 11, 10, 30, 0)
            info.isNight = false
            info.packageName = "com.yowindow.town"
            result["1"] = info
        } else {
            var info = ShotInfo()
            info.preset = "currentSummerDay"
            info.forecastPreset = "forecastSummer"
            info.startTime = TimeUtils.createGmt(2015, 6, 10, 6, 20, 0)
            info.setSunsetTime(TimeUtils.createGmt(2015, 1, 10, 9, 30, 0))
            info.isNight = true
            info.isDaylight = true
            info.packageName = "com.yowindow.village"
            result["0"] = info

            info = ShotInfo()
            info.preset = "currentSummerDay"
            info.forecastPreset = "forecastSummer"
            info.startTime = TimeUtils.createGmt(2015, 6, 1, 19, 50, 0)
            info.setSunsetTime(TimeUtils.createGmt(2015, 1, 10, 9, 30, 0))
            info.endTime = TimeUtils.createGmt(2015, 6, 1, 19, 50, 0)
            info.setSunriseTime(TimeUtils.createGmt(2015, 1, 10, 19, 50, 0))
            info.isDaylight = true
            info.isNight = false
            info.packageName = "com.yowindow.village"
            result["1"] = info

        }

        var info = ShotInfo()
        info.preset = "currentSummerNight"
        info.forecastPreset = "forecastSummer"
        info.startTime = TimeUtils.createGmt(2015, 6, 2, 0, 35, 0)
        info.isNight = false
        info.packageName = "com.yowindow.airport"
        info.cityName = "New York"
        result["2"] = info

        info = ShotInfo()
        info.isNight = true
        info.packageName = "com.yowindow.seaside"
        info.cityName = "Bali"
        info.preset = "currentSummerDay"
        info.forecastPreset = "forecastSummer"
        info.startTime = TimeUtils.createGmt(2015, 5, 10, 9, 15, 0)
        info.endTime = TimeUtils.createGmt(2015, 5, 11, 18, 54, 0)
        result["3"] = info

        info = ShotInfo()
        info.preset = "currentWinter"
        info.forecastPreset = "forecastWinter"
        info.startTime = TimeUtils.createGmt(2015, 12, 25, 11, 12, 0)
        info.isNight = true
        info.packageName = "com.yowindow.oriental"
        info.cityName = "Tokyo"
        result["4"] = info

        info = ShotInfo()
        info.preset = "currentThunderstorm"
        info.forecastPreset = "forecastThunderstorm"
        info.startTime = TimeUtils.createGmt(2014, 7, 22, 14, 5, 0)
        info.setSunsetTime(TimeUtils.createGmt(2014, 2, 10, 8, 30, 0))
        info.isDaylight = true
        info.isNight = true
        info.packageName = "com.yowindow.town"
        info.cityName = "Prague"
        result["5"] = info

        info = ShotInfo()
        info.preset = "currentWinter"
        info.forecastPreset = "forecastWinter"
        info.startTime = TimeUtils.createGmt(2015, 1, 1, 11, 12, 0)
        info.packageName = "com.yowindow.americana"
        info.isDaylight = true
        info.isNight = true
        info.cityName = "Mansfield"
        result["6"] = info

        info = ShotInfo()
        info.preset = "currentAutumnDay"
        info.forecastPreset = "forecastAutumn"
        info.startTime = TimeUtils.createGmt(2015, 10, 10, 17, 15, 0)
        info.packageName = "com.yowindow.valley"
        info.isDaylight = false
        info.isNight = true
        info.cityName = "Innsbruck"
        result["7"] = info

        info = ShotInfo()
        info.preset = "currentFair"
        info.forecastPreset = "forecastThunderstorm"
        info.startTime = TimeUtils.createGmt(2015, 10, 10, 16, 30, 0)
        info.packageName = "photo_lansdcape"
        info.isDaylight = false
        info.isNight = true
        info.cityName = "New York"
        result["8"] = info

        info = ShotInfo()
        info.preset = "currentSummerDay"
        info.forecastPreset = "forecastSummer"
        info.startTime = TimeUtils.createGmt(2015, 5, 10, 9, 15, 0)
        info.endTime = TimeUtils.createGmt(2015, 5, 12, 7, 35, 0)
        info.packageName = "com.yowindow.station"
        info.isDaylight = false
        info.isNight = false
        info.cityName = "Budapest"
        result["9"] = info

        info = ShotInfo()
        info.preset = "currentThunderstorm"
        info.forecastPreset = "forecastThunderstorm"
        info.cityName = "Atlantic ocean"
        info.startTime = TimeUtils.createGmt(2021, 7, 22, 14, 5, 0)
        info.endTime = TimeUtils.createGmt(2021, 7, 23, 6, 4, 0);
        info.setSunsetTime(TimeUtils.createGmt(2021, 2, 10, 8, 30, 0))
        info.isNight = true
        info.packageName = "com.yowindow.ocean"
        result["ocean_sunrise"] = info

        info = ShotInfo()
        info.preset = "currentAutumnDay"
        info.forecastPreset = "forecastAutumn"
        info.startTime = TimeUtils.createGmt(2017, 10, 11, 10, 30, 0)
        info.endTime = TimeUtils.createGmt(2017,10, 14, 14, 15, 0)
        info.isNight = true
        info.packageName = "com.yowindow.village"
        result["10"] = info

        info = ShotInfo()
        info.preset = "currentWinter"
        info.forecastPreset = "forecastWinter"
        info.startTime = TimeUtils.createGmt(2017, 1, 11, 18, 30, 0)
        info.endTime = TimeUtils.createGmt(2017,1,13, 19,0, 0)
        info.isNight = false
        info.packageName = "com.yowindow.village"
        result["11"] = info

        info = ShotInfo()
        info.preset = "currentWinter"
        info.forecastPreset = "forecastWinter"
        info.startTime = TimeUtils.createGmt(2017, 1, 11, 18, 30, 0)
        info.endTime = TimeUtils.createGmt(2017,1,13, 20,27, 0)
        info.isNight = false
        info.packageName = "com.yowindow.town"
        info.cityName = "Prague"
        result["12"] = info

        return result
    }

    /**
     * Applies one shot to the scene: fixes the clock, sets the moment, injects current and
     * forecast weather from assets, renames the location, sets the inspector folder and loads the
     * shot's landscape; unknown ids only produce a toast.
     */
    fun showShot(id: String) {
        // A fresh map is built per call; shotId is set before the lookup, so an unknown id is
        // still stored.
        val shotInfos = createShotInfos()

        this.shotId = id

        // Any earlier sky override is removed before the new shot's settings are applied.
        restoreSkyIfNeeded()
        val shotInfo = shotInfos[id]
        if (shotInfo == null) {
            Toast.makeText(app.context, "Shot not found, id=" + id, Toast.LENGTH_SHORT).show()
            return
        }

        val screenController = app.glHost
        val stage = screenController.screen
        val momentModel = app.model.momentModel
        val locationController = momentModel.location
        val timeZone = momentModel.moment.timeZone
        // timeZone is multiplied by 3,600,000 ms per hour; e.g. a time zone of 2 moves the fixed
        // GMT time 7,200,000 ms earlier, so the local clock shows the preset time.
        TimeUtils.setFixedTime(shotInfo.startTime - (3600000L * timeZone).toLong())

        val moment = momentModel.moment

        // A shot with an endTime shows that moment shifted the same way; otherwise the moment
        // stays live at the fixed time.
        if (shotInfo.endTime != 0L) {
            moment.setGmt((shotInfo.endTime - 3600000L * timeZone).toLong())
        } else {
            moment.setLive()
        }

        // The city name is set on the main thread; prepareLocale later overwrites it with the
        // per-locale name when one exists.
        AppContext.getInstance().getMainThread().post {
            val info = checkNotNull(locationController.getMainInfo())
            val cityName = shotInfo.cityName
            if (cityName != null) {
                info.setName(cityName)
            }
            val landscapeManager = locationController.locationManager
            landscapeManager.notifyRecentsChanged()
            landscapeManager.flushPendingUpdate()
        }


        var weatherJson: JsonObject? = null
        // Read after setFixedTime, so the current weather's start time is aligned with the time
        // just fixed for the shot.
        val time = TimeUtils.now()
        val path = "weather/" + shotInfo.preset + ".js"
        try {
            weatherJson = FileUtils.readJsonAsset(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (weatherJson == null) {
            throw RuntimeException("json load error, path: " + path)
        }

        // Current weather is shifted to the clock time, while the forecast below is shifted by the
        // time zone instead.
        weatherJson = DebugWeatherUtil.adjustCurrentDomStartTime(weatherJson, time)
        val current = locationController.updater.weather
        current.setJson(weatherJson)

        try {
            weatherJson = FileUtils.readJsonAsset("weather/" + shotInfo.forecastPreset + ".js")
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (weatherJson == null) {
            throw RuntimeException("json load error, path: " + path)
        }
        weatherJson = DebugWeatherUtil.adjustForecastDomStartTime(weatherJson, timeZone)
        val forecast = locationController.updater.forecast
        forecast.setJson(weatherJson)

        // The moment model is marked changed and notified so the new time and weather take effect;
        // validation is then cancelled.
        momentModel.markAllChanged()

        momentModel.moment.notifyChanged()
        momentModel.cancelValidation()

        momentModel.moment.notifyChanged()
        // TV always opens the inspector folder; tablets use isNight and phones use isDaylight.
        val inspectorFolder = stage.inspectorFolderController.folder
        var isInspectorOpen: Boolean
        if (DeviceInfo.isTv) {
            isInspectorOpen = true
        } else if (DeviceInfo.isTablet) {
            isInspectorOpen = shotInfo.isNight
        } else {
            isInspectorOpen = shotInfo.isDaylight
        }
        inspectorFolder.setOpen(isInspectorOpen)

        // Loads the shot's landscape for the current locale without a follow-up action; batch mode
        // passes prepareFileName instead.
        prepareLocale(localeIndex) {
        }
    }

    /**
     * Pauses landscape playback while the menu is open, remembering the prior state, and reopens
     * the same dialog on later calls.
     */
    @SuppressLint("NewApi")
    fun showShotMenu() {
        // playing is sampled on app.threadController, so the value restored on dismiss is the one
        // read there.
        app.threadController.execute {
            val display = app.glHost.landscapeController.host
            playing = display.isPlay()
            if (display.isPlay()) {
                display.setPlay(false)
            }
        }

        // The dialog and its list are built once and cached in listDialog.
        if (listDialog == null) {
            val listLayout = app.fragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = listLayout.inflate(R.layout.simple_list_layout, null)

            val list = ArrayList<SimpleMenuAdapter.Item>()
            if (SeasonalVisibility.forceVisible) {
                list.add(SimpleMenuAdapter.Item("New Year, night", "0"))
                list.add(SimpleMenuAdapter.Item("New Year, day", "1"))
            }else {
                list.add(SimpleMenuAdapter.Item("Village, Current, Summer, day", "0"))
                list.add(SimpleMenuAdapter.Item("Village, Summer, night", "1"))
            }
            list.add(SimpleMenuAdapter.Item("Ocean, sunrise", "ocean_sunrise"))
            list.add(SimpleMenuAdapter.Item("Village, Autumn, rain", "10"))
            list.add(SimpleMenuAdapter.Item("Village, New Year, night", "11"))
            list.add(SimpleMenuAdapter.Item("Town, New Year night", "12"))

            list.add(SimpleMenuAdapter.Item("Airport, Summer, night", "2"))
            list.add(SimpleMenuAdapter.Item("Seaside, nice weather", "3"))
            list.add(SimpleMenuAdapter.Item("Oriental, Winter", "4"))
            list.add(SimpleMenuAdapter.Item("Town, Rain", "5"))
            list.add(SimpleMenuAdapter.Item("Americana, Winter", "6"))
            list.add(SimpleMenuAdapter.Item("Valley, Autumn", "7"))
            list.add(SimpleMenuAdapter.Item("Photo, fair", "8"))
            list.add(SimpleMenuAdapter.Item("Station", "9"))
            list.add(SimpleMenuAdapter.Item("Reset landscape context", "resetLandscapeContext"))
            list.add(SimpleMenuAdapter.Item("Play/Pause", "pause"))
            list.add(SimpleMenuAdapter.Item("Start shots process", "shotsProcess"))

            val listView = view.findViewById<ListView>(R.id.list) as ListView
            listView.adapter = SimpleMenuAdapter(app.fragment.requireActivity(), R.layout.simple_list_item, R.id.simple_list_item, list.toTypedArray())
            // Each row's id is passed to selectShot; the dialog stays open, so several commands
            // can be chosen in a row.
            listView.setOnItemClickListener { parent, view, i, l ->
                val adapter = listView.adapter
                selectShot((adapter.getItem(i) as SimpleMenuAdapter.Item).id)
            }
            val builder = AlertDialog.Builder(app.fragment.activity)
            builder.setView(view)
            // Dismissing the menu restores the playback state held in playing.
            builder.setOnDismissListener {
                app.threadController.execute {
                    app.glHost.landscapeController.host.setPlay(playing)
                }
            }

            listDialog = checkNotNull(builder.create())
        }
        listDialog!!.show()

    }

    /**
     * Pins the sun point at 58% of the sky width and 200 vector-scaled units above the bottom,
     * then flushes validation so the sky redraws with it.
     */
    fun overrideSky() {
        skyOverridden = true
        val landscape = app.glHost.screen.landscape
        val model = landscape.view.skyModel
        // E.g. a 1000 by 800 sky with vectorScale 1 puts the sun at (580, 600).
        model.cachedSunPoint = Matrix2(model.getWidth() * 0.58f, model.getHeight() - 200 * landscape.view.vectorScale)
        model.getRenderState()
        model.flushValidation()
    }

    /**
     * Selects a fixed location id first, then applies the shot on app.threadController so it runs
     * after the selection request.
     */
    fun switchShot(id: String) {
        app.model.momentModel.location.selectLocation("2640729")
        app.threadController.post { showShot(id) }
    }

    /**
     * Batch mode needs a shot already applied through showShot; it restarts from the first city
     * each time.
     */
    fun startShotsProcess() {
        if (shotInfos[shotId] == null) {
            Dispatcher.mainThread().post { Toast.makeText(app.fragment.activity, "Show a shot first", Toast.LENGTH_SHORT).show() }
            return
        }
        looping = true
        localeIndex = 0
        runNextShot()
    }

    /**
     * Stores the file name for takeScreenshot, then starts capture only if the first permission in
     * the result is granted.
     */
    fun requestPermissionAndSave(fileName: String) {
        this.fileName = fileName

        this.app.requestPermissions(object: PermissionResultListener {
            override fun onResult(grantResults: IntArray) {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(app.fragment.activity, "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show()
                    // Clearing shotInProgress lets another runNextShot start; no next shot is
                    // queued, so the batch halts here.
                    app.threadController.execute { shotInProgress = false }
                    return
                }
                beginCapture()

            }
        })

    }

    /**
     * Starts one batch shot for the city at localeIndex unless a capture is already running, in
     * which case it only shows a toast.
     */
    fun runNextShot() {
        if (shotInProgress) {
            AppContext.getInstance().getMainThread().post { Toast.makeText(app.fragment.activity, "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show() }
            return
        }
        shotInProgress = true
        // prepareFileName runs only after the locale is applied and the landscape and season have
        // loaded.
        prepareLocale(localeIndex, ::prepareFileName)
    }

    /**
     * Clearing cachedSunPoint drops the position pinned by overrideSky.
     */
    fun disableSkyOverride() {
        skyOverridden = false
        val landscape = app.glHost.screen.landscape
        landscape.view.skyModel.cachedSunPoint = null
    }

    /**
     * Opens the landscape named by packageName unless it is already loaded, then always ends in
     * runAfterSeasonLoad with the callback.
     */
    private fun loadLandscapeThen(packageName: String?, runnable:Runnable?) {
        // A match with the loaded landscape's id skips reloading; a null packageName only matches
        // if that id is also null.
        if (packageName == this.app.glHost.screen.landscape.requestInfo().id) {        // already loaded
            runAfterSeasonLoad(runnable)
            return
        }

        var _packageName = packageName

        if (_packageName != null) {
            // The photo preset is resolved to a per-city photo id from the locale's years map,
            // with a fixed id used when the city has none.
            if ("photo_lansdcape" == _packageName) {
                val info = LocaleCatalog.cities[localeIndex]
                var photoId = info.years[shotId]
                if (photoId == null) photoId = "640"
                _packageName = "http://landscape.example/l/" + photoId
            }
            // A null task means nothing is loading, so the code falls through to run the callback
            // directly.
            val task = app.openLandscape(_packageName, true)
            if (task != null) {
                task.onFinishSignal.once(object : EventListener<Event> {
                    override fun onEvent(e: Event) {
                        val waitScreenController = this@ScreenshotManager.app.glHost.waitScreenController
                        // If a wait screen is still showing after loading, the callback waits for
                        // it to finish so the capture does not include it.
                        if (waitScreenController.isRunning) {
                            waitScreenController.finishSignal.once(object : EventListener<Any> {
                                override fun onEvent(e: Any) {
                                    runAfterSeasonLoad(runnable)
                                }
                            })
                        } else {
                            runAfterSeasonLoad(runnable)
                        }
                    }
                })
                return
            }
        }
        runAfterSeasonLoad(runnable)
    }

    /**
     * Applies the locale of the given city on the main thread and renames the location, then loads
     * the shot's landscape and runs the callback; the landscape load starts without waiting for
     * the posted rename.
     */
    private fun prepareLocale(localeIndex: Int, runnable: ()->Unit) {
        val locationController = this.app.model.momentModel.location
        // shotId must be a key in shotInfos here, otherwise checkNotNull throws.
        val shotInfo = checkNotNull(shotInfos[shotId])
        Dispatcher.mainThread().post {
            val info = LocaleCatalog.cities[localeIndex]
            LocaleCatalog.applyLocale(info)
            if (shotId != "") {
                var displayShotId = shotId
                // Shot "1" shares the per-locale city name stored for shot "0".
                if (displayShotId == "1") {
                    displayShotId = "0"
                }
                // Name priority: the locale's name for this shot, then the preset cityName,
                // otherwise the name is cleared.
                var city = info.names[displayShotId]
                val mainInfo = checkNotNull(locationController.getMainInfo())
                if (city == null) {
                    city = shotInfo.cityName
                }
                if (city != null) {
                    mainInfo.setName(city)
                } else {
                    mainInfo.clearName()
                }
                mainInfo.apply()
                val landscapeManager = locationController.locationManager
                landscapeManager.notifyRecentsChanged()
                landscapeManager.flushPendingUpdate()
            }

        }
        // The callback is wrapped as a Runnable for the loading chain.
        loadLandscapeThen(shotInfo.packageName, Runnable {
            runnable()
        })
    }

    companion object
}
