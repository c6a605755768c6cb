/*
 * Draws a nine-slice frame: a grid texture is cut into nine quads, whose corners keep their size
 * while the edges and centre stretch to any width and height. The constructor builds and adds the
 * quads and precomputes the template size and the stretchable middle rectangle, both already
 * multiplied by scale. layout then positions and scales every piece from the current width and
 * height. The reset methods swap a corner for a quad that shows the centre texture at the corner's
 * frame size. The new quad gets its scale and placement from the next layout run.
 */
package app.display

import app.sprite.GridTexture
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.TextureQuad

class NineSliceContainer(
    textures: GridTexture,
    scale: Float = 1f
) : SizedDisplayObject() {

    private var scale = 1f
    private var topLeft: DisplayObjectContainer
    private val topCenter: DisplayObjectContainer
    private var topRight: DisplayObjectContainer
    private val middleLeft: DisplayObjectContainer
    private val center: DisplayObjectContainer
    private val middleRight: DisplayObjectContainer
    private var bottomLeft: DisplayObjectContainer
    private val bottomCenter: DisplayObjectContainer
    private var bottomRight: DisplayObjectContainer
    private val templateWidth: Float
    private val templateHeight: Float
    private val sliceRect: Rectangle

    init {
        this.scale = scale
        topLeft = TextureQuad(textures.topLeft)
        topCenter = TextureQuad(textures.topCenter)
        topRight = TextureQuad(textures.topRight)
        middleLeft = TextureQuad(textures.midLeft)
        center = TextureQuad(textures.center)
        center.name = "middleCenter"
        middleRight = TextureQuad(textures.midRight)
        bottomLeft = TextureQuad(textures.bottomLeft)
        bottomCenter = TextureQuad(textures.bottomCenter)
        bottomRight = TextureQuad(textures.bottomRight)
        val t = textures.source.frame
        templateWidth = t.width * this.scale
        templateHeight = t.height * this.scale
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(center)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)
        val grid = textures.scaledGrid
        sliceRect = Rectangle(
            grid.left * this.scale,
            grid.top * this.scale,
            grid.width * this.scale,
            grid.height * this.scale
        )
    }

    /**
     * Replaces the bottom-left corner with a quad of the centre's sub-texture, sized to the old
     * corner's frame so it covers the same area. The old quad leaves the display list and the new
     * one is appended after the other children. The casts rely on the corners and centre being
     * TextureQuad instances, which every assignment in this class keeps.
     */
    fun resetBottomLeft() {
        val t = checkNotNull((bottomLeft as TextureQuad).subTexture).frame
        removeChild(bottomLeft)
        val quad = TextureQuad((center as TextureQuad).subTexture)
        quad.setSize(t.width.toFloat(), t.height.toFloat())
        bottomLeft = quad
        addChild(quad)
    }

    /**
     * Same replacement as resetBottomLeft, applied to the top-left corner.
     */
    fun resetTopLeft() {
        val t = checkNotNull((topLeft as TextureQuad).subTexture).frame
        removeChild(topLeft)
        val quad = TextureQuad((center as TextureQuad).subTexture)
        quad.setSize(t.width.toFloat(), t.height.toFloat())
        topLeft = quad
        addChild(quad)
    }

    /**
     * Same replacement as resetBottomLeft, applied to the top-right corner.
     */
    fun resetTopRight() {
        val t = checkNotNull((topRight as TextureQuad).subTexture).frame
        removeChild(topRight)
        val quad = TextureQuad((center as TextureQuad).subTexture)
        quad.setSize(t.width.toFloat(), t.height.toFloat())
        topRight = quad
        addChild(quad)
    }

    protected override fun layout() {
        val slice = sliceRect
        // The stretchable band gets the target size minus the fixed borders. Example with a 100x60
        // frame, scale 1 and grid 10,10,80,40: width 200 gives hSpace 200-(100-80) = 180 and
        // hScale 180/80 = 2.25, while height 60 gives vScale 1. A grid of zero width or height
        // makes these ratios Infinity or NaN.
        val hSpace = width - (templateWidth - slice.width)
        val vSpace = height - (templateHeight - slice.height)
        val hScale = hSpace / slice.width
        val vScale = vSpace / slice.height
        // dw and dh are the right and bottom border thicknesses. In the example dw = 100-(10+80) =
        // 10, so the right column sits at x = 200-10 = 190.
        val dw = templateWidth - (slice.left + slice.width)
        // Corners keep the template scale. Edge pieces stretch along one axis, and the centre
        // stretches along both.
        topLeft.scaleX = scale * 1f
        topLeft.scaleY = scale * 1f
        topCenter.x = slice.left
        topCenter.scaleX = scale * hScale
        topCenter.scaleY = scale * 1f
        topRight.x = width - dw
        topRight.scaleX = scale * 1f
        topRight.scaleY = scale * 1f
        middleLeft.y = slice.top
        middleLeft.scaleX = scale * 1f
        middleLeft.scaleY = scale * vScale
        center.x = slice.left
        center.y = slice.top
        center.scaleX = scale * hScale
        center.scaleY = scale * vScale
        middleRight.x = width - dw
        middleRight.y = slice.top
        middleRight.scaleX = scale * 1f
        middleRight.scaleY = scale * vScale
        val dh = templateHeight - (slice.top + slice.height)
        bottomLeft.x = 0f
        bottomLeft.y = height - dh
        bottomLeft.scaleX = scale * 1f
        bottomLeft.scaleY = scale * 1f
        bottomCenter.y = height - dh
        bottomCenter.x = slice.left
        bottomCenter.scaleX = scale * hScale
        bottomCenter.scaleY = scale * 1f
        bottomRight.x = width - dw
        bottomRight.y = height - dh
        bottomRight.scaleX = scale * 1f
        bottomRight.scaleY = scale * 1f
    }
}
