/*
 * Shows how weather loading is going for a moment model's location as a small fading panel. It has
 * a status line with an optional reload button, a station "change" button for out-of-order
 * personal stations, and a details line with the station name and observation age. Listeners on
 * the model's change event, the location updater's launch event, connectivity changes and a
 * notification timer all lead into update(), which recomputes every label, visibility and the
 * target alpha from the fields. Task events are handled on the Dispatcher thread controller, and
 * their results are handed to this panel's threadController by post or schedule. Listeners are
 * attached in doStageAdded and detached in doStageRemoved.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.i18n.Localization
import layout.HorizontalLayout
import layout.VerticalLayout
import app.location.WeatherStation
import app.moment.DeltaFlags
import app.moment.MomentModel
import state.ConnectivityState
import app.state.ToggleState
import rs.lib.gl.ui.IPressable
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.RsThemeImpl
import rs.lib.gl.ui.SkinButton
import rs.lib.gl.ui.UiSkinContainer
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureQuad
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.task2.TaskLink
import app.font.TextField
import app.datetime.PeriodicTimer
import weather.WeatherFormatter
import weather.WeatherLoadTask
import yo.lib.mp.gl.core.CoreGlView

/**
 * The root content is a LayoutContainer with a vertical layout padded by 5, so the button row, the
 * change button and the details button stack top to bottom.
 */
class WeatherStatePanel(private val myMomentModel: MomentModel) : UiSkinContainer(LayoutContainer(createRootLayout())) {
    /**
     * Reads connectivity where the change fires and applies it on the panel's thread, so
     * isConnected is written there just before update() reads it.
     */
    private val onConnectionChange: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            val b = ConnectivityState.isConnected()
            threadController.schedule {
                isConnected = b
                update()
            }
        }
    }

    private lateinit var horizontalContainer: LayoutContainer
    private lateinit var pencilIcon: TextureQuad
    private lateinit var smallPencilIcon: TextureQuad
    private lateinit var reloadButton: SkinButton

    private lateinit var labelButton: SkinButton
    private lateinit var changeButton: SkinButton
    private lateinit var detailsButton: SkinButton
    private var isEditable = false
    /**
     * Set by each update() from the weather or pending-request error; onTouchEnd uses it to decide
     * whether a tap dispatches onErrorAction.
     */
    var currentError: RsError? = null
        private set
    /**
     * Group of the weather load being tracked. It is set by the launch handler or by doStageAdded,
     * and cleared on finish or stage removal; the launch handler reports an error if one is still
     * tracked.
     */
    private var currentWeatherTask: TaskGroup? = null
    private var isConnected = false
    private var isWeatherTaskRunning = false
    private var wasManualUpdate = false
    private var isInternetLockEnabled = false

    /**
     * Tapping reload only asks the location updater to start updating; the panel learns of the
     * resulting task through onWeatherTaskLaunch.
     */
    private val onReloadAction: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            Dispatcher.threadController!!.queue {
                myMomentModel.location.updater.setUpdating(true)
            }
        }
    }

    /**
     * Only deltas flagged all or weather refresh the panel; other model changes are ignored.
     */
    private val onMomentModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val e = value as DeltaEvent
            var delta = e.delta as DeltaFlags
            if (delta.all || delta.weather) {
                update()
            }
        }
    }

    /**
     * Runs on the Dispatcher thread. A task that is already finished when the event arrives is not
     * tracked, so no finish listener is attached and the running flag is left as it was.
     */
    private val onWeatherTaskLaunch: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            Dispatcher.threadController!!.checkThread()
            if (currentWeatherTask != null) {
                ErrorReporter.report(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            var task = (value as TaskEvent).task as TaskGroup
            if (task.isFinished) {
                return
            }
            currentWeatherTask = task

            task.onProgressSignal.add(onWeatherTaskProgress)

            task.onFinishSignal.add(onWeatherTaskFinish)
            threadController.post {
                isWeatherTaskRunning = true
                update()
            }
        }
    }

    private val onWeatherTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Finishing with no tracked task throws, so the finish listener must only be attached
            // where currentWeatherTask is set at the same time.
            val task = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            // Detach both listeners before dropping the reference so the finished group no longer
            // calls into this panel.
            task.onFinishSignal.remove(this)
            task.onProgressSignal.remove(onWeatherTaskProgress)
            currentWeatherTask = null
            var isManual = hasManualTask(task)
            // This is read on the thread that finished the task and applied in the posted block.
            // The next update() uses it to suppress the expired-weather text.
            val internetLock = ToggleState.isEnabled()
            threadController.post {
                // The values captured above are applied together in one posted block, so the
                // update() that follows sees a consistent set.
                wasManualUpdate = isManual
                isWeatherTaskRunning = false
                isInternetLockEnabled = internetLock
                // Only manual updates restart the notification timer. Because wasManualUpdate was
                // just set to isManual, the delay chosen here is MANUAL_UPDATE_NOTIFICATION_DELAY,
                // 3000 ms. While the timer runs, update() shows the error or observation time
                // instead of hiding.
                if (isManual) {
                    notificationTimer.setDelay(if (wasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY)
                    notificationTimer.start()
                    notificationTimer.reset()
                }

                update()
            }
        }
    }

    /**
     * Does nothing, but it is added and removed in pairs with the finish listener wherever a task
     * is tracked.
     */
    private val onWeatherTaskProgress: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
        }
    }

    /**
     * Returns true if any leaf load request in the tree is manual, following each TaskLink to its
     * target and recursing into nested groups. An empty group gives false. Example: [link to
     * load(manual=false), group[load(manual=true)]] gives false or true, which is true. A leaf
     * that is not a WeatherLoadTask fails the cast.
     */
    private fun hasManualTask(task: TaskGroup): Boolean {
        var result = false
        val children = task.children
        val n = children.size
        for (i in 0..<n) {
            var child: Task2 = children[i]
            if (child is TaskLink) {
                child = child.target ?: throw NullPointerException("task.target is null")
            }
            if (child is TaskGroup) {
                result = result or hasManualTask(child)
            } else {
                result = result or (child as WeatherLoadTask).request.manual
            }
        }
        return result
    }

    /**
     * The press visuals and update() are reflected only when the state actually changes.
     */
    override fun setPressed(isPressed: Boolean) {
            if (super.isPressed() == isPressed) {
                // avoid extra calls
                return
            }
            super.setPressed(isPressed)
            reflectPress()
        }

    /**
     * Events are marked to bubble so parents still receive them. A press starts the press, a touch
     * end re-evaluates the press visuals, and a release may fire an action.
     */
    private val handleMotion: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            val e = value as RsMotionEvent
            e.bubbles = true
            if (e.isPress) {
                onTouchBegan(e)
            } else if (e.isTouchEnd) {
                onTouchMove()
            } else if (e.isRelease) {
                onTouchEnd(e)
            }
        }
    }

    private val tickNotification: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            update()
        }
    }

    /**
     * The details pencil icon is applied here only once the panel is initialized; before that,
     * only the flag and interactivity change.
     */
    fun setEditable(isEditable: Boolean) {
        if (this.isEditable == isEditable) return
        this.isEditable = isEditable
        isInteractive = isEditable
        if (isInitialized()) {
            detailsButton.setIcon(if (isEditable) smallPencilIcon else null)
        }
    }

    private fun onTouchBegan(e: RsMotionEvent) {
        if (!e.consumed) {
            this.setPressed(true)
        }
    }

    /**
     * A tap counts only if the press began here, the pointer is still over the panel and nothing
     * consumed the event. A visible change button takes precedence and dispatches
     * "currentSettings"; otherwise an existing error dispatches onErrorAction. The press is always
     * cleared afterwards.
     */
    private fun onTouchEnd(e: RsMotionEvent) {
        if (this.isPressed() && this.isHit && !e.consumed) {
            if (changeButton.isVisible) {
                onAction.dispatch("currentSettings")
            } else if (this.currentError != null) {
                this.onErrorAction.dispatch(null)
            }
        }
        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    /**
     * The pressed look needs both pressed and hit, so dragging off the panel shows it unpressed.
     * The update() that follows uses the pressed state in debug builds to keep an otherwise empty
     * panel visible.
     */
    private fun reflectPress() {
        val isPress = this.isPressed() && this.isHit
        var pressable = this.skin
        if (pressable is IPressable) {
            pressable.setPressed(isPress)
        }
        this.update()
    }

    fun cancelPress() {
        this.setPressed(false)
    }

    /**
     * Builds the children: a horizontal row holding the label button and the reload button, then
     * the change and details buttons below it in the vertical content. It needs the stage's
     * uiManager and this thread's uiAtlas.
     */
    override fun doInit() {
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        var fonts = uiManager.fontStyles as RsThemeImpl
        val uiAtlas = CoreGlView.getThreadInstance().uiAtlas
        checkNotNull(uiAtlas)
        this.pencilIcon = uiAtlas.requireRegion("pencil")
        this.pencilIcon.setScaleX(1f)
        this.pencilIcon.setScaleY(1f)
        // A separate quad from the same region lets the change button keep full size while the
        // details icon is scaled to 0.8.
        this.smallPencilIcon = uiAtlas.requireRegion("pencil")
        this.smallPencilIcon.setScaleX(0.8f)
        this.smallPencilIcon.setScaleY(0.8f)

        val horizontalLayout = HorizontalLayout()
        horizontalLayout.align = 2
        horizontalContainer = LayoutContainer(horizontalLayout)
        // Hidden children take no space, so the label sits alone whenever reload is hidden.
        horizontalContainer.setHideInvisible(true)
        val content = checkNotNull(this.content)
        content.addChild(horizontalContainer)

        val button = SkinButton().apply {
            this.hovered = true
            this.name = "yo-transparent-button"
            this.setAlphaKey("alpha")
            this.setColorKey("color")
            init()
            this.getOrCreateLabel().text = ""
            this.isInteractive = false
            labelButton = this
        }
        horizontalContainer.addChild(button)
        button.validate()


        val reloadButtonInstance = SkinButton().apply {
            hovered = true
            this.setAlphaKey("alpha")
            this.setColorKey("color")
            reloadButton = this
        }
        reloadButtonInstance.name = "yo-transparent-button"
        reloadButtonInstance.tapped.add(onReloadAction)

        var scale = uiManager.scale
        reloadButtonInstance.setIcon(uiAtlas.requireRegion("reload"))
        val pivot = 0f * scale
        reloadButtonInstance.pivotX = pivot
        reloadButtonInstance.pivotY = pivot
        // The reload touch target is at least 44 by 44, multiplied by the UI scale.
        reloadButtonInstance.minTouchWidth = 44f * scale
        reloadButtonInstance.minTouchHeight = 44f * scale
        horizontalContainer.addChild(reloadButtonInstance)

        val changeBtn = SkinButton().apply {
            hovered = true
        }
        changeBtn.name = "yo-transparent-button"
        changeBtn.setAlphaKey("alpha")
        changeBtn.setColorKey("color")
        changeBtn.init()
        changeBtn.setPaddingTop(0f)
        changeBtn.setMinHeight(0f)
        changeBtn.getOrCreateLabel().text = Localization.translate("Change")
        changeBtn.setIcon(pencilIcon)
        changeBtn.setAlignment(SkinButton.ALIGN_RIGHT)
        changeBtn.isInteractive = false
        changeButton = changeBtn
        changeBtn.validate()
        content.addChild(changeBtn)
        // The change and details buttons start hidden; update() decides when to show them.
        changeBtn.isVisible = (false)

        val detailsBtn = SkinButton().apply {
            this.name = "yo-transparent-button"
            this.hovered = true
        }
        detailsBtn.setAlphaKey("alpha")
        detailsBtn.setColorKey("color")
        detailsBtn.init()
        detailsBtn.setPaddingTop(0F)
        detailsBtn.setMinHeight(0F)
        detailsBtn.getOrCreateLabel().style = fonts.smallFontStyle
        detailsBtn.getOrCreateLabel().maxWidth = 300 * scale
        detailsBtn.isInteractive = (false)
        detailsBtn.setAlignment(SkinButton.ALIGN_CENTER)
        detailsButton = detailsBtn
        detailsButton.isVisible = (false)
        detailsBtn.validate()
        content.addChild(detailsBtn)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()

        val scale = stage?.uiManager?.scale ?: throw NullPointerException("stage is null")
        (horizontalContainer.layoutAlgorithm as HorizontalLayout).gap = (10f * scale)

        notificationTimer.onTick.add(tickNotification)
        onMotion.add(handleMotion)
        myMomentModel.changeEvent.add(onMomentModelChange)
        myMomentModel.location.updater.onUpdated.add(onWeatherTaskLaunch)
        // Picks up a load task that was already running before the panel was attached and
        // registers its listeners. The running flag is then posted back to the panel's thread. The
        // isDisposed check skips all of this after disposal.
        Dispatcher.threadController!!.schedule {
            if (isDisposed) return@schedule
            isConnected = ConnectivityState.isConnected()
            ConnectivityState.onChange.add(onConnectionChange)
            currentWeatherTask = myMomentModel.location.updater.getLoadTask()
            currentWeatherTask?.let {
                it.onFinishSignal.add(onWeatherTaskFinish)
                it.onProgressSignal.add(onWeatherTaskProgress)
            }
            val running = currentWeatherTask?.isFinished == false
            threadController.post {
                isWeatherTaskRunning = running
                update()
            }
        }
        // Refreshes at once with the state known now; the posted block refreshes again once the
        // task state is known.
        update()
    }

    override fun doStageRemoved() {
        // Connectivity and task listeners are removed on the Dispatcher controller, where they
        // were added.
        Dispatcher.threadController!!.schedule {
            ConnectivityState.onChange.remove(onConnectionChange)
            currentWeatherTask?.let {
                it.onFinishSignal.remove(onWeatherTaskFinish)
                it.onProgressSignal.remove(onWeatherTaskProgress)
                currentWeatherTask = null
            }
        }
        myMomentModel.changeEvent.remove(onMomentModelChange)
        myMomentModel.location.updater.onUpdated.remove(onWeatherTaskLaunch)
        notificationTimer.onTick.remove(tickNotification)
        onMotion.remove(handleMotion)
        super.doStageRemoved()
    }

    /**
     * Must run on threadController's thread. Each call rederives every visible element from the
     * model and the fields, so it can be called repeatedly in any order.
     */
    fun update() {
        threadController.checkThread()
        val weather = myMomentModel.weather
        val info = myMomentModel.location.getCurrentInfo()
        var isCurrent = weather.source == "current"
        var error = weather.getError()
        var isExpired = weather.isExpired
        // A pending request overrides the weather's own source, error and expired state for
        // everything below.
        if (weather.hasPendingRequest()) {
            var pendingRequest = weather.pendingRequest
            isCurrent = pendingRequest.text == "current"
            error = pendingRequest.error
            isExpired = pendingRequest.failed
        }
        var station: WeatherStation? = null
        if (isCurrent) {
            station = info?.getStationInfo()
            if (station == null) {
                station = info?.serverInfo?.getStation()
            }
        }
        // Example: a personal station, connected, with an expired reading and no error gives true,
        // which switches the text to "Station is out of order" and shows the change button.
        var isOutOfOrder = station != null && station.isPersonal() && isConnected && (error != null || isExpired)
        // Reload is offered only when idle, connected, feedback is enabled, and there is an error
        // other than "internetAccessLocked".
        reloadButton.isVisible = (!isWeatherTaskRunning && error != null && isConnected && showWeatherErrorFeedback && error.id != "internetAccessLocked")
        horizontalContainer.invalidateAll()
        currentError = error
        var errorText = if (error != null) Localization.translate(error.userMessage ?: "Update error") else null
        var isNight: Boolean = myMomentModel.isNight
        var labelField: TextField = checkNotNull(labelButton.label)
        var hasText = false
        var isErrorExpired = false
        var isWeatherExpired = false
        // Status text follows this priority: a running task, then an error while the timer runs,
        // then no weather, then expired weather, then hidden when the timer is stopped, and
        // otherwise the observation time.
        if (this.isWeatherTaskRunning) {
            labelField.text = (Localization.translate("Updating weather") + "...")
            labelButton.setIcon(null)
            hasText = true
        } else if (error != null && this.showWeatherErrorFeedback && error.id != "internetAccessLocked" && notificationTimer.isRunning) {
            labelField.text = Localization.translate(errorText ?: "Update error")
            hasText = true
            isErrorExpired = true
        } else if (!weather.hasWeather) {
            labelField.text = (if (!isConnected) Localization.translate("No connection") else Localization.translate("No weather"))
            hasText = true
        } else if (isExpired && this.showWeatherErrorFeedback && !isInternetLockEnabled) {
            var text: String?
            if (weather.hasPendingRequest()) {
                text = Localization.translate("Forecast displayed")
            } else {
                text = Localization.translate("Weather expired")
            }
            // An out-of-order station replaces both the forecast and the expired text.
            if (isOutOfOrder) {
                text = Localization.translate("Station is out of order")
            }
            labelField.text = (text)
            hasText = true
            isWeatherExpired = true
        } else if (!notificationTimer.isRunning) {
            // Without text, the panel's target alpha becomes 0. In debug builds, holding a press
            // keeps it at 1.
            hasText = if (DebugFlags.isDebug) this.isPressed() else false
        } else {
            labelField.text = (WeatherFormatter.formatObservationTime(weather, isNight))
            hasText = true
        }
        labelButton.isVisible = (true)
        // The change button appears only for an out-of-order station while the error or expired
        // text is shown; its label is the station name, or "Change" when there is no station.
        changeButton.isVisible = (isOutOfOrder && (isErrorExpired || isWeatherExpired))
        if (changeButton.isVisible) {
            if (station != null) {
                changeButton.setText(station.getName())
            } else {
                changeButton.setText(Localization.translate("Change"))
            }
        }
        // When there is nothing to show and the panel is already hidden, the details and alpha
        // work is skipped.
        if (!hasText && !this.isVisible) {
            return
        }
        // Details are hidden only while a task runs with no error and no connection.
        val isGone = isWeatherTaskRunning && error == null && !isConnected
        if (detailsButton.isVisible != !isGone) {
            detailsButton.isVisible = (!isGone)
            checkNotNull(content).invalidate()
            this.invalidate()
        }

        if (!isGone) {
            var label = ""
            // Example: a non-personal station named "Hill" with display id "ABC" gives "Airport
            // ABC - Hill". A personal station named "Hill" with the same display id gives just
            // "Hill".
            if (weather.source == "current" && station != null) {
                var stationName = station.getName()
                if (stationName != null) {
                    label = stationName
                    var displayId = station.getDisplayId()
                    if (displayId != null && displayId != stationName) {
                        label = displayId + " - " + stationName
                    }
                    if (!station.isPersonal()) {
                        label = Localization.translate("Airport") + " " + label
                    }
                }
            }
            // Adds an age line under the station label. A pending request's timestamp is used in
            // place of the weather's update time.
            if (station != null && isWeatherExpired) {
                val age: Long
                if (weather.hasPendingRequest()) {
                    age = weather.pendingRequest.timestamp
                } else {
                    age = weather.updateTime.value
                }
                label += "\n" + Localization.translate("Observed") + " " + WeatherFormatter.formatAge(age)
            }
            // When offline, the station and age text is replaced even though weather exists.
            if (!isConnected && weather.hasWeather) {
                label = Localization.translate("No connection")
            }
            detailsButton.getOrCreateLabel().text = (label)
            // An empty label hides the details button.
            detailsButton.isVisible = (!TextUtils.isEmpty(label))
            detailsButton.invalidate()
            this.invalidate()
        }
        // A hidden panel that now has text starts from transparent before the target alpha is set.
        if (hasText && !this.isVisible) {
            this.alpha = (0f)
        }

        setTargetAlpha(if (hasText) 1f else 0f)

        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }

    override fun doDispose() {
        // Stops the timer so it does not keep ticking into update() after disposal.
        notificationTimer.stop()
        super.doDispose()
    }

    @JvmField
    var onAction = EventDispatcher<String>()

    @JvmField
    var onErrorAction = EventDispatcher<Any?>()

    @JvmField
    var showWeatherErrorFeedback = true

    /**
     * Its running state gates the error and observation-time texts in update(). It is restarted
     * only after manual updates, and each tick calls update().
     */
    private var notificationTimer = PeriodicTimer(NOTIFICATION_DELAY, 1)

    companion object {
        // Matches the string dispatched on onAction when the change button is tapped.
        const val ACTION_CURRENT_SETTINGS = "currentSettings"

        private const val NOTIFICATION_DELAY = 1000L
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L

        private fun createRootLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setPadding(5f)
            return layout
        }
    }

    /**
     * The panel starts invisible and fully transparent; update() reveals it by target alpha once
     * there is text.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
    }
}
