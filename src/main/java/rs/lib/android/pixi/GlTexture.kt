/*
 * Wraps an OpenGL ES 2D texture. The constructors pick a sized internal format and data type from
 * the channel count and precision. doCreateGLTexture then generates the GL name, uploads data or
 * allocates empty storage, and applies the filter and wrap bits. It also registers the texture
 * once with its TextureManager and adds the estimated size to the manager's gpuMemoryUsed.
 * memoryUsed records this texture's share of that counter, so release and resize subtract it
 * before the counter is raised again. Every method issues GL calls directly, so each needs a
 * current GL context on the calling thread.
 */
package rs.lib.android.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import app.config2.DebugFlags
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.TextureManager
import app.gl.GlWrapper
import java.nio.Buffer
import java.nio.ByteBuffer

open class GlTexture : Texture {
    /**
     * Sized GL internal format, 0 until the first doCreateGLTexture copies it from pixelFormat;
     * later calls keep it, so a texture rebuilt after release gets the same format.
     */
    private var internalFormat = 0
    var loadTaskBuilder: BaseTextureTask.Builder? = null
    /**
     * Bytes this texture has added to textureManager.gpuMemoryUsed; release and resize subtract
     * exactly this amount.
     */
    private var memoryUsed = 0
    var onReload: EventDispatcher<Event> = EventDispatcher()
    /**
     * -1 means the storage is exactly width x height; any other value makes doCreateGLTexture
     * allocate empty storage and upload data only into the first originalHeight rows.
     */
    protected var extraHeight = -1
    protected var pixelFormat:Int = 0
    /**
     * Pixels uploaded on creation; when null, the storage is allocated but its contents are
     * undefined.
     */
    protected var data: Buffer? = null


    constructor(textureManager: TextureManager, type: Int) : super (textureManager, type)

    /**
     * precision 1 selects 16-bit float, 2 selects 32-bit float and any other value 8 bits per
     * channel; for example components 2 with precision 1 gives GL_RG16F with GL_FLOAT data. The
     * texture is created at once with no initial data.
     */
    constructor(manager: TextureManager, width: Int, height: Int, components: Int, kind: Int, precision: Int):this(manager, kind) {
        this.target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        when (components) {
            1 -> {
                pixelFormat = when (precision) {
                    1 -> GLES30.GL_R16F
                    2 -> GLES30.GL_R32F
                    else -> GLES30.GL_R8
                }
            }
            2 -> {
                pixelFormat = when (precision) {
                    1 -> GLES30.GL_RG16F
                    2 -> GLES30.GL_RG32F
                    else -> GLES30.GL_RG8
                }
            }
            3 -> {
                pixelFormat = when (precision) {
                    1 -> GLES30.GL_RGB16F
                    2 -> GLES30.GL_RGB32F
                    else -> GLES20.GL_RGB
                }
            }
            4 -> {
                pixelFormat = when (precision) {
                    1 -> GLES30.GL_RGBA16F
                    2 -> GLES30.GL_RGBA32F
                    else -> GLES20.GL_RGBA
                }
            }
            else -> {
                throw IllegalArgumentException("Wrong components number = " + components)
            }
        }
        dataType = if (precision == 1 || precision == 2 ) GLES20.GL_FLOAT else GLES20.GL_UNSIGNED_BYTE
        doCreateGLTexture()
    }

    /**
     * Creates an 8-bit-per-channel texture at once and uploads data; with unpack alignment 1 this
     * reads width x height x components bytes, e.g. 4x2 RGB needs 24 bytes.
     */
    constructor(manager: TextureManager, width: Int, height: Int, components: Int, data:ByteBuffer, kind: Int):this(manager, kind) {
        this.target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        dataType =GLES20.GL_UNSIGNED_BYTE
        this.data = data
        pixelFormat = when (components) {
            1 -> GLES30.GL_R8
            2 -> GLES30.GL_RG8
            3 -> GLES20.GL_RGB
            4 -> GLES20.GL_RGBA
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        doCreateGLTexture()
    }


    /**
     * Always returns true. It skips all work when the texture is already loaded; otherwise it
     * allocates and configures GL storage, registers the texture on first use and adds its
     * estimated size to both memory counters.
     */
    private fun doCreateGLTexture(): Boolean {
        if (this.isLoaded) {
            return true
        }
        // sized internal format is kept, pixelFormat becomes the matching unsized upload format
        if (internalFormat == 0) internalFormat = pixelFormat
        // No branch matches unsized GL_RGB or GL_RGBA, which serve as both internal and upload
        // format, so pixelFormat is left unchanged for them.
        when(internalFormat) {
            GLES30.GL_R8 -> {
                pixelFormat = GLES30.GL_RED
            }
            GLES30.GL_RG8 -> {
                pixelFormat = GLES30.GL_RG
            }
            GLES30.GL_R16F -> {
                pixelFormat = GLES30.GL_RED
            }
            GLES30.GL_R32F -> {
                pixelFormat = GLES30.GL_RED
            }
            GLES30.GL_RG16F -> {
                pixelFormat = GLES30.GL_RG
            }
            GLES30.GL_RG32F -> {
                pixelFormat = GLES30.GL_RG
            }
            GLES30.GL_RGBA32F -> {
                pixelFormat = GLES20.GL_RGBA
            }
            GLES30.GL_RGB32F -> {
                pixelFormat = GLES20.GL_RGB
            }
            GLES30.GL_RGBA16F -> {
                pixelFormat = GLES20.GL_RGBA
            }
            GLES30.GL_RGB16F -> {
                pixelFormat = GLES20.GL_RGB
            }
        }

        // glGenTextures writes the new name into a one-element array, whose first element becomes
        // id.
        id = IntArray(1).apply {
            GLES20.glGenTextures(1,this, 0)
        }[0]
        GLES20.glBindTexture(target, id)
        // Rows are read tightly packed; with the default alignment of 4, an RGB row 3 pixels wide
        // (9 bytes) would be read as 12 bytes and the image would skew.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)

        if (extraHeight == -1) {
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, pixelFormat, dataType, data)
        } else {
            // Allocates the full height empty, then fills only the top originalHeight rows,
            // leaving the extra rows undefined.
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, pixelFormat, dataType, null)
            GLES20.glTexSubImage2D(target, 0, 0, 0, width, originalHeight, pixelFormat, dataType, data)
        }
        // filter bits: 8 mipmaps, 2 linear mipmap sampling, 1 nearest, 16 anisotropic, 32 repeat
        if (filter and 8 != 0) {
            if (filter and 2 != 0) {
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR
                )
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_NEAREST
                )
            } else if (filter and 1 != 0) {
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_NEAREST
                )
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST_MIPMAP_NEAREST
                )
            } else {
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR
                )
                GLES20.glTexParameteri(
                    target,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_LINEAR
                )
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
            // Mipmaps are built from the level-0 data just uploaded, so they must come after
            // glTexImage2D; clearing requireMipmapsGeneration marks that no further generation is
            // pending.
            GLES20.glGenerateMipmap(target)
            requireMipmapsGeneration = false

            // Anisotropy is set only on mipmapped textures, using the renderer's reported maximum.
            if (filter and 16 != 0) {
                val maxAnisotropy = textureManager.renderer.maxAnisotropy
                // 34046 = GL_TEXTURE_MAX_ANISOTROPY_EXT
                GLES20.glTexParameterf(target, 34046, maxAnisotropy)
            }
        } else {
            if (filter and 1 != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }

        if (filter and 32 != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (DebugFlags.texture) {
            GlWrapper.checkGlError("Texture.createGLTexture() \"$name\" $width" + "x" + height)
        }

        // The flag keeps a texture rebuilt after release from being registered with the manager a
        // second time.
        if (!this.isRegistered) {
            textureManager.registerTexture2(this)
            isRegistered=true
        }


        memoryUsed += memoryConsumptionGPU
        textureManager.gpuMemoryUsed += memoryUsed
        return true
    }

    /**
     * Diagnostic only: it logs a warning when id no longer names a GL texture and changes nothing.
     */
    override fun check() {
        if (!GLES20.glIsTexture(id)) Log2.warn("Texture.check() glIsTexture() failed ($name)")
    }


    override fun createGLTexture() = doCreateGLTexture()

    /**
     * Drops the builder reference before the base class disposes the texture.
     */
    override fun dispose() {
        loadTaskBuilder = null
        super.dispose()
    }


    /**
     * Estimated bytes: components times bytes per channel (1 for 8-bit and unsized formats, 2 for
     * 16F, 4 for 32F, a fixed 2 per pixel for GL_RGB565), times width x height, plus halved levels
     * when mipmapped. Example: 4x4 GL_RGBA16F gives perPixel 8 and a base of 128; 2x2 adds 32 and
     * 1x1 adds 8, for a total of 168.
     */
    override val memoryConsumptionGPU: Int
        get() {
            var perPixel:Int = components
            when (internalFormat) {
                GLES30.GL_R16F -> perPixel *= 2
                GLES30.GL_RG16F -> perPixel *= 2
                GLES30.GL_RGBA16F -> perPixel *= 2
                GLES30.GL_RGB16F -> perPixel *= 2

                GLES30.GL_R32F -> perPixel *= 4
                GLES30.GL_RG32F -> perPixel *= 4
                GLES30.GL_RGBA32F -> perPixel *= 4
                GLES30.GL_RGB32F -> perPixel *= 4

                GLES20.GL_RGB565 -> perPixel = 2

            }
            var size = (width * height * perPixel);
            if (filter and 8 != 0) {
                var tw = width;
                var th = height;
                // Each pass halves both sides with integer division and adds that level; the loop
                // stops once both sides are at most 1.
                while( tw > 1 || th > 1 ){
                    tw /= 2;
                    th /= 2;
                    size += tw * th * perPixel;
                }
            }

            return size
        }

    /**
     * Deletes the GL texture, sets id to -1 and removes this texture's share from the manager's
     * gpuMemoryUsed; internalFormat and the registration stay, so createGLTexture can rebuild it
     * with the same format.
     */
    override fun release() {
        val ids = IntArray(1) { id }.apply { GLES20.glDeleteTextures(1,this, 0) }
        id = -1
        textureManager.gpuMemoryUsed -= memoryUsed
        memoryUsed = 0

        if (PixiConfig.debug) {
            Log2.log("Unregister texture, $width"
                    + "x" + height
                    + ", gpumem=" + memoryUsed
                    + ", name=" + ids
                    + ", renderer.name=" + textureManager.renderer.name);
        }
    }

    /**
     * A loaded 2D texture is reallocated in place with no data, so its previous contents are lost;
     * an unchanged size or a non-2D target does nothing. An unloaded texture just takes the new
     * size and is created.
     */
    override fun resize(newWidth: Int, newHeight: Int) {
        if (isLoaded) {
            if (width == newWidth && height == newHeight || target != GLES20.GL_TEXTURE_2D) {
                return
            }
            textureManager.gpuMemoryUsed -= memoryUsed
            memoryUsed = 0
            width = newWidth
            height = newHeight
            // Each side is clamped separately: with maxTextureSize 4096, 5000x300 becomes
            // 4096x300, so the aspect ratio is not kept.
            if (Math.max(newWidth, newHeight) > textureManager.renderer.maxTextureSize) {
                Log2.warn("Texture.resize() texture $name size greater than maximum size ($newWidth" + "x" + newHeight + ")")
                width = Math.min(width, textureManager.renderer.maxTextureSize)
                height = Math.min(height, textureManager.renderer.maxTextureSize)
            }
            GLES20.glBindTexture(target, id)
            GLES20.glTexImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                pixelFormat,
                dataType,
                null
            )
            if (DebugFlags.texture) {
                GlWrapper.checkGlError("Texture.resize()")
            }
            // Recomputed from the clamped size; it replaces the share removed above rather than
            // adding to it.
            memoryUsed = memoryConsumptionGPU
            textureManager.gpuMemoryUsed += memoryUsed
        } else {
            width = newWidth
            height = newHeight
            createGLTexture()
        }
    }


}
