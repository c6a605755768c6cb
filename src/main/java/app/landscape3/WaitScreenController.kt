/*
 * Shows a wait screen while background tasks run and fades it out once none remain. Every task
 * passed to showTask becomes a child of one watcher task that is bound to the screen. The
 * watcher's start signal arms a stuck-detection timer, and its finish signal stops that timer and
 * schedules a fade-out. A completed fade-out clears the running flag and dispatches finishSignal,
 * which pairs with the startSignal that showTask dispatches for the first task. attach()
 * subscribes to the texture manager so that a texture reload is shown instantly, and dispose()
 * removes that subscription and cancels the watcher if attach() ran.
 */
package app.landscape3

import app.config2.DebugConsole
import app.config2.DebugFlags
import app.config2.ThreadRunnable
import app.core.HostController
import app.datetime.PeriodicTimer
import core.Logger
import render.GlRenderer
import render.TextureManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.WatcherTask
import rs.lib.thread.ThreadControllers
import yo.lib.gl.ui.screen.wait.WaitScreen

class WaitScreenController(private val renderer: GlRenderer) {
    /**
     * True from the first shown task until a fade-out completes; the signals are dispatched only
     * when this flag changes, so repeated start or finish calls just log a warning.
     */
    private var running = false
    private var attached = false
    /**
     * Created on the watcher's first start and reused after that; dispose() stops it and sets it
     * back to null.
     */
    private var stuckTimer: PeriodicTimer? = null
    @JvmField
    var startSignal: EventDispatcher<Any> = EventDispatcher<Any>()
    @JvmField
    var finishSignal: EventDispatcher<Any> = EventDispatcher<Any>()
    @JvmField
    var name: String = "empty"

    /**
     * Controller manages the rendered screen and task to represent current wait task progress.
     * Aggregates multiple wait tasks.
     */
    val waitScreen: WaitScreen = WaitScreen()
    private val watcherTask: WatcherTask = WatcherTask()
    /**
     * The listeners are kept in fields so that dispose() can later pass the same instances to
     * remove3.
     */
    private val startListener: EventListener<Event> = this.onStart()
    private val finishListener: EventListener<Event> = this.onFinish()
    private val screenFinishCallback: WaitScreen.FinishCallback = this.onScreenFinished()
    private val attachListener: EventListener<Any> = this.onRendererAttach()

    init {
        // Prefixes the watcher's own name so it can be recognised in the stuck report, which
        // prints this task.
        this.watcherTask.setName("WatcherTask, " + this.watcherTask.getName())
        this.watcherTask.setWatcher(true)
        this.waitScreen.task = this.watcherTask
        this.watcherTask.onStartSignal.add2(this.startListener)
        this.watcherTask.onFinishSignal.add2(this.finishListener)
        this.waitScreen.fadeIntervalSec = 0.3f
        this.waitScreen.setVisible(true)
        this.waitScreen.invalidate()
    }

    private fun onScreenFinished(): WaitScreen.FinishCallback = object : WaitScreen.FinishCallback {
        override fun onFinish(finished: Boolean) {
            // A fade-out that did not complete leaves the controller running, so no finish signal
            // is sent.
            if (!finished) {
                return
            }
            this@WaitScreenController.onTaskFinished()
        }
    }

    private fun onRendererAttach(): EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            // The texture manager must have a reload task when it fires its pending event; a null
            // one throws IllegalStateException.
            val task2 = (this@WaitScreenController.renderer.textureManager as TextureManager).reloadTask
                ?: throw IllegalStateException("Required value was null.")
            // This runs on the wait screen's thread and is skipped if the reload finished before
            // the runnable ran; instant=true skips the fade-in.
            this@WaitScreenController.waitScreen.getThreadController().postRunnable(object : ThreadRunnable() {
                override fun run() {
                    if (task2.isFinished()) {
                        return
                    }
                    this@WaitScreenController.showTask(task2, true)
                }
            })
            task2.onFinishSignal.add2(Task2Done(task2))
        }
    }

    val isRunning: Boolean
        get() = this.running

    private fun onFinish(): EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // A finish without an earlier start leaves the timer null and throws here; stopping
            // the timer keeps the stuck report from firing after the wait has ended.
            val timer = this@WaitScreenController.stuckTimer ?: throw IllegalStateException("Required value was null.")
            timer.stop()
            this@WaitScreenController.scheduleFadeOut()
        }
    }

    private fun onStart(): EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            var timer = this@WaitScreenController.stuckTimer
            if (timer == null) {
                // The timer is built only on the first start, and its report listener is added
                // with addOnce; later starts restart this same timer.
                timer = PeriodicTimer(20000L, 1)
                timer.onTick.addOnce(object : EventListener<Event> {
                    override fun onEvent(event: Event) {
                        val s = """
     WaitScreen stuck, myWatcherTask...
     ${this@WaitScreenController.watcherTask}
     log...
     ${Logger.getLogText()}
     """.trimIndent()
                        if (DebugFlags.debug) {
                            DebugConsole.print(s)
                        } else if (DebugFlags.strict) {
                            throw java.lang.RuntimeException(s)
                        } else {
                            Logger.report("WaitScreen stuck", s)
                        }
                    }
                })
                this@WaitScreenController.stuckTimer = timer
            }
            timer.start()
        }
    }

    private fun onTaskFinished() {
        if (!this.running) {
            Logger.warning("WaitScreenController.onFinish(), not running, name=" + this.name)
            return
        }
        this.running = false
        this.finishSignal.dispatch(null)
    }

    private fun onTaskStarted() {
        if (this.running) {
            Logger.warning("WaitScreenController.onStart(), already running, name=" + this.name)
            return
        }
        this.running = true
        this.startSignal.dispatch(null)
    }

    private fun scheduleFadeOut() {
        // Must run on a thread that has a thread controller, otherwise IllegalStateException is
        // thrown.
        val controller = ThreadControllers.getCurrentController() ?: throw IllegalStateException("Required value was null.")
        val scheduler = controller.scheduler
        scheduler.requestApply()
        // The screen is faded out three scheduler passes later, unless new tasks arrived meanwhile.
        scheduler.postLater {
            scheduler.postLater {
                scheduler.postLater {
                    if (this@WaitScreenController.waitScreen.isDisposed()) {
                        return@postLater
                    }
                    // A task that showTask added during the three passes keeps the screen up.
                    if (this@WaitScreenController.watcherTask.getChildren().size != 0) {
                        return@postLater
                    }
                    this@WaitScreenController.waitScreen.fadeOut(this@WaitScreenController.screenFinishCallback)
                }
            }
        }
    }

    fun showTask(task: Task2, instant: Boolean) {
        // An on-demand renderer forces the instant path even when instant is false.
        val fadeInstantly = renderer.isOnDemand() || instant
        // A finished task is dropped before the running flag is checked, so it dispatches no start
        // signal.
        if (task.isFinished()) {
            return
        }
        if (!this.running) {
            this.onTaskStarted()
        }
        if (fadeInstantly) {
            this.waitScreen.instantFadeIn()
            // On this path the task joins the watcher before it starts; the fading path adds it
            // only after the fade-in.
            this.watcherTask.add(task)
            this.waitScreen.getThreadController().postRunnable(object : ThreadRunnable() {
                override fun run() {
                    // A task cancelled before this runnable runs is taken back out of the watcher
                    // so that it cannot hold the screen up.
                    if (task.isCancelled()) {
                        this@WaitScreenController.watcherTask.remove(task)
                        return
                    }
                    task.getThreadController().addTask {
                        if (task.isFinished() || task.isRunning()) {
                            return@addTask
                        }
                        task.start()
                    }
                }
            })
            return
        }
        this.waitScreen.fadeIn(object : WaitScreen.FinishCallback {
            override fun onFinish(finished: Boolean) {
                // The callback ignores its finished argument; a task that was cancelled or
                // finished during the fade is never added or started.
                if (!task.isCancelled() && !task.isFinished()) {
                    if (this@WaitScreenController.waitScreen.getAlpha() != 1.0f) {
                        Logger.severe("unexpected condition, this.name=" + this@WaitScreenController.name)
                    }
                    this@WaitScreenController.watcherTask.add(task)
                    if (!task.isRunning()) {
                        task.start()
                    }
                }
                // If no child remains, for example because the only task was cancelled during the
                // fade, the screen fades out at once and its callback clears running.
                if (this@WaitScreenController.watcherTask.getChildren().size == 0) {
                    this@WaitScreenController.waitScreen.fadeOut(this@WaitScreenController.screenFinishCallback)
                }
            }
        })
    }

    fun dispose() {
        this.waitScreen.dispose()
        (renderer.textureManager as TextureManager).pendingEvent.remove3(this.attachListener)
        if (this.attached) {
            this.watcherTask.cancel()
            this.watcherTask.onFinishSignal.remove3(this.finishListener)
        }
        // The timer is stopped only if it is running, and it is always dropped, so a later start
        // builds a new one.
        if (stuckTimer != null) {
            if (stuckTimer?.isRunning() == true) {
                stuckTimer?.stop()
            }
            stuckTimer = null
        }
    }

    fun attach() {
        this.attached = true
        waitScreen.locationManager = HostController.getInstance().model.locationManager
        (renderer.textureManager as TextureManager).pendingEvent.add2(this.attachListener)
    }


    /**
     * Takes itself off the task's finish signal once the task finishes, and does nothing else.
     */
    private class Task2Done(private val task2: Task2) : EventListener<Event> {
        override fun onEvent(event: Event) {
            task2.onFinishSignal.remove3(this)
        }
    }
}
