package app.landscape

import rs.lib.mp.event.EventDispatcher

/**
 * The landscape tour: the app showing its landscapes one after another. Any user action in the
 * main menu ends a running tour.
 */
object LandscapeTourController {
    @JvmStatic
    var isRunning = false
        private set

    @JvmField
    val onStop = EventDispatcher<Any?>()

    @JvmStatic
    fun start() {
        isRunning = true
    }

    @JvmStatic
    fun stop() {
        if (!isRunning) return
        isRunning = false
        onStop.dispatch(null)
    }

    /**
     * The user opened the main menu: the tour gives way.
     */
    @JvmStatic
    fun onMenuOpened() {
        stop()
    }
}
