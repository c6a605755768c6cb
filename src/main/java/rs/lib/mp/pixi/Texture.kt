/*
 * Base for GL textures tracked by a TextureManager: subclasses create, resize and release the GL
 * object, while this class binds it to a texture unit, generates mipmaps lazily and unregisters
 * itself on dispose. A texture counts as loaded once id is non-negative, and the default id of -1
 * means no GL object yet.
 */
package rs.lib.mp.pixi

import app.gl.GlWrapper

abstract class Texture(val textureManager: TextureManager, filter: Int) {
    companion object {
        /**
         * The filter flags are distinct bits and combine, e.g. FILTER_BILINEAR or FILTER_MIPMAPS
         * gives 10.
         */
        const val FILTER_NEAREST = 1
        const val FILTER_BILINEAR = 2
        const val FILTER_TRILINEAR = 4
        const val FILTER_MIPMAPS = 8
        const val FILTER_ANISOTROPY = 16
        const val FILTER_REPEAT = 32

        const val DATATYPE_BYTE = 0
        const val DATATYPE_HALF_FLOAT = 1
        const val DATATYPE_FLOAT = 2
    }

    var filter = filter
        protected set

    fun bind(unit: Int) {
        val gl = GlWrapper
        gl.activeTexture(gl.texture0Unit + unit)
        gl.bindTexture(target, id)
        // Mipmaps are built on the first bind after requestMipmapsGeneration, and only if the
        // filter includes FILTER_MIPMAPS; otherwise the request stays pending.
        if(requireMipmapsGeneration) {
            if(filter and Texture.FILTER_MIPMAPS != 0) {
                gl.generateMipmap(target)
                requireMipmapsGeneration = false;
            }
        }
    }

    fun unbind(unit: Int) {
        val gl = GlWrapper;
        gl.activeTexture(gl.texture0Unit + unit)
        gl.bindTexture(target, 0)
    }

    var hackScale = 1f;

    var components = 0;
    var isDisposed: Boolean = false
        protected set

    protected var isRegistered = false


    protected var requireMipmapsGeneration = false

    var id = -1

    var name: String? = null

    var width = -1
        protected set
    var height = -1
        protected set

    var originalHeight = -1

    val isLoaded: Boolean
        get() = id >= 0

    open val isBitmap: Boolean
        get() = false


    abstract val memoryConsumptionGPU: Int

    abstract fun createGLTexture(): Boolean
    abstract fun resize(newWidth: Int, newHeight: Int)

    /**
     * Removes it from texture manager and releases GPU resources.
     */
    open fun dispose() {
        doDispose()
        // isDisposed is set before unregistering, so the release that unregisterTexture queues for
        // a loaded texture finds it disposed and does not run.
        isDisposed = true
        textureManager.unregisterTexture(this)
    }

    protected open fun doDispose() {

    }

    abstract fun release()

    var dpiId = -1

    fun requestMipmapsGeneration() {
        requireMipmapsGeneration = true
    }

    protected var target = GlWrapper.texture2dTarget
    protected var dataType = GlWrapper.unsignedByteType

    var sampleSize = 1

    abstract fun check()
}
