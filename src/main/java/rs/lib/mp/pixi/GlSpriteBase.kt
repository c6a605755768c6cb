/*
 * Draws a display object through a GL shader, combining its 2D world transform with the renderer's
 * current matrix and a projection. GL setup happens lazily: the first render calls init, which
 * stores the renderer, subscribes to its renderEvent and runs the subclass's doInit. Any event on
 * that channel clears the flag, so the next render sets up again. Subclasses supply doInit and
 * doRender.
 */
package rs.lib.mp.pixi

import app.ui2.ShaderProgram
import rs.lib.mp.event.EventListener

abstract class GlSpriteBase: DisplayObject() {

    @JvmField
    protected var shader: ShaderProgram? = null
    /**
     * The renderer is only assigned in init, so drop and doDispose read it only while this flag is
     * true.
     */
    protected var isGlInitialized = false
    private val tempTransform = MatrixUtil.newMatrix()
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)
    lateinit var renderer: AbstractRenderer

    private val onSurfaceDropped: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            drop()
        }
    }

    private fun drop() {
        isGlInitialized = false
        renderer.renderEvent.removeEventListener(onSurfaceDropped)
    }

    private fun init(renderer: AbstractRenderer) {
        isGlInitialized = true
        renderer.renderEvent.addEventListener(onSurfaceDropped)
        this.renderer = renderer
        doInit()
    }

    override fun doDispose() {
        if (isGlInitialized) {
            renderer.profiler.releaseShader(shader, true)
            shader = null
            drop()
        }
    }

    /**
     * Called to create context dependent sprite resources
     */
    protected abstract fun doInit()

    protected abstract fun doRender(transform: FloatArray)

    fun render(renderer: AbstractRenderer, projection: FloatArray) {
        if (!isGlInitialized) init(renderer)
        val desired = getWorldTransform()
        val current: FloatArray? = renderer.matrix
        val transform: FloatArray = if (current == null) desired else {
            // Computes the affine product current × desired in six-value form. For example,
            // current (1,0,10, 0,1,5) and desired (2,0,3, 0,2,4) give (2,0,13, 0,2,9).
            val a = tempTransform
            /*
			 |a b tx|   |A B Tx|   |aA + bD, aB + bE, aTx + bTy + Tx|
			 |c d ty| x |D E Ty| = |cA + dD, cB + dE, cTx + dTy + Ty|
			 |0 0 1 |   |0 0 1 |   |0      , 0      , 1             |
			 */a[0] = current[0] * desired[0] + current[1] * desired[3]
            a[1] = current[0] * desired[1] + current[1] * desired[4]
            a[2] = current[0] * desired[2] + current[1] * desired[5] + current[2]
            a[3] = current[3] * desired[0] + current[4] * desired[3]
            a[4] = current[3] * desired[1] + current[4] * desired[4]
            a[5] = current[3] * desired[2] + current[4] * desired[5] + current[5]
            a
        }
        // transform4 is the first argument of multiply, and it is what doRender receives after
        // projection.
        MatrixUtil.toMatrix4(transform, transform4)
        MatrixUtil.transpose(transpose, 0, transform4, 0)
        MatrixUtil.multiply(transform4, projection, transpose)
        doRender(transform4)
    }
}
