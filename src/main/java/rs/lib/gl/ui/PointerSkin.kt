package rs.lib.gl.ui

import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.TextureQuad

/**
 * Tooltip skin: a body filling the tooltip and a pointer on its top edge (tooltip below the
 * target) or, flipped, on its bottom edge (tooltip above the target). The pointer's pivot is
 * expected at its horizontal centre, so the arrow offset is where its tip points.
 */
class PointerSkin(private val pointer: TextureQuad) : ValidatedDisplayObject() {
    private val body = ColorQuad()
    private var arrowOffset = 0f
    private var arrowAlign = Tooltip.ALIGN_BELOW

    init {
        addChild(body)
        addChild(pointer)
    }

    /**
     * The pointer, whose height is the distance between the tooltip and its target.
     */
    fun getContent(): TextureQuad = pointer

    /**
     * Tints the body and the pointer; the skin itself keeps no tint of its own.
     */
    override fun setColor(value: Int) {
        body.color = value
        pointer.color = value
    }

    fun setArrowOffset(value: Float) {
        if (arrowOffset == value) return
        arrowOffset = value
        invalidate()
    }

    fun setArrowAlign(value: Int) {
        if (arrowAlign == value) return
        arrowAlign = value
        invalidate()
    }

    override fun doLayout() {
        body.setSize(width, height)
        // The tip stays inside the body's width, so it never points past the tooltip's corners.
        pointer.x = arrowOffset.coerceIn(0f, width)
        val pointerHeight = pointer.height
        if (arrowAlign == Tooltip.ALIGN_ABOVE) {
            // Flipped under the body, the tip pointing down at the target.
            pointer.scaleY = -1f
            pointer.y = height + pointerHeight
        } else {
            pointer.scaleY = 1f
            pointer.y = -pointerHeight
        }
    }
}
