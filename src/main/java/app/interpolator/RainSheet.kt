/*
 * Draws a sheet of falling particles with OpenGL ES 2. The geometry is built once into static
 * vertex and index buffers, and the shader animates it from a time value passed in each frame.
 * doInit loads the shader and calls rebuildGeometry. That clears the buffers and schedules the
 * ticker, which runs generateParticles only while the sheet is enabled and visible.
 * generateParticles does nothing when the buffers already exist or the diagonal is zero. doRender
 * draws only once both buffers and the texture are ready, tilts the sheet by the wind, and keeps
 * the animation continuous when the fall speed changes. Subclasses change the look through the
 * open getters.
 */
package app.interpolator

import android.opengl.GLES20
import util.SetUtils
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Task2
import app.device.DeviceInfo
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Texture
import rs.lib.thread.ScheduledTask
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.atan2
import kotlin.math.pow

open class RainSheet(texture: Texture) : RainSheetBase(texture) {
    // What a subclass (snow) draws differently; getters, as the base's init already reads them.
    protected open val sheetName get() = "RainSheet"
    protected open val particleName get() = "rain"
    protected open val particlesPerUnit get() = 3.toFloat() * 2
    protected open val particleWidth get() = 5 * scale / 3
    protected open val particleHeight get() = 70 * scale / 3
    protected open val fallTime get() = 1000
    protected open val windLean get() = 70.0f

    /**
     * Null means the geometry must be generated. doRender draws nothing while either buffer is
     * null.
     */
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    /**
     * Measured in ticks, which are milliseconds divided by DebugFlags.tickDuration, not in
     * milliseconds.
     */
    private var lastTickTime = 0L
    private var elapsedTicks = 0L
    /**
     * lastSpeed and offset together keep uData continuous when the fall speed changes; see
     * doRender.
     */
    private var lastSpeed = 0.0f
    private var offset = 0.0f
    /**
     * isEnabled and isVisible are checked when the task runs, not when it is scheduled. A run that
     * fires after disposal or while hidden builds nothing.
     */
    private val ticker = ScheduledTask(object : Task2 {
        override fun run() {
            if (isEnabled && isVisible) generateParticles()
        }
    },
        sheetName,
    )

    init {
        // At 480 dpi the scale is 3.0, which makes particleWidth 5 and particleHeight 70.
        scale = DeviceInfo.densityDpi / 160f
    }

    private fun createProgramAndUpload() {
        shader = renderer.profiler.loadShader(
            renderer,
            "shaders/rain_sheet.glsl",
            SetUtils.empty()
        )
    }

    private fun generateParticles() {
        // Width and height are both the diagonal, so a square of side diagonalSize is filled.
        val width = diagonalSize
        val height = diagonalSize
        if (width == 0f) {
            return
        }
        if (vertexBuffer != null && indexBuffer != null) {
            return
        }
        // Example: diagonal 1000, particlesPerUnit 6, density 1, scale 3 gives
        // ceil(1000·1000·0.001·6) = 6000, divided by 9 = 666.67, so 666 particles.
        var n = kotlin.math.ceil((width * height * 0.001f * particlesPerUnit * density).toDouble())
        n /= (scale * scale).toDouble()
        var particleCount = n.toInt()
        // The raw inputs are reported before the count is clamped.
        if (particleCount > 50000) {
            val entry = ErrorReporter.logEntry
            entry.putFloat("width", width)
            entry.putFloat("height", height)
            entry.putFloat("myDpiScale", scale)
            entry.putFloat("myDensity", density)
            entry.putInt("n", particleCount)
            entry.reportException(IllegalStateException("Too many $particleName particles"))
            particleCount = 50000
        }
        // Short indices address at most 65536 vertices, i.e. 16384 quads.
        particleCount = minOf(particleCount, 65536 / 4)
        val quadWidth = particleWidth
        val quadHeight = particleHeight
        // The four corner offsets of one quad. The quad is centred on x and runs from y 0 to y
        // quadHeight.
        val matrix2 = Matrix2(-quadWidth / 2, 0.0f)
        val matrix3 = Matrix2(quadWidth / 2, 0.0f)
        val matrix4 = Matrix2(-quadWidth / 2, quadHeight)
        val matrix5 = Matrix2(quadWidth / 2, quadHeight)
        val tileCount = (quadWidth * 1.0f).toInt()
        // Fraction of the texture width covered by tileCount. u runs from 0 to this value across
        // the quad.
        val scaleU = tileCount.toFloat() / RainSheetBase.textureSizeFor(tileCount).toFloat() / 1.0f
        try {
            // Each vertex holds 8 floats: x, y, u, v, phase, speed factor, fall distance and
            // alpha. With 4 vertices per particle, that is 32 floats per particle.
            val fArr = FloatArray((particleCount * 4) * 8)
            var index = 0
            for (n11 in 0 until particleCount) {
                val random = Math.random().toFloat()
                val uLeft = scaleU * 0.0f
                val uRight = uLeft + scaleU
                val random2 = Math.random()
                val particleX = (random2 * width - width / 2.0f).toFloat()
                val fallDistance = height + quadHeight
                val phase = Math.random().toFloat()
                // Equals (2·random+2)/(fallDistance·fallTime). With fallDistance 1070 and fallTime
                // 1000, this ranges from about 1.87e-6 to 3.74e-6, so the fastest particles fall
                // nearly twice as fast as the slowest.
                val speedFactor = 1.0f / (fallDistance * fallTime / (2.0f * random + 2.0f))
                // Alpha is drawn from [0.75, 1). The y=0 corners get half of it and the
                // y=quadHeight corners the full value.
                val particleAlpha = (0.75 + Math.random() * 0.25).toFloat()
                fArr[index + 0] = matrix2.x + particleX
                fArr[index + 1] = 0.0f + matrix2.y
                fArr[index + 2] = uLeft
                fArr[index + 3] = 0.0f
                fArr[index + 4] = phase
                fArr[index + 5] = speedFactor
                fArr[index + 6] = fallDistance
                fArr[index + 7] = particleAlpha * 0.5f
                fArr[index + 8 + 0] = particleX + matrix3.x
                fArr[index + 8 + 1] = 0.0f + matrix3.y
                fArr[index + 8 + 2] = uRight
                fArr[index + 8 + 3] = 0.0f
                fArr[index + 8 + 4] = phase
                fArr[index + 8 + 5] = speedFactor
                fArr[index + 8 + 6] = fallDistance
                fArr[index + 8 + 7] = particleAlpha * 0.5f
                fArr[index + 16 + 0] = particleX + matrix4.x
                fArr[index + 16 + 1] = 0.0f + matrix4.y
                fArr[index + 16 + 2] = uLeft
                fArr[index + 16 + 3] = 1.0f
                fArr[index + 16 + 4] = phase
                fArr[index + 16 + 5] = speedFactor
                fArr[index + 16 + 6] = fallDistance
                fArr[index + 16 + 7] = particleAlpha
                fArr[index + 24 + 0] = particleX + matrix5.x
                fArr[index + 24 + 1] = 0.0f + matrix5.y
                fArr[index + 24 + 2] = uRight
                fArr[index + 24 + 3] = 1.0f
                fArr[index + 24 + 4] = phase
                fArr[index + 24 + 5] = speedFactor
                fArr[index + 24 + 6] = fallDistance
                fArr[index + 24 + 7] = particleAlpha
                index += 32
            }
            // two triangles per particle quad
            val indexArray = ShortArray(particleCount * 6 * 1)
            var index2 = 0
            var value = 0
            for (i in 0 until particleCount) {
                indexArray[index2 + 0] = (value + 0).toShort()
                indexArray[index2 + 1] = (value + 1).toShort()
                indexArray[index2 + 2] = (value + 2).toShort()
                indexArray[index2 + 3] = (value + 1).toShort()
                indexArray[index2 + 4] = (value + 3).toShort()
                indexArray[index2 + 5] = (value + 2).toShort()
                index2 += 6
                value += 4
            }
            // Direct buffers in native byte order, with the position reset to 0 so the data is
            // read from the start.
            val order = ByteOrder.nativeOrder()
            val buffer = ByteBuffer.allocateDirect(indexArray.size * 2).order(order).asShortBuffer()
            buffer.put(indexArray)
            buffer.position(0)
            indexBuffer = buffer
            val buffer2 = ByteBuffer.allocateDirect(fArr.size * 4).order(order).asFloatBuffer()
            buffer2.put(fArr)
            buffer2.position(0)
            vertexBuffer = buffer2
        } catch (e: OutOfMemoryError) {
            ErrorReporter.logEntry.logValue("n", particleCount)
            throw e
        }
    }

    /**
     * Only schedules a run; the run does nothing while the buffers still exist.
     */
    override fun onInvalidate() {
        ticker.scheduleRun()
    }

    /**
     * Clearing both buffers lets the next ticker run pass the early return and build new geometry.
     */
    override fun rebuildGeometry() {
        vertexBuffer = null
        indexBuffer = null
        ticker.scheduleRun()
    }

    /**
     * Disabling first makes a run still pending skip generateParticles().
     */
    override fun doDispose() {
        isEnabled = false
        ticker.cancel()
        ticker.onStep()
        super.doDispose()
    }

    override fun doInit() {
        // Seeding the tick clock here keeps the first frame's tick delta small.
        lastTickTime = (System.currentTimeMillis().toDouble() / DebugFlags.tickDuration.toDouble()).toLong()
        createProgramAndUpload()
        rebuildGeometry()
    }

    override fun doRender(m: FloatArray) {
        if (!this.isVisible) {
            return
        }
        val vb = this.vertexBuffer ?: return
        val ib = this.indexBuffer ?: return
        // Rewound first because the attribute setup below leaves the position moved from the
        // previous frame.
        vb.rewind()
        if (!vb.hasRemaining()) {
            return
        }
        if (!this.texture.isLoaded) {
            return
        }
        this.texture.bind(0)
        val shader = checkNotNull(this.shader)
        shader.bind()
        shader.setMatrix3("uMVMatrix", m, 1)
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        // a is the length of the vector (windLean·windSpeed·scale/3, 910·scale/3). With scale 3
        // and no wind, a = 910. With windSpeed 13, both parts are 910, so a ≈ 1286.9 and rotation
        // = −π/4.
        val a =
            kotlin.math.sqrt(
                ((windLean * this.windSpeed * this.scale / 3.0f) *
                        (windLean * this.windSpeed * this.scale / 3.0f) +
                        (910.0f * this.scale / 3.0f) *
                        (910.0f * this.scale / 3.0f)).toDouble()
            ).toFloat()
        this.rotation = atan2((-(windLean * this.windSpeed * this.scale / 3)).toDouble(), (910 * this.scale / 3).toDouble()).toFloat()
        var currentTick = (System.currentTimeMillis().toDouble() / DebugFlags.tickDuration.toDouble()).toLong()
        // While paused, the delta below is 0, so elapsedTicks stands still.
        if (!this.isPlay) currentTick = this.lastTickTime

        val tickSize = (currentTick - lastTickTime).toInt()
        lastTickTime = currentTick

        if (elapsedTicks < 0) elapsedTicks = 0
        elapsedTicks += tickSize.toLong()
        // Once elapsedTicks passes 2^28−1 it is reset to 0, which keeps the uniform's magnitude
        // bounded.
        if (elapsedTicks > 2.0.pow(28.0).minus(1)) elapsedTicks = 0

        val lastSpeed0 = lastSpeed
        // The offset absorbs a speed change. Example: at elapsedTicks 100, a speed change from 910
        // to 1000 adds 9000 to the offset, and uData stays 91000 minus the old offset.
        if (lastSpeed0 != a) {
            lastSpeed = a
            offset += elapsedTicks * (a - lastSpeed0)
        }
        shader.setFloat("uData", elapsedTicks * a - this.offset)
        shader.setFloat("uAlpha", this.alpha)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        GLES20.glEnableVertexAttribArray(3)
        GLES20.glEnableVertexAttribArray(4)
        GLES20.glEnableVertexAttribArray(5)
        // The stride is 32 bytes, one whole vertex. The buffer positions are in floats: 0 for xy,
        // 2 for uv, then 4 to 7 for phase, speed, distance and alpha, feeding attributes 0 to 5.
        val stride = 4 * 8
        var loc = 0
        vb.position(2 * 0)
        GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, stride, vb)
        ++loc
        vb.position(2 * 1)
        GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, stride, vb)
        ++loc
        vb.position(1 * 4)
        GLES20.glVertexAttribPointer(loc, 1, GLES20.GL_FLOAT, false, stride, vb)
        ++loc
        vb.position(1 * 5)
        GLES20.glVertexAttribPointer(loc, 1, GLES20.GL_FLOAT, false, stride, vb)
        ++loc
        vb.position(1 * 6)
        GLES20.glVertexAttribPointer(loc, 1, GLES20.GL_FLOAT, false, stride, vb)
        ++loc
        vb.position(1 * 7)
        GLES20.glVertexAttribPointer(loc, 1, GLES20.GL_FLOAT, false, stride, vb)
        // The index count is the buffer capacity, which is 6 indices per particle.
        GLES20.glDrawElements(4, ib.capacity(), GLES20.GL_UNSIGNED_SHORT, ib)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)
        GLES20.glDisableVertexAttribArray(4)
        GLES20.glDisableVertexAttribArray(5)
    }
}
