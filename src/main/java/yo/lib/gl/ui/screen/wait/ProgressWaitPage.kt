/*
 * A wait-screen page that shows a title, the temperature and a weather icon for a chosen location,
 * and a progress bar with a label for the screen's current task. While attached, listeners on the
 * moment model, the location controller and the task's signals call the reflect and update
 * methods. Those methods set text and visibility and call invalidate, so doLayout places
 * everything again, stacking from the top for the title and weather and upward from the bar for
 * the labels. doTaskChange moves the task listeners to a swapped task, and doDispose releases the
 * model and the controller this page owns.
 */
package yo.lib.gl.ui.screen.wait

import common.Callback
import app.config2.Log2
import app.device.DeviceInfo
import display.StageDisplay
import app.font.TextField
import app.i18n.Localization
import app.location.LocationController
import app.location.LocationManager2
import app.moment.MomentModel
import rs.lib.gl.ui.SimpleProgressIndicator
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.SignalEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.task2.Task2
import weather.WeatherFormatter
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.mp.gl.core.CoreGlView
import kotlin.math.floor

class ProgressWaitPage(
    screen: WaitScreen,
    locationManager: LocationManager2
) : WaitScreenPage(screen) {
    /**
     * Owned by this page and disposed in doDispose; both the title and the weather depend on its
     * current location.
     */
    private val location = LocationController(locationManager, "progressWaitPage")
    /**
     * Built on the controller above; it is enabled only between doAttach and doDetach.
     */
    private val momentModel = MomentModel(location, "WaitScreen")
    /*
    * Untranslated message shown as the title while there is no location info.
    */
    var defaultMessage = ""
    /**
     * Created lazily by reflectWeather, and only once a location exists, because it needs the UI
     * atlas.
     */
    private var weatherIcon: WeatherIcon? = null
    private var counter = 0
    private val titleTxt = TextField(screen.mediumFontStyle).apply {
        // The cap scales with density; for example, density 2 gives a 500-unit maximum width.
        setMaxWidth(DeviceInfo.density * 250)
    }

    private val weatherContainer = DisplayObjectContainer()
    private val temperatureTxt = TextField(screen.temperatureFontStyle).apply {
        // Stays "?" until reflectWeather replaces it.
        text = "?"
    }

    private val yowindowTxt = TextField(screen.mediumFontStyle).apply {
        text = Localization.translate("YoWindow Weather")
        alpha = 0.7f
    }

    private val taskLabelTxt = TextField(screen.mediumFontStyle).apply {
        alpha = 0.7f
    }

    private val progressIndicator = SimpleProgressIndicator().apply {
        setBarColor(0x498CC9)
        setBackgroundColor(0x1F5D94)
        setPadding(0f)
    }

    /**
     * The listeners are kept as fields so that the same instances can be removed with remove3
     * later.
     */
    private val onMomentModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            reflectWeather()
        }
    }

    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateTitle()
        }
    }

    private val onTaskProgress = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            reflectTaskProgress()
        }
    }

    private val onTaskLabelChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            reflectTaskLabel()
            layoutTaskLabel()
        }
    }

    init {
        addChild(titleTxt)

        addChild(weatherContainer)
        weatherContainer.addChild(temperatureTxt)

        addChild(yowindowTxt)
        addChild(taskLabelTxt)

        addChild(progressIndicator)

        isInteractive = true
        // The checkNotNull in reflectTaskLabel makes construction throw if the screen has no task
        // yet.
        reflectTaskLabel()
    }

    private fun layoutTaskLabel() {
        // Needs a stage, so this is valid only while attached; doTaskChange adds the label
        // listener only when isAttached.
        val uiScale = checkNotNull(stage).uiManager.scale
        val txt = taskLabelTxt
        val x = floor(width / 2f - txt.width / 2f)
        // Puts the label's bottom 8·uiScale above the top of the bar.
        val y = floor(progressIndicator.y - 8 * uiScale - txt.height)
        txt.x = x
        txt.y = y
    }

    private fun reflectTaskLabel() {
        val defaultLabel = Localization.translate("Loading") + "..."
        // Falls back to the translated "Loading..." when the task has no label.
        taskLabelTxt.text = checkNotNull(screen.task).label ?: defaultLabel
    }

    private fun reflectTaskProgress() {
        val task = screen.task
        // Hidden with no task or with zero total units, which also avoids dividing by zero below.
        val visible = task != null && task.getTotalUnits() != 0
        progressIndicator.isVisible = visible
        if (!visible) return
        checkNotNull(task)
        var units = task.getUnits().toFloat()
        // Clamps overshoot unless the total is -1; for example, 12 units of 10 is logged and
        // treated as 10, giving 100.
        if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
            Log2.i("units > totalUnits, units=$units, totalUnits=${task.getTotalUnits()}, task=$task")
            units = task.getTotalUnits().toFloat()
        }
        // For example, 3 of 4 units gives 0.75, so the bar is set to 75.
        val progress = units / task.getTotalUnits()
        progressIndicator.setProgress(100 * progress)
    }

    private fun reflectWeather() {
        // With no location the temperature text is cleared, so doLayout skips it and hides the
        // icon too.
        if (location.getCurrentLocationId() == null) {
            temperatureTxt.text = ""
            weatherIcon?.isVisible = false
            invalidate()
            return
        }

        val temperature = momentModel.weather.temperature
        // Weather is shown only for a real, non-NaN temperature that has not expired.
        val visible = !temperature.value.isNaN() && !momentModel.weather.isExpired
        temperatureTxt.isVisible = visible

        if (visible) {
            temperatureTxt.text = " " + WeatherFormatter.formatWeatherTemperature(momentModel.weather, false, false)
        }

        var weatherIcon = weatherIcon
        if (weatherIcon == null) {
            // The large weather icon regions come from the current thread's GL view atlas.
            val uiAtlas = CoreGlView.getThreadInstance().uiAtlas
            val regions = uiAtlas.getRegions("weather_icons_large")
            weatherIcon = WeatherIcon(regions)
            this.weatherIcon = weatherIcon
            weatherContainer.addChild(weatherIcon)
        }

        weatherIcon.isVisible = visible
        if (visible) {
            weatherIcon.selectWeather(momentModel.weather, momentModel.isNight)
        }
        // Text and visibility changed, so the layout must run again.
        invalidate()

    }

    private fun updateTitle() {
        val location = this.location.getCurrentInfo()
        // Without location info the translated defaultMessage is the title.
        if (location == null) {
            titleTxt.text = Localization.translate(defaultMessage)
            return
        }

        var message = location.fullName ?: ""
        // The full name shows only until weather is ready; after that the title is empty.
        if (this.location.isWeatherReady) {
            message = ""
        }

        titleTxt.text = message
    }

    override fun doAttach() {
        this.invalidate()

        // Enabled before the listeners and the initial reflect calls, so the first reflectWeather
        // sees live data.
        momentModel.setEnabled(true)

        this.momentModel.changeEvent.add2(this.onMomentModelChange)
        this.location.changeEvent.add2(this.onLocationChange)

        val task = screen.task
        if (task != null) {
            task.onProgressSignal.add2(onTaskProgress)
            task.onLabelChangeSignal.add2(onTaskLabelChange)
        }

        // Events fired while detached were missed, so the current state is pulled once here.
        reflectTaskProgress()
        updateTitle()
        reflectWeather()
    }


    override fun doDetach() {
        momentModel.changeEvent.remove3(this.onMomentModelChange)
        location.changeEvent.remove3(this.onLocationChange)

        // Disabled only after the listener is removed, the reverse of the order in doAttach.
        momentModel.setEnabled(false)

        val task = screen.task
        if (task != null) {
            task.onProgressSignal.remove3(onTaskProgress)
            task.onLabelChangeSignal.remove3(onTaskLabelChange)
        }
    }

    override fun doDispose() {
        // The owned model and controller are released before the base class disposes.
        momentModel.dispose()
        location.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = checkNotNull(stage)
        val uiScale = stage.uiManager.scale
        val margin = 8 * uiScale
        val txt = titleTxt
        txt.x = floor(width / 2f - txt.width / 2f)

        // Places the title margin+64·uiScale above the vertical center, never closer than the
        // margin to the top; for example, height 800, scale 1 and title height 30 give 298.
        val h = height / 2 - txt.height - margin - 64 * uiScale
        var y = Math.max(margin, h)
        txt.y = floor(y)

        y += txt.height

        // The weather block is hidden on compact displays in landscape.
        val visible = !(StageDisplay.isCompact && !stage.isPortraitOrientation)
        weatherContainer.isVisible = visible
        if (weatherContainer.isVisible) {
            val tempTxt = temperatureTxt
            // An empty temperature text takes no space, and y moves down only when it is shown.
            if (tempTxt.text != "") {
                tempTxt.x = floor(width / 2f - tempTxt.width / 2f)
                tempTxt.y = floor(y + margin)
                y = y + margin + tempTxt.height
            }

            val weatherIcon = weatherIcon
            if (weatherIcon != null && weatherIcon.isVisible) {
                // Centered using the 1.4 scale applied on the next lines.
                weatherIcon.x = floor(width / 2f - weatherIcon.width * 1.4f / 2f)
                weatherIcon.y = floor(y + margin)
                weatherIcon.scaleX = 1.4f
                weatherIcon.scaleY = 1.4f
                weatherIcon.alpha = 0.8f
                y += weatherIcon.height
            }
        }

        var indicator = progressIndicator
        // The bar sits 15·uiScale above the bottom and spans the middle half of the width.
        val indicatorY = height - 15 * uiScale
        indicator.x = width * 0.25f
        indicator.y = indicatorY
        indicator.setSize(width * 0.5f, 8f * uiScale)

        var taskLabel = taskLabelTxt
        taskLabel.x = floor(width / 2f - taskLabel.width / 2f)
        // The task label and then the other text line are stacked upward from the bar, each one
        // margin apart.
        y = indicatorY - taskLabel.height - margin
        taskLabel.y = floor(y)

        val browserLabel = yowindowTxt
        browserLabel.x = floor(width / 2f - browserLabel.width / 2f)
        y = y - browserLabel.height - margin
        browserLabel.y = floor(y)
    }

    // Moves the progress and label listeners from the previous task to the new one; the label
    // listener needs the stage, so it is added only while attached (doAttach adds it otherwise).
    override fun doTaskChange(newTask: Task2?, oldTask: Task2?) {
        oldTask?.onProgressSignal?.remove3(onTaskProgress)
        oldTask?.onLabelChangeSignal?.remove3(onTaskLabelChange)
        newTask?.onProgressSignal?.add2(onTaskProgress)
        if (isAttached) newTask?.onLabelChangeSignal?.add2(onTaskLabelChange)
        reflectTaskProgress()
        invalidate()
    }

    /* Resets location.
    *
    */
    fun resetLocation() {
        location.reset()
    }

    fun selectLocation(id: String) {
        // Once the selection completes, the title and the weather are refreshed for the new
        // location.
        location.selectLocationWithCallback(id, object : Callback {
            override fun run() {
                updateTitle()
                reflectWeather()
            }
        })
    }

}
