package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.ColorQuad
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Debug switch: when on, each wait area shows its extent as a red bar (MarkPart).
 */
@JvmField
var showMarks = false

/**
 * A thin red bar, vectorWidth long, at (vectorX, vectorY) in vector units: marks a wait area while
 * debugging.
 */
class MarkPart(name: String) : LandscapePart(null) {
    private var vectorWidth = 0f
    private var quad: ColorQuad? = null

    init {
        this.name = name
    }

    fun setVectorWidth(value: Float) {
        vectorWidth = value
    }

    override fun doAttach() {
        val s = vectorScale
        val quad = ColorQuad()
        quad.setColor(0xFF0000)
        quad.setSize(vectorWidth * s, 4 * s)
        quad.x = vectorX * s
        quad.y = vectorY * s - 2 * s
        this.quad = quad
        container.addChild(quad)
    }

    override fun doDetach() {
        val quad = quad ?: return
        quad.parent?.removeChild(quad)
        this.quad = null
    }
}
