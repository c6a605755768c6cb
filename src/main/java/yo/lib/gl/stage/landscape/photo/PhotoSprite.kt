/*
 * PhotoSprite draws a photo as one textured quad with GLES20, optionally adding a depth texture
 * for distance fog and a parallax texture for shifting the image. doInit() builds the shader
 * program and allocates the vertex and index buffers. State changes only call invalidate(), and
 * the next doRender() calls validate() to rebuild the quad and read the fog values. doRender()
 * then binds the textures, sets the uniforms and draws two triangles. While the sprite is on
 * stage, it listens to landscapeContext.onChange so fog changes reach the next frame, and
 * setParallaxRadius() can rebuild the shader when parallax turns on or off.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import app.gl.GlWrapper
import app.landscape4.Fog
import app.landscape4.LandscapeContext
import app.config2.Log2
import rs.lib.android.pixi.BitmapTexture
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Matrix2
import yo.lib.mp.gl.landscape.model.DepthInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.HashSet
import kotlin.math.max

class PhotoSprite(
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    texture: BitmapTexture,
    depthTexture: BitmapTexture?,
    parallaxTexture: BitmapTexture?,
) : GlSpriteBase() {
    /**
     * Focus position (0-1).
     *
     * 0 - foreground, 1 - background
     */
    var parallaxFocus = 0f
        set(value) {
            // A NaN value throws IllegalArgumentException; it would also make the equality check
            // below always fail.
            require(!value.isNaN()) { "focus must not be NaN" }
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * The constructor's BitmapTexture arguments are kept here under their GlTexture type.
     */
    private val texture: GlTexture = texture
    private val depthTexture: GlTexture? = depthTexture
    private val parallaxTexture: GlTexture? = parallaxTexture

    /**
     * Fog density, never below Fog.baseFogDensity, refreshed in validate() and sent to the shader
     * only when a depth texture exists.
     */
    private var visibilityK = 0f
    /**
     * RGB of the fog sky color, filled by validate().
     */
    private val airColor = FloatArray(3)

    /**
     * Any context change only marks the sprite invalid, so fog values are read lazily on the next
     * render.
     */
    private val onStageChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            invalidate()
        }
    }

    /**
     * Offset and radius are in texture pixels; doRender() divides the offset by the texture size,
     * while validate() uses the radius as a margin on every side of the quad.
     */
    private val parallaxOffset = Matrix2()
    private val parallaxRadius = Matrix2()

    // vertex buffer
    private val vertices = FloatArray(VERTEX_SIZE * 4)
    private val indices = ShortArray(INDEX_COUNT)
    private var indexBuffer: ShortBuffer? = null
    private var vertexBuffer: FloatBuffer? = null
    /**
     * Starts true, so the first render builds the mesh.
     */
    private var isInvalid = true
    private var isParallaxEnabled = false

    /**
     * Marks the mesh invalid first, because the newly allocated buffers are empty until validate()
     * fills them.
     */
    private fun createProgramAndUpload() {
        invalidate()

        shader?.let { renderer.shaderManager.releaseShader(it, false) }

        val defines = HashSet<String>()
        // The define carries name and value separated by a space, e.g. "PRECISION_ADJUSTMENT_K
        // 1000.0".
        defines.add("PRECISION_ADJUSTMENT_K ${PRECISION_ADJUSTMENT_K}")
        if (isParallaxEnabled) defines.add("PARALLAX")
        if (depthTexture != null) defines.add("WITH_DEPTH")
        shader = renderer.shaderManager.createShader(renderer, "shaders/photo_sprite.glsl", defines)

        val byteOrder = ByteOrder.nativeOrder()
        // Init the short buffer
        indexBuffer = ByteBuffer.allocateDirect(indices.size * 2).order(byteOrder).asShortBuffer()
        // Init the float buffer
        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4).order(byteOrder).asFloatBuffer()
    }

    private fun invalidate() {
        isInvalid = true
    }

    private fun validate() {
        isInvalid = false

        val indexBuffer = this.indexBuffer ?: return
        val vertexBuffer = this.vertexBuffer ?: return

        // one pass per corner of the quad
        val alpha = worldAlpha
        // Advances by VERTEX_SIZE (8) per corner, so the corners start at floats 0, 8, 16 and 24.
        var vertexIndex = 0
        for (i in 0..3) {
            var x: Float
            var u: Float
            // Corners 0 and 3 take the low x edge and 1 and 2 the high one; corners 0 and 1 take
            // the low y edge and 2 and 3 the high one.
            if (i == 0 || i == 3) {
                u = -parallaxRadius.a / texture.width
                x = -parallaxRadius.a
            } else {
                // The quad spans the texture plus parallaxRadius on both sides. u runs past 0..1
                // by radius / width. For example, width 1000 and radius 50 gives u from -0.05 to
                // 1.05 and x from -50 to 1050.
                u = 1f + parallaxRadius.a / texture.width
                x = texture.width + parallaxRadius.a
            }

            var y: Float
            var v: Float
            if (i == 0 || i == 1) {
                v = -parallaxRadius.b / texture.height
                y = -parallaxRadius.b
            } else {
                v = 1f + parallaxRadius.b / texture.height
                y = texture.height + parallaxRadius.b
            }

            vertices[vertexIndex + 0] = x
            vertices[vertexIndex + 1] = y
            vertices[vertexIndex + 2] = u
            vertices[vertexIndex + 3] = v
            // The color slots are written only when a composite color transform exists. Its alpha
            // is multiplied by worldAlpha, so invalidateWorldAlpha() must invalidate.
            compositeColorTransform?.let { transform ->
                vertices[vertexIndex + 4] = transform[0]
                vertices[vertexIndex + 5] = transform[1]
                vertices[vertexIndex + 6] = transform[2]
                vertices[vertexIndex + 7] = transform[3] * alpha
            }

            vertexIndex += VERTEX_SIZE
        }

        // Two triangles, 0-1-2 and 0-2-3, share the diagonal 0-2.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        // Rewinding before put() overwrites the buffer from its start on every rebuild.
        indexBuffer.position(0)
        indexBuffer.put(indices)

        vertexBuffer.position(0)
        vertexBuffer.put(vertices)

        // Fog is sampled only here, which is why context changes just invalidate.
        visibilityK = max(Fog.baseFogDensity, landscapeContext.fog.getDensity())
        ColorUtils.colorToRgb(airColor, landscapeContext.fog.skyColor)
    }

    override fun doInit() {
        createProgramAndUpload()
    }

    override fun doRender(transform: FloatArray) {
        val vertexBuffer = vertexBuffer
        val indexBuffer = indexBuffer
        // Returns early while the sprite is hidden or before doInit() has allocated the buffers.
        if (!isVisible || vertexBuffer == null || indexBuffer == null) return

        GlWrapper.checkGlError("PhotoSprite.doRender()")
        // If the texture is not loaded, this frame is skipped with a log line.
        if (!texture.isLoaded) {
            Log2.i("PhotoSprite, texture bind error")
            return
        }
        texture.bind(0)

        // Units 0, 1 and 2 hold the color, depth and parallax textures. isParallaxEnabled becomes
        // true only when parallaxTexture is non-null.
        depthTexture?.bind(1)
        if (isParallaxEnabled) {
            checkNotNull(parallaxTexture).bind(2)
        }

        // validate the mesh, if necessary
        if (isInvalid) validate()

        val shader = checkNotNull(shader)
        shader.bind()

        if (depthTexture != null) {
            // A depth texture without depthInfo throws IllegalStateException here.
            val depthInfo = checkNotNull(depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            // Distances go to the shader in kilometers, e.g. 2500 m becomes 2.5.
            shader.setFloat("nearMeters", depthInfo.nearMeters / 1000f)
            shader.setFloat("farMeters", depthInfo.farMeters / 1000f)
            shader.setFloat("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setFloat("horizonMeters", horizonMeters / 1000f)
            shader.setFloat("visibilityK", visibilityK)
            shader.setVector3("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }

        if (isParallaxEnabled) {
            // Normalized to UV units: a 50 px offset on a 1000 px wide texture gives 0.05.
            val offset = floatArrayOf(
                parallaxOffset.a / texture.width,
                parallaxOffset.b / texture.height
            )
            shader.setVector2("offset", offset, 1)
            shader.setFloat("focus", parallaxFocus)
        }

        shader.setMatrix3("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)

        // prepare shader data
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(0))
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(2))
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(4))

        // draw the elements
        indexBuffer.position(0)
        // The count is the buffer capacity, 6 indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)

        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GlWrapper.checkGlError("after PhotoSprite.doRender()")
    }

    /**
     * Invalidates so that fog state is re-read after joining the stage, and subscribes until
     * doStageRemoved() removes the listener.
     */
    override fun doStageAdded() {
        invalidate()
        landscapeContext.onChange.add(onStageChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.onChange.remove(onStageChange)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Falls back to the texture bounds only when the base hit test misses.
        var result = super.hitTest(x, y)
        if (result) return true
        val w = texture.width
        val h = texture.height

        // inside the texture rectangle
        result = x > 0.0f && x < w && y > 0.0f && y < h
        return result
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        invalidate()
    }

    fun setParallaxOffset(a: Float, b: Float) {
        // No invalidate is needed here, because the offset is sent as a uniform on every render.
        if (parallaxOffset.a == a && parallaxOffset.b == b) return
        parallaxOffset.a = a
        parallaxOffset.b = b
    }

    fun setParallaxRadius(radiusA: Float, radiusB: Float) {
        if (parallaxRadius.a == radiusA && parallaxRadius.b == radiusB) return
        parallaxRadius.a = radiusA
        parallaxRadius.b = radiusB

        // Parallax needs both a parallax texture and a non-zero radius on at least one axis.
        val enableParallax = parallaxTexture != null && (radiusA != 0f || radiusB != 0f)
        // The PARALLAX define is only read in createProgramAndUpload(), so toggling this flag
        // after doInit() rebuilds the shader.
        if (isParallaxEnabled != enableParallax) {
            isParallaxEnabled = enableParallax
            // A null vertexBuffer means doInit() has not run yet, and it will later build the
            // shader with the current flag.
            if (vertexBuffer != null) createProgramAndUpload()
        }

        invalidate()
    }

    override fun updateColorTransform() {
        // The color transform feeds the vertex colors, so the mesh must be rebuilt. Without a
        // parent, the previous transform stays.
        invalidate()
        val parent = parent ?: return
        compositeColorTransform = parent.compositeColorTransform
    }

    companion object {
        /**
         * Preset values for parallaxFocus, from foreground (0) to background (1).
         */
        const val FOCUS_NEAR = 0f
        const val FOCUS_MIDDLE = 0.5f
        const val FOCUS_FAR = 1f

        /**
         * 8 floats per vertex, 32 bytes, which matches the stride used in doRender().
         */
        private const val VERTEX_SIZE = 2 + 2 + 4 // vertex[x, y] + uv[x, y] + color[r, g, b, a]
        private const val PRECISION_ADJUSTMENT_K = 1000f
        private const val INDEX_COUNT = 6
    }
}
