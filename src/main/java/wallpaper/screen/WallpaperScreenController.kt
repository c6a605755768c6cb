package wallpaper.screen

import app.landscape3.WaitScreenController
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import yo.lib.gl.ui.screen.wait.WaitScreen

/**
 * The wallpaper screen's task and redraw hub: tasks that change the landscape run behind the wait
 * screen, and every change of the landscape context asks for a frame, so a wallpaper that renders
 * on request (animations off) still shows the new state.
 */
class WallpaperScreenController(
    private val waitScreenController: WaitScreenController,
    private val landscapeController: WallpaperLandscapeController
) {
    /** Dispatched with the context's delta when the landscape context changes. */
    val onChange = EventDispatcher<Any>()

    /** Dispatched when the screen needs a new frame. */
    val onRenderRequest = EventDispatcher<Any>()

    private var started = false

    val waitScreen: WaitScreen
        get() = waitScreenController.waitScreen

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            onChange.dispatch(event)
            onRenderRequest.dispatch(null)
        }
    }

    fun start() {
        if (started) return
        started = true
        landscapeController.context2.onChange.add(contextListener)
    }

    /**
     * Runs the task behind the wait screen; instant shows the wait screen without fading in.
     */
    fun startTask(task: Task2, instant: Boolean) {
        waitScreenController.showTask(task, instant)
    }

    fun dispose() {
        if (!started) return
        started = false
        landscapeController.context2.onChange.remove(contextListener)
    }
}
