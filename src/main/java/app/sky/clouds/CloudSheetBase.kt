/*
 * Shared base for cloud sheets that keeps a validity flag and defers revalidation to a scheduled
 * task. invalidate queues the task, which calls the subclass's doValidate. forceInvalidate also
 * clears the flag, while setCoverGradient clears it without queueing anything. Colors, speeds and
 * size are left to subclasses.
 */
package app.sky.clouds

import app.config2.Task2
import gradient.GradientPoint
import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.thread.ScheduledTask

abstract class CloudSheetBase : GlSpriteBase() {
    private var valid = true
    private val validateTask = object : Task2 {
        override fun run() {
            doValidate()
        }
    }

    private var playing = false

    /**
     * Lateinit: reading it before setCoverGradient has run throws.
     */
    protected lateinit var _coverGradient: ArrayList<GradientPoint>

    private var validateThread = ScheduledTask(validateTask, "DoubleBitmapCloudSheet")

    abstract fun createGradient(): ArrayList<GradientPoint>

    protected fun isValid(): Boolean {
        return valid
    }

    fun getGradientColors(): ArrayList<GradientPoint> {
        return _coverGradient
    }

    override fun doDispose() {
        // Drops any pending validation before disposal.
        validateThread.cancel()
        validateThread.onStep()
        super.doDispose()
    }

    protected abstract fun doValidate()

    protected fun setValid(value: Boolean) {
        valid = value
    }

    fun forceInvalidate() {
        valid = false
        invalidate()
    }

    fun setBackgroundColor(index: Int) {
        setBackgroundColorAlpha(index, 1f)
    }

    abstract fun setBackgroundColorAlpha(index: Int, alpha: Float)

    protected fun invalidate() {
        validateThread.scheduleRun()
    }

    fun isPlay(): Boolean {
        return playing
    }

    fun setCoverGradient(value: ArrayList<GradientPoint>) {
        _coverGradient = value
        // Only marks the sheet stale; the new gradient is used at the next scheduled validation.
        valid = false
    }

    fun setDataColor(index: Int) {
        setDataColorAlpha(index, 1f)
    }

    abstract fun setDataColorAlpha(index: Int, alpha: Float)


    abstract fun setLayerSpeed(index: Int, x: Float, y: Float)

    /**
     * Only stored here; subclasses read it through isPlay.
     */
    fun setPlay(value: Boolean) {
        playing = value
    }

    abstract fun setSize(width: Int, height: Int)
}
