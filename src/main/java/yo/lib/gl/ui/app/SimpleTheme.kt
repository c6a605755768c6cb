/*
 * Builds a UI theme from the widget host's scale. Its constructor derives small and medium font
 * styles from that scale and the device's screen class, and cuts the shared UI atlas's
 * "round-rect" frame into a grid texture. It registers an initializer for SkinButton that applies
 * scaled padding, minimum size, press rotation and fonts, and gives the button a highlightable
 * nine-slice skin. The thread's CoreGlView must already hold the UI atlas when this is built, or
 * the constructor throws IllegalStateException.
 */
package yo.lib.gl.ui.app

import app.device.DeviceInfo
import app.display.NineSliceContainer
import app.util.MathUtils
import rs.lib.gl.ui.HighlightableComponent
import rs.lib.gl.ui.InitializerRegistry
import rs.lib.gl.ui.SkinButton
import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.Rectangle
import events.FontStyle
import app.sprite.GridTexture
import app.host2.WidgetHost
import yo.lib.mp.gl.core.CoreGlView

class SimpleTheme(uiManager: WidgetHost) : InitializerRegistry() {
    companion object {
        private const val PRIMARY_FONT_NAME = "sans-serif"
    }

    private var scale: Float

    private val roundRectSkinTextures: GridTexture

    init {
        // Scale must be set first, because the font-size getters and the grid rectangle below all
        // multiply by it.
        this.scale = uiManager.scale
        this.addInitializer(InitButton(), SkinButton::class.java)

        this.smallFontStyle = FontStyle(PRIMARY_FONT_NAME, smallFontSize)
        this.mediumFontStyle = FontStyle(PRIMARY_FONT_NAME, mediumFontSize)

        val atlas = CoreGlView.getThreadInstance().uiAtlas
        atlas ?: throw IllegalStateException("Required value was null.")
        val texture = atlas.findFrame("round-rect")
        texture ?: throw IllegalStateException("Required value was null.")
        // The grid rectangle grows with the UI scale; at scale 2 it is 24, 24, 8, 10.
        val rect = Rectangle(12f * scale, 12f * scale, 4f * scale, 5f * scale)
        roundRectSkinTextures = GridTexture(texture, rect)
    }

    private inner class InitButton : Initializer() {
        public override fun init(control: UiControl) {
            val button = control as SkinButton
            button.setFontStyle(this@SimpleTheme.smallFontStyle)

            defaultInitButton(button)

            // Each button gets its own container and skin object, but all of them share the one
            // grid texture built in the constructor.
            val skinContainer = NineSliceContainer(roundRectSkinTextures)
            val skin = HighlightableComponent(skinContainer)
            skin.name = "skin"
            skin.setNormalColor(0x4876A5)
            skin.setNormalAlpha(0.8f)
            skin.setPressedAlpha(0.4f)
            button.defaultSkin = skin
        }
    }

    private fun defaultInitButton(button: SkinButton) {
        button.setPaddingTop(4 * this.scale)
        button.setPaddingBottom(4 * this.scale)
        button.setPaddingLeft(8 * this.scale)
        button.setPaddingRight(8 * this.scale)
        button.setRotateOnPress(6 * this.scale)
        button.setMinWidth(42 * this.scale)
        button.setMinHeight(42 * this.scale)
        button.setFontStyle(this.mediumFontStyle)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    private val mediumFontSize: Int
        get() {
            // At scale 2 this gives 36, or 42 when the device reports a large or extra-large
            // screen.
            var i = MathUtils.roundToInt(18.0f * scale)
            if (DeviceInfo.isLargeScreen || DeviceInfo.isExtraLargeScreen) {
                i = MathUtils.roundToInt(21.0f * scale)
            }

            return i
        }

    private val smallFontSize: Int
        get() {
            // At scale 2, small screens get 30 and every other screen gets 34.
            if (DeviceInfo.isSmallScreen) {
                return MathUtils.roundToInt(15.0f * scale)
            }

            return MathUtils.roundToInt(17.0f * scale)
        }

    override fun doDispose() {
    }
}
