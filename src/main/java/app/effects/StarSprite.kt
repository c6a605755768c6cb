/*
 * Draws a field of textured, alpha-blended star quads with OpenGL ES 2.0. Each validation adds
 * random stars only for the strip of height not yet covered, which the base class offset tracks.
 * The direct vertex and index buffers grow by copying their old contents ahead of the new data,
 * and rebuild drops both. doInit loads the shader and invalidates, doValidate builds stars only
 * while enabled and visible, and doRender binds five vertex attributes and draws every stored
 * index each frame with time and blink-period uniforms.
 */
package app.effects

import android.opengl.GLES20
import app.config2.DebugFlags
import app.device.DeviceInfo
import rs.lib.mp.pixi.Texture
import util.SetUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.ceil
import kotlin.math.floor

class StarSprite(texture: Texture) : StarSheet(texture) {
    private val scale: Float
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    private var visible = false

    init {
        // Density relative to 560 dpi; at 280 dpi scale is 0.5, and since the star count divides
        // by scale squared, the same area gets four times as many stars.
        this.scale = DeviceInfo.densityDpi / 560f
        this.visible = super.isVisible()
    }

    override fun isVisible(): Boolean = visible

    override fun setVisible(value: Boolean) {
            super.setVisible(value)
            // super is called before the early return so the base class always receives the value;
            // only a real change invalidates and so triggers doValidate.
            if (visible == value) return
            visible = value
            invalidate()
        }

    private fun createProgramAndUpload() {
        shader = renderer.shaderManager.load(renderer, "shaders/star_sheet.glsl", SetUtils.emptySet())
    }

    private fun rebuildParticles() {
        if (width == 0) return
        // Only the part of height not yet filled is used. With height 800 and offset 0 it fills
        // 800 rows; a later call with the same height gets 0, finds no stars and returns.
        val height = this.height - getOffset()
        val square = width * height
        if (square < 0) return

        // For example, width 1000, strip 500, density 1 and scale 1 give ceil(0.002 × 500000) =
        // 1000 stars.
        val numberOfStars = ceil(0.002 * square * density.toDouble() / (scale * scale).toDouble()).toInt()
        if (numberOfStars == 0) return

        // Four corner vertices per star, each with seven floats: x, y, u, v, twinkle offset,
        // period and alpha.
        val vertexes = FloatArray(numberOfStars * 4 * 7)
        var index = 0

        for (i in 0 until numberOfStars) {
            val x = floor(Math.random() * width).toFloat()
            // y goes negative from the current offset, so each new strip sits just beyond the
            // stars already placed.
            val y: Float = -getOffset() - floor(Math.random() * height).toFloat()
            val r0 = Math.random().toFloat()
            val r1 = Math.random().toFloat()
            // Period is whole milliseconds from 15000 to 30000, and the offset is a random phase
            // within it.
            val period: Float = ((r0 * 15f + 15f) * 1000f).toInt().toFloat()
            val offset: Float = r1 * period
            val size: Float = (0.5 + Math.random() * 0.99f).toFloat()
            // About 5% of stars, those with r1 of 0.95 or more, get full alpha; the rest get 0.3
            // to 1.0.
            val alpha = if (r1 < 0.95f) {
                (0.3f + Math.random() * 0.7f).toFloat()
            } else {
                1.0f
            }
            // (0, 0)
            vertexes[index + 0] = x
            vertexes[index + 1] = y
            vertexes[index + 2] = 0f
            vertexes[index + 3] = 0f
            vertexes[index + 4] = offset
            vertexes[index + 5] = period
            vertexes[index + 6] = alpha
            index += 7
            // (1, 0)
            vertexes[index + 0] = x + size
            vertexes[index + 1] = y
            vertexes[index + 2] = 1f
            vertexes[index + 3] = 0f
            vertexes[index + 4] = offset
            vertexes[index + 5] = period
            vertexes[index + 6] = alpha
            index += 7
            // (0, 1)
            vertexes[index + 0] = x
            vertexes[index + 1] = y + size
            vertexes[index + 2] = 0f
            vertexes[index + 3] = 1f
            vertexes[index + 4] = offset
            vertexes[index + 5] = period
            vertexes[index + 6] = alpha
            index += 7
            // (1, 1)
            vertexes[index + 0] = x + size
            vertexes[index + 1] = y + size
            vertexes[index + 2] = 1f
            vertexes[index + 3] = 1f
            vertexes[index + 4] = offset
            vertexes[index + 5] = period
            vertexes[index + 6] = alpha
            index += 7
        }

        val indices = ShortArray(numberOfStars * 6)
        // New indices start after the vertices already stored; capacity / 7 is the existing vertex
        // count.
        var offset = if (vertexBuffer != null) (vertexBuffer!!.capacity() / 7).toShort().toInt() else 0
        index = 0
        for (i in 0 until numberOfStars) {
            // Each quad is two triangles, (0,1,2) and (1,3,2), which share the 1–2 edge.
            indices[index + 0] = offset.toShort()
            indices[index + 1] = (offset + 1).toShort()
            indices[index + 2] = (offset + 2).toShort()
            indices[index + 3] = (offset + 1).toShort()
            indices[index + 4] = (offset + 3).toShort()
            indices[index + 5] = (offset + 2).toShort()
            index += 6
            offset += 4
        }

        val byteOrder = ByteOrder.nativeOrder()
        // A direct buffer cannot be resized, so a larger one is allocated, the old floats are
        // copied in and the new ones are appended after them.
        val vb = if (vertexBuffer == null) {
            ByteBuffer.allocateDirect(4 * vertexes.size).order(byteOrder).asFloatBuffer()
        } else {
            vertexBuffer!!.position(0)
            val vBuffer = FloatArray(vertexBuffer!!.capacity())
            vertexBuffer!!.position(0)
            vertexBuffer!!.get(vBuffer)
            val newSize = vBuffer.size + vertexes.size
            ByteBuffer.allocateDirect(4 * newSize).order(byteOrder).asFloatBuffer().also { vbn ->
                vbn.position(0)
                vbn.put(vBuffer)
            }
        }
        vb.put(vertexes)
        vb.position(0)
        vertexBuffer = vb

        val ib = if (indexBuffer == null) {
            ByteBuffer.allocateDirect(2 * indices.size).order(byteOrder).asShortBuffer()
        } else {
            indexBuffer!!.position(0)
            val iBuffer = ShortArray(indexBuffer!!.capacity())
            indexBuffer!!.position(0)
            indexBuffer!!.get(iBuffer)
            val newSize = iBuffer.size + indices.size
            ByteBuffer.allocateDirect(2 * newSize).order(byteOrder).asShortBuffer().also { ibn ->
                ibn.position(0)
                ibn.put(iBuffer)
            }
        }
        ib.put(indices)
        ib.position(0)
        indexBuffer = ib

        // Advancing the offset by the filled strip stops the next validation from filling the same
        // rows again.
        setOffset(getOffset() + height)
    }

    override fun rebuild() {
        vertexBuffer = null
        indexBuffer = null
    }

    override fun doDispose() {
        validateThread.scheduleRun()
        validateThread.dispose()
        super.doDispose()
    }

    override fun doInit() {
        createProgramAndUpload()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn until stars exist and the texture has loaded.
        val vb = vertexBuffer ?: return
        if (!texture.isLoaded) return
        texture.bind(0)
        val sh = shader ?: throw IllegalStateException("Required value was null.")
        sh.bind()
        sh.setMatrix3("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        GLES20.glEnableVertexAttribArray(3)
        GLES20.glEnableVertexAttribArray(4)
        // The stride is 28 bytes, one vertex of seven floats. Each vb.position(n) call points its
        // attribute at float n within that vertex.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 7 * 4, vb.position(0))
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 7 * 4, vb.position(2))
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 7 * 4, vb.position(4))
        GLES20.glVertexAttribPointer(3, 1, GLES20.GL_FLOAT, false, 7 * 4, vb.position(5))
        GLES20.glVertexAttribPointer(4, 1, GLES20.GL_FLOAT, false, 7 * 4, vb.position(6))
        // The modulo keeps the value below 2^24, so whole-number values stay exact as a float.
        sh.setFloat("uTime", ((System.currentTimeMillis() / DebugFlags.timeDivisor).toLong() % 3600000).toFloat())
        sh.setFloat("uBlinkPeriod", 1000f)
        sh.setFloat("uAlpha", alpha)
        val ib = indexBuffer ?: throw IllegalStateException("Required value was null.")
        // The count is the index buffer's capacity, so stars from every appended strip are drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ib.capacity(), GLES20.GL_UNSIGNED_SHORT, ib)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)
        GLES20.glDisableVertexAttribArray(4)
    }

    override fun doValidate() {
        if (isEnabled && visible) {
            rebuildParticles()
        }
    }

    companion object
}
