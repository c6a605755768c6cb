/*
 * Draws one textured quad from client-side vertex memory, rewriting a single reusable four-vertex
 * buffer on each call.
 */
package app.particles

import android.opengl.GLES20
import app.device2.Assertions
import rs.lib.mp.pixi.Rectangle
import java.nio.FloatBuffer

class QuadRenderer {
    private val buffer: FloatBuffer
    private val vertexCount: Int = 4

    init {
        // Sixteen floats: four vertices of x, y, u, v.
        buffer = Assertions.createFloatBuffer(4 * 4)
    }

    fun drawRect(x: Float, y: Float, w: Float, h: Float) {
        // Uses the full 0..1 texture range.
        drawQuad(Rectangle(x, y, w, h), Rectangle(0f, 0f, 1f, 1f))
    }

    fun drawQuad(transform: Rectangle, texTransform: Rectangle) {
        // The strip order is left top, right top, left bottom, right bottom, so the two triangles
        // share the diagonal.
        val a = floatArrayOf(transform.left, transform.top, texTransform.left, texTransform.top // Left top
                , transform.right, transform.top, texTransform.right, texTransform.top // Right top
                , transform.left, transform.bottom, texTransform.left, texTransform.bottom // Left bottom
                , transform.right, transform.bottom, texTransform.right, texTransform.bottom // Right bottom
        )
        buffer.rewind()
        buffer.put(a)

        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        // Client-side pointers, which need no array buffer bound; the stride is 16 bytes.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4 * 4, buffer.position(0))
        // position(2) starts the texcoord attribute at the third float of the first vertex.
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 4, buffer.position(2))

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount)

        // Disables both arrays again so they are not left enabled for the next draw.
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(0)
    }
}
