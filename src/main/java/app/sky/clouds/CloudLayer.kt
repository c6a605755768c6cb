/*
 * Turns a texture size, a view size and a speed into a looping scroll phase for one cloud layer.
 * Each setter stores its value and calls updateLoop, which recomputes the loop lengths and shifts
 * the stored offsets. updateUvOffset maps a time value to the fractional offsets that getUvOffset
 * hands out. The width >= height test picks which texture dimension each axis's loop uses and
 * swaps the two output offsets.
 */
package app.sky.clouds

import app.config2.DebugFlags
import app.config2.Dispatcher
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Point2

class CloudLayer {
    private var textureSize: Point2? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var loopWidth = 0f
    private var loopHeight = 0f
    private val speed = Matrix2(0f, 0f)
    /**
     * Loop lengths last applied; zero on an axis means no motion on it.
     */
    private var loopSize = Matrix2(0f, 0f)

    // UV coordinates and offsets
    private var offsetX = 0.0
    private var offsetY = 0.0
    private val uvOffset = floatArrayOf(0f, 0f, 0f, 0f)

    private fun updateLoop() {
        val textureSize = textureSize ?: return

        val speed = speed

        val isVertical = viewWidth >= viewHeight
        val textureHeight = (if (isVertical) textureSize.y else textureSize.x).toInt()
        val textureWidth = (if (isVertical) textureSize.x else textureSize.y).toInt()
        // Time units per full pass over the texture: a 512-texel side at speed 7.5 gives 512 / 7.5
        // * 1000 ≈ 68267, and zero speed gives zero.
        loopWidth = if (speed.x == 0f) 0f else (textureHeight / speed.x * 1000)
        loopHeight = if (speed.y == 0f) 0f else (textureWidth / speed.y * 1000)
        val deltaT = (Dispatcher.getTimeMillis() / DebugFlags.timeScale).toLong()
        // keep the current offset continuous when the loop size changes
        val factorX = if (loopSize.x == 0f) 0.0 else deltaT.toDouble() / loopSize.x
        // The phase at deltaT under the old loop is added and the phase under the new loop
        // removed, so updateUvOffset(deltaT) keeps the same phase: with an old loop of 1000, a new
        // loop of 2000 and deltaT 5000, the offset moves by +5 - 2.5, and 5000/2000 + 2.5 = 5.
        offsetX += factorX
        val factorY = if (loopSize.y == 0f) 0.0 else deltaT.toDouble() / loopSize.y
        offsetY += factorY
        offsetX -= if (loopWidth == 0f) 0.0 else deltaT.toDouble() / loopWidth
        offsetY -= if (loopHeight == 0f) 0.0 else deltaT.toDouble() / loopHeight
        loopSize = Matrix2(loopWidth, loopHeight)

        updateUvOffset(deltaT)
    }

    /**
     * Current UV offset of the layer
     * @return [U offset, V offset, 0, 0]
     */
    fun getUvOffset(): FloatArray {
        // Returns the live array, which every updateUvOffset call rewrites; entries 2 and 3 stay
        // zero.
        return uvOffset
    }

    fun setSpeed(x: Float, y: Float) {
        val s = speed
        if (s.x == x && s.y == y) return
        s.x = x
        s.y = y
        updateLoop()
    }

    fun setViewSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        updateLoop()
    }

    fun setTextureSize(width: Int, height: Int) {
        val textureSize0 = textureSize
        // The first call creates the stored size; every call rebuilds the loop.
        if (textureSize0 == null) {
            textureSize = Point2(width.toFloat(), height.toFloat())
            updateLoop()
            return
        }
        textureSize?.x = width.toFloat()
        textureSize?.y = height.toFloat()
        updateLoop()
    }

    fun updateUvOffset(time: Long) {
        val isVertical = viewWidth >= viewHeight
        val deltaT = time
        val factorX = if (loopSize.x == 0f) 0.0 else deltaT.toDouble() / loopSize.x
        val mX = factorX + offsetX
        val factorY = if (loopSize.y == 0f) 0.0 else deltaT.toDouble() / loopSize.y
        val mY = factorY + offsetY
        // Only the fractional part is kept, so the offset lies in [0, 1) even for negative speeds:
        // -0.25 becomes 0.75.
        val offsetUf = (mX - kotlin.math.floor(mX)).toFloat()
        val offsetVf = (mY - kotlin.math.floor(mY)).toFloat()

        uvOffset[0] = if (isVertical) -offsetVf else -offsetUf
        uvOffset[1] = if (isVertical) offsetUf else offsetVf

    }
}
