/*
 * Extends the library texture manager with context-loss recovery and deferred region uploads.
 * disposeResources marks every GlTexture invalid and gathers each texture's reload task into one
 * CompositeTask. It dispatches pendingEvent and then starts that task. updateTextureRegion checks
 * the texture at once, then queues the upload on the renderer's primary queue, which GlRenderer
 * runs before drawing the stage. GlRenderer calls initialize once per frame, where it only does
 * debug logging.
 */
package render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.bitmap.BitmapManager
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.gl.GlWrapper
import rs.lib.android.pixi.BitmapTextureLoadTask
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.TextureFactory
import rs.lib.task2.CompositeTask

class TextureManager(renderer: AbstractRenderer) : rs.lib.mp.pixi.TextureManager(renderer) {
    /**
     * Replaced by each disposeResources call and cleared by clearTextures.
     */
    var reloadTask: CompositeTask? = null
        private set
    /**
     * Ensures a glTexSubImage2D error is reported at most once per manager.
     */
    private var errorReported = false
    val pendingEvent = EventDispatcher<Any>()

    override fun clearTextures() {
        reloadTask = null
        super.clearTextures()
    }

    /**
     * textureCount is reset before the reload. A texture without a loadTaskBuilder still gets id
     * -1 but adds no reload task.
     */
    override fun disposeResources() {
        if (PixiConfig.debug) {
            Log2.debug("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=${textures.size}, name=${renderer.name}")
        }
        textureCount = 0
        val reloadTask = CompositeTask()
        reloadTask.setName("TextureManager.ReloadTask")
        this.reloadTask = reloadTask
        val textureCount = textures.size
        for (i in 0 until textureCount) {
            val texture = textures[i] as GlTexture
            texture.id = -1
            val loadTask = texture.loadTaskBuilder
            if (loadTask != null) {
                reloadTask.add(loadTask.create(), true)
            }
        }
        pendingEvent.dispatch(null)
        reloadTask.start()
    }

    /**
     * One counter is shared by every manager, so with two renderers the 200-frame interval counts
     * the frames of both.
     */
    companion object {
        // Shared by all texture managers
        private var frameCounter = 0
    }

    /**
     * Counts only while debug flags and bitmap logging are on, and logs on counts 0, 200, 400 and
     * so on. The dump is posted to the main dispatcher rather than built on the calling thread.
     */
    override fun initialize() {
        if (DebugFlags.enabled && BitmapManager.isLogEnabled()) {
            if (frameCounter % 200 == 0) {
                Dispatcher.getMain().post {
                    Log2.debug("\n    BitmapManager...\n    ${BitmapManager.dumpKeys()}\n    ".trimIndent())
                }
            }
            frameCounter++
        }
    }

    fun loadTexture(path: String, filter: Int): BitmapTextureLoadTask = loadTextureWith(renderer, path, filter)

    /**
     * The task is already started on return. The cast throws ClassCastException if the factory
     * returns another task type.
     */
    fun loadTextureWith(renderer: AbstractRenderer, path: String, filter: Int): BitmapTextureLoadTask {
        val loadTask = TextureFactory.createFromPath(renderer, path)
        loadTask.setFilter(filter)
        loadTask.start()
        return loadTask as BitmapTextureLoadTask
    }

    fun updateTextureRegion(texture: GlTexture, x: Int, y: Int, bitmap: Bitmap) {
        // Fails on the caller's thread when the texture is not registered. The upload itself runs
        // later, in the queued task.
        check(textures.contains(texture)) { "TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}" }
        renderer.enqueuePrimary {
            if (DebugFlags.enabled) {
                GlWrapper.checkGlError("before texSubImage2D()")
            }
            // The texture may be disposed between queuing and running, so the upload is skipped.
            if (texture.isDisposed) {
                return@enqueuePrimary
            }
            texture.bind(0)
            // The bitmap is captured and read when the task runs, so its pixels at that moment are
            // uploaded at x, y on texture unit 0.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE)
            if (DebugFlags.enabled) {
                GlWrapper.checkGlError("glTexSubImage2D, x=$x, y=$y, bitmap.width=${bitmap.width}, bitmap.height=${bitmap.height}, baseTexture.width=${texture.width}, baseTexture.height=${texture.height}")
                // In debug mode, the first error code other than GL_NO_ERROR is reported, and
                // errorReported stops further reports.
                val errorCode = GLES20.glGetError()
                if (errorCode != GLES20.GL_NO_ERROR && !errorReported) {
                    ErrorReporter.report(IllegalStateException("glTexSubImage2D, GLES20 error=$errorCode"))
                    errorReported = true
                }
            }
        }
    }
}
