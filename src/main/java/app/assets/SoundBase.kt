/*
 * Base for sound players: every playback method is an empty default that subclasses override.
 */
package app.assets

import app.config2.Dispatcher
import rs.lib.thread.ThreadController

open class SoundBase(val manager: AssetManager2) {
    protected var active = false
        private set

    /**
     * Construction fails with IllegalStateException when Dispatcher returns no thread controller.
     */
    protected val thread: ThreadController = checkNotNull(Dispatcher.threadController())

    open fun stop() {
    }

    open fun setLooping(looping: Boolean) {
    }

    open fun startSound(path: String, volume: Float, speed: Float, offset:Int = 0) {
    }
}
