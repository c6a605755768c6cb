/*
 * Draws a width-by-height rectangle as two indexed triangles, using a shader chosen by direction
 * and blended over the content behind it by source alpha. doInit() checks direction, loads the
 * shader with a DIRECTION define and fills the vertex and index buffers. setSize() refills the
 * vertices when the size changes. doRender() binds the shader and sets the matrix, the color and
 * extra data taken from the world position and stage height, then draws.
 */
package app.landscape3

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import rs.lib.mp.pixi.GlSpriteBase

/**
 * Covers a rectangular area with a gradient.
 */
class SmoothGradientCover : GlSpriteBase() {
    /**
     * doInit() accepts only 3 or 4; the value is compiled into the shader as a define, so changing
     * it after init has no effect.
     */
    var direction: Int = 4

    private var width: Int = 200
    private var height: Int = 200

    private val vertices = FloatArray(8)
    private val vertexBuffer: FloatBuffer by lazy {
        // Eight floats at 4 bytes give a 32-byte buffer in native order, holding x,y for four
        // corners.
        ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    private val indices = ShortArray(6)
    private val indexBuffer: ShortBuffer by lazy {
        // Six shorts at 2 bytes give a 12-byte buffer.
        ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
    }

    private fun createProgramAndUpload() {
        shader = renderer.profiler.loadShader(renderer, "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION $direction"))
    }

    private fun fillVertices() {
        // Corners go in order (0,0), (w,0), (w,h), (0,h); with the 200 default sizes that is a 200
        // by 200 square.
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = width.toFloat()
        vertices[3] = 0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0f
        vertices[7] = height.toFloat()

        vertexBuffer.put(vertices)
        // Position is reset so GL reads from the first vertex.
        vertexBuffer.position(0)
    }

    override fun doInit() {
        when (direction) {
            3, 4 -> {
            }
            else -> {
                throw IllegalStateException("Unexpected direction = $direction")
            }
        }
        this.createProgramAndUpload()
        this.fillVertices()
        // Triangles 0-1-2 and 0-2-3 split the rectangle along the diagonal from (0,0) to (w,h).
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2

        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        indexBuffer.position(0)
        indexBuffer.put(indices)
    }

    override fun doRender(transform: FloatArray) {
        val program = checkNotNull(shader)
        program.bind()

        program.setMatrix3("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(0)
        // upload vertex buffer
        vertexBuffer.position(0)
        // Attribute 0 takes two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer)

        // upload color
        val colorArray = this.requestColorTransform()
        // Uses entries 4, 5 and 6 of the color transform plus the sprite's own alpha.
        program.setVector4("uColor", floatArrayOf(colorArray[4], colorArray[5], colorArray[6], this.alpha), 1)

        // upload extra data
        val host = checkNotNull(stage)
        // This local is the world transform and is separate from the transform parameter passed to
        // uMVMatrix.
        val transform = this.getWorldTransform()
        val dx = transform[2]
        val dy = transform[5]
        // The y value is flipped against the stage height; with stage height 1000 and dy 300 the
        // shader gets 700.
        program.setVector4("uData", floatArrayOf(dx, host.height.toFloat() - dy, this.height.toFloat(), 0f), 1)

        // upload index data
        indexBuffer.position(0)
        // The count is the buffer capacity, 6, so both triangles are drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)

        GLES20.glDisableVertexAttribArray(0)
    }

    /**
     * The buffers are lazy, so a call before doInit() creates and fills the vertex buffer early;
     * doInit() fills it again.
     */
    fun setSize(width: Int, height: Int) {
        // When the size is unchanged the vertex buffer is not refilled. The vertices are filled
        // here and in doInit().
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        this.fillVertices()
    }

    companion object {

    }
}
