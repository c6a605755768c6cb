/*
 * Simulates and draws GPU particles whose state lives in two size-by-size framebuffer attachments,
 * with one particle per texel. The constructor builds the framebuffer and a four-vertex quad held
 * in a vertex array object. loadProgram fills the init, update and render program slots,
 * loadTexture supplies the sprite, and start switches processing on. Each update draws a full quad
 * with the INIT program until a render has happened, then with UPDATE, reading attachment 1.
 * render then draws count instanced quads that read attachment 0. Setters only store values, which
 * the next update or render uploads as vec4 uniforms.
 */
package app.particles

import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Build
import app.gl.GlWrapper
import app.ui2.Mat2
import app.ui2.ShaderProgram
import app.ui2.Vec2
import render.GlRenderer
import render.TextureManager
import render2.FrameBuffer
import rs.lib.android.pixi.BitmapTextureLoadTask
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.AbstractRenderer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ParticleSystem(private val renderer: AbstractRenderer) {

    /**
     * Indexed by ProgramType.value, so NUM gives three slots, and all of them start null.
     */
    private val programs: Array<ShaderProgram?> = arrayOfNulls(ProgramType.NUM.value)
    private var texture: BitmapTextureLoadTask? = null
    /**
     * Edge of the state textures, so count never exceeds size * size; at 128 that is 16384
     * particles.
     */
    private var size: Int = 128
    /**
     * Holds the values written by setAngles and is read as angles.x and angles.y into params1
     * during update.
     */
    private val angles: Vec2 = Vec2(0f, (Math.PI / 2f).toFloat())
    private val quad: QuadRenderer = QuadRenderer()
    var matrix: FloatArray = ColorUtils.createColorTransform()
    lateinit var transform: FloatArray
    var scale: Float = 1f
    /**
     * Positive infinity means no limit: update never decrements it, so the alive flag in params1
     * stays 1.
     */
    private var timeLeft: Float = Float.POSITIVE_INFINITY
    private var pointSize: Float = 1f
    private var blendMode: Int = 0
    private var alpha: Float = 1f
    private var colorScale: Float = 1.0f
    private var pointScale: Float = 1f
    /**
     * Used as an integer divisor in count, so zero throws ArithmeticException.
     */
    private var density: Int = 1
    private var scaleDeviation: Float = 0f

    /**
     * Multiplies the particle count; 0.5 draws half of the particles the density gives.
     */
    var densityScale: Float = 1f
    private var vertexBuffer: Int = 0
    private var vertexArray: Int = 0

    /**
     * Set only by start; update and render do nothing until it is true.
     */
    private var ready: Boolean = false
    /**
     * render sets this and update reads it; setSize and an UPDATE reload clear it, so the next
     * update reseeds with the INIT program.
     */
    private var rendered: Boolean = false

    /**
     * Assigned only when isSupported holds, so every method that touches it returns early
     * otherwise.
     */
    private lateinit var framebuffer: FrameBuffer

    val isSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && renderer.glesMajorVersion >= 3

    val count: Int
        get() = Math.min(size * size, ((size * size) / density * densityScale).toInt())

    fun getProgram(type: ProgramType): ShaderProgram? {
        return programs[type.value]
    }

    init {
        if (isSupported) {
            GlWrapper.checkGlError("Particles.init")
            // Shadows the constructor parameter and throws ClassCastException for any other
            // renderer type.
            val renderer = renderer as GlRenderer
            renderer.checkGlThread("Particles.init")

            framebuffer = FrameBuffer(renderer, size, size)
            framebuffer.createAttachment(0, 4, 1, 1)
            framebuffer.createAttachment(1, 4, 1, 1)
            framebuffer.clear()
            framebuffer.playSound("init")
            framebuffer.stop()

            // Interleaved x, y, u, v for each vertex, ordered so that GL_TRIANGLE_STRIP forms the
            // quad.
            val data = floatArrayOf(-0.5f, -0.5f, 0f, 0f // Left top
                , -0.5f, +0.5f, 0f, 1f // Left bottom
                , +0.5f, -0.5f, 1f, 0f // Right top
                , +0.5f, +0.5f, 1f, 1f // Right bottom
            )
            // Native-order direct memory so GL can read it; 4 bytes per float gives 64 bytes.
            val vb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            vb.rewind()
            vb.put(data)

            val array = IntArray(1)

            GLES20.glGenBuffers(1, array, 0)
            vertexBuffer = array[0]
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
            // position(0) rewinds the buffer after put so the upload starts at the first float.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size * 4, vb.position(0), GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

            GLES30.glGenVertexArrays(1, array, 0)
            vertexArray = array[0]

            // The VAO records the buffer and the layout: a 16-byte stride, with position at offset
            // 0 and the texcoord at offset 8.
            GLES30.glBindVertexArray(vertexArray)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
            GLES20.glEnableVertexAttribArray(0)
            GLES20.glEnableVertexAttribArray(1)
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0)
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 2 * 4)
            // Leaves no VAO and no array buffer bound, which QuadRenderer's client-side pointers
            // need.
            GLES30.glBindVertexArray(0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        }
    }

    fun dispose() {
        if (!isSupported) return
        for (program in programs) {
            renderer.profiler.release(program)
        }
        texture?.dispose()
        framebuffer.release()

        // Zeroing the IDs afterwards keeps stale names out of later GL calls.
        GLES30.glDeleteVertexArrays(1, intArrayOf(vertexArray), 0)
        GLES30.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
        vertexArray = 0
        vertexBuffer = 0
    }

    fun isRendered(): Boolean {
        return rendered
    }

    fun isReady(): Boolean {
        return ready
    }

    fun isLoaded(): Boolean {
        val init = programs[ProgramType.INIT.value]
        val update = programs[ProgramType.UPDATE.value]
        val render = programs[ProgramType.RENDER.value]
        // All three slots must be filled and compiled; a shader that is still compiling keeps
        // update and render idle.
        return init != null && update != null && render != null
                && init.compiled && update.compiled && render.compiled
    }

    fun render() {
        if (!isSupported) return

        if (!ready || !isLoaded()) return

        val program = getProgram(ProgramType.RENDER) ?: throw IllegalStateException("Required value was null.")

        // Packed as size.x = state size, y = point size, z = point scale, w = 0, whereas update
        // puts alpha in w.
        val m = Mat2(size.toFloat(), pointSize, pointScale, 0f)
        program.bind()
        program.setMatrix3("transform", transform, 1)
        program.setVector4("size", m.data, 1)
        // Only the fourth multiplier, alpha, is scaled, by the public scale field.
        program.setVector4("ct_mul", floatArrayOf(
                matrix[0],
                matrix[1],
                matrix[2],
                matrix[3] * scale
        ), 1)
        program.setVector4("ct_add", floatArrayOf(
                matrix[4],
                matrix[5],
                matrix[6],
                matrix[7]
        ), 1)
        // Unit 0 holds the particle state and unit 1 the sprite; the sprite bind is skipped until
        // loadTexture has run.
        framebuffer.getTexture(0)?.bind(0)
        texture?.bitmapTexture?.bind(1)
        val glw = GlWrapper
        glw.setBlendMode(blendMode)
        GLES30.glBindVertexArray(vertexArray)
        // Each of the count instances draws the shared four-vertex strip.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 4, count)
        GLES30.glBindVertexArray(0)
        // Restores the same blend mode that update uses.
        glw.setBlendMode(3)
        rendered = true
    }

    fun setDensity(density: Int) {
        this.density = density
    }

    /**
     * How much the size of single particles may differ from the point size, as a share of it
     * (0.75 lets a particle be up to 75% smaller or larger); handed to the update program.
     */
    fun setScaleDeviation(value: Float) {
        scaleDeviation = value
    }

    /** Update state, render data */
    enum class ProgramType(val value: Int) {
        INIT(0), UPDATE(1), RENDER(2), NUM(3)
    }

    fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    fun setPointScale(pointScale: Float) {
        this.pointScale = pointScale
    }

    fun setPointSize(pointSize: Float) {
        this.pointSize = pointSize
    }

    fun loadProgram(type: ProgramType, shaderLib: String, defs: Set<String>) {
        if (!isSupported) return
        val index = type.value
        val old = programs[index]
        // Acquiring before releasing keeps the slot filled; on the first load, old is null.
        programs[index] = renderer.profiler.acquire(renderer, shaderLib, defs)
        renderer.profiler.release(old)
        // An UPDATE load also reloads INIT with the same defines plus "INIT", so both share one
        // shader library.
        if (type == ProgramType.UPDATE) {
            // force init
            val newDefs = defs.toMutableSet()
            newDefs.add("INIT")
            loadProgram(ProgramType.INIT, shaderLib, newDefs)
            rendered = false
        }
    }

    fun setColorScale(colorScale: Float) {
        this.colorScale = colorScale
    }

    fun loadTexture(path: String, mode: Int) {
        if (!isSupported) return
        texture = (renderer.textureManager as TextureManager).loadTextureWith(renderer, path, mode)
    }

    fun setSize(value: Int) {
        if (!isSupported) return
        rendered = false
        size = value
        // Resizes the state, and the cleared rendered flag makes the next update reseed it.
        framebuffer.moveTo(value, value)
    }

    fun setTimeLeft(timeLeft: Float) {
        this.timeLeft = timeLeft
    }

    fun setAngles(aX: Float, aY: Float) {
        angles.data[0] = aX * 0.017453292f
        // The y angle gets an extra factor of 0.5 on top of the scaling both angles share.
        angles.data[1] = aY * 0.017453292f * .5f
    }

    fun start() {
        ready = true
    }

    fun update(time: Float, dt: Float) {
        if (!isSupported) return
        if (!ready || !isLoaded()) return

        val program =
                getProgram(if (rendered) ProgramType.UPDATE else ProgramType.INIT) ?: return
        if (timeLeft != Float.POSITIVE_INFINITY) {
            timeLeft -= dt
        }

        val m = Mat2(size.toFloat(), pointSize, pointScale, alpha)
        // The alive flag: with timeLeft 2 and dt 0.5 it turns 0 after the fourth update and never
        // comes back, since timeLeft only decreases.
        val m2 = Mat2(if (timeLeft > 0f) 1f else 0f, angles.x, angles.y, colorScale)
        val time_ex = Mat2(time, dt, scaleDeviation, 0f)

        // Swaps the two attachments; this pass then reads attachment 1 while drawing into the
        // bound target, and render reads attachment 0.
        framebuffer.swap(0, 1)
        framebuffer.bind(true)

        program.bind()
        program.setVector4("size", m.data, 1)
        program.setVector4("params1", m2.data, 1)
        program.setVector4("time_ex", time_ex.data, 1)

        framebuffer.getTexture(1)?.bind(0)
        GlWrapper.setBlendMode(3)
        // The quad spans -1 to 1 on both axes, so every state texel gets one fragment.
        quad.drawRect(-1f, -1f, 2f, 2f)
        framebuffer.stop()
    }
}
