/*
 * Base for promo scripts that run on the landscape's ticker. start() installs the ticker, turns
 * play off, calls onSetup, and turns play back on only at the end of a chain of deferred scheduler
 * passes. From onSetup a subclass calls awaitSeasonSignal, which opens the landscape for the
 * signal. When that finishes, prepareLandscape applies the season override, resets the landscape
 * context and waits out any season load, and only then does beginPlayback start video capture and
 * call onBegin. Both hooks throw unless overridden, so each subclass must override them.
 */
package app.ocean

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.script.TickScript
import rs.lib.thread.ThreadControllers

open class PromoScript(controller: PromoController) : TickScript() {
    protected val controller: PromoController = controller

    /**
     * Wall-clock millis, stored as a Float, taken when play is turned back on.
     */
    protected var startTime: Float = 0f

    /**
     * Stored by awaitSeasonSignal and applied as the season override in prepareLandscape; null
     * leaves the override as it was.
     */
    private var seasonId: String? = null

    // Called from start() before playback is scheduled.
    protected open fun onSetup() {
        throw NullPointerException()
    }

    // Called once the landscape is ready.
    protected open fun onBegin() {
        throw NullPointerException()
    }

    override fun start() {
        // Ticks with the landscape's frame ticker unless a ticker was given.
        if (ticker == null) ticker = controller.app.glHost.screen.landscapeContext.ticker
        super.start()

        // Keeps play off while onSetup runs; the deferred chain below turns it back on.
        play = false

        onSetup()

        // Throws if the current thread has no thread controller.
        val threadController = ThreadControllers.getCurrentController()
            ?: throw IllegalStateException("Required value was null.")
        val deferrer = threadController.scheduler
        deferrer.requestApply()

        // Playback starts only after several deferred passes.
        deferrer.postLater {
            deferrer.requestApply()
            deferrer.postLater {
                deferrer.postLater {
                    deferrer.postLater {
                        deferrer.postLater {
                            startTime = System.currentTimeMillis().toFloat()
                            play = true
                        }
                    }
                }
            }
        }
    }

    /**
     * A single instance, so the same listener object is the one added to the landscape task's
     * finish signal.
     */
    private val finishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            prepareLandscape()
        }
    }

    private fun prepareLandscape() {
        val app = controller.app
        seasonId?.let { app.model.momentModel.day.seasonOverride = it }

        val hudStage = app.glHost.screen
        hudStage.landscapeRuntime.landscapeContext.reset()

        val landscape = hudStage.landscape
        if (landscape.isSeasonLoading()) {
            landscape.onSeasonLoadFinish.add(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    // Removes itself first, so a later season load does not start playback a
                    // second time.
                    landscape.onSeasonLoadFinish.remove(this)
                    beginPlayback()
                }
            })
            return
        }

        beginPlayback()
    }

    private fun beginPlayback() {
        controller.app.glHost.screen.landscape.setupVideoCapture("daySwipe")
        onBegin()
    }

    protected fun awaitSeasonSignal(signal: String?, season: String?) {
        val app = controller.app
        seasonId = season
        // A null signal, or a null task from openLandscape, goes straight to prepareLandscape in
        // the same call.
        if (signal != null) {
            val task = app.openLandscape(signal, true)
            if (task != null) {
                task.onFinishSignal.add(finishListener)
                return
            }
        }
        prepareLandscape()
    }
}
