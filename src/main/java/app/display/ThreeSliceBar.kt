/*
 * Draws a three-part bar from a split texture, horizontal or vertical according to the texture's
 * direction. The two end pieces keep their length and the middle piece stretches to fill the rest.
 * The constructor creates the three quads, records the unscaled length of the middle part in
 * mainSize, places the pieces at the natural frame size and sizes the bar to the frame times
 * scale. layout recomputes positions and scales from the current width and height. A direction
 * matching neither value leaves mainSize at 0, and layout then changes nothing.
 */
package app.display

import app.sprite.SplitTexture
import app.util.ObjectUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.TextureQuad

class ThreeSliceBar(
    private val textures: SplitTexture,
    scale: Float = 1f
) : SizedDisplayObject() {

    private var scale = 1f
    private val start: DisplayObjectContainer
    private val end: DisplayObjectContainer
    private val middle: DisplayObjectContainer
    private var mainSize = 0f

    init {
        this.scale = scale
        start = TextureQuad(textures.firstPart)
        end = TextureQuad(textures.thirdPart)
        middle = TextureQuad(textures.secondPart)
        addChild(start)
        addChild(end)
        addChild(middle)
        val firstSize = textures.firstSize
        val thirdSize = textures.remainder
        val t = textures.source.frame
        if (ObjectUtil.equal(textures.direction, SplitTexture.Defaults.HORIZONTAL)) {
            // mainSize is the unscaled middle length. For example, frame width 100, firstSize 10
            // and remainder 20 give 70, so the end piece starts at 70+10 = 80.
            mainSize = (t.width - firstSize - thirdSize).toFloat()
            end.x = mainSize + firstSize
            middle.x = firstSize.toFloat()
        } else if (ObjectUtil.equal(textures.direction, SplitTexture.Defaults.VERTICAL)) {
            mainSize = (t.height - firstSize - thirdSize).toFloat()
            end.y = mainSize + firstSize
            middle.y = firstSize.toFloat()
        }
        setSize(t.width * this.scale, t.height * this.scale)
    }

    protected override fun layout() {
        val t = textures.source.frame
        if (ObjectUtil.equal(textures.direction, SplitTexture.Defaults.HORIZONTAL)) {
            val firstSize = textures.firstSize * scale
            val thirdSize = textures.remainder * scale
            // This is the cross-axis stretch, the bar's height divided by the scaled frame height,
            // applied to all three pieces.
            val heightScale = height / (t.height * scale)
            start.scaleX = 1 * scale
            start.scaleY = heightScale * scale
            middle.x = firstSize
            val midSize = width - firstSize - thirdSize
            // Divides the free length by the middle's scaled natural length, then multiplies by
            // scale again. With the example frame, scale 1 and width 200: midSize = 200-10-20 =
            // 170, scaleX = 170/70 ≈ 2.43, and end.x = 200-20 = 180.
            middle.scaleX = midSize / (mainSize * scale) * scale
            middle.scaleY = heightScale * scale
            end.x = width - thirdSize
            end.scaleX = 1 * scale
            end.scaleY = heightScale * scale
        } else if (ObjectUtil.equal(textures.direction, SplitTexture.Defaults.VERTICAL)) {
            val firstSize = textures.firstSize * scale
            val thirdSize = textures.remainder * scale
            val widthScale = width / (t.width * scale)
            start.scaleX = widthScale * scale
            // As in the horizontal branch, the start slice keeps its scaled length and the middle
            // slice starts right after it.
            start.scaleY = 1 * scale
            middle.y = firstSize
            middle.scaleX = widthScale * scale
            val midSize = height - firstSize - thirdSize
            // Same ratio as the horizontal middle, taken along height. mainSize must be non-zero,
            // or the scale becomes Infinity or NaN.
            middle.scaleY = midSize / (mainSize * scale) * scale
            end.y = height - thirdSize
            end.scaleX = widthScale * scale
            end.scaleY = 1 * scale
        }
    }
}
