/*
 * Animates one door leaf by scaling its x to fake a swing around its left or right edge. An angle
 * moves toward a target on a 33 ms PeriodicTimer; each tick rebuilds the leaf's custom transform
 * from the angle. open and close only set the target and start the timer, and tick stops it on
 * arrival. setDob switches leaves, restoring the old leaf's position and size first.
 */
package yo.lib.gl.town.house

import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.MatrixUtil

class SlidingDoor {
    var minAngle = 0f
        set(value) {
            if (field == value) return
            field = value
            update()
        }
    private var myAngle = 0f
    private var myTargetAngle = 0f
    var maxAngle = 180f
        set(value) {
            if (maxAngle != value) {
                field = value
                update()
            }
        }
    /**
     * At a nominal 33 ms tick this moves about 17.8 degrees, so 0 to 180 takes about a third of a
     * second.
     */
    private var mySpeedAnglePerSecond = 540f
    private var myDob: DisplayObject? = null
    private val mySize = Matrix2()
    private lateinit var myLocation: Matrix2
    private val myTimer: PeriodicTimer

    /**
     * Available 2 pivot points: LEFT(1), RIGHT(2)
     */
    var pivotAxis = SlidingDoor.LEFT
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    /**
     * True as soon as the angle leaves minAngle, including partway through a close.
     */
    val isOpen: Boolean
        get() = this.myAngle > this.minAngle

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            tick()
        }
    }

    @JvmOverloads
    constructor(dob: DisplayObject? = null) {
        if (dob != null) selectDob(dob)
        myTimer = PeriodicTimer(33)
        myTimer.onTick.add(tickListener)
    }

    /**
     * The old leaf gets back its recorded location and measured size before the new leaf is
     * measured, so switching does not leave it scaled.
     */
    private fun selectDob(dob: DisplayObject) {
        if (myDob === dob) return
        myDob?.let {
            it.setX(myLocation.a)
            it.setY(myLocation.b)
            DisplayObjectUtils.setSizedWidth(it, mySize.a)
            DisplayObjectUtils.setSizedHeight(it, mySize.b)
        }
        myDob = dob
        dob.setCustomTransform(MatrixUtil.create())
        myLocation = Matrix2(dob.getX(), dob.getY())
        DisplayObjectUtils.measureBounds(dob, mySize)
    }

    private fun update() {
        val dob = myDob ?: return
        val m = checkNotNull(dob.getCustomTransform())
        if (this.pivotAxis == SlidingDoor.LEFT) {
            MatrixUtil.identity(m)
            MatrixUtil.translate(m, 0f, 0f)
            // The x scale is -(angle-90)/90: 1 at 0, 0 at 90 and -1 at 180, so the leaf thins to
            // an edge and then mirrors.
            MatrixUtil.scale(m, -((this.myAngle - 90) / 90), 1f)
            MatrixUtil.translate(m, this.myLocation.a - dob.getPivotX(), this.myLocation.b - dob.getPivotY())
        } else if (this.pivotAxis == SlidingDoor.RIGHT) {
            MatrixUtil.identity(m)
            // Shifting by -width first puts the right edge at the origin so the scale pivots
            // there; the last translate moves it back to location plus width.
            MatrixUtil.translate(m, -this.mySize.a, 0f)
            MatrixUtil.scale(m, -((this.myAngle - 90) / 90), 1f)
            MatrixUtil.translate(
                m,
                this.myLocation.a + this.mySize.a - dob.getPivotX(),
                this.myLocation.b - dob.getPivotY()
            )
        }
        dob.customTransformUpdated()
    }

    fun setDob(value: DisplayObject) {
        if (this.myDob === value) return
        this.selectDob(value)
        // Applies the current angle to the new leaf at once, without waiting for a tick.
        this.update()
    }

    fun setPlay(value: Boolean) {
        myTimer.setPlay(value)
    }

    fun tick() {
        // Overshoot past the target is clamped to it and the timer stops; with no gap left the
        // timer simply stops.
        val delta = myTimer.getDeltaMs() * this.mySpeedAnglePerSecond / 1000f
        val target = myTargetAngle
        if (target > this.myAngle) {
            this.myAngle += delta
            if (this.myAngle > target) {
                myTimer.stop()
                this.myAngle = myTargetAngle
            }
        } else if (target < this.myAngle) {
            this.myAngle -= delta
            if (this.myAngle < target) {
                myTimer.stop()
                this.myAngle = myTargetAngle
            }
        } else {
            myTimer.stop()
        }
        this.update()
    }

    fun open() {
        // Already fully open means no target change and no timer start; close mirrors this at
        // minAngle.
        if (this.myAngle >= this.maxAngle) return
        myTargetAngle = maxAngle
        myTimer.start()
    }

    fun close() {
        if (this.myAngle <= this.minAngle) return
        myTargetAngle = minAngle
        myTimer.start()
    }

    fun dispose() {
        // Unhooks the tick listener and stops the timer, so no further ticks reach this
        // controller.
        myTimer.onTick.removeListener(tickListener)
        myTimer.stop()
    }

    companion object {
        const val LEFT = 1
        const val RIGHT = 2
    }
}
