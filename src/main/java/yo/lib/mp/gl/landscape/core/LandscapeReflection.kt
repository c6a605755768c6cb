/*
 * Draws registered display objects a second time, mirrored about a horizontal line, into an
 * offscreen texture cleared to the current fog color. Once on stage it queues creation of
 * renderTexture and a render target sized to the renderer, and sizes both again on every renderer
 * lifecycle event. render() draws each ReflectionItem in insertion order, briefly setting the
 * renderer's matrix, clip root and scale. It needs the queued setup to have run first, because it
 * requires a non-null buffer.
 */
package yo.lib.mp.gl.landscape.core

import app.gl.GlWrapper
import app.ui2.KickListener
import app.landscape4.LandscapeContext
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.MatrixUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderTextureFactory
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.Texture

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {
    private val flipMatrix = MatrixUtil.create()
    private val clipRect = Rectangle()
    /**
     * Scratch point reused for every item in render(); only its y is used after the conversion to
     * global coordinates.
     */
    private val tempPoint = Matrix2()
    lateinit var renderTexture: Texture
    /**
     * Created on the first updateBuffers() call and only moved after that; stays null until the
     * queued stage setup has run.
     */
    private var buffer: KickListener? = null
    private var disposeWhenRemoved: Boolean = false

    init {
        name = "landscapeReflection"
    }

    private val reflections = ArrayList<ReflectionItem>()

    /**
     * Runs on the renderer's primary queue and reads the renderer size when it runs, so the
     * texture and render target follow the latest size, not the one captured in doStageAdded.
     */
    private fun updateBuffers() {
        val stage = checkNotNull(this.stage)
        val glRenderer = stage.renderer
        val renderWidth = glRenderer.width
        val renderHeight = glRenderer.height
        renderTexture.resize(renderWidth, renderHeight)
        val existingBuffer = buffer
        if (existingBuffer == null) {
            val buffer = GlWrapper.instance.createRenderTarget(glRenderer, renderWidth, renderHeight)
            buffer.stop()
            this.buffer = buffer
        } else {
            existingBuffer.moveTo(renderWidth, renderHeight)
        }
    }

    override fun render(renderer: AbstractRenderer) {
        val buffer = checkNotNull(buffer)
        buffer.reset()
        buffer.attachSprite(0, renderTexture, true)
        buffer.playSound("LandscapeReflection.render()")
        val fogColor = context.fog.color
        val ctx = GlWrapper.instance
        // The packed 0xRRGGBB color is split into channels from 0 to 1, e.g. 0x336699 gives 0.2,
        // 0.4 and 0.6.
        val red = (fogColor shr 16 and 0xFF).toFloat() / 255
        val green = (fogColor shr 8 and 0xFF).toFloat() / 255
        val blue = (fogColor and 0xFF).toFloat() / 255
        ctx.clearColor(red, green, blue, 1f)
        ctx.clear(ctx.colorBufferBit or ctx.depthBufferBit)
        renderer.invalidate()
        for (item in reflections) {
            val dob = item.dob
            tempPoint.x = 0f
            // The mirror line is the dob's own pivotY plus the item's offset, taken in dob space
            // and converted to global y.
            tempPoint.y = dob.pivotY + item.pivotY
            dob.localToGlobal(tempPoint, tempPoint)
            val cameraY = tempPoint.y
            // Reset to identity for each item so the previous item's mirror line does not carry
            // over.
            MatrixUtil.identity(flipMatrix)
            flipMatrix[2] = 0f
            flipMatrix[4] = -1f
            flipMatrix[5] = 2 * cameraY

            val clipRect2 = dob.worldClipRect
            // Both clip edges are mirrored to 2*cameraY - y: with cameraY 100, top 20 and height
            // 30, y1 is 180 and y2 is 150, so the clip becomes top 150, height 30.
            val y1 = -(clipRect2.top - cameraY) + cameraY
            val y2 = -(clipRect2.top + clipRect2.height - cameraY) + cameraY
            clipRect.copyFrom(clipRect2)

            clipRect.top = y2
            clipRect.height = y1 - y2

            renderer.matrix = flipMatrix
            renderer.root = clipRect
            renderer.scaleFactor = item.alpha
            renderer.render(dob)
            // Renderer settings are restored after each item so drawing outside this pass is not
            // flipped, clipped or scaled.
            renderer.matrix = null
            renderer.root = null
            renderer.scaleFactor = 1f
        }

        renderer.validate()

        buffer.stop()
    }

    fun addReflection(reflection: ReflectionItem) {
        reflections += reflection
    }

    fun removeReflection(reflection: ReflectionItem) {
        reflections -= reflection
    }

    override fun doDispose() {
        // renderTexture is only assigned inside the queued task, so it may be unset if disposal
        // comes first.
        if (this::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        buffer?.release()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(this.stage)
        val renderer = stage.renderer
        val manager = renderer.textureManager
        val w = renderer.width
        val h = renderer.height
        // The isDisposed guard drops the setup if the object was disposed before the queued task
        // ran.
        renderer.enqueuePrimary {
            if (isDisposed) return@enqueuePrimary
            renderTexture = RenderTextureFactory.create(manager, w, h, 4, 28, 0)
            updateBuffers()
        }

        renderer.lifecycleEvent.add(::onRendererResize)
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)
        // onRendererResize requires a non-null stage, so the listener has to go before this object
        // leaves the stage.
        stage.renderer.lifecycleEvent.remove(::onRendererResize)
        if (disposeWhenRemoved && !isDisposed) {
            dispose()
        }
    }

    fun onRendererResize(e: Any?) {
        val stage = checkNotNull(this.stage)
        stage.renderer.enqueuePrimary {
            if (isDisposed) return@enqueuePrimary
            updateBuffers()
        }
    }

    /**
     * pivotY is added to the dob's pivotY to place the mirror line; alpha is passed as the
     * renderer's scaleFactor while that dob is drawn.
     */
    open class ReflectionItem(val dob: DisplayObject) {
        open var pivotY: Float = 0f
        var alpha = 1f
    }
}
