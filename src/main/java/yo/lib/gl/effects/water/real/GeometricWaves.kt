/*
 * Renders a wave data texture each frame by having a shader blend two frames of a 64-frame PNG
 * animation into an offscreen target. init creates that target and a 1x1 fallback, and
 * recompileShaders must run before update because it acquires the shader. loadAnimationData starts
 * one load per frame and counts completions down to zero. Until the count reaches zero,
 * getDataTexture returns the fallback.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.floor
import app.particles.QuadRenderer
import render.GlRenderer
import render.TextureManager as GlTextureManager
import render2.FrameBuffer
import rs.lib.android.pixi.BitmapTextureLoadTask
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.Rectangle
import app.ui2.Mat2
import app.ui2.ShaderProgram

class GeometricWaves {
    private val quad = QuadRenderer()

    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: GlTexture
    private lateinit var emptyData: GlTexture
    /**
     * One slot per frame; a finished task counts only while it still occupies its slot.
     */
    private val geoWavesAnimation = arrayOfNulls<BitmapTextureLoadTask>(NUM_GEO_TEXTURES)

    private lateinit var renderer: GlRenderer
    private lateinit var fbo: FrameBuffer
    private var isInitialized = false

    /**
     * Frames still pending; zero means every frame loaded.
     */
    private var animationLoadCounter: Int = NUM_GEO_TEXTURES

    fun dispose(andRelease: Boolean) {
        if (andRelease) {
            val cache = renderer.profiler
            cache.release(geoWavesShader)
            geoWavesData.release()
            emptyData.release()
        }

        for (i in geoWavesAnimation.indices) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        // Resetting makes isLoaded false until frames are loaded again.
        animationLoadCounter = NUM_GEO_TEXTURES
    }

    fun getDataTexture(): GlTexture = if (isLoaded()) geoWavesData else emptyData

    fun init(renderer: GlRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData =
            GlTexture(renderer.textureManager, GEO_WAVE_RESOLUTION * 2, GEO_WAVE_RESOLUTION * 2, 4, 42, 0)

        // 1x1 fallback texture, used until all animation frames are loaded
        val emptyBuffer = ByteBuffer.allocate(4)
        emptyBuffer.putInt(0x7f7fff7f)
        (emptyBuffer as Buffer).rewind()
        emptyData = GlTexture(renderer.textureManager, 1, 1, 4, emptyBuffer, 1)
    }

    fun isLoaded(): Boolean = animationLoadCounter == 0

    fun loadAnimationData(renderer: GlRenderer, path: String) {
        // Reset first so the data texture falls back until all new tasks finish.
        animationLoadCounter = NUM_GEO_TEXTURES
        for (i in 0 until NUM_GEO_TEXTURES) {
            geoWavesAnimation[i]?.let { it.dispose(); it.texture?.dispose() }
            val task = (renderer.textureManager as GlTextureManager).loadTexture(
                "$path/anim${i}.png",
                34
            )

            task.onFinishCallbackFun = {
                if (geoWavesAnimation[i] === task && !task.isCancelled && task.error == null) {
                    animationLoadCounter--
                }
            }
            geoWavesAnimation[i] = task
        }
    }

    fun recompileShaders(macros: MutableSet<String>) {
        // The first call acquires the program from the profiler; later calls recompile it with the
        // new macros.
        if (isInitialized) {
            geoWavesShader.compile(macros)
        }
        else {
            geoWavesShader = renderer.profiler.acquire(renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true
        }
    }

    fun update(params3: FloatArray, time: Float, windOffset: Mat2) {
        // Pick the current and next animation frames and the blend factor between them
        var currentFrameTime = time * GEO_WAVE_RESOLUTION
        var currentFrame = floor(currentFrameTime).toInt()
        currentFrame %= NUM_GEO_TEXTURES
        val nextFrame = (currentFrame + 1) % NUM_GEO_TEXTURES
        currentFrameTime -= floor(currentFrameTime)

        geoWavesShader.bind()
        geoWavesShader.setFloat("geo_frame_time", currentFrameTime)
        geoWavesShader.setVector4("params3", params3, 1)
        geoWavesShader.setVector4("offset", windOffset.data, 1)

        // When frames are not loaded, units 0 and 1 keep whatever textures were bound before.
        if (isLoaded()) {
            val current = geoWavesAnimation[currentFrame]?.bitmapTexture as GlTexture
            val next = geoWavesAnimation[nextFrame]?.bitmapTexture as GlTexture
            current.bind(0)
            next.bind(1)
        }

        // Target matches the data texture, 256x256.
        fbo.moveTo(geoWavesData.width, geoWavesData.height)
        fbo.reset()
        fbo.attachSprite(0, geoWavesData, true)

        // Blending is disabled so the quad overwrites every texel, and the scissor test is
        // disabled so nothing is clipped.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        // Covers all of clip space with UVs 0 to 1.
        quad.drawQuad(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.stop()

        // Contents changed, so mipmaps are rebuilt.
        geoWavesData.requestMipmapsGeneration()
    }

    companion object {
        private const val GEO_WAVE_RESOLUTION = 128
        private const val NUM_GEO_TEXTURES = 64
    }
}
