/*
 * Flies one airplane across the landscape and performs one to three loops after the first tap.
 * Each tick first turns the plane by rotationSpeed, checking whether it crossed the angle it
 * started the loop at or the half turn. Next, in LOOP state, it eases the turn rate and counts
 * finished loops. Last, it eases flight speed, moves the plane along its heading scaled by
 * distance, and calls exited once the plane is a full width off screen outside a loop. doAdded and
 * doRemoved subscribe to taps and to landscape context changes that retint the plane.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import app.config2.RotationUtils
import app.display.TapListener
import app.landscape4.LandscapeDelta
import landscape.applyColorTransform
import app.math.MathUtils
import app.random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.cos
import kotlin.math.sin

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Loop state values; ourCounter is shared by all instances so each plane gets a distinct name.
     */
    companion object {
        var IDLE = 0
        var LOOP = 1
        private var ourCounter = 0
    }

    private var loopCount = 0
    /**
     * Set by the first tap, so a plane runs its loop sequence at most once.
     */
    private var loopSeen = false

    private var startRotation = 0f

    private var state = IDLE

    /**
     * rotationSpeed eases toward rotationTargetSpeed only in LOOP state; speed eases toward
     * targetSpeed on every tick.
     */
    var rotationSpeed = 0f
    var manualRotationSpeed = 5f
    var rotationTargetSpeed = 0f
    var rotationAcceleration = 1.7453293e-6f

    var speed = 0.05f
    var preferredSpeed = 0.05f
    var targetSpeed = 0.05f
    var acceleration: Float = 0.00020000001f
    var identityDistance: Float = 1000f
    var identityScale: Float = 0.5f


    private val tapListener = TapListener()

    // A tap starts one or more loops
    private var handleTap = object : TapListener.TapHandler {
        override fun handle(e: PixiEvent?) {
            if (loopSeen) return
            loopSeen = true
            rotationTargetSpeed = 0.0026179939f
            rotationAcceleration = 1.7453293e-6f
            // The flight speed target becomes 3.5 to 5 times the current speed for the loop.
            targetSpeed = speed * RandomUtils.interpolate(3.5f, 5f)
            state = LOOP
            // Normalised into 0 to 2π so it compares with the normalised angles in tick; a
            // rotation of -0.1 becomes about 6.18.
            startRotation = ((rotation + 2.0 * Math.PI) % (2.0 * Math.PI)).toFloat()
            loopCount = 1
            // A draw below 0.05 gives 3 loops (5%), below 0.2 gives 2 (15%), otherwise 1 (80%).
            val random = Math.random().toFloat()
            if (random < 0.05) {
                loopCount = 3
            } else if (random < 0.2) {
                loopCount = 2
            }
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val event = value as DeltaEvent
            if (!isDisposed) {
                val delta = event.value as LandscapeDelta
                if (delta.all || delta.lightChanged) {
                    updateLight()
                }
            }
        }
    }

    init {
        name = "airplane-" + ourCounter++
        mcDirection = 1
        distance = 1000f
        interactive = true
    }

    private fun updateLight() {
        // The light is computed as if the plane were 1000 farther away, so a plane at distance
        // 1000 is tinted like scenery at 2000.
        val lightDistance = distance + 1000
        val colorTransform = requestColorTransform()
        landscapeView.context.applyColorTransform(colorTransform, lightDistance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.onChange.add(onLandscapeContextChange)
        // These are undone in doRemoved in reverse order, so a removed plane no longer reacts to
        // taps or context changes.
        tapListener.attach(this, handleTap)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doRemoved()
    }

    fun down() {
        rotation += manualRotationSpeed * RotationUtils.getSign(direction)
    }

    fun up() {
        rotation -= manualRotationSpeed * RotationUtils.getSign(direction)
    }

    override fun getColor(): Int = super.getColor()

    override fun setColor(value: Int) {
            // Colour goes onto the child named color, not the whole plane.
            var mc: DisplayObject = container.getChildByName("color")
            mc.colorLight = value
        }

    override fun tick(dt: Long) {
        super.tick(dt)
        var isExit = false

        // A tap leaves rotationSpeed at zero, so turning starts one tick later, after the LOOP
        // block below raises it.
        if (rotationSpeed != 0f) {
            var elevationDelta: Float = -rotationSpeed * RotationUtils.getSign(direction) * dt
            // Both angles are kept in 0 to 2π, so the crossing tests compare like with like.
            var from = ((rotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()

            var to = ((from + elevationDelta + 2 * Math.PI) % (2 * Math.PI)).toFloat()

            // test passing through the start rotation or 180 degrees
            var passedStart: Boolean = MathUtils.isInRange(from, to, startRotation, elevationDelta < 0)
            // Landing exactly on the start angle also counts; isExit is only acted on in the LOOP
            // block.
            if (passedStart || to == startRotation) {
                isExit = true
            }
            val passedHalfTurn: Boolean = MathUtils.isInRange(from, to, Math.PI.toFloat(), elevationDelta < 0)
            // In the last loop, passing the half turn lowers the target turn rate and its
            // acceleration for the rest of the turn.
            if (passedHalfTurn || to == Math.PI.toFloat()) {
                if (loopCount == 1) {
                    rotationTargetSpeed = 0.0006981317f
                    rotationAcceleration = 1.0471975e-6f
                }
            }

            rotation = to

        }
        if (state == LOOP) {
            if (rotationSpeed != rotationTargetSpeed) {
                // Eases without overshoot. For example, speed 0, acceleration 1.7453293e-6 and dt
                // 16 give a step of about 0.000028. Once a step would reach or pass the target,
                // the target is taken exactly.
                val dRotationSpeed = (if (rotationSpeed < rotationTargetSpeed) rotationAcceleration else -rotationAcceleration) * dt
                val newRotationSpeed = rotationSpeed + dRotationSpeed
                if ((rotationTargetSpeed - newRotationSpeed) * dRotationSpeed > 0) {
                    rotationSpeed = newRotationSpeed
                } else {
                    rotationSpeed = rotationTargetSpeed
                }
            }
            if (isExit) {
                // Each crossing of the start angle finishes one loop; at zero the plane returns to
                // IDLE at its preferred speed.
                loopCount--
                if (loopCount == 0) {
                    state = IDLE
                    rotationSpeed = 0f
                    rotationTargetSpeed = 0f
                    targetSpeed = preferredSpeed
                } else if (Math.random() < 0.5) {
                    if (loopCount == 1) {
                        targetSpeed *= 1.2f
                    }
                }
            }
        }
        // Same clamped easing as the turn rate: speed 0.05 toward 0.2 with acceleration 0.0002 and
        // dt 16 steps to 0.0532.
        if (speed != targetSpeed) {
            val ds = (if (speed < targetSpeed) acceleration else -acceleration) * dt
            val newSpeed = speed + ds
            if ((targetSpeed - newSpeed) * ds > 0) {
                speed = newSpeed
            } else {
                speed = targetSpeed
            }
        }

        // Farther planes move less per tick: identityDistance 1000 at distance 2000 halves the
        // step.
        val distanceScale = identityDistance / distance
        // Direction 2 adds π to the heading, so at rotation 0 direction 1 moves left (dx -1) and
        // direction 2 moves right (dx 1).
        val r = if (direction == 2) rotation + Math.PI.toFloat() else rotation
        val dy = -sin(r);
        val dx = -cos(r);

        val stepX = dx * speed * dt * distanceScale
        worldX += stepX
        worldY += dy * speed * dt * distanceScale

        // The exit test uses the edge the plane is moving toward and never fires during a loop.
        if (stepX < 0) {
            if (worldX + width < 0 && state != LOOP) {
                exited()
            }
        } else {
            if (worldX - width > landscapeView.width && state != LOOP) {
                exited()
            }
        }

    }
}
