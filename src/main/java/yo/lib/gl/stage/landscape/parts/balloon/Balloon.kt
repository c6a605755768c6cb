/*
 * Simulates a hot-air balloon actor that drifts with the landscape wind, rises and sinks by
 * balancing a heat acceleration against gravity, and can be dragged by touch. Wind speed from the
 * landscape context sets horizontal velocity and tilt. A context-change listener, attached only
 * while on stage, re-applies wind and lighting. Each tick moves the balloon in x, optionally
 * floats it in depth, updates heat and vertical speed, and disposes it through done() once it
 * leaves the host bounds. updateLight tints the body, fire, glow, flash and sign from depth-based
 * light transforms plus a flame tint.
 */
package yo.lib.gl.stage.landscape.parts.balloon

import app.device.DeviceInfo
import app.config2.Log2
import app.math.MathUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.stage.landscape.LandscapeActor

class Balloon(host: BalloonsPart, dob: DisplayObject) : LandscapeActor(host.view, dob) {
    private var dragStart: Matrix2?
    private var heatA: Float
    private val tempPoint: Matrix2 = Matrix2()
    private val lightTransform: FloatArray = ColorUtils.createIdentity()
    private var airZ: Float
    @JvmField
    var autoHeatControl: Boolean
    @JvmField
    var autoZFloat: Boolean
    private var fireLifeSec: Float
    @JvmField
    var fiestaLaunch: Boolean
    private var yAcceleration: Float
    private val host: BalloonsPart

    private var lastTime = 0f

    private var targetZ: Float

    /**
     * Fires on any landscape context change, so a wind or light change reaches the balloon without
     * waiting for a tick.
     */
    private val onLandscapeContextChange: EventListener<DeltaEvent> = EventListener<DeltaEvent> { event ->
        reflectWindSpeed()
        updateLight()
    }

    /**
     * Size is measured once here into tempPoint, so later changes to the artwork do not update
     * width and height.
     */
    init {
        this.host = host
        ourCounter++
        name = "balloon_" + ourCounter
        container.getChildByName("fireFlash_mc").setVisible(false)
        setZOrderUpdateEnabled(true)
        dragStart = null
        heatA = 0f
        airZ = 0f
        autoHeatControl = false
        autoZFloat = false
        yAcceleration = 0f
        fireLifeSec = 0f
        setScale(host.vectorScale)
        DisplayObjectUtils.measureBounds(dob, tempPoint)
        width = tempPoint.x
        height = tempPoint.y
        targetZ = Float.NaN
        fiestaLaunch = false
        lastTime = System.currentTimeMillis().toFloat()
        reflectWindSpeed()
        setInteractive(true)
    }

    companion object {
        private const val COOLEST_HEAT = 4.0f
        private const val FIRE_PERIOD = 1000.0f
        private const val GRAVITY_A_VECTOR = 4.9f
        private const val TOP_SCREEN_LIMIT_VECTOR = 200
        private const val WARNING_SCREEN_ALTITUDE_VECTOR = 150.0f
        /**
         * Shared by all instances and incremented per construction, so each balloon gets a
         * distinct name suffix.
         */
        private var ourCounter = 0L
        @JvmField
        var SYMBOL_ID = "YoBalloon"
        var SYMBOL_SCALE = 1.0f
    }

    private fun onHorizontalOutScreen() {
        done()
    }

    private fun onTouchBegan(event: PixiEvent) {
        tempPoint.x = event.localX
        tempPoint.y = event.localY
        parent!!.globalToLocal(tempPoint, tempPoint)
        // Stores the offset from the touch point to the balloon position in parent coordinates, so
        // dragging keeps the balloon at the same spot under the finger.
        dragStart = Matrix2(screenX - tempPoint.x, screenY - tempPoint.y)
    }

    private fun onTouchEnd() {
        dragStart = null
    }

    private fun onTouchMoved(event: PixiEvent) {
        val dragStart = dragStart ?: return
        tempPoint.x = event.localX
        tempPoint.y = event.localY
        parent!!.globalToLocal(tempPoint, tempPoint)
        screenX = tempPoint.x + dragStart.x
        val s = height * dobScale
        val y = tempPoint.y + dragStart.y
        // Only the lower edge is clamped: the balloon may be dragged at most its own scaled height
        // below the bottom of the host bounds, while x and upward y stay free.
        val max = host.bounds.top + host.bounds.height + s
        screenY = if (y > max) max else y
    }

    private fun onVerticalOutScreen() {
        if (parent == null) {
            Log2.warning("parent is missing")
        }
        done()
    }

    /**
     * Example: wind 5 gives vx = 5 + 25 = 30 (capped at 130·dpi) and tilt 0.25°. Wind 0 or -1
     * becomes -2, giving vx = -6 and tilt -0.04°, so calm air always drifts left.
     */
    private fun reflectWindSpeed() {
        var v = context.windSpeed
        if (abs(v) < 2) {
            v = if (v > 0) 2f else -2f
        }
        vx = abs(v) + v * v
        val dpi = landscapeView.vectorScale
        val maxVx = 130 * dpi
        if (vx > maxVx) {
            vx = maxVx
        }
        if (v < 0) {
            vx = -vx
        }
        // The tilt reaches its 10° cap at a wind speed of about 31.6.
        var a = v * v / 100
        if (a > 10) {
            a = 10f
        }
        if (v < 0) {
            a = -a
        }
        // Degrees to radians
        val ra = (a * PI / 180.0).toFloat()
        rotation = ra
    }

    private fun updateLight() {
        airZ = worldZ
        val context = context
        val container = container
        val body = container.getChildByName("body_mc")
        val sign = container.getChildByNameOrNull("sign_mc")
        val fire = container.getChildByName("fire_mc")
        val fireGlow = container.getChildByNameOrNull("fireGlow_mc")
        val fireFlash = container.getChildByName("fireFlash_mc")
        // The flash is visible only while fireLifeSec is counting down.
        fireFlash.setVisible(!(fireLifeSec == 0f))
        val bodyColorTransform: FloatArray = body.requestColorTransform()
        landscapeView.context.applyColorTransform(bodyColorTransform!!, airZ)
        var flameA = 0f
        if (fireLifeSec != 0f) {
            // flameA ramps from 0 to 1 for t up to 0.2, holds 0.8 up to 0.4, and otherwise
            // interpolates over the 0.8–1 range from 1 to 0.
            val t = FIRE_PERIOD - fireLifeSec
            if (t <= 0.2) {
                flameA = MathUtils.interpolate(t, 0f, 0.2f, 0f, 1f)
            } else if (t <= 0.4) {
                flameA = 0.8f
            } else {
                flameA = MathUtils.interpolate(t, 0.8f, 1f, 1f, 0f)
            }
            val flameColorTransform = lightTransform
            ColorUtils.applyTint(flameColorTransform, 0xF5BE4B, 0.1f * flameA)
            ColorUtils.multiply(bodyColorTransform, flameColorTransform)
        }
        val lightTransform = lightTransform
        context.applyColorTransform(lightTransform, airZ, "light")
        val fireFlashColorTransform = fireFlash.requestColorTransform()
        ColorUtils.combine(lightTransform, fireFlashColorTransform!!)
        // After the flash transform is combined with the light, entry 3 is replaced by the current
        // flame strength.
        fireFlashColorTransform[3] = flameA
        fireFlash.applyColorTransform()
        fire.setColorTransform(lightTransform)
        if (fireGlow != null) {
            fireGlow.setColorTransform(lightTransform)
        }
        body.applyColorTransform()
        if (sign != null) {
            sign.setColorTransform(bodyColorTransform)
        }
    }

    /**
     * Pointer events are consumed here so they do not bubble past the balloon. Only press, move
     * and up are handled.
     */
    override fun doMotion(e: PixiEvent) {
        e.bubbles = false
        when (e.type) {
            PixiEvent.PRESS -> {
                onTouchBegan(e)
                return
            }

            PixiEvent.UP -> {
                onTouchEnd()
                return
            }

            PixiEvent.MOVE -> {
                onTouchMoved(e)
                return
            }
        }
    }

    /**
     * Registration here is paired with removal in doStageRemoved, so a detached balloon never
     * reacts to context changes.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.context.onChange.add(onLandscapeContextChange)
        updateLight()
    }

    override fun doStageRemoved() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        super.doStageRemoved()
    }

    fun done() {
        dispose()
    }

    /**
     * The hit rectangle runs from the screen position to the globally converted size corner. Each
     * corner coordinate is clamped to at least half the density dpi. Touches outside it fall back
     * to the default hit test.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        var r = hitRect
        if (r == null) {
            r = Rectangle()
            hitRect = r
        }
        r.left = screenX
        r.top = screenY
        val v = tempPoint
        v.x = width
        v.y = height
        localToGlobal(v)
        val MIN_SIZE_VECTOR = 0.5f * DeviceInfo.getDensityDpi()
        v.x = max(MIN_SIZE_VECTOR, v.x)
        v.y = max(MIN_SIZE_VECTOR, v.y)
        r.width = v.x - r.left
        r.height = v.y - r.top
        if (r.contains(x, y)) return true
        return super.hitTest(x, y)
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        // timeMs is treated as elapsed milliseconds and converted to seconds for all rates below.
        val dt = timeMs / 1000f
        val dpi = landscapeView.vectorScale
        lastTime = System.currentTimeMillis().toFloat()

        run {
            // On the first tick only a target depth is picked. Afterwards, vz steps by 5 each tick
            // toward |vx|. When worldZ passes the target, a new random target is chosen. Lighting
            // is refreshed once depth drifts more than 100 from the last lit depth.
            if (autoZFloat) {
                if (targetZ.isNaN()) {
                    targetZ = host.randomiseTargetZ()
                } else {
                    val a = 5f
                    val vZMax = abs(vx)
                    if (vz < vZMax) {
                        vz += a
                    } else if (vz > vZMax) {
                        vz -= a
                    }
                    if (worldZ < targetZ) {
                        worldZ += vz * dt
                        if (worldZ > targetZ) {
                            targetZ = host.randomiseTargetZ()
                        }
                    } else if (worldZ > targetZ) {
                        worldZ -= vz * dt
                        if (worldZ < targetZ) {
                            targetZ = host.randomiseTargetZ()
                        }
                    }
                    if (abs(worldZ - airZ) > 100) {
                        airZ = worldZ
                        updateLight()
                    }
                }
            }
        }

        val dx = vx * dt * zScale
        worldX += dx
        val b = host.bounds
        // In fiesta mode there is no acceleration, so vy stays constant until the balloon exits
        // the top.
        if (fiestaLaunch) {
            yAcceleration = 0f
        } else {
            // Near the top and rising, heat drops below gravity to brake the ascent. Example: dpi
            // 1 and vy -10 give heatA = 4.9 - 3.2 = 1.7, so the net acceleration is +3.2 downward.
            if (screenY < 200 * dpi && vy < -0.1 * dpi) {
                heatA = GRAVITY_A_VECTOR * dpi + vy / 3.125f
            } else {
                // Otherwise heat drifts by 0.1·dpi per second: it rises while sinking, falls while
                // climbing faster than 1·dpi, and at other times cools toward COOLEST_HEAT.
                if (vy > 0.1 * dpi) {
                    heatA += (0.1 * dpi * dt).toFloat()
                } else {
                    if (vy < -1 * dpi) {
                        heatA -= (0.1 * dpi * dt).toFloat()
                    } else {
                        if (heatA > COOLEST_HEAT) {
                            heatA -= (0.1 * dpi * dt).toFloat()
                        }
                    }
                }
            }
            // Beyond a climb speed of 40·dpi, heat equals gravity, so the speed stops growing.
            if (vy < -40 * dpi) {
                heatA = GRAVITY_A_VECTOR * dpi
            }
            if (vy > 0) {
                if (heatA < COOLEST_HEAT * dpi) {
                    heatA = COOLEST_HEAT * dpi
                }
            }

            // Within 150·dpi of the bottom and not climbing fast, heat of at least 5·dpi beats
            // gravity's 4.9·dpi. This gives a net upward push of 0.1·dpi.
            if (b.top + b.height - screenY < WARNING_SCREEN_ALTITUDE_VECTOR * dpi && vy > -1 * dpi) {
                if (heatA < 5 * dpi) {
                    heatA = 5 * dpi
                }
            }

            // Positive acceleration points down the screen, so heat above gravity makes the
            // balloon climb.
            yAcceleration = -heatA + GRAVITY_A_VECTOR * dpi
        }
        vy += yAcceleration * dt * zScale

        val dy = vy * dt
        worldY += dy
        val s = width * dobScale
        // Exit is tested only on the edge the balloon is moving toward, once it is fully past that
        // edge by half its scaled width.
        if (dx < 0 && (screenX + s / 2) < b.left || dx > 0 && (screenX - s / 2) > b.left + b.width) {
            onHorizontalOutScreen()
            return
        }
        if (fiestaLaunch && screenY < b.top) {
            onVerticalOutScreen()
            return
        }
        // The flame countdown is clamped at 0 so the flash switches off exactly. Lighting is
        // redrawn every tick while it runs.
        if (fireLifeSec != 0f) {
            fireLifeSec -= dt
            if (fireLifeSec < 0) {
                fireLifeSec = 0f
            }
            updateLight()
        }
    }

    /**
     * Always requesting hit tests lets the enlarged rectangle in hitTest catch touches on small
     * balloons.
     */
    override fun wantHitTest(): Boolean {
        return true
    }
}
