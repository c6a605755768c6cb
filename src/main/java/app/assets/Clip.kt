package app.assets

import app.config2.Dispatcher
import rs.lib.mp.event.EventListener

abstract class Clip(val manager: AssetManager2) {
    open var pan = 0f
        set(value: Float) {
            if (field == value) {
                return
            }
            // Clamps to -1..1, e.g. 1.7 becomes 1.0 and -1.2 becomes -1.0. The equality check runs
            // on the raw value, before clamping.
            field = 1.0f.coerceAtMost((-1.0f).coerceAtLeast(value))

        }

    open val speed = 1.0f

    protected var leftVolume = 0.5f

    protected var rightVolume = 0.5f

    protected var started: Boolean = false
        private set

    protected var label: String? = null

    protected var sampleId: Int = -1

    protected var muted = false

    /**
     * True once the sound data is loaded and can be played.
     */
    protected var ready = false

    /**
     * onPlayingChanged fires only on an actual change.
     */
    var playing = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            onPlayingChanged(value)
        }

    open var enabled = true

    open var volume: Float = 1.0f

    @JvmField
    var index = 0

    /**
     * Runs onComplete on manager changes only until play() is called.
     */
    private val completion = object: EventListener<Any?> {
        override fun onEvent(p: Any?) {
            if (started) {
                return
            }
            onComplete()
        }
    }

    init {
        // Registration is posted to the main thread, so an event dispatched before it runs is
        // missed.
        Dispatcher.mainThread().post {
            manager.changed.add(completion)
        }
    }

    /**
     * Marks the clip started before removing the listener, so a change that arrives before the
     * posted removal is ignored.
     */
    fun play() {
        started = true
        this.enabled = false
        Dispatcher.mainThread().post {
            manager.changed.remove(completion)
        }
        onStart()
    }

    /**
     * Stops the clip and frees its player: playback is turned off, then play() ends the clip's life
     * (onStart releases the native player).
     */
    fun dispose() {
        playing = false
        play()
    }

    protected abstract fun onStart()

    protected abstract fun onPlayingChanged(playing: Boolean)

    protected abstract fun onComplete()
}
