/*
 * Renders a rainbow arc as a band of triangles drawn with a two-pass blend. updateLayout splits
 * the arc from startAngle to endAngle into slices of at most 5 degrees. Each slice is two
 * triangles of six vertices, and each vertex holds x, y, a band coordinate (0 inner, 1 outer) and
 * an edge-fade alpha. The vertices are copied into a direct native-order buffer. doInit loads the
 * rainbow shader and then calls refresh. doRender draws the same vertices twice, first with
 * multiplicative and then with additive blending.
 */
package app.rainbow

import android.opengl.GLES20
import android.opengl.GLES20.GL_DST_COLOR
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_ONE
import android.opengl.GLES20.GL_TRIANGLES
import android.opengl.GLES20.GL_ZERO
import android.opengl.GLES20.glBlendFunc
import android.opengl.GLES20.glDisableVertexAttribArray
import android.opengl.GLES20.glDrawArrays
import android.opengl.GLES20.glEnable
import android.opengl.GLES20.glEnableVertexAttribArray
import android.opengl.GLES20.glVertexAttribPointer
import kotlin.collections.emptySet
import rainbow.RainbowSprite
import rs.lib.mp.pixi.Texture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

class RainbowRenderable(texture: Texture) : RainbowSprite(texture) {
    /**
     * Null until updateLayout runs; doRender skips drawing while it is null.
     */
    private var vertexBuffer: FloatBuffer? = null
    private lateinit var vertices: FloatArray

    private fun createProgramAndUpload() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/rainbow.glsl", emptySet())
    }

    override fun updateLayout() {
        // The radii sit half the band width either side of radius; for example, radius 100 and
        // width 20 give 90 and 110.
        val innerR = radius - width * 0.5f
        val outerR = radius + width * 0.5f
        // one segment per 5 degrees, rounded up
        val segs = ((endAngle - startAngle) / 0.08726647f).let {
            (floor(it) + if (floor(it) == it) 0f else 1f).toInt()
        }

        // A 12-degree span gives 2.4, which rounds up to 3 segments, or 72 floats. An empty span
        // gives zero segments and an empty buffer.
        val vertexCount = segs * 6
        val vertices = FloatArray(vertexCount * 4)
        this.vertices = vertices

        var vi = 0

        var a0 = startAngle
        for (i in 0 until segs) {
            // Clamping makes the last slice end exactly at endAngle, so that slice may be narrower
            // than 5 degrees.
            val a1 = Math.min(a0 + 0.08726647f, endAngle)

            val c0 = cos(a0.toDouble()).toFloat()
            val s0 = sin(a0.toDouble()).toFloat()
            val c1 = cos(a1.toDouble()).toFloat()
            val s1 = sin(a1.toDouble()).toFloat()

            // Alpha rises linearly from 0 at either end of the arc to 1 at fadeAngle away from it.
            // For example, fadeAngle 0.2 with a0 0.1 past startAngle gives 0.5. A fadeAngle of 0
            // turns fading off and avoids dividing by zero.
            val alpha0 = if (fadeAngle == 0f) 1f
            else min(
                if (a0 - startAngle <= fadeAngle) (a0 - startAngle) / fadeAngle else 1f,
                if (endAngle - a0 <= fadeAngle) (endAngle - a0) / fadeAngle else 1f
            )
            val alpha1 = if (fadeAngle == 0f) 1f
            else min(
                if (a1 - startAngle <= fadeAngle) (a1 - startAngle) / fadeAngle else 1f,
                if (endAngle - a1 <= fadeAngle) (endAngle - a1) / fadeAngle else 1f
            )

            // inner edge at a0
            val ax = c0 * innerR
            // The corners ax/ay and bx/by are kept so that the second triangle (inner a0, outer
            // a1, inner a1) reuses corners of the first (inner a0, outer a0, outer a1).
            val ay = s0 * innerR
            vertices[vi + 0] = ax
            vertices[vi + 1] = ay
            vertices[vi + 2] = 0f
            vertices[vi + 3] = alpha0
            vi += 4

            // outer edge at a0
            vertices[vi + 0] = c0 * outerR
            vertices[vi + 1] = s0 * outerR
            vertices[vi + 2] = 1f
            vertices[vi + 3] = alpha0
            vi += 4

            // outer edge at a1
            val bx = c1 * outerR
            val by = s1 * outerR
            vertices[vi + 0] = bx
            vertices[vi + 1] = by
            vertices[vi + 2] = 1f
            vertices[vi + 3] = alpha1
            vi += 4

            // inner edge at a0 again
            vertices[vi + 0] = ax
            vertices[vi + 1] = ay
            vertices[vi + 2] = 0f
            vertices[vi + 3] = alpha0
            vi += 4

            // outer edge at a1 again
            vertices[vi + 0] = bx
            vertices[vi + 1] = by
            vertices[vi + 2] = 1f
            vertices[vi + 3] = alpha1
            vi += 4

            // inner edge at a1
            vertices[vi + 0] = c1 * innerR
            vertices[vi + 1] = s1 * innerR
            vertices[vi + 2] = 0f
            vertices[vi + 3] = alpha1
            vi += 4

            a0 = a1
        }

        // vi ends at segs*24 floats, so vi*4 is the byte size. position(0) rewinds the buffer
        // after put, so GL reads from the start.
        vertexBuffer = ByteBuffer
            .allocateDirect(vi * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(vertices)
                position(0)
            }
    }

    override fun doInit() {
        createProgramAndUpload()
        refresh()
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn until the texture has loaded.
        if (!texture.isLoaded) return

        texture.bind(0)

        val vb = vertexBuffer ?: return
        val shader = checkNotNull(shader)

        shader.bind()
        shader.setMatrix3("uMVMatrix", transform, 1)

        glEnable(GLES20.GL_BLEND)

        glEnableVertexAttribArray(0)
        // The stride of 16 bytes is four floats, which matches the x, y, band, alpha layout.
        glVertexAttribPointer(0, 4, GL_FLOAT, false, 16, vb.position(0))

        // multiply pass: the source color scales the background
        shader.setVector4("uColor", floatArrayOf(1f, 1f, 1f, 0.4f * getAlpha()), 1)
        // GL_DST_COLOR, GL_ZERO makes the result the source color times the destination color.
        glBlendFunc(GL_DST_COLOR, GL_ZERO)
        // capacity()/4 is the vertex count, since each vertex is four floats.
        glDrawArrays(GL_TRIANGLES, 0, vb.capacity() / 4)

        // additive pass
        shader.setVector4("uColor", floatArrayOf(0f, 0f, 0f, 0.5f * getAlpha()), 1)
        // GL_ONE, GL_ONE adds this pass's output to the already-multiplied background. In both
        // passes, uColor's alpha is scaled by getAlpha().
        glBlendFunc(GL_ONE, GL_ONE)
        glDrawArrays(GL_TRIANGLES, 0, vb.capacity() / 4)

        glDisableVertexAttribArray(0)
    }

    companion object
}
