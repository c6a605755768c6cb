/*
 * Cuts a texture region's frame into three strips laid side by side (horizontal) or stacked
 * (vertical). The first two strips get the given sizes after division by the texture's hackScale,
 * and the third strip takes whatever length is left. All parts are built in the constructor. A
 * direction string matching neither constant leaves every part null and remainder at 0.
 */
package app.sprite

import util.TextUtil
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class SplitTexture(subTexture: TextureRegion, firstSize: Float, secondSize: Float, direction: String = Defaults.HORIZONTAL) {

    var firstSize: Float = 0.0f
        private set
    private var secondSize: Float = 0.0f

    val source: TextureRegion
    val direction: String
    var firstPart: TextureRegion? = null
        private set
    var secondPart: TextureRegion? = null
        private set
    var thirdPart: TextureRegion? = null
        private set

    var remainder: Float = 0.0f
        private set


    init {
        this.firstSize = firstSize
        this.secondSize = secondSize
        // The stored sizes are in texture units: a firstSize of 40 with hackScale 2 becomes 20.
        this.firstSize = firstSize / subTexture.texture.hackScale
        this.secondSize = secondSize / subTexture.texture.hackScale

        source = subTexture
        this.direction = direction

        val frame = subTexture.frame
        val x = frame.left
        val y = frame.top
        val width = frame.width
        val height = frame.height
        val texture = subTexture.texture as GlTexture

        // Direction is compared by value through TextUtil.isEqual against the current Defaults
        // strings.
        if (TextUtil.isEqual(direction, Defaults.HORIZONTAL)) {
            firstPart = TextureRegion(texture, Rectangle(x, y, this.firstSize, height))
            secondPart = TextureRegion(texture, Rectangle(x + this.firstSize, y, this.secondSize, height))
            // With width 100, firstSize 20 and secondSize 30, remainder is 50, which is also the
            // third strip's width; sizes larger than the frame make it negative.
            remainder = width - (this.firstSize + this.secondSize)
            thirdPart = TextureRegion(texture, Rectangle(x + this.firstSize + this.secondSize, y, width - (this.firstSize + this.secondSize), height))
        } else if (TextUtil.isEqual(direction, Defaults.VERTICAL)) {
            // The vertical branch mirrors the horizontal one, splitting along height with the full
            // frame width in each strip.
            firstPart = TextureRegion(texture, Rectangle(x, y, width, this.firstSize))
            secondPart = TextureRegion(texture, Rectangle(x, y + this.firstSize, width, this.secondSize))
            remainder = height - (this.firstSize + this.secondSize)
            thirdPart = TextureRegion(texture, Rectangle(x, y + this.firstSize + this.secondSize, width, height - (this.firstSize + this.secondSize)))

        }
    }

    /**
     * The constants are mutable vars, so reassigning one changes both the default argument seen by
     * later constructions and what the direction checks match.
     */
    companion object Defaults {
        @JvmField
        var HORIZONTAL = "horizontal"
        @JvmField
        var VERTICAL = "vertical"
    }
}
