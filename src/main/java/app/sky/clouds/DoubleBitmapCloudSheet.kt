/*
 * Renders cloud cover as four horizontal strips. Each strip is a quad whose vertices carry a
 * position, texture coordinates for two scrolling layers and a premultiplied color sampled from
 * the cover gradient. buildMesh fills the vertex and index arrays and copies them into direct
 * buffers; it runs through the base class's scheduled validation, and doRender draws nothing
 * before then. On each frame both CloudLayer objects turn the current time into UV offsets, which
 * go to the shader with the data and background colors. setSize gives the same view size to the
 * mesh and to the layers, so both swap axes under the same width >= height test.
 */
package app.sky.clouds

import android.opengl.GLES20
import app.config2.DebugFlags
import gradient.GradientPoint
import gradient.getLinearAlphaColor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.floor
import kotlin.math.min
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Texture

/**
 * Draws two shifting layers of the clouds texture over four planks,
 * tinted by the cover gradient.
 */
class DoubleBitmapCloudSheet constructor(private val texture: Texture) : CloudSheetBase() {
    private lateinit var indexBuffer: ShortBuffer
    private lateinit var vertexBuffer: FloatBuffer
    /**
     * 176 floats: 16 vertices of 11 floats each (position, two UV pairs, RGBA), matching the
     * 44-byte stride in doRender.
     */
    private val vertices = FloatArray(4 * 4//four quads of four vertices
            * (3//vertex coordinates
            + 4//tex coords for each layer, x,y
            + 4))//color
    private val indices = ShortArray(4 * 2 * 3, { 0 })//four quads, two triangles each

    //state fields
    private var enabled = true
    /**
     * Set once buildMesh has produced buffers; doRender returns early until then.
     */
    private var buffersReady = false
    private var viewWidth = 0
    private var viewHeight = 0

    // colors
    private val backgroundColor = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)
    private val dataColor = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)
    /**
     * Scales only the alpha of the uData uniform, not the data RGB.
     */
    private var dataOpacity = 1.0f


    /**
     * Writes RGB premultiplied by alpha: 0xFF8000 at alpha 0.5 gives R 0.5, G 128 * 0.5 / 255 ≈
     * 0.251, B 0 and A 0.5.
     */
    private fun writeColor(color: AlphaColor?,//can be null, then black color is written
                           array: FloatArray, i: Int) {
        if (color == null) {
            array[i] = 0f//R
            array[i + 1] = 0f//G
            array[i + 2] = 0f//B
            array[i + 3] = 1f//A
        } else {
            val rgb = color.color
            val a = color.alpha
            array[i] = ((rgb shr 16 and 0xFF) * a) / 0xFF
            array[i + 1] = ((rgb shr 8 and 0xFF) * a) / 0xFF
            array[i + 2] = ((rgb and 0xFF) * a) / 0xFF
            array[i + 3] = a
        }
    }

    /**
     * Declared above init so that both layers exist when init configures them.
     */
    private val layers = arrayOf(CloudLayer(), CloudLayer())
    /**
     * Time of the last rendered frame, reused while paused; it starts at 0.
     */
    private var lastTime = 0L

    private val tmpColor = AlphaColor()

    init {
        val width = texture.width
        val height = texture.height
        layers[0].setTextureSize(width, height)
        layers[1].setTextureSize(width, height)
        // The opposite signs make the two layers drift in opposite directions.
        setLayerSpeed(0, 7.5f, 0.8870979f)
        setLayerSpeed(1, -45.0f, -1.7741958f)
    }

    private fun buildMesh() {
        val N = 4 //planks count

        //calculate cloudsTexture UV steps
        val w = viewWidth.toFloat()
        val h = viewHeight.toFloat()
        val step = h / N //plank height
        // The texture spans the view at 1:1 texel scale: a 1080x1920 view on a 1024x1024 texture
        // covers U 1080/1024 ≈ 1.055 and V 1920/1024/4 = 0.46875 per strip.
        var textureUOffset = w / texture.width
        var textureVOffset = h / texture.height / N

        // This is the same width >= height test that CloudLayer uses to swap its offset axes.
        if (w >= h) {
            //rotate by 90 degrees
            textureUOffset = h / texture.width / N
            textureVOffset = w / texture.height
        }

        val v = vertices
        val colorOffset = 7
        val vertexSize = 3 + 2 + 2 + 4// (x,y,z) + (u0,v0) + (u1,v1) + (R,G,B,A)
        val TL = Matrix2(0f, 0f)
        val BL = Matrix2(0f, 0f)
        val BR = Matrix2(0f, 0f)
        val TR = Matrix2(0f, 0f)

        // The top edge of the first strip takes the gradient sampled at position 0 into tmpColor.
        getLinearAlphaColor(_coverGradient, 0f, tmpColor)

        var v1 = 0f
        var u = 0f
        var k = 0
        var y = 0f
        for (nM in 0 until N) {
            // Each strip advances V by one strip height and spans the full U range.
            if (w < h) {//horizontal planks
                TL.x = u
                TL.y = v1
                val right = u + textureUOffset
                TR.x = right
                TR.y = v1
                v1 += textureVOffset
                BR.x = right
                BR.y = v1
                BL.x = u
                BL.y = v1
            } else {//vertical planks
                // Here v1 stays 0 and U advances per strip, so screen x runs along V from
                // textureVOffset down to 0 and screen y runs along U, a 90-degree turn.
                TL.x = u
                TL.y = textureVOffset
                TR.x = u
                TR.y = v1
                u += textureUOffset
                BR.x = u
                BR.y = v1
                BL.x = u
                BL.y = textureVOffset
            }

            //second layer coords go to the mirrored quad, with rotated corners
            var mirrored = (N - nM - 1) * 4 * vertexSize
            var yFloor = floor(y)

            // Vertices go TL, TR, BR, BL; both strips that meet at an edge use the same floored y,
            // so the edges coincide on whole pixels.
            v[k] = 0f
            v[k + 1] = yFloor
            v[k + 2] = 1f//z-coordinate
            v[k + 3] = TL.x//tex0 u
            v[k + 4] = TL.y
            v[mirrored + 5] = BR.x//tex1 u
            v[mirrored + 6] = BR.y
            writeColor(tmpColor, v, k + colorOffset)
            k += vertexSize
            mirrored += vertexSize

            v[k] = w
            v[k + 1] = yFloor
            v[k + 2] = 1f//z-coordinate
            v[k + 3] = TR.x//tex0 u
            v[k + 4] = TR.y
            v[mirrored + 5] = BL.x//tex1 u
            v[mirrored + 6] = BL.y
            writeColor(tmpColor, v, k + colorOffset)
            k += vertexSize
            mirrored += vertexSize

            //next y
            y += step

            //colors
            val progress = floor((nM + 1) * 255f / N)
            // Bottom edges sample positions 63, 127, 191 and 255, and each strip's top reuses the
            // previous bottom color, so color is continuous from strip to strip.
            getLinearAlphaColor(_coverGradient, progress, tmpColor)

            yFloor = floor(y)

            v[k] = w
            v[k + 1] = yFloor
            v[k + 2] = 1f//z-coordinate
            v[k + 3] = BR.x//tex0 u
            v[k + 4] = BR.y
            v[mirrored + 5] = TL.x//tex1 u
            v[mirrored + 6] = TL.y
            writeColor(tmpColor, v, k + colorOffset)
            k += vertexSize
            mirrored += vertexSize

            v[k] = 0f
            v[k + 1] = yFloor
            v[k + 2] = 1f//z-coordinate
            v[k + 3] = BL.x//tex0 u
            v[k + 4] = BL.y
            v[mirrored + 5] = TR.x//tex1 u
            v[mirrored + 6] = TR.y
            writeColor(tmpColor, v, k + colorOffset)
            k += vertexSize
        }

        //fill the EBO
        val id = indices
        var quadIndex = 0
        //two triangles
        while (quadIndex < N) {
            // Each quad gets the triangles TL-TR-BR and BR-BL-TL; the highest index is 15.
            id[quadIndex * 6] = (quadIndex * 4 + 0).toShort()
            id[quadIndex * 6 + 1] = (quadIndex * 4 + 1).toShort()
            id[quadIndex * 6 + 2] = (quadIndex * 4 + 2).toShort()
            id[quadIndex * 6 + 3] = (quadIndex * 4 + 2).toShort()
            id[quadIndex * 6 + 4] = (quadIndex * 4 + 3).toShort()
            id[quadIndex * 6 + 5] = (quadIndex * 4 + 0).toShort()
            quadIndex++
        }

        val nativeOrder = ByteOrder.nativeOrder()
        // Direct buffers in native byte order, as GL reads them; new ones of 48 bytes for indices
        // and 704 bytes for vertices are allocated on every rebuild.
        indexBuffer = ByteBuffer.allocateDirect(id.size * 2)
            .order(nativeOrder)
            .asShortBuffer()
        indexBuffer.put(id)
        indexBuffer.position(0)

        //vertexBuffer
        vertexBuffer = ByteBuffer.allocateDirect(v.size * 4)
            .order(nativeOrder)
            .asFloatBuffer()
        vertexBuffer.put(v)
        vertexBuffer.position(0)

        buffersReady = true
    }

    /**
     * Change array data, without mesh resize
     */
    private fun updateColors() {
        // Rewrites only the color slots (offset 7) of all 16 vertices in the vertices array, using
        // the same samples as buildMesh: 0, 63, 127, 191 and 255.
        getLinearAlphaColor(_coverGradient, 0f, tmpColor)
        val vertexSize = 3 + 2 + 2 + 4// (x,y,z) + (u0,v0) + (u1,v1) + (R,G,B,A)
        val offset = 7
        var i = 0
        for (n in 1..4) {
            //colors
            writeColor(tmpColor, vertices, i + offset)
            writeColor(tmpColor, vertices, i + vertexSize + offset)
            val progress = floor(n * 255f / 4)
            getLinearAlphaColor(_coverGradient, progress, tmpColor)
            writeColor(tmpColor, vertices, i + 2*vertexSize + offset)
            writeColor(tmpColor, vertices, i + 3*vertexSize + offset)
            i += 4*vertexSize
        }
    }

    override fun createGradient(): ArrayList<GradientPoint> {
        // Transparent white at position 128 rising to opaque white at 255; the mesh positions 0
        // and 63 lie below the first point.
        val end = AlphaColor(0xffffff, 0f)
        val start = AlphaColor(0xffffff, 1f)

        return arrayListOf(
            GradientPoint(end.color, 128f, end.alpha),
            GradientPoint(start.color, 255f, min(1f, start.alpha))
        )
    }

    override fun doDispose() {
        setEnabled(false)
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.getShader(renderer, "shaders/double_bitmap_cloud_sheet.glsl", setOf("COVER"))
        // Queues the first mesh build once the shader is set.
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        if (!buffersReady) return
        if (!texture.isLoaded) return
        texture.bind(0)
        // While playing, this is wall-clock milliseconds divided by the debug time scale; while
        // paused the last time is reused, so the clouds hold still.
        val time = if (isPlay()) {
            (System.currentTimeMillis() / DebugFlags.timeScale).toLong()
        } else {
            lastTime
        }
        lastTime = time

        layers[0].updateUvOffset(time)
        layers[1].updateUvOffset(time)

        val p = shader ?: error("Required value was null.")

        p.bind()

        //Matrix
        p.setMatrix3("uMVMatrix", transform, 1)

        val uvOffset0 = layers[0].getUvOffset()

        p.setVector4("uLayer0", floatArrayOf(uvOffset0[0], uvOffset0[1], uvOffset0[2], uvOffset0[3]), 1)

        val uvOffset1 = layers[1].getUvOffset()

        p.setVector4("uLayer1", floatArrayOf(uvOffset1[0], uvOffset1[1], uvOffset1[2], uvOffset1[3]), 1)

        // Sends the data color minus the background, with alpha scaled by dataOpacity; the default
        // colors give (0.3, 0.3, 0.3, 0).
        p.setVector4(
            "uData", floatArrayOf(
                dataColor[0] - backgroundColor[0],
                dataColor[1] - backgroundColor[1],
                dataColor[2] - backgroundColor[2],
                (dataColor[3] - backgroundColor[3]) * dataOpacity
            ), 1
        )
        p.setVector4("uBackground", backgroundColor, 1)

        // Blending stays enabled after this draw.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        //enable vertexBuffer attribute array
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)//uv coords
        GLES20.glEnableVertexAttribArray(2)//uv1 coords
        //Buffers (vertexBuffer)
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4 * 11, vertexBuffer.position(0))
        // Each position() call moves the shared buffer to the attribute's first float (0, 3, 5 or
        // 7) before it is passed; the stride is 11 floats, and the draw below uses all 24 indices.
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 11, vertexBuffer.position(3))
        GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 4 * 11, vertexBuffer.position(5))
        //vColor
        GLES20.glEnableVertexAttribArray(3)
        GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, 4 * 11, vertexBuffer.position(7))

        //Draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        //disable vertex arrays
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)
    }

    override fun doValidate() {
        // A disabled or hidden sheet skips the rebuild; a cleared valid flag adds a color rewrite
        // after it.
        if (!enabled || !this.isVisible())
            return
        // Requires setCoverGradient to have run first, because buildMesh reads the lateinit
        // gradient.
        buildMesh()
        if (!isValid()){
            setValid(true)
            updateColors()
        }
    }

    override fun setBackgroundColorAlpha(index:Int, value:Float) {
        // index is the rgb color.
        rs.lib.mp.color.ColorUtils.colorToRgb(backgroundColor, index)
        // Neither color setter invalidates; the uniforms are read again on every frame.
        backgroundColor[3] = value
    }

    override fun setDataColorAlpha(index:Int, value:Float) {
        rs.lib.mp.color.ColorUtils.colorToRgb(dataColor, index)
        // The data color always gets alpha 1, and the given value goes into dataOpacity instead.
        dataColor[3] = 1f
        dataOpacity = value
    }

    override fun setLayerSpeed(index: Int, x: Float, y: Float) {
        // Only indices 0 and 1 exist.
        layers[index].setSpeed(x, y)
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value)
            return
        enabled = value
        // Only a change queues validation; doDispose uses this to disable the sheet.
        invalidate()
    }

    override fun setSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height)
            return
        viewWidth = width
        viewHeight = height
        // Both layers get the same size, so their axis swap matches the mesh.
        layers[0].setViewSize(viewWidth, viewHeight)
        layers[1].setViewSize(viewWidth, viewHeight)
        invalidate()
    }

    companion object {
    }
}
