/*
 * A solid-color quad with no texture. It starts white at 1×1. Each of its four vertices holds its
 * own color, written into the covers array while the lights array is zeroed. Colors come either
 * directly per vertex, or from the color transform, which overwrites all four corners the same
 * way.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorUtils

open class ColorQuad : TextureQuad(null) {
    /**
     * Height is the spread between the smallest and largest y of the four corners, which are the
     * odd entries of vertices. getWidth uses the even x entries.
     */
    override fun getHeight(): Float {
            val vertices = checkNotNull(vertices)
            val quadVExtent = FloatExtent.min(vertices[1], vertices[3], vertices[5], vertices[7])
            return FloatExtent.max(vertices[1], vertices[3], vertices[5], vertices[7]) - quadVExtent
        }

    override fun setHeight(value: Float) {
            setSize(width, value)
        }

    override fun getWidth(): Float {
            val vertices = checkNotNull(vertices)
            val quadUExtent = FloatExtent.min(vertices[0], vertices[2], vertices[4], vertices[6])
            return FloatExtent.max(vertices[0], vertices[2], vertices[4], vertices[6]) - quadUExtent
        }

    override fun setWidth(value: Float) {
            setSize(value, height)
        }

    init {
        color = 0xffffff
        setSize(1f, 1f)
    }

    override fun setVertexColor(index: Int, color: Int) {
        setVertexColor(index, color, 1f)
    }

    /**
     * Only the low 24 bits of color are read, because ushr 16 and 0xFF drops the top byte. Alpha
     * comes from the argument instead.
     */
    fun setVertexColor(index: Int, color: Int, alpha: Float) {
        colorTransform = null
        val rIndex = 4 * index + 0
        val gIndex = 4 * index + 1
        val bIndex = 4 * index + 2
        val aIndex = 4 * index + 3
        lights[rIndex] = 0f
        lights[gIndex] = 0f
        lights[bIndex] = 0f
        lights[aIndex] = 0f
        covers[rIndex] = (color ushr 16 and 0xFF) / 255f
        covers[gIndex] = (color shr 8 and 0xFF) / 255f
        covers[bIndex] = (color and 0xFF) / 255f
        covers[aIndex] = alpha
    }

    /**
     * Alpha comes from the top byte. For example, 0x80FF0000 gives red 1, green 0, blue 0 and
     * alpha 128/255 ≈ 0.5.
     */
    fun setVertexColor24(index: Int, color: Int) {
        colorTransform = null
        val rIndex = 4 * index + 0
        val gIndex = 4 * index + 1
        val bIndex = 4 * index + 2
        val aIndex = 4 * index + 3
        lights[rIndex] = 0f
        lights[gIndex] = 0f
        lights[bIndex] = 0f
        lights[aIndex] = 0f
        covers[rIndex] = (color ushr 16 and 0xFF) / 255f
        covers[gIndex] = (color shr 8 and 0xFF) / 255f
        covers[bIndex] = (color and 0xFF) / 255f
        covers[aIndex] = (color ushr 24 and 0xFF) / 255f
    }

    /**
     * With only the parent's composite, that one is used as it is. With both, they are combined
     * into a reused composite buffer. A null ct leaves the vertex colors unchanged.
     */
    override fun updateColorTransform() {
        var ct = parent?.compositeColorTransform
        if (ct == null) {
            ct = colorTransform
            compositeColorTransform = null
        } else if (colorTransform == null) {
            compositeColorTransform = null
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorUtils.createCompositeColorTransform()
            }
            ct = ColorUtils.combine(colorTransform, ct, compositeColorTransform)
        }
        isColorTransformInvalid = false
        if (ct == null) return
        setQuadVertexTransform(0, ct)
        setQuadVertexTransform(1, ct)
        setQuadVertexTransform(2, ct)
        setQuadVertexTransform(3, ct)
    }

    /**
     * Each corner takes the offsets ct[4..6] as its color and the alpha multiplier ct[3] as its
     * alpha. The r, g and b multipliers are not read.
     */
    fun setQuadVertexTransform(index: Int, ct: FloatArray) {
        val rIndex = 4 * index + 0
        val gIndex = 4 * index + 1
        val bIndex = 4 * index + 2
        val aIndex = 4 * index + 3
        lights[rIndex] = 0f
        lights[gIndex] = 0f
        lights[bIndex] = 0f
        lights[aIndex] = 0f
        covers[rIndex] = ct[4]
        covers[gIndex] = ct[5]
        covers[bIndex] = ct[6]
        covers[aIndex] = ct[3]
    }
}
