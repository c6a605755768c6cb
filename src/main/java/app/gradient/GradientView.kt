/*
 * Renders reflectedTarget a second time, through an inner sprite, inside this view's clipped
 * bounds. The target is flipped and shrunk by half, and a dark quad is drawn over it. setOffsetY
 * moves the reflection, and doLayout stretches the quad to the view's size.
 */
package app.gradient

import render.GlRenderer
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Stage

/**
 * Clipped view that draws a vertically flipped reflection of a target object over a black gradient.
 */
class GradientView : ValidatedDisplayObject() {
    var reflectedTarget: DisplayObject? = null
    private var offsetY = 0f
    private val reflection: Reflection
    private val background: ColorQuad

    init {
        setClipToBounds(true)
        reflection = Reflection()
        // Negative scale flips the target vertically and halves its height.
        reflection.scaleY = -.5f
        addChild(reflection)
        background = ColorQuad()
        addChild(background)
        background.setVertexColor(0, 0x000000, 0.4f)
        background.setVertexColor(1, 0x000000, 0.4f)
        // Vertices 0 and 1 sit at 0.4 alpha and vertices 2 and 3 are fully opaque, which gives the
        // fade.
        background.setVertexColor(2, 0x000000, 1f)
        background.setVertexColor(3, 0x000000, 1f)
    }

    fun setOffsetY(value: Float) {
        if (offsetY == value) return
        offsetY = value
        // Scales the offset by the flip: an offset of 100 puts the reflection at y 50.
        reflection.y = -offsetY * reflection.scaleY
    }

    override fun doLayout() {
        background.width = width
        background.height = height
    }

    private inner class Reflection : GlSpriteBase() {
        override fun doInit() {

        }

        /**
         * Points the renderer at this sprite's world transform and clip rect and draws the target
         * through them. It then clears both so later drawing is unaffected. The stage must be a
         * Stage whose renderer is a GlRenderer.
         */
        override fun doRender(transform: FloatArray) {
            val renderer = (stage as Stage).renderer as GlRenderer
            renderer.matrix = worldTransform
            renderer.root = worldClipRect
            reflectedTarget?.let {
                renderer.render(it)
            }
            renderer.matrix = null
            renderer.root = null
        }
    }

    companion object {
    }
}
