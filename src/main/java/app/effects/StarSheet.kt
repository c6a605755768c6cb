/*
 * Base for a textured star sprite that defers its work: size and enable changes schedule
 * doValidate on a named ScheduledTask, and a width change first resets the offset and calls
 * rebuild.
 */
package app.effects

import app.config2.Task2
import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Texture
import rs.lib.thread.ScheduledTask

abstract class StarSheet(val texture: Texture) : GlSpriteBase() {
    protected var width = 0
        private set
    protected var height = 0
        private set
    var isEnabled = true
        set(value) {
            // Repeated writes of the same value schedule no extra validation.
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }
    var density: Float = 1f
        private set

    private var offset = 0

    protected fun getOffset(): Int = offset

    protected fun setOffset(value: Int) {
        offset = value
    }
    protected var validateThread: ScheduledTask = ScheduledTask(object : Task2 {
        override fun run() {
            doValidate()
        }
    }, "StarSheet")
        private set


    protected abstract fun rebuild()

    abstract fun doValidate()

    private fun onSizeChanged() {
        offset = 0
        rebuild()
        invalidate()
    }

    protected fun invalidate() {
        validateThread.scheduleRun()
    }

    fun setPlay(value: Boolean) {
    }

    fun setSize(width: Int, height: Int) {
        // A height-only change just revalidates; only a new width resets the offset and rebuilds.
        if (this.width == width && this.height == height) {
            return
        }
        if (this.width != width) {
            this.width = width
            onSizeChanged()
        }
        this.height = height
        invalidate()
    }
}
