/*
 * Keeps a loading or error panel in sync with the content task of the host's current landscape.
 * While on stage it listens to that task's start, progress, error and finish signals, and each
 * handler funnels into update(), which rebuilds the message text, progress bar and retry button. A
 * landscape switch moves these listeners from the old landscape's task to the new one. When a task
 * has failed while the app is offline, a connectivity listener is registered and resumes the tasks
 * once a connection returns. The errorWatching flag records whether that listener is registered,
 * so each path adds or removes it at most once.
 */
package app.landscape.undo

import app.i18n.Localization
import layout.Category
import core.AppContext
import app.device.DeviceInfo
import core.Logger
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.SimpleProgressIndicator
import rs.lib.gl.ui.SkinButton
import rs.lib.gl.ui.UiSkinContainer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import state.ConnectivityState
import app.config2.DebugFlags
import util.StackTraceFormatter
import app.clockwidget.UpdateTimer
import yo.lib.gl.stage.LandscapeChangeEvent
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Controls loading of landscape objects.
 * Shows loading and error messages if necessary.
 */
open class LandscapePanel(landscapeHost: LandscapeHost) :
    UiSkinContainer(LayoutContainer(createLayout(checkNotNull(landscapeHost.stage)))) {

    /**
     * Replaced by landscapeSwitchListener, and every listener reads it at call time, so they act
     * on the landscape that is current after a switch.
     */
    private var landscape: Landscape = landscapeHost.landscape
    private val host: LandscapeHost = landscapeHost

    /**
     * Declared before updateTimer because property initializers run in textual order, so the timer
     * receives an already-built callback. It resumes tasks only while the task holds an error, and
     * passes false so the resume is not immediate.
     */
    private val invalidateCallback: () -> Unit = {
        val contentTask = landscape.contentTask
        if (contentTask.error != null) {
            resumeTasks(false)
        }
    }
    protected val updateTimer: UpdateTimer = UpdateTimer(invalidateCallback)
    /**
     * True only while stageListener is registered on ConnectivityState.onChange. Each add or
     * remove checks it, so the listener is never added twice or removed when absent.
     */
    private var errorWatching: Boolean = false
    /**
     * When true, the panel stays invisible even while a message would be shown.
     */
    protected var hidden: Boolean = false
    private val reloadButton: SkinButton

    private val progressBar: SimpleProgressIndicator
    private val messageLabel: SkinButton

    /**
     * Always passes true as the first argument to resumeContentTasks, then redraws so the panel
     * reflects the restarted task.
     */
    private fun resumeTasks(immediately: Boolean) {
        landscape.resumeContentTasks(true, immediately)
        update()
    }

    /**
     * Handles taps on the retry button. It restarts the timer and resumes immediately.
     */
    private val contentReadyListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateTimer.restart()
            resumeTasks(true)
        }
    }

    /**
     * Watching starts only when the task has an error and the app is offline. In every other case
     * any existing watch is dropped.
     */
    private fun updateStageSubscription() {
        if (landscape.contentTask.error != null && !AppContext.getInstance().isOnline()) {
            if (!errorWatching) {
                errorWatching = true
                ConnectivityState.onChange.add(stageListener)
            }
        } else if (errorWatching) {
            errorWatching = false
            ConnectivityState.onChange.remove(stageListener)
        }
    }

    private fun update() {
        val contentTask = landscape.contentTask
        val currentLandscape = host.landscape
        val scale = checkNotNull(host.stage).uiManager.scale
        val messageText = checkNotNull(messageLabel.label)
        // Leaves a 20-unit margin scaled by the UI scale; for example, a 1080 screen at scale 2
        // gives 1080 - 40 = 1040.
        val width = DeviceInfo.screenWidth() - 20f * scale
        messageText.setMaxWidth(width)
        var showMessage = false
        val error: RsError? = contentTask.error
        var message: String? = null
        val landscapeInfo = currentLandscape.info
        if (landscapeInfo != null) {
            message = landscapeInfo.manifest.name
        }
        // The title reads Landscape, followed by the quoted, translated manifest name when info
        // exists. The user message goes on the next line, or the translated word Error is appended
        // when there is none.
        if (error != null) {
            var landscapeMessage: String = Localization.translate("Landscape")
            message?.let { landscapeMessage = "$landscapeMessage \"${Localization.translate(it)}\"" }

            val localized = error.getUserMessage()
            message = when {
                localized != null -> """
                    $landscapeMessage
                    ${Localization.translate(localized)}
                    """.trimIndent()
                else -> "$landscapeMessage ${Localization.translate("Error")}"
            }
            messageLabel.setText(message)
            showMessage = true
        } else {
            // Without an error, a message is shown only while the task runs, so an idle,
            // error-free panel shows nothing.
            if (contentTask.isRunning) {
                message = Localization.translate("Loading landscape...")
                messageLabel.setText(message)
                showMessage = true
            }
        }

        messageLabel.setVisible(showMessage)
        progressBar.setVisible(contentTask.isRunning && error == null)

        // For example, 30 of 120 units gives 25. With 0 of 0 units the division is NaN, which is
        // shown as 0.
        val progress: Float = contentTask.units.toFloat() / contentTask.totalUnits
        var progressPercent = progress * 100

        if (progressPercent.isNaN()) {
            progressPercent = 0f
        }
        progressBar.setProgress(progressPercent)

        val showButton = error != null
        // An error without an error event is reported with the task state, the error's
        // construction stack and the log. It throws in debug builds and only logs a warning
        // otherwise.
        if (error != null && contentTask.errorEvent == null) {
            val msg = """
                    error=$error, contentTask.isFinished()=${contentTask.isFinished}, landscape=${landscape}, error.constructionStack...
                    ${StackTraceFormatter.format(error.getConstructionStack())}
                    log...
                    ${Logger.getLog()}
                    """.trimIndent()
            when {
                DebugFlags.isDebug -> throw IllegalStateException("LandscapePanel, ${"contentTask.getErrorEvent() is null"}, $msg")
                else -> {
                    Logger.warning("LandscapePanel, ${"contentTask.getErrorEvent() is null"}", msg)
                }
            }
        }

        reloadButton.setVisible(showButton)
        // The whole panel becomes visible only when a message is shown and hidden is false.
        setVisible(if (!hidden) showMessage else false)
        invalidate()
        apply()
    }

    /**
     * Cancels the timer and drops the connectivity listener so neither can call back into a
     * disposed panel.
     */
    override fun doDispose() {
        updateTimer.cancel()
        if (errorWatching) {
            errorWatching = false
            ConnectivityState.onChange.remove(stageListener)
        }
        super.doDispose()
    }

    /**
     * Starts the timer only if it is not already active, then redraws.
     */
    private val startListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (!updateTimer.isActive()) {
                updateTimer.start()
            }
            update()
        }
    }

    /**
     * Touches only the progress bar, using the same NaN-to-0 rule as update(), and avoids a full
     * relayout on every progress tick.
     */
    private val progressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val currentLandscape = landscape
            val contentTask = currentLandscape.contentTask
            val progress = contentTask.units.toFloat() / contentTask.totalUnits
            var progressPercent = progress * 100
            if (progressPercent.isNaN()) {
                progressPercent = 0f
            }
            progressBar.setProgress(progressPercent)
        }
    }

    /**
     * The subscription is updated first, so an offline failure begins watching connectivity. When
     * online, the timer is stopped instead. A set error with no error event throws before update()
     * runs.
     */
    private val errorListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            updateStageSubscription()
            val contentTask = landscape.contentTask
            if (contentTask.error != null) {
                if (contentTask.errorEvent == null) {
                    throw IllegalStateException(
                        "contentTask.getErrorEvent() is null, error=${contentTask.error}, contentTask.isFinished()=${contentTask.isFinished}"
                    )
                }

                if (AppContext.getInstance().isOnline()) {
                    updateTimer.stop()
                }
            }

            update()
        }
    }

    /**
     * The thread is checked before any state changes. Finishing always ends connectivity watching,
     * and a cancelled task skips the redraw.
     */
    private val finishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val contentTask = landscape.contentTask
            threadController.checkThread()
            updateTimer.restart()

            if (errorWatching) {
                errorWatching = false
                ConnectivityState.onChange.remove(stageListener)
            }

            if (contentTask.isCancelled) {
                return
            }

            update()
        }
    }

    /**
     * Reacts only once connected. It unregisters itself first and posts the resume to the stage's
     * thread rather than running it inside the connectivity callback.
     */
    private val stageListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (ConnectivityState.isConnected()) {
                if (errorWatching) {
                    errorWatching = false
                    ConnectivityState.onChange.remove(this)
                }
                val stage = checkNotNull(this@LandscapePanel.stage)
                stage.threadController.post { resumeTasks(true) }
            }
        }
    }

    /**
     * Detaches all four listeners from the old task and calls resumeContentTasks(false, true) on
     * it if it still has tasks. It then attaches them to the new task before the landscape field
     * changes.
     */
    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val event = event as LandscapeChangeEvent
            val oldLandscape = event.oldLandscape
            if (oldLandscape != null) {
                val oldContentTask = oldLandscape.contentTask
                oldContentTask.onStartSignal.remove(startListener)
                oldContentTask.onProgressSignal.remove(progressListener)
                oldContentTask.onErrorSignal.remove(errorListener)
                oldContentTask.onFinishSignal.remove(finishListener)
                if (oldLandscape.haveContentTasks()) {
                    oldLandscape.resumeContentTasks(false, true)
                }
            }

            val newLandscape = checkNotNull(event.newLandscape)
            val contentTask = newLandscape.contentTask
            contentTask.onStartSignal.add(startListener)
            contentTask.onProgressSignal.add(progressListener)
            contentTask.onErrorSignal.add(errorListener)
            contentTask.onFinishSignal.add(finishListener)
            this@LandscapePanel.landscape = checkNotNull(event.newLandscape)
            updateTimer.restart()

            // A new landscape that already failed is retried at once instead of waiting for a tap.
            if (contentTask.error != null) {
                resumeTasks(true)
            }

            update()
        }
    }

    /**
     * Mirrors doStageAdded: it removes the switch listener and the task listeners, and calls
     * resumeContentTasks(false, true) if content tasks remain.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        host.onLandscapeSwitch.remove(landscapeSwitchListener)
        val contentTask = landscape.contentTask
        contentTask.onStartSignal.remove(startListener)
        contentTask.onProgressSignal.remove(progressListener)
        contentTask.onErrorSignal.remove(errorListener)
        contentTask.onFinishSignal.remove(finishListener)
        if (landscape.haveContentTasks()) {
            landscape.resumeContentTasks(false, true)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateStageSubscription()
        val contentTask = landscape.contentTask
        val error = contentTask.error
        // An error on a task that is not running cannot be resumed here, so it is only logged.
        if (error != null) {
            if (contentTask.isRunning) {
                resumeTasks(true)
            } else {
                Logger.error(
                    "contentTask.getError() != null, but task not running, contentTask.getError()=$error"
                )
            }
        }
        host.onLandscapeSwitch.add(landscapeSwitchListener)
        contentTask.onStartSignal.add(startListener)
        contentTask.onProgressSignal.add(progressListener)
        contentTask.onErrorSignal.add(errorListener)
        contentTask.onFinishSignal.add(finishListener)
        // Starts hidden, then update() decides visibility from the current task state.
        this.setVisible(false)
        update()
    }

    /**
     * Runs after every property initializer above, so contentReadyListener already exists when it
     * is added to the retry button. Children are added in the order message label, progress bar,
     * retry button.
     */
    init {
        name = "landscapePanel"
        val stage = checkNotNull(landscapeHost.stage)
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        val fontStyles = checkNotNull(uiManager.fontStyles)
        val container = checkNotNull(content)
        // The message label is not interactive, so taps reach only the retry button.
        val messageLabel = SkinButton().also {
            it.name = "yo-transparent-button"
            it.setAlphaKey("alpha")
            it.setColorKey("color")
            it.setInteractive(false)
            it.init()
            it.getOrCreateLabel().setStyle(fontStyles.smallFontStyle)
            it.setVisible(false)
            container.addChild(it)
        }
        this.messageLabel = messageLabel

        val progressBar = SimpleProgressIndicator().also {
            it.setBarColor(0xffffff)
            it.setBackgroundColor(0xffffff)
            it.setBarAlpha(0.8f)
            it.setBackgroundAlpha(0.2f)
            it.setHeight(8f * scale)
            container.addChild(it)
        }
        this.progressBar = progressBar

        val reloadButton = SkinButton().also {
            it.name = "yo-transparent-button"
            it.setAlphaKey("alpha")
            it.setColorKey("color")
            it.init()
            it.getOrCreateLabel().setStyle(fontStyles.smallFontStyle)
            it.getOrCreateLabel().setText(Localization.translate("Retry"))
            it.setAlignment(SkinButton.ALIGN_RIGHT)
            if (DeviceInfo.isTouch) {
                it.setFocusable(true)
            }
            it.hovered = true
            it.tapped.add(contentReadyListener)
            it.setIcon(CoreGlView.getInstance().uiAtlas.requireRegion("reload"))
            it.setPivotX(0f * scale)
            it.setPivotY(0f * scale)
            // Enlarges the tap area of the retry button to 44 units at any UI scale.
            it.minTouchWidth = 44f * scale
            it.minTouchHeight = 44f * scale
            it.setVisible(false)
            container.addChild(it)
        }

        this.reloadButton = reloadButton
        updateTimer.tag = "LandscapePanel, stage=" + stage.name
    }

    companion object {
        /**
         * Spacing between children is 4 units multiplied by the UI scale.
         */
        private fun createLayout(stage: Stage): Category {
            val scale = stage.uiManager.scale
            val layout = Category()
            layout.setDirection(5)
            layout.setSpacing(4.0f * scale)
            return layout
        }
    }
}
