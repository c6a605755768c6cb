/*
 * Lays out a landscape scene: it scales and pans a land display object inside the viewport, sizes
 * the sky model down to the land's horizon, and shifts the view's container for parallax. doLayout
 * picks an orientation from the viewport's shape and resets the transforms when it changes. It
 * then rebuilds the default transform from the manifest's pivot and undisclosed size, and prefers
 * a saved user transform unless that one is too narrow. User actions (setZoom, shiftPan,
 * assignTransform, animateTransform) all edit the user transform, which requestUserTransform
 * copies from the default on first use. Each edit is clamped by fitPan and then applied by
 * doReflectTransform. Parallax starts from setParallaxRotation, whose vector deepReflectParallax
 * pushes down the part tree. tempPoint and the result of projectShiftAtDistance are shared scratch
 * objects, so each call overwrites them.
 */
package yo.lib.mp.gl.landscape.core

import animation.LinearInterpolator2
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.DeviceInfo
import app.gl.PerspectiveHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import sky.SkyLandscapePart
import app.sky2.SkyModel
import app.sky.ClassicSkyLandscape
import app.util.IndexUtil
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeTransform
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Landscape view: lays out the sky and land parts, lets the user pan and zoom the land
 * and shifts the land according to the parallax.
 */
open class LandscapeView @JvmOverloads constructor(landscape: Landscape, val info: LandscapeViewInfo = (landscape.info ?: throw IllegalStateException("Required value was null.")).getDefaultView()) : LandscapePart(landscape, null) {
    /**
     * Dispatched with null by transformChange, so it fires for setZoom and setPan (including
     * setXPanRatio), but not for shiftPan, assignTransform or animation ticks.
     */
    @JvmField
    var onTransformChange = EventDispatcher<Event>()
    /**
     * Dispatched with null each time this view's reflectParallax runs, after the parent class has
     * reflected it.
     */
    @JvmField
    var onParallaxChange = EventDispatcher<Event>()

    @JvmField
    var skyPart = ClassicSkyLandscape()

    @JvmField
    val landPart = LandPart()

    /**
     * Takes precedence over defaultTransform in `transform`. It is cleared on an orientation
     * change and may be reloaded from the saved orientation info or created lazily by
     * requestUserTransform.
     */
    private var userTransform: LandscapeTransform? = null

    /**
     * Rebuilt in place by layoutDefaultTransform on every layout that has a content size, and
     * nulled on an orientation change.
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null
    /**
     * 0 until the first layout after attach. After that it is 1 when the viewport is narrower than
     * it is tall, and 2 otherwise, so a square viewport counts as 2.
     */
    private var orientation = 0
    /**
     * Content size in pixels: manifest size times vectorScale, set in doInit. -1 means unknown,
     * and several methods skip or fail on it.
     */
    var width = -1
    var height = -1

    /**
     * Range 0..1
     */
    private var xPanRatio = Float.NaN

    /**
     * Relayouts the whole landscape only when the value actually changes.
     */
    var wantSky = true
        set(value) {
            if (field == value) return
            field = value
            landscape.layout()
        }

    /**
     * Converts manifest units to content pixels. For example, a manifest width of 900 gives (900 *
     * 1.3333334).toInt() = 1200.
     */
    override var vectorScale: Float = 1.3333334f

    /**
     * Ratio (0..1) of the x pan and possible X pan range
     */
    fun setXPanRatio(xPanRatio: Float) {
        this.xPanRatio = xPanRatio
        if (!java.lang.Float.isNaN(xPanRatio) && defaultTransform != null) {
            reflectXPanRatio()
        }
    }

    var pixelsPerMeter = 1f

    /**
     * Snapshots of the start and target transforms, interpolated by onStageTick.
     */
    private val startAnimationTransform = LandscapeTransform()
    private val endAnimationTransform = LandscapeTransform()
    private val transformInterpolator = LinearInterpolator2()
    /**
     * Multiplied by the sun's delta on each tick. For example, speed 0.001 and delta 16 advance
     * the phase by 0.016, which finishes in about 63 ticks.
     */
    private var transformAnimationSpeed = .001f

    /**
     * Must be checked with hasProjector before use, because reading an uninitialized lateinit
     * property throws.
     */
    lateinit var projector: PerspectiveHelper

    var skyLine: SkyLine? = null

    /**
     * Reuses customContainer when present. Otherwise it creates a container and records it both as
     * createdDob and as customContainer, so later attaches reuse it. The container is inserted at
     * index 0 of the parent's children.
     */
    override fun doAttachDob() {
        var dob = customContainer
        if (dob == null) {
            dob = DisplayObjectContainer()
            dob.name = "landscape.view"
            createdDob = dob
            customContainer = dob
        }
        // Attaching requires a parent part that has a container.
        val parent = parent?.container ?: error("Required value was null.")
        parent.addChildAt(dob, 0)
        this.dob = dob
        Log2.debug("LandscapeView.doAttachDob(), dob=$dob, name=$name")
    }

    override fun attach() {
        Log2.debug("LandscapeView.attach(), name=$name")
        super.attach()
    }

    override fun detach() {
        Log2.debug("LandscapeView.detach(), name=$name")
        super.detach()
    }

    /**
     * Sets the content size before the sky and land parts are added. The layout code treats a size
     * of -1 as not ready.
     */
    override fun doInit() {
        width = (info.manifest.width * vectorScale).toInt()
        height = (info.manifest.height * vectorScale).toInt()
        add(skyPart)
        add(landPart)
    }

    /**
     * Adds the SkyLandscapePart only once, then resets orientation to 0 so that the next layout
     * treats the orientation as changed and rebuilds both transforms.
     */
    override fun doAfterAttach() {
        if (sunGlowPart == null) {
            val skyPart = SkyLandscapePart()
            add(skyPart)
            sunGlowPart = skyPart
        }
        orientation = 0
        layout()
    }

    /**
     * Cancelling also snaps the user transform to the animation's target and removes the tick
     * listener.
     */
    override fun doDetach() {
        if (isTransformAnimating) {
            cancelTransformAnimation()
        }
    }

    /**
     * Resets the projector only when it was initialized.
     */
    override fun doDispose() {
        super.doDispose()
        if (hasProjector) {
            projector.reset()
        }
    }

    override fun doLayout() {
        val that = landscape
        val viewportWidth = that.viewportWidth
        val viewportHeight = that.viewportHeight
        // Nothing is laid out while the landscape is hidden or its viewport size is still -1.
        if (!that.isVisible || viewportWidth == -1 || viewportHeight == -1) {
            return
        }
        // Sky scale comes from screen density. For example, 480 dpi gives 480 / 160 * 0.8 = 2.4.
        skyModel.setScale(DeviceInfo.getDensityDpi().toFloat() / 160 * 0.8f)
        val contentWidth = width
        val contentHeight = height
        Log2.debug("LandscapeView.doLayout(), id=" + that.requestInfo().id + ", viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight + ", contentWidth=" + contentWidth + ", contentHeight=" + contentHeight)
        val context = context
        val transformOrientation = if (viewportWidth < viewportHeight) 1 else 2
        val landscapeInfo = info.landscapeInfo
        // On an orientation change, any animation is cancelled and both transforms are dropped.
        // Unless colorIndex is 4, a copy of the transform saved for the new orientation becomes
        // the user transform.
        if (orientation != transformOrientation) {
            if (isTransformAnimating) {
                cancelTransformAnimation()
            }
            defaultTransform = null
            userTransform = null
            if (context.colorIndex != 4) {
                val landscapeTransform = landscapeInfo.getOrientationInfo(transformOrientation).transform
                if (landscapeTransform != null) {
                    userTransform = LandscapeTransform(landscapeTransform)
                }
            }
            orientation = transformOrientation
        }
        // Without a content size there is no land to place, so only the sky and parallax are
        // updated.
        if (contentWidth == -1 || contentHeight == -1) {
            if (wantSky) {
                doLayoutSky()
            }
            deepReflectParallax(this)
            return
        }
        // The default transform is recomputed even when a user transform wins, because
        // fitPan-related clamping and requestUserTransform depend on it.
        var transform = layoutDefaultTransform(transformOrientation)
        Log2.debug("userTransform=$userTransform")
        val userTransform = userTransform
        if (userTransform != null) {
            val scale = userTransform.scale
            // A user transform is rejected when the scaled content would be narrower than the
            // viewport (width 1200 at scale 0.8 is 960, less than a viewport of 1080). It is then
            // cleared here, in this orientation's info, and, through a posted task, in the main
            // info, which is then applied.
            if (contentWidth * scale < viewportWidth) {
                ErrorReporter.instance.report(java.lang.RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                this.userTransform = null
                landscapeInfo.getOrientationInfo(transformOrientation).transform = null
                landscapeInfo.invalidateAll()
                val landscapeInfo0 = landscapeInfo.mainInfo
                Dispatcher.getInstance().post {
                    landscapeInfo0.getOrientationInfo(transformOrientation).transform = null
                    landscapeInfo0.invalidateAll()
                    landscapeInfo0.apply()
                    LandscapeInfoCollection.apply()
                }
            }
            else {
                transform = userTransform

            }
        }
        // Captured before the xPanRatio branch, which only changes pan, so this scale still
        // matches the transform used below.
        val scale = transform.scale
        Log2.debug("t.scale=" + transform.scale + ", t.pan.x=" + transform.pan.x + ", t.pan.y=" + transform.pan.y)
        // A set ratio forces a user transform (copied from the default if needed) and overwrites
        // its pan.x, then clamps it.
        if (!java.lang.Float.isNaN(xPanRatio)) {
            transform = requestUserTransform()
            val xPanRadius = computeXPanRadius(scale)
            Log2.debug("xPanRadius=$xPanRadius")
            transform.pan.x = xPanRadius * 2 * (.5f - xPanRatio)
            fitPan(transform)
        }
        val dob = landPart.dob ?: throw IllegalStateException("Required value was null.")
        dob.scale = scale
        // Centers the scaled content horizontally and adds pan.x. For example, viewport 1080,
        // content 1200 and scale 1 give 540 - 600 + 0 = -60.
        dob.x = viewportWidth / 2f - contentWidth * scale / 2 + transform.pan.x
        // Bottom-aligns the scaled content to the viewport, adds pan.y and rounds up to a whole
        // pixel. For example, viewport 1920, height 1600 and scale 1.5 give -480 + pan.y.
        var y = viewportHeight - contentHeight * scale + transform.pan.y
        y = ceil(y)
        dob.y = y
        if (wantSky) {
            doLayoutSky()
        }
        deepReflectParallax(this)
    }

    /**
     * Reflects the parallax on the topmost parts that have a dob and no parallax set in their descendants.
     */
    private fun deepReflectParallax(part: LandscapePart?) {
        if (part == null) {
            return
        }
        if (!part.isParallaxSetInDescendant() && part.dob != null) {
            part.reflectParallax()
            return
        }
        val children = part.children
        val size = children.size
        for (i in 0 until size) {
            deepReflectParallax(children[i])
        }
    }

    /**
     * Half of how far the scaled content overhangs the viewport, reduced by the x parallax margin
     * while the context is active, and floored at 0. For example, width 1200, scale 1 and viewport
     * 1080 give 60. Active, this becomes 60 - 40 * 1.3333 ≈ 6.67. A width of -1 returns the
     * viewport width.
     */
    private fun computeXPanRadius(scale: Float): Float {
        val viewportWidth = landscape.viewportWidth
        require(width != -1) {
            return viewportWidth.toFloat()
        }
        val w2 = viewportWidth.toFloat()
        val panOffsetLength = if (width != -1) width * scale else w2
        val contentWidth = (panOffsetLength - w2) / 2
        return IndexUtil.max(0f, if (context.isActive()) contentWidth - landParallaxRadiusVector.x*vectorScale*scale else contentWidth)
    }

    /**
     * Keeps the current pan.y and recomputes only pan.x from the ratio. setPan then clamps the pan
     * and dispatches onTransformChange.
     */
    private fun reflectXPanRatio() {
        check(!(java.lang.Float.isNaN(xPanRatio))) { "myXPanRatio is NaN" }
        val transform = requestUserTransform()
        val xPanRadius = computeXPanRadius(transform.scale)
        setPan(xPanRadius * 2 * (.5f - xPanRatio), transform.pan.y)
    }

    private var parallaxFocalLength = 1f

    /**
     * Only stores the value. The new factor takes effect on the next parallax reflection.
     */
    fun setParallaxFocalLength(parallaxFocalLength: Float) {
        if (this.parallaxFocalLength == parallaxFocalLength) {
            return
        }
        this.parallaxFocalLength = parallaxFocalLength
    }

    private var parallaxDistanceToLand = 500f

    /**
     * Only stores the value. At this distance findParallaxFactorAtDistance returns 1.
     */
    fun setParallaxDistanceToLand(parallaxDistanceToLand: Float) {
        if (this.parallaxDistanceToLand == parallaxDistanceToLand) {
            return
        }
        this.parallaxDistanceToLand = parallaxDistanceToLand
    }

    // these are parallax related members

    private val parallaxProjectResult = Matrix2()

    /**
     * Determines how the whole land should be affected by the parallax
     */
    val landParallaxRadiusVector = Matrix2(40f, 10f)


    /**
     * x, y rotation in radians
     */
    private val parallaxRotation = Matrix2(0f, 0f)

    /**
     * Land radius vector scaled by the sine of the rotation
     */
    var landParallaxVector: Matrix2? = null
        private set

    var isOwnParallaxAnimation = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    /**
     * Advances the phase by sun delta times speed. If the phase would pass 1, the animation is
     * finished (the listener is removed) and the phase is clamped to 1, and that final frame is
     * still applied. Scale and pan are blended between the snapshots and applied without fitPan or
     * any event. The listener does nothing once the view is disposed.
     */
    private val onStageTick = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (isDisposed) {
                return
            }
            val dt = context.sun.delta * transformAnimationSpeed
            if (transformAnimationPhase + dt > 1) {
                finishTransformAnimation()
                transformAnimationPhase = 1f
            }
            else{
                transformAnimationPhase += dt
            }
            val k = transformInterpolator.getInterpolation(transformAnimationPhase)
            val transform = requestUserTransform()
            transform.scale = startAnimationTransform.scale + (endAnimationTransform.scale - startAnimationTransform.scale) * k
            transform.pan.x = startAnimationTransform.pan.x + (endAnimationTransform.pan.x - startAnimationTransform.pan.x) * k
            transform.pan.y = startAnimationTransform.pan.y + (endAnimationTransform.pan.y - startAnimationTransform.pan.y) * k
            doReflectTransform()
        }
    }

    private var sunGlowPart: SkyLandscapePart? = null

    private var transformAnimationPhase = 0f

    init {
        name = "landscapeView"
    }

    /**
     * Does nothing before any transform exists. A running animation is first cancelled, which
     * snaps to its target. The target is copied as given and is not clamped, and the tick listener
     * drives the rest.
     */
    fun animateTransform(t: LandscapeTransform, speed: Float) {
        val transform = transform ?: return
        if (isTransformAnimating) {
            cancelTransformAnimation()
        }
        startAnimationTransform.assign(transform)
        endAnimationTransform.assign(t)
        transformAnimationPhase = 0f
        transformAnimationSpeed = speed
        isTransformAnimating = true
        context.sun.onTick.add(onStageTick)
    }

    /**
     * Copies pan and scale into the user transform, clamps the pan and repositions the land.
     * onTransformChange is not dispatched.
     */
    fun assignTransform(newTransform: LandscapeTransform) {
        val transform = requestUserTransform()
        transform.pan.copyFrom(newTransform.pan)
        transform.scale = newTransform.scale
        fitPan(transform)
        doReflectTransform()
    }

    /**
     * Called while idle, it reports an error and returns. Otherwise it snaps the user transform to
     * the target before stopping, so a cancelled animation still ends at its target.
     */
    private fun cancelTransformAnimation() {
        if (!isTransformAnimating) {
            ErrorReporter.instance.report(IllegalStateException("Animation is not in progress"))
            return
        }
        requestUserTransform().assign(endAnimationTransform)
        finishTransformAnimation()
    }

    /**
     * Clamps the pan of [transform] to the allowed range.
     */
    private fun fitPan(transform: LandscapeTransform) {
        val scale = transform.scale
        var cy2 = height * scale
        val manifest = info.landscapeInfo.getManifest() ?: throw IllegalStateException("Required value was null.")
        val orientationInfo = manifest.getOrientationInfo(orientation)
        val maxXPan = computeXPanRadius(scale)
        if (transform.pan.x < -maxXPan) {
            transform.pan.x = -maxXPan
        } else if (transform.pan.x > maxXPan) {
            transform.pan.x = maxXPan
        }
        var yMin = 0f
        if (manifest.type == "plugin" && orientationInfo != null && !java.lang.Float.isNaN(manifest.yMinPan)) {
            yMin = manifest.yMinPan * vectorScale * scale
        }
        if (context.isActive()) {
            yMin += landParallaxRadiusVector.y * vectorScale * scale
        }
        if (transform.pan.y < yMin) {
            transform.pan.y = yMin
        }
        if (orientationInfo != null) {
            if (!java.lang.Float.isNaN(manifest.yMaxPan)) cy2 = manifest.yMaxPan * vectorScale * scale else if (!manifest.isPanDownAllowed) {
                cy2 = (height - orientationInfo.pivot.y * vectorScale) * scale
            }
            if (context.isActive()) {
                cy2 += landParallaxRadiusVector.y * vectorScale * scale
            }
        }
        if (transform.pan.y > cy2) {
            transform.pan.y = cy2
        }
    }

    /**
     * Stops the transform animation
     */
    private fun finishTransformAnimation() {
        // Only clears the flag and the tick listener. The transform is left as it is.
        isTransformAnimating = false
        context.sun.onTick.remove(onStageTick)
    }

    /**
     * Equals (distanceToLand + focal) / (distance + focal). With the defaults, distance 500 gives
     * 1 and distance 1000 gives 501 / 1001 ≈ 0.5. NaN gives 1.
     */
    fun findParallaxFactorAtDistance(distance: Float): Float {
        return if (distance.isNaN()) 1f else (parallaxDistanceToLand + parallaxFocalLength) / (distance + parallaxFocalLength)
    }

    /**
     * Returns average shiner occlusion value (0..1)
     */
    fun findShinerOcclusion(x: Float, y: Float, radius: Float): Float {
        return doFindShinerOcclusion(x, y, radius)
    }

    /**
     * Samples 8 points on a circle, at angles i * π/4, using sin for x and cos for y, so the first
     * point is (x, y + radius). A point with y greater than globalHorizonLevel adds 1. Any other
     * point adds its land alpha. The result is 1 minus the average, so 3 of 8 points counted gives
     * 1 - 3/8 = 0.625.
     */
    protected open fun doFindShinerOcclusion(x: Float, y: Float, radius: Float): Float {
        val count = 8
        val full = count.toFloat()
        val localHorizo = globalHorizonLevel
        var occlusion = 0f
        val deltaAngle = PI.toFloat()*2 / full
        var i = 0
        while (i < count) {
            val angle = i * deltaAngle
            val tempPoint = tempPoint
            tempPoint.x = x + radius * sin(angle)
            tempPoint.y = y + radius * cos(angle)
            if (tempPoint.y > localHorizo) {
                occlusion += 1f
            } else {
                occlusion += doGetLandPointAlpha(tempPoint.x, tempPoint.y)
            }
            i++
        }
        return 1 - occlusion / full
    }

    /**
     * Maps the global point into land-local coordinates, writing the result into tempPoint. It
     * subtracts projectShiftAtDistance(NaN), which is always zero, then scales by 3/4. The result
     * is 1 when the skyLine reports the point below, and 0 otherwise or when there is no skyLine.
     */
    protected open fun doGetLandPointAlpha(gx: Float, gy: Float): Float {
        val tempPoint = tempPoint
        tempPoint.x = gx
        tempPoint.y = gy
        val landDob = landPart.dob ?: throw IllegalStateException("Required value was null.")
        val p1 = landDob.globalToLocal(tempPoint, tempPoint)
        var p2 = projectShiftAtDistance(Float.NaN)
        p1.x -= p2.x
        p1.y -= p2.y
        p1.x *= 3 / 4f
        p1.y *= 3 / 4f
        val skyLine = skyLine
        return if (skyLine != null && skyLine.isBelow(p1)) 1f else 0f
    }

    /**
     * Returns 1 while the land is detached or the manifest has no horizon (-1). Otherwise it
     * returns the horizon row, converted to content pixels, truncated, and mapped through the land
     * container to global y.
     */
    val globalHorizonLevel: Float
        get() {
            if (!(landPart.isAttached)) {
                return 1f
            }
            val horizonLevel = info.manifest.horizonLevel
            if (horizonLevel == -1) {
                return 1f
            }
            val tempPoint = tempPoint
            tempPoint.x = 0f
            tempPoint.y = (horizonLevel * vectorScale).toInt().toFloat()
            return landPart.container.localToGlobal(tempPoint).y
        }
    /**
     * Uses the lateinit check, so it never triggers the uninitialized-property exception.
     */
    val hasProjector: Boolean
        get() = this::projector.isInitialized

    /**
     * Horizon row in unscaled content pixels, falling back to the full content height when the
     * manifest has no horizon.
     */
    val skyHorizonLevel: Int
        get() {
            return if (info.manifest.horizonLevel == -1) height else (info.manifest.horizonLevel * vectorScale).toInt()
        }

    /**
     * The JVM name keeps this getter from clashing with the explicit getSkyModel() function below.
     */
    @get:JvmName("skyModelValue")
    val skyModel: SkyModel
        get() {
            return skyPart.sky.skyModel
        }

    fun getSkyModel(): SkyModel = skyModel

    /**
     * The user transform wins over the default one. Both are null before the first layout with a
     * content size.
     */
    val transform: LandscapeTransform?
        get() = userTransform ?: defaultTransform

    override val viewOrNull: LandscapeView?
        get() = this

    /**
     * Throws when neither transform exists yet.
     */
    val zoom: Float
        get() {
            val transform = transform ?: error("Required value was null.")
            return transform.scale
        }

    /**
     * Projects the shift at this part's parallax distance and scales it by the land's scale. The
     * result is assigned to the container position, replacing it rather than adding to it.
     */
    override fun doReflectParallax() {
        val parallaxDistance = requestDobParallaxDistance()
        val landScale = landPart.dob?.scale ?: error("Required value was null.")
        val parallaxVector =  projectShiftAtDistance(parallaxDistance)
        parallaxVector.x *= landScale
        parallaxVector.y *= landScale
        val dob = dob ?: error("Required value was null.")
        dob.x = parallaxVector.x
        dob.y = parallaxVector.y
    }

    /**
     * @param distance force parallax distance to compute
     * @return parallax shift [Matrix2] at given [distance]. If distance is NaN the shift is zero.
     */
    fun projectShiftAtDistance(distance: Float): Matrix2 {
        val result = parallaxProjectResult
        result.x = 0f
        result.y = 0f
        val factor = findParallaxFactorAtDistance(distance)
        if (context.isActive() && !(java.lang.Float.isNaN(distance))) {
            val reversedParallax = landParallaxVector
            if (reversedParallax != null) {
                result.x -= reversedParallax.x * vectorScale * factor
                result.y -= reversedParallax.y * vectorScale * factor
            }
        }
        return result
    }

    override fun reflectParallax() {
        super.reflectParallax()
        onParallaxChange.dispatch(null)
    }

    /**
     * A change triggers a full landscape layout. landParallaxVector keeps the old radius until
     * setParallaxRotation receives a different rotation.
     */
    fun setLandParallaxRadiusVector(vx: Float, vy: Float) {
        val parallaxBase = landParallaxRadiusVector
        if ((parallaxBase.x == vx) && (parallaxBase.y == vy)) {
            return
        }
        parallaxBase.x = vx
        parallaxBase.y = vy
        landscape.layout()
    }

    /**
     * Sets the parallax rotation in radians and updates the land parallax vector
     */
    fun setParallaxRotation(vx: Float, vy: Float) {
        val parallaxRotation = parallaxRotation
        if ((parallaxRotation.x == vx) && (parallaxRotation.y == vy)) {
            return
        }
        parallaxRotation.x = vx
        parallaxRotation.y = vy
        val x = (sin(vx.toDouble()) * landParallaxRadiusVector.x).toFloat()
        val y = (sin(vy.toDouble()) * landParallaxRadiusVector.y).toFloat()
        var landParallaxVector = landParallaxVector
        if (landParallaxVector == null) {
            landParallaxVector = Matrix2(0f, 0f)
            this.landParallaxVector = landParallaxVector
        } else if ((landParallaxVector.x == x) && (landParallaxVector.y == y)) {
            return
        }
        landParallaxVector.x = x
        landParallaxVector.y = y
        deepReflectParallax(this)
    }

    /**
     * Sets the zoom around the given screen point, clamped to the allowed range
     */
    fun setZoom(scale: Float, screenX: Float, screenY: Float) {
        var scale = scale
        if (isTransformAnimating) {
            cancelTransformAnimation()
        }
        val transform = requestUserTransform()
        val minZoom = landscape.viewportWidth / (width - landParallaxRadiusVector.x * vectorScale * 2)
        if (scale < minZoom) {
            scale = minZoom
        }
        val maxZoom = minZoom * 4
        if (scale > maxZoom) {
            scale = maxZoom
        }
        val m = scale / transform.scale - 1
        transform.scale = scale
        transform.pan.x -= m * (screenX - landscape.viewportWidth / 2f - transform.pan.x)
        transform.pan.y -= m * (screenY - landscape.viewportHeight - transform.pan.y)
        fitPan(transform)
        transformChange()
    }

    /**
     * Adds the deltas, clamps them and repositions the land without dispatching onTransformChange.
     */
    fun shiftPan(dx: Float, dy: Float) {
        if (isTransformAnimating) {
            cancelTransformAnimation()
        }
        val transform = requestUserTransform()
        transform.pan.x += dx
        transform.pan.y += dy
        fitPan(transform)
        doReflectTransform()
    }

    /**
     * Unlike shiftPan, this also dispatches onTransformChange, through transformChange.
     */
    private fun setPan(x: Float, y: Float) {
        if (isTransformAnimating) {
            cancelTransformAnimation()
        }
        val transform = requestUserTransform()
        transform.pan.x = x
        transform.pan.y = y
        fitPan(transform)
        transformChange()
    }

    /**
     * The sky spans the viewport width and reaches down to the land's horizon: land y plus the
     * scaled horizon row, plus the y margin when active, or the viewport height without a content
     * size. For example, land y -480, horizon 1333 and scale 1.5 give 1520. With sky scale 2.4
     * that is 633.3 in sky units. A height of zero or less leaves the sky untouched. The local
     * `width` shadows the field, hence `this.width`.
     */
    protected open fun doLayoutSky() {
        val viewportWidth = landscape.viewportWidth
        val viewportHeight = landscape.viewportHeight
        val skyModel = skyModel
        var width = viewportWidth.toFloat()
        var h = viewportHeight.toFloat()
        if (this.width != -1 && height != -1) {
            val landDob = landPart.dob ?: throw IllegalStateException("Required value was null.")
            val landScale = landDob.scale
            val level = skyHorizonLevel * landScale
            h = landDob.y + level
            val margin = landParallaxRadiusVector.y * vectorScale * landScale
            if (context.isActive()) {
                h += margin
            }
        }
        if (h <= 0) return
        val skyScale = skyModel.getScale()
        width /= skyScale
        h /= skyScale
        skyModel.setSize(width, h)
        // For auto-masked skies, the time override becomes the content height in sky units, raised
        // to the model's height when that is larger.
        if (view.info.manifest.wasSkyAutoMasked) {
            skyModel.setTimeOverride(height / skyScale)
        }
        if (skyModel.getHeight() > skyModel.getTimeOverride() && view.info.manifest.wasSkyAutoMasked) {
            skyModel.setTimeOverride(skyModel.getHeight())
        }
        skyModel.setSunXOverride(IndexUtil.min(viewportWidth, viewportHeight) / skyScale)
        val shift = 0f
        skyModel.setOffset(shift, shift)
        skyModel.flushValidation()
    }

    /**
     * Uses the same land placement as doLayout but skips parallax and events. It does nothing
     * while the content size is -1 and throws when no transform exists.
     */
    protected open fun doReflectTransform() {
        val transform = this.transform ?: throw IllegalStateException("Required value was null.")
        val contentWidth = width.toFloat()
        val contentHeight = height.toFloat()
        if (contentWidth == -1f || contentHeight == -1f) {
            return
        }
        val landDob = landPart.dob ?: throw IllegalStateException("Required value was null.")
        landDob.scale = transform.scale
        landDob.x = landscape.viewportWidth / 2f - contentWidth * transform.scale / 2 + transform.pan.x
        landDob.y = ceil((landscape.viewportHeight - contentHeight * transform.scale + transform.pan.y).toFloat())
        if (wantSky) {
            doLayoutSky()
        }
    }

    /**
     * Reuses one default transform object. When colorIndex is 4 and the sky is off, the content
     * covers the stage with zero pan. Otherwise the scale fits the stage width, less the parallax
     * margins when active. With orientation info and no content error, the undisclosed area is
     * fitted to the viewport width (1080 / 800 = 1.35), capped by the height fit and floored at
     * the minimum zoom. The pivot then ends up horizontally centered and on the viewport's bottom
     * edge, with the pan truncated to whole pixels, and the pan is finally clamped.
     */
    private fun layoutDefaultTransform(orientation: Int): LandscapeTransform {
        check(width != -1 && height != -1) { "landWidth or landHeight is -1" }
        if (defaultTransform == null) {
            defaultTransform = LandscapeTransform()
        }
        val t = defaultTransform ?: throw IllegalStateException("Required value was null.")
        val vectorScale = vectorScale
        val manifest = info.landscapeInfo.getManifest() ?: throw IllegalStateException("Required value was null.")
        val orientationInfo = manifest.getOrientationInfo(orientation)
        val stage = landscape.stage ?: throw IllegalStateException("Required value was null.")
        val context = context
        if (context.colorIndex == 4 && !wantSky) {
            t.pan.x = 0f
            t.pan.y = 0f
            t.scale = max(stage.width.toFloat() / width, stage.height.toFloat() / height)
            return t
        }
        t.scale = stage.width.toFloat() / width.toFloat()
        if (context.isActive()) {
            val w2 = width.toFloat()
            t.scale = stage.width.toFloat() /
                    (w2 - landParallaxRadiusVector.x * vectorScale * 2)
        }
        Log2.debug("layoutDefaultTransform(), t.scale=" + t.scale)
        if (orientationInfo != null && landscape.contentTask.error == null) {
            val undisclosedSize = orientationInfo.undisclosedSize
            val lightingIndex = context.getLightingIndex()
            val undisclosedScreenHeight = landscape.viewportHeight - lightingIndex
            t.scale = landscape.viewportWidth / (undisclosedSize.x * vectorScale)
            Log2.debug("2, t.scale=" + t.scale)
            val maxScale = undisclosedScreenHeight / (undisclosedSize.y * vectorScale)
            if (t.scale > maxScale) {
                Log2.debug("3, t.scale=" + t.scale + ", maxScale=" + maxScale + ", undisclosedScreenHeight=" + undisclosedScreenHeight + ", undisclosedSize.height=" + undisclosedSize.y)
                t.scale = maxScale
            }
            val w = width -
                    landParallaxRadiusVector.x.toFloat()*vectorScale*2
            val minScale = landscape.viewportWidth / w
            if (t.scale < minScale) {
                t.scale = minScale
            }
        }
        if (orientationInfo != null) {
            // width / 2 is integer division, so an odd width such as 1201 gives 600.
            val x = (width / 2 - orientationInfo.pivot.x * vectorScale) * t.scale
            t.pan.x = x.toInt().toFloat()
        }
        if (orientationInfo != null) {
            t.pan.y = ((height - orientationInfo.pivot.y * vectorScale) * t.scale).toInt().toFloat()
        }
        fitPan(t)
        return t
    }

    /**
     * Creates the user transform lazily as a copy of the default. It throws if called before a
     * layout has produced the default.
     */
    private fun requestUserTransform(): LandscapeTransform {
        var userTransform = userTransform
        if (userTransform == null) {
            if (defaultTransform == null) {
                throw IllegalStateException("defaultTransform is null")
            }
            userTransform = LandscapeTransform(defaultTransform!!)
            this.userTransform = userTransform
        }
        return userTransform
    }

    /**
     * Repositions the land and sky, then notifies listeners, in that order.
     */
    private fun transformChange() {
        doReflectTransform()
        onTransformChange.dispatch(null)
    }

    /**
     * Guards the animation methods, and is checked before any pan or zoom change so that an
     * animation never overrides user input.
     */
    private var isTransformAnimating = false

    /**
     * Shared scratch point. Any method writing it overwrites values from earlier calls, including
     * those of globalHorizonLevel and doGetLandPointAlpha.
     */
    @JvmField
    protected var tempPoint = Matrix2()

    var isReadyToTransform = true
}
