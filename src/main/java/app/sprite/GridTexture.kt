/*
 * Splits a texture region's frame into nine sub-regions in a 3x3 grid around an inner rectangle,
 * with all the work done once in the constructor. The grid is first copied and divided by the
 * texture's hackScale. Each region's position is then the frame origin plus those divided offsets.
 * The outer column and row sizes are whatever the frame leaves beyond the inner rectangle.
 */
package app.sprite

import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class GridTexture(subTexture: TextureRegion, grid: Rectangle) {

    val source: TextureRegion
    private val rect: Rectangle
    val scaledGrid: Rectangle
    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val midLeft: TextureRegion
    val center: TextureRegion
    val midRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion

    init {
        source = subTexture
        // The grid is copied so the caller's rectangle is not changed by the division below.
        rect = Rectangle(grid.left, grid.top, grid.width, grid.height)
        // scaledGrid is the same object as rect, so after the four divisions it exposes the
        // divided values, not the values passed in.
        scaledGrid = rect
        val hackScale = subTexture.texture.hackScale
        // With hackScale 2, a grid of left 20, top 10, width 120, height 60 becomes left 10, top
        // 5, width 60, height 30.
        rect.left = rect.left / hackScale
        rect.top = rect.top / hackScale
        rect.width = rect.width / hackScale
        rect.height = rect.height / hackScale
        val frame = subTexture.frame
        val texture = subTexture.texture as GlTexture
        val x = frame.left
        val y = frame.top
        val width = frame.width
        val height = frame.height
        val gridLeft = rect.left
        val gridTop = rect.top
        val gridWidth = rect.width
        val gridHeight = rect.height
        // For a frame 100 wide and a divided grid with left 10 and width 60, rightWidth is 100 -
        // 70 = 30; bottomHeight is worked out the same way on the vertical axis.
        val rightWidth = width - (gridLeft + gridWidth)
        val bottomHeight = height - (gridTop + gridHeight)

        // The regions are built row by row, and every rectangle is offset by the frame's x and y
        // so the pieces stay within the source frame on the shared GlTexture.
        topLeft = TextureRegion(texture, Rectangle(x, y, gridLeft, gridTop))
        topCenter = TextureRegion(texture, Rectangle(x + gridLeft, y, gridWidth, gridTop))
        topRight = TextureRegion(texture, Rectangle(x + gridLeft + gridWidth, y, rightWidth, gridTop))

        midLeft = TextureRegion(texture, Rectangle(x, y + gridTop, gridLeft, gridHeight))
        center = TextureRegion(texture, Rectangle(x + gridLeft, y + gridTop, gridWidth, gridHeight))
        midRight = TextureRegion(texture, Rectangle(x + gridLeft + gridWidth, y + gridTop, rightWidth, gridHeight))

        bottomLeft = TextureRegion(texture, Rectangle(x, y + gridTop + gridHeight, gridLeft, bottomHeight))
        bottomCenter = TextureRegion(texture, Rectangle(x + gridLeft, y + gridTop + gridHeight, gridWidth, bottomHeight))
        bottomRight = TextureRegion(texture, Rectangle(x + gridLeft + gridWidth, y + gridTop + gridHeight, rightWidth, bottomHeight))
    }
}
