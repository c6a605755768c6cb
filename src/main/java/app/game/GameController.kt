/*
 * Runs one AnimatedView game at a time over the GL screen and lazily creates three tutorial or
 * inspector sessions. startGame turns off the screen's doll view and event box, shows and starts
 * the game, and listens for its finishedEvent. gameListener turns input back on and disposes the
 * game. Both paths flip ready and dispatch onGameChanged on the main dispatcher, so listeners see
 * ready change after game itself has changed. dispose stops the sessions and blocks later
 * requestStart calls, but it does not touch a running game.
 */
package app.game

import animation2.AnimatedView
import app.config2.Dispatcher
import app.guide.HudSwipeTutorial
import app.guide.TimeSwipeTutorialController
import app.guide.TouchInspectorController
import app.log.Log
import app.main.AppBase
import rs.lib.mp.event.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class GameController(private val app: AppBase) {
    /**
     * Checked both before requestStart schedules work and again inside the scheduled block, so a
     * dispose in between still skips the finish.
     */
    private var disposed: Boolean = false

    private var mapSession: TouchInspectorController? = null
    private var weatherSession: HudSwipeTutorial? = null
    private var radarSession: TimeSwipeTutorialController? = null

    private var game: AnimatedView? = null
    /**
     * Set true only after the start callback reaches the main dispatcher, and back to false only
     * after the finish callback does, so it can lag behind game.
     */
    private var ready = false

    @JvmField
    var onGameChanged = Signal<Event>()

    /**
     * Fires when the current game finishes. checkNotNull throws IllegalStateException if the game
     * was already cleared. Disposal is handed to the game's runTask, not run inline.
     */
    private val gameListener: EventListener<Event> = EventListener {
        val stage = app.glHost.screen
        stage.dollView.setEnabled(true)
        stage.eventBox.isEnabled = true
        checkNotNull(gameOrNull).runTask(disposeGameRunnable)
        Dispatcher.main().execute {
            this.ready = false
            onGameChanged.dispatch(null)
         }
    }

    private val disposeGameRunnable = Runnable { disposeGame() }

    private fun disposeGame() {
        app.glHost.screen.removeGame()
        checkNotNull(gameOrNull).dispose()
        game = null
    }

    fun dispose() {
        disposed = true
        mapSession?.let {
            it.stop()
            mapSession = null
        }
        weatherSession?.let {
            it.cancel()
            weatherSession = null
        }
        radarSession?.let {
            it.stop()
            radarSession = null
        }
    }

    fun startGame(game: AnimatedView) {
        // Both must be clear, so a new game is refused until disposeGame has nulled game and the
        // main-dispatcher callback has reset ready.
        if (this.game != null || ready == true) {
            Log.warn("Game is not null")
            return
        }

        this.game = game
        val stage = app.glHost.screen
        stage.dollView.setEnabled(false)
        stage.eventBox.isEnabled = false
        stage.showGame(game)
        game.finishedEvent.addListener(gameListener)
        game.start()
        Dispatcher.main().execute {
            ready = true
            onGameChanged.dispatch(null)
        }
    }

    val gameOrNull: AnimatedView?
        get() = game

    fun hasGame(): Boolean {
        return game != null
    }

    /**
     * Schedules finishing of an inactive game and returns whether a game is running.
     */
    fun requestStart(): Boolean {
        if (disposed) return false

        val app = app
        if (!app.isSurfaceReady()) return false

        // Finishing an inactive game fires finishedEvent, which leads to gameListener and
        // disposal. An active game is left running.
        app.threadController.execute {
            if (disposed) return@execute
            val game = gameOrNull
            if (game != null) {
                if (!game.active) {
                    game.finish()
                }
            }
        }

        // Returns ready as it is now, before the scheduled finish can take effect.
        return ready
    }

    /**
     * Reused until dispose clears it; after that, the next call builds a fresh instance.
     */
    fun getWeatherSession(): HudSwipeTutorial {
        var res = weatherSession
        if (res == null) {
            res = HudSwipeTutorial(app)
            weatherSession = res
        }
        return res
    }

    fun getMapSession(): TouchInspectorController {
        var res = mapSession
        if (res == null) {
            res = TouchInspectorController(app)
            mapSession = res
        }
        return res
    }

    fun getRadarSession(): TimeSwipeTutorialController {
        var res = radarSession
        if (res == null) {
            res = TimeSwipeTutorialController(app)
            radarSession = res
        }
        return res
    }
}
