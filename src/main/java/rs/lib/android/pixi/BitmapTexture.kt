/*
 * Wraps a CPU-side Texture buffer as a GL texture. Assigning `bitmap` copies its size and pixel
 * format into the GlTexture fields, hands its buffer over as `data`, registers the texture with
 * its manager once, and dispatches onReload. Textures built from a path or ResourceLocator get a
 * BitmapTextureLoadTask builder, so their bitmap arrives later; the other constructors set it at
 * once. createGLTexture uploads only after a bitmap is set and then calls releaseBitmap.
 * releaseBitmap clears `data` at once and later, on the Dispatcher, returns the bitmap by path, by
 * locator or by the Texture's own release.
 */
package rs.lib.android.pixi

import android.graphics.Bitmap
import android.opengl.GLES20.GL_LUMINANCE
import android.opengl.GLES20.GL_RGBA
import app.bitmap.BitmapManager
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.FilePath
import app.device.ResourceLocator
import app.widget3.WidgetBase
import rs.lib.android.bitmap.Texture
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.TextureManager

open class BitmapTexture : GlTexture {
    var bitmap: Texture? = null
        set(value) {
            field = value
            if (value == null) return
            width = value.width
            height = value.height
            // originalHeight keeps the bitmap's own height, because the lines below may raise
            // height to extraHeight.
            originalHeight = height
            val pixelFormat = value.pixelFormat
            // Any other pixel format leaves the previous pixelFormat and components unchanged.
            when (pixelFormat) {
                Texture.PixelFormat.RGBA -> {
                    this.pixelFormat = GL_RGBA
                    components = 4
                }
                Texture.PixelFormat.GRAYSCALE -> {
                    this.pixelFormat = GL_LUMINANCE
                    components = 1
                }
                else -> {
                }
            }
            data = value.getBuffer()
            isReadyToCreateGlTexture = true
            // For example, a bitmap 100 high with extraHeight 128 gives height 128 and
            // originalHeight 100.
            if (extraHeight > height) {
                height = extraHeight
            }
            // An extraHeight from 1 up to originalHeight minus 1 is reported and raised to
            // originalHeight. A value below 1, such as the default of -1, means there is no extra
            // height.
            if (1 <= extraHeight && extraHeight < originalHeight) {
                extraHeight = originalHeight
                ErrorReporter.putInt("height", height)
                ErrorReporter.putInt("extraHeight", extraHeight)
                ErrorReporter.exception(IllegalStateException("extraHeight < height"))
            }
            // Registration happens only on the first assignment; later assignments only dispatch
            // onReload.
            if (!isRegistered) {
                textureManager.registerTexture2(this@BitmapTexture)
                isRegistered = true
            }
            onReload.dispatch(null)
            return
        }
    var path: String? = null
        private set
    var resourceLocator: ResourceLocator? = null
        private set
    var isReadyToCreateGlTexture = false

    constructor(manager: TextureManager, filter: Int) : super(manager, filter)

    constructor(manager: TextureManager, bitmap: Bitmap, filter: Int) : this(manager, filter) {
        selectAndroidBitmap(bitmap)
    }

    constructor(manager: TextureManager, path: String, filter: Int, extraHeight: Int = -1) : this(
        manager,
        filter
    ) {
        this.path = path

        name = path + ", renderer=" + textureManager.renderer.name

        this.extraHeight = extraHeight
        // The load task made by this builder reads this texture's path or resourceLocator to
        // decide what to load.
        loadTaskBuilder = BitmapTextureLoadTask.BitmapTextureLoadTaskBuilder(this)
    }

    constructor(manager: TextureManager, locator: ResourceLocator, filter: Int, extraHeight: Int) :
            this(manager, filter) {
        this.resourceLocator = locator
        this.extraHeight = extraHeight
        loadTaskBuilder = BitmapTextureLoadTask.BitmapTextureLoadTaskBuilder(this)
    }

    constructor(manager: TextureManager, source: Texture, filter: Int) : this(
        manager,
        filter
    ) {
        bitmap = source
    }

    override val isBitmap: Boolean
        get() = true

    override fun createGLTexture(): Boolean {
        // Returns true without uploading again once loaded. Returns false while no bitmap has been
        // assigned, so the caller can try again later.
        if (isLoaded) return true
        if (!isReadyToCreateGlTexture) return false
        if (bitmap == null || data == null)  {
            ErrorReporter.putString("path", path)
            ErrorReporter.putString("name", name)
            ErrorReporter.putString("resource", resourceLocator.toString())
            throw NullPointerException("bitmap is null")
        }
        if (PixiConfig.debug) {
            Log2.debug(
                "buildGlTextureFromRsBitmap(), path=$path, texture.filter=$filter, name=$name"
            )
        }
        // The bitmap is released after the upload attempt, whatever its result.
        val done = super.createGLTexture()
        releaseBitmap()
        return done
    }

    override fun dispose() {
        if (isDisposed) {
            Log2.info("texture is already disposed, skipped, path=$path")
            return
        }
        releaseBitmap()
        super.dispose()
    }

    /**
     * With path and locator cleared, a later releaseBitmap hands this buffer to Texture.release
     * instead of BitmapManager.
     */
    fun setRsBitmapAndResetPath(buffer: Texture) {
        path = null
        resourceLocator = null
        bitmap = buffer
    }

    /**
     * Sets the bitmap and its path, clears the resource locator.
     */
    fun setRsBitmap(source: Texture, path: String?) {
        // Unlike setRsBitmapAndResetPath, this requires a path. A later release then goes through
        // BitmapManager.releasePath.
        checkNotNull(path) { "path is null" }
        this.path = path
        resourceLocator = null
        bitmap = source
    }

    /**
     * data is cleared at once. The rest runs later on the Dispatcher, using the bitmap, path and
     * locator captured here, so a later setter call does not change which key is released.
     */
    fun releaseBitmap() {
        data = null
        val releasing = bitmap
        val path = path
        val resourceLocator = resourceLocator
        Dispatcher.get().enqueue {
            // Nothing is released if the field is already null, or if no bitmap was held when the
            // call was made.
            val current = this@BitmapTexture.bitmap ?: return@enqueue
            val bitmap = releasing ?: return@enqueue
            // The field is cleared only if it still holds the same object, so a bitmap assigned in
            // the meantime is kept.
            if (current === bitmap) this@BitmapTexture.bitmap = null
            // A bitmap with neither a path nor a locator is released through its own release,
            // under the texture name.
            if (path == null && resourceLocator == null) {
                bitmap.release(checkNotNull(name))
                return@enqueue
            }
            val path = path
            if (path != null) {
                BitmapManager.releasePath(path)
            } else {
                if (resourceLocator == null) throw IllegalStateException(
                    "Unexpected input, path=" + path
                        + ", resource=" + resourceLocator
                )
                if (resourceLocator is FilePath) {
                    BitmapManager.releasePath(resourceLocator.path)
                } else if (resourceLocator is WidgetBase) {
                    // Widget resources are keyed by preferred height, matching the requestResource
                    // call in BitmapTextureLoadTask.
                    BitmapManager.releaseResource(resourceLocator.getPreferredHeight())
                } else {
                    throw IllegalStateException("Unexpected locator")
                }
            }
        }
    }

    /**
     * checkNotNull throws if name is not set. Path and locator are cleared so that releaseBitmap
     * uses Texture.release.
     */
    fun selectAndroidBitmap(androidBitmap: Bitmap) {
        this.bitmap = TextureUtil.createTexture(androidBitmap, checkNotNull(name))
        path = null
        resourceLocator = null
    }
}
