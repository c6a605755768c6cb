/*
 * Draws its child into an offscreen texture and shows that texture through the sprite quad.
 * Joining the stage queues a redraw on the renderer. That redraw creates or resizes the texture
 * and render target to the renderer size times scale, and every renderer lifecycle event repeats
 * it. render needs a redraw to have run first. Leaving the stage drops the listener and, when
 * disposeOnRemove is set, detaches the child and disposes this object.
 */
package rs.lib.mp.pixi

import framebuffer.RenderTarget
import app.gl.GlWrapper
import app.config2.Log2

class ScreenTextureObject : DisplayObjectContainer(), Renderable {
    lateinit var renderTexture: Texture
    private var renderTarget: RenderTarget? = null
    var child: DisplayObject? = null
    var disposeOnRemove = false
    private var color: Long = 0
    val sprite = TextureQuad(null).apply {
        name = "texture-sprite"
    }

    override fun render(renderer: AbstractRenderer) {
        val c = child ?: return
        // Throws IllegalStateException if render runs before the first redraw has made a target.
        val f = checkNotNull(renderTarget)
        f.reset()
        f.attachSprite(0, renderTexture, true)
        f.playSound("ScreenTextureObject.render()")
        val color = color

        val gl = GlWrapper
        // color holds ARGB bytes in its low 32 bits: 0x80FF0000 gives red 1.0, green 0, blue 0 and
        // alpha 128/255.
        gl.clearColor(
            (color shr 16 and 0xFF) / 255.0f,
            (color shr 8 and 0xFF) / 255.0f,
            (color and 0xFF) / 255.0f,
            (color shr 24 and 0xFF) / 255.0f
        )
        gl.clear(gl.colorBufferBit or gl.depthBufferBit)

        renderer.invalidate()
        renderer.render(c)
        renderer.validate()

        f.stop()
    }

    override fun addChild(child: DisplayObject) {
        super.addChildAt(child, children.indexOf(sprite))
    }

    override fun doDispose() {
        // The texture exists only after a redraw has run, so disposing earlier skips it.
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        renderTarget?.release()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = requestStage().renderer
        renderer.enqueuePrimary {
            // The queued redraw may run after this object has already left the stage.
            if (!this.isOnStage) {
                return@enqueuePrimary
            }
            redraw()
        }

        renderer.lifecycleEvent.addListener(this::onRendererResize)
    }

    override fun doStageRemoved() {
        // Bound references to the same function and receiver are equal, so this removes the
        // listener added on stage entry.
        requestStage().renderer.lifecycleEvent.removeListener(this::onRendererResize)
        if (disposeOnRemove && !isDisposed) {
            child?.let {
                detachChild()
            }
            dispose()
        }
        super.doStageRemoved()
    }

    fun onRendererResize(it: Any?) {
        Log2.log("onRendererResize()")
        redraw()

    }

    fun detachChild() {
        val c = this.child
        if (c != null) {
            if (c.parent == this) {
                super.removeChild(c)
            }
            child = null
        }
    }

    private fun redraw() {
        val renderer = requestStage().renderer

        val textureManager = renderer.textureManager
        // A 1080 by 1920 renderer at scale 0.5 gives 540 by 960; fractions are truncated.
        val width = (renderer.width * this.scale).toInt()
        val height = (renderer.height * this.scale).toInt()
        if (!::renderTexture.isInitialized) {
            val texture = RenderTextureFactory.create(
                textureManager,
                width,
                height,
                4,
                28,
                0
            )
            renderTexture = texture
            val region = TextureRegion(texture)
            sprite.subTexture = region
        }
        renderTexture.resize(width, height)
        val f = renderTarget
        if (f == null) {
            val target = GlWrapper.createRenderTarget(renderer, width, height)
            // Stopped at once, which is the state render leaves it in after each pass.
            target.stop()
            renderTarget = target
        } else {
            f.moveTo(width, height)
        }
    }

}
