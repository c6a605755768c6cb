/*
 * Displays a landscape made from a photo, loading the photo together with optional mask, depth,
 * parallax and water-mask textures through a PhotoLoadTask. When the load finishes successfully, a
 * rotated container holding a PhotoSprite is built and, if the view is attached, nested into the
 * land part and faded in. Loading starts from doCreatePreloadTask, or from doAfterAttach when no
 * content exists yet. While attached, a ticker listener turns the parallax direction at a speed
 * from the manifest or debug overrides, and doReflectParallax passes the resulting offset and
 * radius to the sprite. A GL context restore reloads everything, waiting until attach if the view
 * is detached, and disposeContent releases every texture and the mask bitmap.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import app.datetime.PeriodicTimer
import debug.Debug
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import app.landscape4.LandscapeDelta
import landscape.url.LandscapeUrls
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.android.pixi.BitmapTexture
import rs.lib.file.FileDownloadTask
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.RsBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.task2.TimeoutTask
import app.sky.ClassicSky
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import yo.lib.mp.gl.landscape.model.ParallaxInfo

/**
 * Content exists only from a successful photo load until disposeContent runs; most helpers return
 * early while content or photoSprite is null.
 */
class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Reflection item for the photo sprite. Its pivotY getter always returns the water layer's
     * horizonLevel plus reflectionShift, so any value passed to the setter is stored in the base
     * class but never read back here.
     */
    private class PhotoSpriteReflection(waterLayer: WaterLayer, sprite: PhotoSprite) : LandscapeReflection.ReflectionItem(sprite) {
        val waterLayer: WaterLayer

        init {
            this.waterLayer = waterLayer
        }

        override var pivotY: Float
            get() = waterLayer.config.horizonLevel + waterLayer.config.reflectionShift
            set(value) {
                super.pivotY = value
            }
    }

    lateinit var texturedPart: LandscapePart
    private var content: DisplayObjectContainer? = null
    private var waterMaskTexture: BitmapTexture? = null
    private var depthTexture: BitmapTexture? = null
    /**
     * Read by doGetLandPointAlpha, whose mask sample decides land versus sky, and by the wantSky
     * check; recycled in disposeContent.
     */
    var maskBitmap8: Bitmap? = null
        private set
    /**
     * Sky stub placed under the content while it fades in; disposed when the fade ends or when the
     * content is disposed.
     */
    private var landscapeStub: LandscapeStubOfSky? = null
    private lateinit var reflection: LandscapeReflection
    private var parallaxTexture: BitmapTexture? = null
    /**
     * Speed in rotations per second; the angle below accumulates in degrees and is never wrapped.
     */
    private var parallaxSpeedRps = 0f
    private var parallaxRotationAngle = 0f
    /**
     * Debug overrides count as unset while they are null, NaN or -1, and the manifest values
     * apply.
     */
    private var debugParallaxRadius: Matrix2? = null
    private var debugParallaxSpeedRps = Float.NaN
    private var debugParallaxQuality = -1
    private var debugParallaxFocus = Float.NaN
    private var isDebugParallaxAnimation = false
    private var waterLayer: WaterLayer? = null
    private lateinit var landscapeUrl: String
    private var colorTransform: FloatArray = ColorUtils.identityTransform()
    private var fadeInTimer: PeriodicTimer? = null
    /**
     * Used as the tint alpha in updateLight; fadeIn sets it to 0 and onFadeTick raises it to 1.
     */
    private var contentAlpha = 1f
    private var isParallaxEnabled = false
    var photoSprite: PhotoSprite? = null
        private set
    private var photoLoadTask: PhotoLoadTask? = null
    var photoTexture: BitmapTexture? = null


    /**
     * Registered on renderer.updateEvent in doStart. A reload only runs while attached; otherwise
     * the request is stored, and doAttach replays it.
     */
    private val onGlContextRestored: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            if (!isAttached) {
                glContextRestorePending = true
                return
            }
            reloadContent()
        }
    }

    private var glContextRestorePending: Boolean = false
    private val tick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            var deltaMs = context.ticker.deltaMs
            // The frame delta is capped at 40 ms, so a long frame advances the rotation by at most
            // 40 ms worth; at 0.1 rps that is at most 0.04 * 360 * 0.1 = 1.44 degrees per tick.
            if (deltaMs > 40) deltaMs = 40
            val dt = deltaMs / 1000f
            // Degrees to add this tick; for example 16 ms at 0.25 rps gives 0.016 * 360 * 0.25 =
            // 1.44 degrees.
            val da = dt * 360 * parallaxSpeedRps
            parallaxRotationAngle += da
            // Degrees are converted to radians, and the sprite receives the unit direction (cos,
            // sin) of the current angle.
            val cosX = cos(parallaxRotationAngle.toDouble() * PI / 180.0).toFloat()
            val sinX = sin(parallaxRotationAngle.toDouble() * PI / 180.0).toFloat()
            setParallaxRotation(cosX, sinX)
        }
    }
    private val onFadeTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val timer = fadeInTimer
            checkNotNull(timer)
            // Every timer tick adds deltaMs / 600, so the fade lasts about 600 ms; a 16 ms tick
            // adds about 0.027, which is roughly 38 ticks.
            contentAlpha += timer.deltaMs / 600f
            // Once past 1 the alpha is clamped, the timer is stopped and unsubscribed, and the
            // stub under the content is disposed.
            if (contentAlpha > 1f) {
                contentAlpha = 1f
                timer.stop()
                timer.event.remove3(this)
                fadeInTimer = null
                val stub = landscapeStub
                if (stub != null) {
                    stub.dispose()
                    landscapeStub = null
                }
            }
            updateLight()
        }
    }

    private val onPhotoLoadStart: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
        }
    }

    private val onPhotoLoadFinish: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // Both callbacks are unhooked first, so the finished task keeps no link back to this
            // view.
            val task = event.task as PhotoLoadTask
            task.onStartSignal.remove3(onPhotoLoadStart)
            task.onFinishCallback = null
            if (!task.isSuccess) {
                return
            }
            photoLoadTask = null
            // A load that finishes after disposal is reported with the attach and cancel state and
            // builds no content.
            if (isDisposed) {
                ErrorReporter.setBoolean("attached", isAttached)
                ErrorReporter.setBoolean("cancelled", task.isCancelled)
                ErrorReporter.report(IllegalStateException("PhotoLandscapeView is already disposed"))
                return
            }
            val c = DisplayObjectContainer()
            c.name = "land.content"
            content = c
            val texture = task.texture
            checkNotNull(texture)
            photoTexture = texture
            maskBitmap8 = task.maskBitmap8
            depthTexture = task.depthTexture
            parallaxTexture = task.parallaxTexture
            waterMaskTexture = task.waterMaskTexture
            val depthInfo = info.manifest.depthInfo
            // Depth and parallax textures may be null; the sprite gets whatever the task produced.
            val sprite = PhotoSprite(context, depthInfo, texture, depthTexture, parallaxTexture)
            photoSprite = sprite
            sprite.parallaxFocus = findFocus()
            c.addChild(sprite)
            // The radius depends on photoSprite and photoTexture, which are both assigned just
            // above.
            updateLandscapeParallaxRadius()
            val rotation = info.manifest.rotation
            // Only right angles are accepted; a rotation of 45, for example, throws here.
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }
            // position of the content after rotating it around its top-left corner
            val offset = Matrix2()
            // Rotating clockwise about the top-left corner moves the image into negative
            // coordinates. For 90 the point (0, h) goes to (-h, 0), so x is shifted by the height;
            // 180 needs a shift of (width, height); 360 is a full turn and needs none.
            when (rotation) {
                0 -> {
                    offset.x = 0f
                    offset.y = 0f
                }
                90 -> {
                    offset.x = texture.height.toFloat()
                    offset.y = 0f
                }
                180 -> {
                    offset.x = texture.width.toFloat()
                    offset.y = texture.height.toFloat()
                }
                270 -> {
                    offset.x = 0f
                    // For 270 the image extends upward by its width, so shifting down by the width
                    // brings it back to y = 0.
                    offset.y = texture.width.toFloat()
                }
                360 -> {
                    offset.x = 0f
                    offset.y = 0f
                }
                else -> throw RuntimeException("Unexpected rotation value=$rotation")
            }
            // Degrees to radians, so 90 becomes PI / 2.
            c.rotation = (rotation * PI / 180f).toFloat()
            c.x = offset.x
            c.y = offset.y
            // The view size comes from the unrotated texture dimensions.
            width = texture.width
            height = texture.height
            val scale = task.scale
            val manifest = info.manifest
            vectorScale = scale
            // The sky is wanted only when the manifest asks for it and a mask bitmap exists to
            // separate sky from land.
            wantSky = manifest.wantSky && maskBitmap8 != null
            // doInit clears this flag; it is set only once size and vectorScale are known.
            isReadyToTransform = true
            // When detached, the content is kept but not nested; doAfterAttach nests it later.
            if (!isAttached) {
                return
            }
            landPart.container.addChild(c)
            afterContentNested()
            // Layout is run and the parent box invalidated before the fade begins, so the content
            // shows at its final size.
            landscape.layout()
            (landscape.parent as RsBox).invalidate()
            fadeIn()
        }
    }

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeDelta
            // Only play-state changes can switch the parallax animation on or off.
            if (delta.isPlayStateChanged()) {
                updateParallaxAnimation()
            }
        }
    }

    private fun updateParallaxQuality() {
    }

    /**
     * The animation runs only when this view owns it, the context is visible and active, and
     * either the manifest has parallax info or debug animation is on with a parallax texture
     * present. The speed comes from the debug value if set, otherwise from the manifest, otherwise
     * from ParallaxInfo.SPEED_RPS. The contains2 checks keep the tick listener from being added
     * twice.
     */
    private fun updateParallaxAnimation() {
        val landscapeInfo = landscape.info
        checkNotNull(landscapeInfo)
        val parallaxInfo = landscapeInfo.getManifest().defaultView.parallaxInfo
        val isOn = isOwnParallaxAnimation && context.isVisible() && context.isActive() && (parallaxInfo != null || (isDebugParallaxAnimation && haveParallaxTexture()))
        val tickEvent = context.ticker.tickEvent
        setParallaxEnabled(isOn)
        if (isOn) {
            parallaxSpeedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeedRps = parallaxInfo.speedRps
            }
            if (!debugParallaxSpeedRps.isNaN()) {
                parallaxSpeedRps = debugParallaxSpeedRps
            }
            if (!tickEvent.contains2(tick)) {
                tickEvent.add2(tick)
            }
        } else {
            if (tickEvent.contains2(tick)) {
                tickEvent.remove3(tick)
                setParallaxRotation(0f, 0f)
            }
        }
    }

    /**
     * Computes the radius into the shared tempPoint, stores it as the land radius, then pushes it
     * to the sprite.
     */
    private fun updateLandscapeParallaxRadius() {
        findLandscapeParallaxRadiusVector(tempPoint)
        setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        doReflectParallax()
    }

    /**
     * At night the tint is white, so the sky's light color is not applied; contentAlpha always
     * carries the fade.
     */
    private fun updateLight() {
        val c = content ?: return
        val isNight = info.isNight
        val lightColor = context.skyColorModel.currentColor
        colorTransform = c.requestColorTransform()
        ColorUtils.setTint(colorTransform, if (isNight) 0xffffff else lightColor, contentAlpha)
        c.applyColorTransform()
    }

    /**
     * Leaves output unwritten when there is no photoSprite. The unit f is 5% of the texture width
     * divided by vectorScale; for example width 2000 and scale 2 give f = 50, and radiusFactor
     * (0.5, 0.2) gives (25, 10). A debug radius replaces the manifest factor.
     */
    private fun findLandscapeParallaxRadiusVector(output: Matrix2) {
        if (photoSprite == null) return
        val photoTextureValue = photoTexture
        checkNotNull(photoTextureValue)
        val scale = vectorScale
        val ox = photoTextureValue.width.toFloat() / scale
        var f = ox * 0.05f
        var x = 0f
        var y = 0f
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            val radiusFactor = parallaxInfo.radiusFactor
            checkNotNull(radiusFactor)
            x = radiusFactor.x * f
            y = radiusFactor.y * f
        }
        val debugRadius = debugParallaxRadius
        if (debugRadius != null) {
            x = debugRadius.x * f
            y = debugRadius.y * f
        }
        output.x = x
        output.y = y
    }

    private val parallaxInfo: ParallaxInfo?
        private get() {
            return info.manifest.parallaxInfo
        }

    /**
     * Use info.focus only as default, use debug focus if we have it
     */
    private fun findFocus(): Float {
        var focus = 0f
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            focus = parallaxInfo.focus
        }
        // A NaN debug focus counts as unset; with neither source present the focus is 0.
        if (!debugParallaxFocus.isNaN()) focus = debugParallaxFocus
        return focus
    }

    private fun updateFocus() {
        val sprite = photoSprite ?: return
        var v = findFocus()
        // The manifest focus itself may be NaN, so it is replaced with 0 before it reaches the
        // sprite.
        if (v.isNaN()) v = 0f
        sprite.parallaxFocus = v
    }

    /**
     * Prefixes the file name with the view id and an underscore when an id exists. It relies on
     * landscapeUrl, which doInit sets.
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        val id = info.id
        val name =
            if (id != null) id + "_" + fileName else fileName
        return createFileDownloadTask(landscapeUrl, name)
    }

    /**
     * Sets the parallax defaults (zero radius, focal length 1, distance to land 1000) and blocks
     * transforms until a photo loads. It requires landscape.info and its id to be non-null, and
     * uses that id as landscapeUrl.
     */
    override fun doInit() {
        super.doInit()


        setLandParallaxRadiusVector(0f, 0f)
        isReadyToTransform = false
        isOwnParallaxAnimation = true
        setParallaxFocalLength(1f)
        setParallaxDistanceToLand(1000f)
        add(skyPart)
        add(landPart)
        val landscapeInfo = landscape.info
        checkNotNull(landscapeInfo)
        val id = landscapeInfo.id
        checkNotNull(id)
        landscapeUrl = id
        reflection = LandscapeReflection(context)
    }

    /**
     * The listener added here is removed in doDispose.
     */
    override fun doStart() {
        renderer.updateEvent.add2(onGlContextRestored)
    }

    override fun doAttach() {
        super.doAttach()
        context.onChange.add2(onLandscapeContextChange)
        updateParallaxAnimation()
        if ((landscape as PhotoLandscape).isDisposed) {
            Debug.warning("landscape is already disposed")
        }
        // A context restore that arrived while detached is carried out now.
        if (glContextRestorePending) {
            glContextRestorePending = false
            reloadContent()
        }
    }

    /**
     * Without content, a load starts only if none is already in flight. With content, it is
     * re-nested if it lost its parent, and the light is reapplied.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val c = content
        if (c == null) {
            if (photoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                photoLoadTask = task
            }
            return
        }
        if (c.parent == null) {
            landPart.container.addChild(c)
            afterContentNested()
        }
        updateLight()
    }

    /**
     * Only wires the start and finish callbacks; the caller starts the task.
     */
    private fun createPhotoLoadTask() = PhotoLoadTask(view as PhotoLandscapeView).apply {
        onStartSignal.add2(onPhotoLoadStart)
        onFinishCallback = onPhotoLoadFinish
    }

    /**
     * Drops the current content and any in-flight load, then starts a fresh load, so textures are
     * rebuilt for the new GL context.
     */
    private fun reloadContent() {
        if (content != null) {
            disposeContent()
        }
        photoLoadTask?.cancel()
        val task = createPhotoLoadTask()
        task.start()
        photoLoadTask = task
    }

    /**
     * Must run after the content is added to the land part. The reflection goes in at index 0 so
     * it draws beneath the sprite; the sky is always reflected, and the photo is reflected only
     * when a water layer exists.
     */
    private fun afterContentNested() {
        val c = content
        checkNotNull(c)
        c.addChildAt(reflection, 0)
        val sky = skyPart.sky
        val skyPivot = ClassicSky.ClassicSkyPivot(sky)
        reflection.addReflection(skyPivot)
        val waterLayer = waterLayer
        if (waterLayer != null) {
            val photoSprite = photoSprite
            checkNotNull(photoSprite)
            val reflection2 = PhotoSpriteReflection(waterLayer, photoSprite)
            reflection.addReflection(reflection2)
        }
        val waterMaskTexture = waterMaskTexture
        if (waterMaskTexture != null) {
            val layer = this.waterLayer
            checkNotNull(layer)
            // The water layer is shown only if its mask texture has loaded or holds a bitmap;
            // otherwise the layer is disposed and dropped.
            if (waterMaskTexture.isLoaded || waterMaskTexture.bitmap != null) {
                layer.setWaterMaskTexture(waterMaskTexture)
                layer.reflection = reflection
                layer.x = 0f
                layer.y = 0f
                layer.setSize(width, height)
                landPart.container.addChild(layer)
            } else {
                layer.dispose()
                this.waterLayer = null
            }
        }
    }

    override fun doDetach() {
        // Clearing the task lets a later doAfterAttach start a new load when no content exists.
        photoLoadTask?.let {
            it.cancel()
            photoLoadTask = null
        }
        context.onChange.remove3(onLandscapeContextChange)
        if (context.ticker.tickEvent.contains2(tick)) context.ticker.tickEvent.remove3(tick)
        super.doDetach()
    }

    override fun doDispose() {
        Log2.log("PhotoLand.doDispose(), id=" + landscape.info?.id)
        val renderer = renderer
        // Unsubscribes the restore listener added in doStart, then releases the content and the
        // water layer.
        if (renderer.updateEvent.contains2(onGlContextRestored)) {
            renderer.updateEvent.remove3(onGlContextRestored)
        }
        val c = content
        if (c != null) {
            disposeContent()
        }
        val waterLayer: DisplayObject? = waterLayer
        waterLayer?.dispose()
        this.waterLayer = null
    }

    /**
     * Converts the global point to sprite-local pixels and samples the mask. Points left of, right
     * of or below the mask read as 0 and return 1 (sky); points above read as -1 and return 0
     * (land). A pixel alpha of 128 returns about 0.498. It returns 0 when there is no mask or
     * sprite.
     */
    override fun doGetLandPointAlpha(x: Float, y: Float): Float {
        val bitmap = maskBitmap8 ?: return 0f
        val content = photoSprite ?: return 0f
        tempPoint.set(x, y)
        content.globalToLocal(this.tempPoint, this.tempPoint)
        val ix = this.tempPoint.x.toInt()
        val iy = this.tempPoint.y.toInt()
        var argb = 0
        when {
            ix < 0 -> argb = 0
            ix >= bitmap.width -> argb = 0
            iy >= bitmap.height -> argb = 0
            iy < 0 -> {
                // points above the mask count as land
                argb = -1
            }
            else -> {
                argb = bitmap.getPixel(ix, iy)
            }
        }

        // The shift and the mask take the top byte; masking removes the sign extension, so -1
        // yields 255.
        val a = argb shr 24 and 0xFF
        // 0 is true landscape, 1 is sky
        return 1 - a / 255f
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Light is reapplied on a full update or a light change.
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
    }

    /**
     * Requires content. Stops any fade, removes the stub, detaches and disposes the container,
     * then releases every texture and recycles the mask bitmap.
     */
    private fun disposeContent() {
        val c = content
        checkNotNull(c) { "myContent is null" }
        val timer = fadeInTimer
        if (timer != null) {
            timer.stop()
            timer.event.remove3(onFadeTick)
            fadeInTimer = null
        }
        if (landscapeStub != null) {
            detachLandscapeStub()
        }
        val parent = c.parent
        parent?.removeChild(c)
        c.dispose()
        content = null
        photoTexture?.let {
            it.dispose()
            photoTexture = null
        }
        maskBitmap8?.let {
            it.recycle()
            maskBitmap8 = null
        }
        depthTexture?.let {
            it.dispose()
            depthTexture = null
        }
        parallaxTexture?.let {
            it.dispose()
            parallaxTexture = null
        }
        waterMaskTexture?.let {
            it.dispose()
            waterMaskTexture = null
        }
    }

    private fun detachLandscapeStub() {
        checkNotNull(landscapeStub) { "myLandscapeStub is null" }
        landscapeStub!!.dispose()
        landscapeStub = null
    }

    fun setDebugParallaxSpeed(speedRps: Float) {
        // Repeated values are ignored; since NaN never equals itself, setting NaN again still
        // reruns the update.
        if (debugParallaxSpeedRps == speedRps) return
        debugParallaxSpeedRps = speedRps
        updateParallaxAnimation()
    }

    fun setDebugParallaxQuality(quality: Int) {
        if (debugParallaxQuality == quality) return
        debugParallaxQuality = quality
        updateParallaxQuality()
    }

    /**
     * Takes effect at once on the existing sprite, and is used again when the next sprite is
     * created.
     */
    fun setDebugParallaxFocus(focus: Float) {
        if (debugParallaxFocus == focus) return
        debugParallaxFocus = focus
        updateFocus()
    }

    /**
     * Copies the components into an owned Matrix2, so the caller's object is not kept; null brings
     * back the manifest radius.
     */
    fun setDebugParallaxRadius(v: Matrix2?) {
        if (v == null) {
            debugParallaxRadius = null
        } else {
            var vv = debugParallaxRadius
            if (vv == null) {
                vv = Matrix2()
                debugParallaxRadius = vv
            }
            vv.x = v.x
            vv.y = v.y
        }
        updateLandscapeParallaxRadius()
    }

    fun setDebugParallaxAnimation(v: Boolean) {
        if (isDebugParallaxAnimation == v) return
        isDebugParallaxAnimation = v
        updateParallaxAnimation()
    }

    /**
     * Requires a loaded manifest and no load in flight. The photo load and, when the manifest has
     * water, the water layer load run in parallel, wrapped in a TimeoutTask of 2000. The water
     * layer created here is the one afterContentNested later nests.
     */
    override fun doCreatePreloadTask(): Task2 {
        val parallel = TaskGroup()
        parallel.setName("PhotoLand.preloadTask")
        check((landscape as PhotoLandscape).isManifestLoaded) { "Manifest is not loaded yet" }
        val photoLoadTask = createPhotoLoadTask()
        check(this.photoLoadTask == null)
        this.photoLoadTask = photoLoadTask
        parallel.add(photoLoadTask)
        if (info.manifest.water != null) {
            val layer = WaterLayer(this)
            waterLayer = layer
            parallel.add(WaterLayerLoadTask(layer))
        }
        return TimeoutTask(2000, parallel)
    }

    /**
     * Parallax is reapplied only when the flag actually changes.
     */
    fun setParallaxEnabled(isEnabled: Boolean) {
        if (isParallaxEnabled == isEnabled) return
        isParallaxEnabled = isEnabled
        doReflectParallax()
    }

    fun haveParallaxTexture(): Boolean {
        return parallaxTexture != null
    }

    /**
     * Called only after content ready event
     */
    fun fadeIn() {
        // With an on-demand renderer the content is shown at once; otherwise it fades in over a
        // sky stub placed just above the horizon.
        val ok = checkNotNull(stage.renderer).isOnDemand
        if (ok) {
            if (landscapeStub != null) {
                detachLandscapeStub()
            }
            contentAlpha = 1f
            updateLight()
            return
        }
        contentAlpha = 0f
        updateLight()
        // The timer period is 16; onFadeTick adds deltaMs / 600 on each tick.
        fadeInTimer = PeriodicTimer(16)
        fadeInTimer!!.event.add2(onFadeTick)
        fadeInTimer!!.start()
        landscapeStub = LandscapeStubOfSky(view)
        // The stub starts one vectorScale unit above the sky horizon and reaches down to the
        // bottom of the view, so it covers the ground area while the content is still transparent.
        landscapeStub!!.y = skyHorizonLevel - 1 * vectorScale
        landscapeStub!!.setSize(width.toFloat(), (height - skyHorizonLevel).toFloat())
        landPart.container.addChildAt(landscapeStub!!, 0)
    }

    /**
     * For example, parallaxVector (0.1, 0.2), scale 2 and delta 0.5 give an offset of (0.1, -0.2);
     * the y axis is flipped. The radius is scaled by the same scale * delta, and a disabled or
     * inactive state zeroes both.
     */
    override fun doReflectParallax() {
        if (content == null) return
        val v = landParallaxRadiusVector
        val isEnabled = context.isActive() && isParallaxEnabled
        val content = checkNotNull(photoSprite)
        if (isEnabled) {
            val scale = vectorScale
            val parallaxVector = landParallaxVector
            val delta = findParallaxFactorAtDistance(parallaxDistance)
            var x = 0f
            var y = 0f
            if (parallaxVector != null) {
                x = parallaxVector.x * scale * delta
                y = -parallaxVector.y * scale * delta
            }
            content.setParallaxOffset(x, y)
            content.setParallaxRadius(v.x * scale * delta, v.y * scale * delta)
        } else {
            content.setParallaxRadius(0f, 0f)
            content.setParallaxOffset(0f, 0f)
        }
    }

    fun isContentInstalled(): Boolean {
        return content != null
    }

    companion object {
        /**
         * The URL and the local directory both come from the short id parsed out of landscapeUrl.
         */
        fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadTask {
            val uri = createFileDownloadUri(landscapeUrl, fileName)
            val landscapeDir = getLandscapeDirForRemoteLandscape(landscapeUrl)
            return FileDownloadTask(uri, landscapeDir)
        }

        fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
            val id = PhotoLandscape.parseShortId(landscapeUrl)
            return LandscapeUrls.buildFileUrl(id, fileName)
        }

        fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): File {
            val landscapeId = PhotoLandscape.parseShortId(landscapeUrl)
            return File(LandscapeUrls.buildLandscapePath(landscapeId))
        }
    }
}
