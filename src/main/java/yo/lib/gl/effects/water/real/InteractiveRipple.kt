package yo.lib.gl.effects.water.real

import render2.FrameBuffer
import app.ui2.Mat2
import app.ui2.ShaderProgram
import app.ui2.Vec2
import app.ui2.Vec3
import render.GlRenderer
import kotlin.math.min
import kotlin.math.sqrt
import app.math.MathUtil
import app.particles.QuadRenderer
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Rectangle

/**
 * This class controls interactive simulated waves
 * can be either rain or touch triggered
 */
class InteractiveRipple {


    /**
     * Declares rain or touch interaction
     */
    enum class Type {
        RAIN,
        TOUCH
    }

    private lateinit var renderer: GlRenderer

    /**
     * Normal texture of the interactive surface, to be used with the water shader.
     */
    val normalTexture: GlTexture
        get() = interactiveData[2]

    private val quad = QuadRenderer()      // Used to draw quad over screen
    private lateinit var fbo: FrameBuffer

    private var currentWakepoint: Int = 0
    private var nextWakepointID: Int = 0


    /**
     * Rain intensity coefficient
     */
    var rainIntensity: Float = DEFAULT_COORDS

    private val wakePoints = mutableMapOf<Int, Mat2>()

    /**
     * resolution of the interactive surface
     */
    private var size: Int = 256

    var scale = 1f
    var speed = 1f
    var damping = 0.98f
    var offset = Vec2(0f)


    // Interactive surface internals
    private var totalStepsElapsed = 0

    /**
     * Should the texture be sampled in repeated or clamped mode
     */
    private var clampedCoords: Boolean = false

    /**
     * Interactive surface resources
     * 0: data0
     * 1: data1
     * 2: normals
     */
    private lateinit var interactiveData: Array<GlTexture>

    private lateinit var interactiveShaders: Array<ShaderProgram>

    /**
     * Surface type in use
     */
    private lateinit var type: Type


    /**
     * Calculates texture coordinates from water position [layer] and [touchPosition].
     * Out-of-surface coordinates are rejected in clamped mode and wrapped otherwise.
     */
    private fun convertTouchToTexCoords(layer: WaterLayer, touchPosition: Matrix2): Vec2 {
        val touchDirection: Vec2 = Vec2(touchPosition.x * 2f - 1f, touchPosition.y * 2f - 1f)
        touchDirection.x *= 0.5f * layer.resolution.get(2)

        val camDir: Vec3 = Vec3(touchDirection.x, -touchDirection.y, layer.params2[0])

        // rotate
        camDir.xy = camDir.yz.transform(layer.rot)

        val camPos: Vec3 = Vec3(0f, layer.params[0], -3f)
        camDir.normalize()

        // Positive t means the ray hits the plane behind the camera, so the touch is above the
        // horizon.
        val t: Float = camPos.y / camDir.y
        if (t > 0) {
            // Over the horizon
            return Vec2(DEFAULT_COORDS)
        }

        // Result is negated and scaled into surface texture units before the offset is applied.
        val intersect = (camPos.xz subtract camDir.xz * t) * -scale

        // apply touch offset
        intersect.x -= offset.x - 1f
        intersect.y += offset.y

        if (this.clampedCoords) {
            // check if the final coords are in the surface - reject if not
            if (intersect.x < 0f || intersect.x > 1f || intersect.y < 0f || intersect.y > 1f) return Vec2(DEFAULT_COORDS)
        } else {
            //for rain simulation imitate texture repetition
            intersect.x = MathUtil.floorMod(intersect.x, 1f)
            intersect.y = MathUtil.floorMod(intersect.y, 1f)
        }

        return intersect
    }

    fun dispose() {
        // Releases shaders and textures acquired in init; calling before init fails because the
        // lateinit fields are unset.
        renderer.shaderManager.release(this.interactiveShaders[0])
        renderer.shaderManager.release(this.interactiveShaders[1])
        renderer.shaderManager.release(this.interactiveShaders[2])
        this.interactiveData[0].release()
        this.interactiveData[1].release()
        this.interactiveData[2].release()
    }

    /**
     * Finds the texture offset where the camera direction (0, -1) meets the water plane.
     * Uses layer parameters
     */
    fun getBestTextureOffset(water: WaterLayer): Vec2 {
        val camDir: Vec3 = Vec3(0f, -1f, water.params2[0])
        // rotate
        camDir.xy = camDir.yz.transform(water.rot)
        val camPos: Vec3 = Vec3(0f, water.params[0], -3f)
        camDir.normalize()

        val t: Float = camPos.y / camDir.y
        val intersectZ: Float = camPos.z - camDir.z * t

        // Centred horizontally; the vertical offset follows where the straight-down camera ray
        // meets the water.
        return Vec2(0.5f, 1f + intersectZ * scale)
    }

    /**
     * Gets the next active wakepoint
     */
    fun getNextWakepoint(): Mat2 {
        var value: Mat2 = Mat2(DEFAULT_COORDS)
        var lastActiveId = -1

        // Throws on division by zero when the map is empty; update only calls this after checking
        // wakePoints is non-empty.
        currentWakepoint = (currentWakepoint + 1) % wakePoints.size

        // check all wakepoints starting from current
        var check = 0
        for ((key, touch) in wakePoints) {
            if (check++ >= currentWakepoint) {
                // got it
                if (touch.xy != touch.zw) {
                    value = touch
                    lastActiveId = check - 1
                    break
                }
            }
        }

        // nothing was found, go for earlier wakepoints
        if (lastActiveId == -1) {
            check = 0
            for ((key, touch) in wakePoints) {
                if (check < currentWakepoint) {
                    // got it
                    if (touch.xy != touch.zw) {
                        value = touch
                        lastActiveId = check
                        break
                    }
                } else break
                ++check
            }
        }

        // the returned copy keeps the previous position, the stored wakepoint is marked as consumed
        val result = value.copy()
        // Stays -1 when nothing moved, so the next call restarts the scan from index 0.
        currentWakepoint = lastActiveId
        // Marks the stored wakepoint consumed, so it is skipped until onTouch moves it again.
        value.zw = value.xy

        return result
    }


    /**
     * Initializes the interactive surface
     *
     * @param renderer rendering manager
     * @param fbo rendering output
     * @param size surface resolution
     * @param clampedCoords should the surface be sampled as clamped or repeated
     * @param type type of interaction desired
     */
    fun init(renderer: GlRenderer, fbo: FrameBuffer, size: Int, clampedCoords: Boolean, type: Type) {

        this.renderer = renderer
        this.fbo = fbo
        this.size = size
        this.clampedCoords = clampedCoords
        this.type = type

        val definesSet = setOf(if (type === Type.TOUCH) "TOUCH" else "RAIN")

        interactiveShaders = arrayOf(
                this.renderer.shaderManager.acquire(renderer, "water/shaders/interactive_spring.glsl", definesSet),
                this.renderer.shaderManager.acquire(renderer, "water/shaders/interactive_liquid.glsl", definesSet),
                this.renderer.shaderManager.acquire(renderer, "water/shaders/interactive_normals.glsl", definesSet))

        // repeated sampling unless clamped
        val texParam = if (clampedCoords) 0 else 32

        interactiveData = arrayOf(
                GlTexture(renderer.textureManager, size, size, 2, texParam or 2, 2),
                GlTexture(renderer.textureManager, size, size, 2, texParam or 2, 2),
                GlTexture(renderer.textureManager, size, size, 4, texParam or 16, 0))
    }

    fun onTouch(water: WaterLayer, p: Matrix2, touchID: Int) {
        // Touches for unregistered ids are ignored; registerWakepoint must be called first.
        if (!wakePoints.containsKey(touchID) || touchID < 0) return
        // wait for a proper init of water layer
        if (!water.isInitialized()) return

        val coords = convertTouchToTexCoords(water, p)
        val touch = wakePoints.get(touchID)!!

        when (touch) {
            // A fresh wakepoint has no previous position, so the old position is set two texels
            // away in w to make it count as moved on the first touch.
            Mat2(DEFAULT_COORDS) -> {
                touch.xy = coords
                touch.zw = coords
                touch.w += 2f / size
            }
            else -> {
                touch.xy = coords
            }
        }
    }

    fun registerWakepoint(): Int {
        val value = nextWakepointID to Mat2(DEFAULT_COORDS)
        wakePoints.put(value.first, value.second)
        nextWakepointID++
        return value.first
    }

    fun unregisterWakepoint(touchID: Int) {
        wakePoints.remove(touchID)
    }

    /**
     * Updates the surface
     * @param dt elapsed time
     * @param boxDepth passed to the liquid shader as the third params0 component
     */
    fun update(dt: Float, boxDepth: Float) {
        // Two data textures ping-pong each step: even steps read texture 0 and write texture 1,
        // odd steps read texture 1 and write texture 0, so the target is never the one being
        // sampled.
        val currentTexID = totalStepsElapsed % 2
        val nextTexID = (totalStepsElapsed + 1) % 2
        // Capped at 1 so a long frame gap cannot overshoot the simulation; with dt 0.005, speed 1
        // the step is 0.4, while dt 0.02 would give 1.6 and is clamped.
        val delta = min(dt * INTERACTIVE_TIME_SPEED * this.speed, 1.0f)

        fbo.moveTo(size, size)

        interactiveShaders[1].bind()
        interactiveShaders[1].setVector4("params0", floatArrayOf(size.toFloat(), size.toFloat(), boxDepth, rainIntensity), 1)
        if (type === Type.TOUCH) {

            if (!this.wakePoints.isEmpty()) {
                // Each call advances the round-robin cursor, so two active wakepoints are sampled
                // per step; coordinates are scaled from 0..1 to texel units by size.
                val touch0 = getNextWakepoint() * Mat2(size.toFloat())
                val touch1 = getNextWakepoint() * Mat2(size.toFloat())

                interactiveShaders[1].setVector4("touch0", touch0.data, 1)
                interactiveShaders[1].setVector4("touch1", touch1.data, 1)
            } else {
                // no wakepoints registered - use defaults
                val defaultTouches = Mat2(DEFAULT_COORDS)
                interactiveShaders[1].setVector4("touch0", defaultTouches.data, 1)
                interactiveShaders[1].setVector4("touch1", defaultTouches.data, 1)
            }
        }
        // (deltaTime, sqrt(deltaTime), damping)
        interactiveShaders[1].setVector4("dt", floatArrayOf(delta, sqrt(delta), damping, 0f), 1)
        // Only the very first step is flagged, so the liquid shader sees the initial state exactly
        // once.
        interactiveShaders[1].setInt("is_init", if (totalStepsElapsed == 0) 1 else 0)

        fbo.reset()
        fbo.attachSprite(0, interactiveData[nextTexID], true)

        interactiveData[currentTexID].bind(0)
        quad.drawQuad(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.stop()

        // calculate normals
        interactiveShaders[2].bind()
        interactiveShaders[2].setVector2("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)

        // renew normals
        fbo.reset()
        fbo.attachSprite(0, interactiveData[2], true)

        // Normals are built from the texture just written, so they match this step's heights.
        interactiveData[nextTexID].bind(1)
        quad.drawQuad(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.stop()

        interactiveData[2].requestMipmapsGeneration()

        totalStepsElapsed++
    }

    companion object {
        private const val HORIZONTAL_STRETCH = 0.5f
        private const val ORI_Z = 3f
        private const val DEFAULT_COORDS = -100f
        private const val INTERACTIVE_TIME_SPEED = 80f
    }
}
