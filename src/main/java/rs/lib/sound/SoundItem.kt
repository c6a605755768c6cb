/*
 * Base for a sound with run and play switches, where play starts true. Each setter forwards only
 * real changes to the subclass hooks doRun and doPlay, and dispose delegates to doDispose.
 */
package rs.lib.sound

import app.assets.AssetManager2

abstract class SoundItem(val soundManager: AssetManager2) {

    @get:JvmName("isRunValue")
    var isRun: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doRun(value)
        }

    @get:JvmName("isPlayValue")
    var isPlay: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            doPlay(value)
        }

    fun isRun(): Boolean = isRun

    fun isPlay(): Boolean = isPlay

    abstract fun doRun(value: Boolean)
    abstract fun doPlay(value: Boolean)
    abstract fun doDispose()


    fun dispose() {
        doDispose()
    }
}
