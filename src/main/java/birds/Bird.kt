/*
 * Animates one sprite flying across the nest's area along a start-to-finish path, with a depth
 * value z that is interpolated along the path and sets the sprite's scale. chooseNewPath picks the
 * endpoints, the heading and the speed. The nest's timer then calls tick, which advances the flap
 * animation through updateState, counts down perches and moves the bird through updatePosition.
 * updatePosition blends the current heading with a pull toward the finish, so the path curves.
 * Once the progress reaches the path length, tick hands the bird to the nest, which either
 * restarts it or disposes it; tick does nothing until chooseNewPath has run.
 */
package birds

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import random.RandomSource
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.SubTextureMovieClip
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class Bird(val nest: BirdsNest, val body: SubTextureMovieClip) {

    private var playing = false

    private var colorValue = 0xffffff
    private val scratch = Vec3()

    private val sounds = BirdSound(this)
    var type = "crow"

    var isDisposed = false
        private set

    /**
     * Dispatcher time of the previous tick in ms; 0 means it is unset, so the first tick gets a dt
     * of 0.
     */
    private var lastTime = 0L
    /**
     * cycle counts full passes through the frames and flapCount counts finished perches;
     * updateState compares the two to decide when to perch.
     */
    private var cycle = 0f
    private var flapCount = 0f

    private var perched = false
    private var perchTime = 0L

    private var scale = 0f

    private lateinit var direction: Vec3
    /**
     * step is the current heading; updatePosition rescales it on each call, so its length is the
     * distance moved by that call.
     */
    private lateinit var step: Vec3

    private var stepNormalized = false

    lateinit var position: Vec3
        private set
    private lateinit var start: Vec3
    private lateinit var finish: Vec3

    /**
     * Squared xy distance from start to finish, and squared distance covered along direction so
     * far; the path ends once the second reaches the first.
     */
    private var wayLengthSq = 0f
    private var wayPassedLengthSq = 0f

    private var speed = 0f

    private var goingLeft = false
    private var goingRight = false

    /**
     * Divides the pull toward the finish in updatePosition, so a larger value gives a weaker pull.
     */
    private var randomFactor = 0f
    private var generated = false

    private val upVector = Vec3(0f, 1f, 0f)

    /**
     * frameTimer counts ticks spent flying; nextFrameTime is the tick count at which the next
     * frame is shown.
     */
    private var frameTimer = 0f
    private var frameDuration = 1f
    private var nextFrameTime = 0f

    init {
        val frameCount = body.subTextures.size
        val frame = (frameCount * RandomSource.shared.nextFloat()).toInt()
        body.gotoFrame(frame)
        val desiredFrameRate = 20f / DebugFlags.timeFactor
        // tickRate is 40 / timeFactor, so with a timeFactor of 1 this is 40 / 20 = 2 timer ticks
        // per animation frame.
        frameDuration = nest.tickRate / desiredFrameRate
    }

    /**
     * Moves the bird one step, then recomputes depth and scale. The heading is set to length dt
     * and a pull of length dt / randomFactor toward the finish is added; for a dt of 2.5 and a
     * randomFactor of 50 the pull is 0.05, so the heading turns slowly.
     */
    private fun updatePosition(dt: Float) {
        val tempVec = scratch
        tempVec.x = finish.x - position.x
        tempVec.y = finish.y - position.y
        tempVec.z = finish.z - position.z
        tempVec.normalize()
        tempVec.scale(dt / randomFactor)
        // updateState may have just normalized step; the flag avoids doing it twice.
        if (!stepNormalized) {
            step.normalize()
        }
        if (dt != 0f) {
            step.scale(dt)
        }
        step.add(tempVec)

        // With a dt of 0 the bird does not move, but z and scale are still recomputed.
        if (dt != 0f) {
            this.position.x += step.x
            this.position.y += step.y
        }

        tempVec.x = this.position.x - this.start.x
        tempVec.y = this.position.y - this.start.y
        tempVec.z = 0f
        // Projects the xy displacement from start onto direction; squaring it below makes a point
        // behind start count like one ahead of it.
        val d = this.direction.dot(tempVec)

        this.wayPassedLengthSq = this.direction.lengthSquared() * d * d

        // q is a ratio of squared lengths, so z follows the square of the fraction travelled:
        // halfway along, q is 0.25 and z has covered a quarter of the way from start.z to
        // finish.z. The clamp keeps z between the two ends.
        val q = this.wayPassedLengthSq / this.wayLengthSq
        val n = max(0f, q)
        val c = min(1f, n)
        this.position.z = this.start.z + (this.finish.z - this.start.z) * c

        if (this.position.z < 0f) {
            Log2.info("""
                     WARNING: m_vecPosition.z=${this.position.z}
                     m_start.z=${this.start.z}, m_finish.z=${this.finish.z}, m_wayPassedLengthSq=${this.wayPassedLengthSq}, m_wayLengthSq=${this.wayLengthSq}
                     """.trimIndent())
        }
        if (this.position.z > this.nest.maxZ) {
            Log2.info("""
                     WARNING: m_vecPosition.z=${this.position.z}
                     m_start.z=${this.start.z}, m_finish.z=${this.finish.z}, m_wayPassedLengthSq=${this.wayPassedLengthSq}, m_wayLengthSq=${this.wayLengthSq}
                     """.trimIndent())
        }

        // Scale grows with z up to nest.scale, which is reached at z = maxZ; for example z =
        // 100 with a maxZ of 200 gives half of nest.scale.
        var n1 = this.position.z / this.nest.maxZ
        if (n1 > 1f) {
            n1 = 1f
        }
        val n2 = this.nest.scale * n1
        this.scale = n2

        // scale is negative only when z is; abs keeps the sprite from being mirrored.
        if (n2 < 0f) {
            this.scale = abs(n2)
        }

        if (this.scale > this.nest.scale * 2) {
            Log2.info(
                """PTERO: ${this.scale} ${this.position.z} ${this.wayPassedLengthSq} ${this.wayLengthSq}, m_start.z=${this.start.z}, m_finish.z=${this.finish.z}"""
            )
        }

        body.x = position.x
        body.y = position.y
        body.scaleX = scale
        body.scaleY = scale
    }

    /**
     * Inside the area the result is floor(r * (width - edgeMargin)) + edgeMargin; with a width of
     * 800 and a margin of 10 it runs from 10 to 799.
     */
    private fun randomX(offscreen: Boolean): Float {
        val x: Float
        if (offscreen) {
            // When offscreen is true the coordinate lies just outside the left or right edge, each
            // with even odds; otherwise it lies inside the area.
            x = if (RandomSource.shared.nextFloat() < 0.5) -nest.edgeMargin else nest.width + nest.edgeMargin
        } else {
            x = floor(RandomSource.shared.nextFloat() * (nest.width - nest.edgeMargin)) + nest.edgeMargin
        }
        return x
    }

    private fun randomY(offscreen: Boolean): Float {
        val y: Float
        if (offscreen) {
            y = if (RandomSource.shared.nextFloat() < 0.5) -nest.edgeMargin else nest.height + nest.edgeMargin
        } else {
            y = floor(RandomSource.shared.nextFloat() * (nest.height - nest.edgeMargin)) + nest.edgeMargin
        }
        return y
    }

    private fun randomizeFactor() {
        // With the defaults of 50 and 100 the factor is a whole number from 50 to 99.
        randomFactor = floor(RandomSource.shared.nextFloat() * (nest.maxFactor - nest.minFactor)) + nest.minFactor
    }

    /**
     * For an offscreen point, one of three cases is chosen with equal odds: x outside the area
     * with y inside it, y outside with x inside, or both outside, which puts the point beyond a
     * corner.
     */
    private fun randomPoint(offscreen: Boolean): Vec3 {
        val z = randomZ()
        val x: Float
        val y: Float
        if (offscreen) {
            val n = floor(RandomSource.shared.nextFloat() * 3)
            if (n == 0f) {
                x = randomX(offscreen)
                y = randomY(!offscreen)
            } else if (n == 1f) {
                x = randomX(!offscreen)
                y = randomY(offscreen)
            } else {
                x = randomX(offscreen)
                y = randomY(offscreen)
            }
        } else {
            x = randomX(false)
            y = randomY(false)
        }
        return Vec3(x, y, z)
    }

    private fun randomZ(): Float {
        // z falls in 0 until maxZ, which keeps it inside the range checked in updatePosition.
        return nest.maxZ * RandomSource.shared.nextFloat()
    }

    private fun randomizePerchTime() {
        // A whole number of ms from 0 up to perchDuration, counted down in tick.
        val t = floor(RandomSource.shared.nextFloat() * nest.perchDuration)
        perchTime = t.toLong()
    }

    fun dispose() {
        // Set first, because the nest's tick loop reads it to learn that this bird has left its
        // list.
        isDisposed = true
        setPlaying(false)
        nest.removeChild(body)
        sounds.stop()
    }

    /**
     * Picks a new path and resets the per-path state. On the first call both endpoints are random,
     * and each is offscreen with even odds. Later calls start from the current position, and the
     * new finish is offscreen exactly when the previous start was not. The loop repeats until
     * wayLengthSq is nonzero, because updatePosition divides by it.
     */
    fun chooseNewPath() {
        var left: Boolean
        var right: Boolean
        var v1: Vec3
        var v2: Vec3

        do {
            if (!generated) {
                left = RandomSource.shared.nextFloat() < 0.5
                v1 = randomPoint(left)
                right = RandomSource.shared.nextFloat() < 0.5
                v2 = randomPoint(right)
            } else {
                left = goingRight
                right = !goingLeft
                v1 = Vec3(position.x, position.y, position.z)
                v2 = randomPoint(right)
            }
            direction = v2.subtract(v1)
            direction.z = 0f
            wayLengthSq = direction.lengthSquared()
        } while (0f == wayLengthSq)


        randomizeFactor()
        goingLeft = left
        goingRight = right
        direction.normalize()
        if (v1.z < 0f || v1.z > nest.maxZ) {
            Log2.info("UNEXPECTED v1.z=${v1.z}")
        }
        if (v2.z < 0f || v2.z > nest.maxZ) {
            Log2.info("UNEXPECTED v2.z=${v2.z}")
        }
        start = v1.copy()
        finish = v2.copy()
        position = v1.copy()
        wayPassedLengthSq = 0f
        // Speed and the starting heading are chosen only for the first path; later paths keep
        // both.
        if (!generated) {
            speed = floor(RandomSource.shared.nextFloat() * (nest.maxSpeed - nest.minSpeed) + nest.minSpeed)
            step = direction.copy()
            // The first heading is direction rotated by a random angle between minTurnDegrees and
            // maxTurnDegrees, in either sense (30 to 180 degrees with the defaults), so the bird
            // starts off its line and the pull in updatePosition bends it back.
            var k =
                RandomSource.shared.nextFloat() * (nest.maxTurnDegrees - nest.minTurnDegrees) + nest.minTurnDegrees
            k *= 0.017453292f // deg to rad
            if (RandomSource.shared.nextFloat() < .5) k = -k
            val x = step.x.toDouble()
            val y = step.y.toDouble()
            val angle = k.toDouble()
            step.x = (cos(angle) * x - sin(angle) * y).toFloat()
            step.y = (x * sin(angle) + y * cos(angle)).toFloat()
        }
        stepNormalized = false
        flapCount = 0f
        perched = false
        cycle = 0f
        randomizePerchTime()
        // A unit step places the body and sets its scale before the first tick.
        updatePosition(1f)
        generated = true
        sounds.start()
    }

    /**
     * Runs once per nest timer tick. dt is the real time elapsed in ms; movement uses dt / 1000 *
     * speed / timeFactor, so 25 ms at a speed of 100 with a timeFactor of 1 moves 2.5 units.
     */
    fun tick() {
        if (!generated) {
            Log2.info("Bird.tick(), not generated")
            return
        }
        if (lastTime == 0L) {
            lastTime = Dispatcher.now()
        }
        val dt = Dispatcher.now() - lastTime
        lastTime += dt
        // A finished path goes back to the nest, which restarts or disposes this bird, so nothing
        // else runs on this tick.
        if (wayPassedLengthSq >= wayLengthSq) {
            nest.removeBird(this)
            return
        }
        if (perched) {
            // Perching only holds the animation; updatePosition below still moves the bird. Ending
            // a perch adds one to flapCount.
            perchTime -= (dt / DebugFlags.timeFactor).toLong()
            if (perchTime <= 0L) {
                flapCount++
                perched = false
            }
        } else {
            // Frames advance by tick count, not by dt; with a frameDuration of 2, a new frame is
            // shown every second tick.
            frameTimer++
            if (frameTimer >= nextFrameTime) {
                nextFrameTime = nextFrameTime + frameDuration
                updateState()
            }
        }
        sounds.update(dt)
        updatePosition(dt / 1000f * speed / DebugFlags.timeFactor)
        stepNormalized = false
    }

    /**
     * Advances the body one frame, wrapping to 0 and counting a cycle. On perchFrame the bird
     * holds if fewer perches were made than floor(cycle * flapRate), for example 2 allowed at
     * cycle 40 with a rate of 0.05; if speed is at least speedLimit; or if the angle between step
     * and upVector is at most maxTurnAngle degrees.
     */
    private fun updateState() {
        var currFrame = this.body.frameIndex + 1

        if (currFrame == this.body.subTextures.size) {
            cycle++
            currFrame = 0
        }
        body.gotoFrame(currFrame)
        currFrame = body.frameIndex
        if (currFrame == nest.perchFrame) {
            val n = flapCount
            val n2 = cycle
            val n3 = floor((n2 * nest.flapRate).toDouble())
            if (n < n3) {
                perched = true
            } else if (speed >= nest.speedLimit) {
                perched = true
            } else {
                step.normalize()
                stepNormalized = true
                val angle = acos(upVector.dot(step).toDouble())
                // radians to degrees
                if (angle * 57.29578f.toDouble() <= nest.maxTurnAngle) {
                    perched = true
                }
            }
            if (perched) {
                body.gotoFrame(nest.perchFrame - 1)  // the next update advances one frame
                randomizePerchTime()
            }
        }
    }

    fun setColor(v: Int) {
        // Equal values skip the update; spawnBird calls updateColor anyway, so a bird that keeps
        // the initial 0xffffff is still coloured.
        if (colorValue == v) return

        colorValue = v
        updateColor()
    }

    fun setPlaying(v: Boolean) {
        if (playing == v) return

        playing = v
        // Resuming resets lastTime, so the paused time is not taken as dt on the next tick.
        if (v) {
            this.lastTime = Dispatcher.now()
        }
    }

    fun start() {
        chooseNewPath()
    }

    /**
     * Tints colorValue with the nest's transform, passes that to ColorUtils.applyTransform
     * together with the stage's main transform, and assigns that transform to the body.
     */
    fun updateColor() {
        val cf = Stage.instance().mainColorTransform
        ColorUtils.applyTransform(
            cf,
            ColorUtils.instance.tint(colorValue, nest.colorTransform)
        )
        body.colorTransform = cf
    }

    companion object {
    }


}
