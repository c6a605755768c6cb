/*
 * Shows the current location's display name on a board prop, drawn in gray with the medium font
 * and tinted the way the light material is tinted. doAttach creates the text field and adds it to
 * the container, doDetach removes it, and each doUpdate refreshes the text, position and colour.
 * Because of this, doUpdate must not run before doAttach.
 */
package app.welrivex

import app.font.TextField
import app.landscape4.LandscapeDelta
import rs.lib.mp.color.ColorUtils
import yo.lib.gl.stage.landscape.parts.StaticObjectPart

class NameBoardPart(path:String, distance: Float) : StaticObjectPart(path, distance) {
    /**
     * Passed to context.applyColorTransform and then multiplied into the text's colour transform
     * on every update.
     */
    private var tintColors = ColorUtils.identity()

    private var textScale = 1f

    init {
        material = "light"
    }

    /**
     * Text field showing the location name
     */
    private lateinit var myTxt: TextField

    override fun doAttach() {
        val uiManager = stage.uiManager
        val widgetFonts = checkNotNull(uiManager.fontStyles)
        val font = widgetFonts.mediumFontStyle
        this.myTxt = TextField(font)
        // Maps the font's native size to 14 times vectorScale; a 28-size font at vectorScale 1
        // gives a scale of 0.5.
        textScale = 14 * vectorScale / font.textSize
        myTxt.scaleX = textScale
        myTxt.scaleY = textScale
        myTxt.filtering = 4
        // Divided by textScale so that, after the field is scaled, the spacing comes out at 1.5
        // times vectorScale.
        myTxt.setLetterSpacing(1.5f * vectorScale / textScale)
        myTxt.color = 0x777777
        container.addChild(myTxt)
        super.doAttach()
    }

    override fun doDetach() {
        container.removeChild(myTxt)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        super.doLandscapeContextChange(delta)
    }

    override fun doUpdate() {
        super.doUpdate()
        val info = context.environmentModel.getCurrentInfo()
        // Stays "?" when there is no current info or the info has no displayName.
        var name = "?"
        if (info != null) {
            name = info.displayName ?: name
        }
        myTxt.text = name
        // Centres the text on a 201.5 by 18.95 area scaled by vectorScale; width and height are
        // multiplied by textScale, so they are treated as unscaled.
        myTxt.x = (201.5f * vectorScale) / 2 - myTxt.width * textScale / 2
        myTxt.y = (18.95f * vectorScale) / 2 - myTxt.height * textScale / 2
        // First colours the text 0x777777, then multiplies in the light-material tint for this
        // distance.
        val colorTransform = myTxt.requestColorTransform()
        ColorUtils.colorize(colorTransform, 0x777777);
        context.applyColorTransform(tintColors, distance, "light")
        ColorUtils.multiply(colorTransform, tintColors)
        myTxt.colorTransform = colorTransform

    }
}
