/*
 * Builds the app's UI theme: it registers one initializer per control class (optionally keyed by a
 * style name) that gives each new control its skins, paddings, sizes and fonts. The constructor
 * first registers every initializer, then loads the shared atlas textures and builds the font
 * styles. The initializers only read those textures and styles later, when a control is
 * initialized, so every control must be created after construction finishes. All sizes are design
 * values multiplied by the host's scale, and several branch on DeviceInfo tablet, large-tablet and
 * landscape flags. Skins mostly take their colour and alpha from named style keys instead of fixed
 * numbers.
 */
package app.landscape3

import app.config2.DebugFlags
import app.device.DeviceInfo
import app.landscape7.DebugStatsView
import app.display.NineSliceContainer
import app.display.ThreeSliceBar
import events.FontStyle
import app.host2.WidgetHost
import app.i18n.Localization
import kotlin.math.floor
import app.landscape.undo.AntennaButton
import app.landscape.undo.BackgroundImagePanel
import app.landscape.undo.HeaderContainer
import app.landscape.undo.HeaderLocationButton
import app.landscape.undo.LandscapePanel
import app.landscape.undo.LocationSearchView2
import app.landscape.undo.TimeBarVisibilityController
import rs.lib.gl.ui.HighlightableComponent
import rs.lib.gl.ui.InitializerRegistry
import rs.lib.gl.ui.PointerSkin
import rs.lib.gl.ui.SkinButton
import rs.lib.gl.ui.Tooltip
import rs.lib.gl.ui.UiControl
import rs.lib.gl.ui.UiSkinContainer
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.TextureRegion
import app.social.SocialLinksPanel
import app.sprite.GridTexture
import app.sprite.SplitTexture
import app.font.TextField
import wallpaper.screen.LandscapeHostView
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TemperatureLayer
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.lib.mp.gl.core.CoreGlView

/**
 * Each nested initializer is an inner class, so it reads this instance's scale, textures and font
 * styles at the moment it runs, not when it was registered.
 */
class UiThemeBuilder(val uiManager: WidgetHost): InitializerRegistry() {
    /**
     * Slice textures built once in init from the shared UI atlas; each initializer wraps them in a
     * new container per control, so one texture backs many skins.
     */
    private val liveButtonTexture: SplitTexture
    private val roundRectTexture: GridTexture
    private val roundTabTexture: GridTexture
    private val roundTabInvertedTexture: GridTexture
    /**
     * Copied from uiManager.scale once in init; the font size getters and every initializer
     * multiply by this value, so a later change on the host is not picked up.
     */
    private var scale: Float = 1.0f
    private val timeStripeTexture: SplitTexture
    /**
     * Nullable because findFrame may return null and, unlike the frames above, these results are
     * not checked.
     */
    private val cursorTexture: TextureRegion?
    private val cursorShadowTexture: TextureRegion?
    private val cursorDotTexture: TextureRegion?
    private val cursorGlowTexture: TextureRegion?

    init {
        // Scale must be set before the font styles below are built, because every font size getter
        // multiplies by it.
        scale = uiManager.scale
        // Entries without a style key apply to the class itself; the keyed entries below serve
        // buttons that ask for a named style such as "game-button".
        addInitializer(BaseInitializer(), SkinButton::class.java)
        addInitializer(BaseInitializer(), AntennaButton::class.java)
        // SmallFontInitializer casts the control to SkinButton, so DebugStatsView has to be a
        // SkinButton for this entry to work.
        addInitializer(SmallFontInitializer(), DebugStatsView::class.java)
        addInitializer(GameButtonInitializer(), SkinButton::class.java, "game-button")
        addInitializer(AlarmPromptButtonInitializer(), SkinButton::class.java, "alarm-prompt-button")
        addInitializer(LiveButtonInitializer(), SkinButton::class.java, "yo-live-button")
        addInitializer(TransparentButtonInitializer(), SkinButton::class.java, "yo-transparent-button")

        addInitializer(TvButtonInitializer(), SkinButton::class.java, "tv-button")
        addInitializer(CloseButtonInitializer(), SkinButton::class.java, "close-button")
        addInitializer(TooltipInitializer(), Tooltip::class.java)

        addInitializer(FocusSkinInitializer(), UiSkinContainer::class.java)
        addInitializer(DefaultSkinInitializer(), HeaderLocationButton::class.java)
        addInitializer(SunWidgetInitializer(), HeaderContainer::class.java)
        addInitializer(EmptyInitializer(), TimeLabel::class.java)

        addInitializer(TimeIndicatorInitializer(), TimeIndicator::class.java)

        addInitializer(InspectorFolderInitializer(), InspectorFolder::class.java)
        addInitializer(TemperatureIndicatorInitializer(), TemperatureIndicator::class.java)

        addInitializer(PhoneInspectorInitializer(), PhoneInspector::class.java)
        // The same PhoneInspector class has two entries: the unkeyed one sets fonts only, while
        // the "background" one also adds a rounded background skin.
        addInitializer(PhoneInspectorBackgroundInitializer(), PhoneInspector::class.java, "background")

        addInitializer(ClassicInspectorInitializer(), ClassicInspector::class.java)
        addInitializer(ClassicInspectorBackgroundInitializer(), ClassicInspector::class.java, "background")

        addInitializer(CrumbBarInitializer(), CrumbBar::class.java)
        addInitializer(RefreshIconInitializer(), BackgroundImagePanel::class.java)

        addInitializer(ForecastFontInitializer(), SocialLinksPanel::class.java);
        addInitializer(TimeBarInitializer(), TimeBar::class.java)
        addInitializer(ForecastPanelInitializer(), ForecastPanel::class.java);
        addInitializer(DayTileInitializer(), DayTile::class.java);
        addInitializer(DayTileSeparatorInitializer(), DayTileSeparator::class.java)
        addInitializer(WidgetSkinInitializer(), UiSkinContainer::class.java)
        addInitializer(WeatherStatePanelInitializer(), WeatherStatePanel::class.java)

        // WeatherWidgetSkinInitializer casts to LandscapePanel, so both classes registered with it
        // must be LandscapePanel subclasses or init throws ClassCastException.
        addInitializer(WeatherWidgetSkinInitializer(), TimeBarVisibilityController::class.java)
        addInitializer(WeatherWidgetSkinInitializer(), LandscapeHostView::class.java)

        addInitializer(LabelledIndicatorInitializer(), LocationSearchView2::class.java)

        // Texture setup comes after registration because the initializers do not run here; they
        // only need these fields to be set before the first control is initialized.
        val atlas = CoreGlView.instance.uiAtlas
        // The !! throws NullPointerException if the atlas lacks this frame, so construction fails
        // at once instead of yielding a broken skin later.
        var frame = atlas.findFrame("live-button-up")!!
        var s = scale
        // Slice values 15 and 2 are scaled like everything else; at scale 2 the live button bar
        // splits at 30 and 4 pixels horizontally.
        liveButtonTexture = SplitTexture(frame, 15 * s, 2 * s, SplitTexture.HORIZONTAL)
        frame = atlas.findFrame("round-rect")!!
        val jo = 5f
        s = scale
        // The grid rectangle is (12, 12, 4, jo) scaled; at scale 2 it becomes (24, 24, 8, 10).
        // Most rounded backgrounds in this theme share this one texture.
        roundRectTexture = GridTexture(frame, Rectangle(12f * s, 12f * s, 4 * s, jo * s))
        frame = atlas.findFrame("round-tab")!!
        // Tab rectangles are floored to whole pixels; at scale 1.5 the values are floor(9)=9, 9,
        // floor(24)=24, 9. The inverted tab uses identical numbers.
        roundTabTexture = GridTexture(frame, Rectangle(floor(6f * scale), floor(6f * scale), floor(16f * scale), floor(6f * scale)))
        frame = atlas.findFrame("round-tab-inverted")!!
        roundTabInvertedTexture = GridTexture(frame, Rectangle(floor(6f * scale), floor(6f * scale), floor(16f * scale), floor(6f * scale)))
        // checkNotNull throws IllegalStateException if the frame is missing, matching the !!
        // checks above.
        frame = checkNotNull(atlas.findFrame("time-stripe-round"))
        s = scale
        // The stripe reuses jo, so at scale 2 it splits at 28 and 10.
        timeStripeTexture = SplitTexture(frame, 14 * s, jo * s)
        cursorTexture = atlas.findFrame("cursor")
        cursorShadowTexture = atlas.findFrame("cursor-shadow")
        cursorDotTexture = atlas.findFrame("cursor-dot")
        cursorGlowTexture = atlas.findFrame("cursor-glow")
        // Each style is built once from the size getters, so the device flags and scale in effect
        // at construction fix the font sizes for this builder's lifetime.
        smallFontStyle = FontStyle(
            fontFamily, smallFontSize
        )
        mediumFontStyle = FontStyle(
            fontFamily, mediumFontSize
        )
        // The time and temperature styles use a fixed light family, while small, medium and
        // small-time styles use fontFamily.
        timeFontStyle = FontStyle(
            "sans-serif-light",
            timeFontSize
        )
        ampmFontStyle = FontStyle(
            "sans-serif",
            ampmFontSize
        )
        smallTimeFontStyle = FontStyle(
            fontFamily,
            smallTimeFontSize
        )
        temperatureFontStyle = FontStyle(
            "sans-serif-light",
            temperatureFontSize
        )
    }

    override fun doDispose() {
    }

    /**
     * Shared by every instance. The setters are private, so other classes can read these values
     * but cannot change them. The primary and secondary colours currently hold the same value.
     */
    companion object ThemeConstants {
        private var fontFamily = "sans-serif"
        var fadeAlpha = 0.55f
            private set
        var primaryColor = 0x7D7D7D
            private set
        private var secondaryColor = 0x7D7D7D
        var whiteColor = 0xFFFFFF
            private set
    }

    /**
     * Getters recompute on each read from DeviceInfo and scale. For example, at scale 1.5 this
     * gives round(18) on tablets and round(27) elsewhere.
     */
    private val smallTimeFontSize: Int
        get() {
            return if (DeviceInfo.isTablet) Math.round(12 * scale) else Math.round(18 * scale)
        }

    private val temperatureFontSize: Int
        get() {
            return if (DeviceInfo.isTablet)
                Math.round(43 * scale)
            else
                Math.round(50 * scale)
        }

    /**
     * Large tablet is tested first, so it wins even if isTablet is also true. At scale 1.5: large
     * tablet round(52.5)=53, phone 63, other tablets round(43.5)=44.
     */
    private val timeFontSize: Int
        get() {
            return if (DeviceInfo.isLargeTablet)
                Math.round(35 * scale)
            else if (!DeviceInfo.isTablet)
                Math.round(42 * scale)
            else
                Math.round(29 * scale)
        }

    /**
     * Here isTablet is tested first, so the 26 size is reached only when isTablet is false and
     * isLargeTablet is true. At scale 1.5: tablet 24, that case 39, otherwise 48.
     */
    private val ampmFontSize: Int
        get() {
            return if (DeviceInfo.isTablet)
                Math.round(16 * scale)
            else if (DeviceInfo.isLargeTablet)
                Math.round(26 * scale)
            else
                Math.round(32 * scale)
        }

    private val mediumFontSize: Int
        get() {
            // Landscape orientation or a large tablet picks the bigger size. At scale 2 that is 42
            // against 36.
            return if (DeviceInfo.isLandscape || DeviceInfo.isLargeTablet)
                Math.round(21 * scale)
            else
                Math.round(18 * scale)
        }

    private val smallFontSize: Int
        get() {
            return if (DeviceInfo.isTablet)
                Math.round(15 * scale)
            else
                Math.round(17 * scale)
        }

    /**
     * Shared button defaults: vertical padding 4, horizontal 8, press rotation 6, minimum visible
     * size 33 and minimum touch size 44, all scaled. At scale 2 these are 8, 16, 12, 66 and 88.
     * The "alpha" and "color" keys let the button take those values from styles. Callers may
     * override any of these afterwards.
     */
    private fun defaultInitButton(button: SkinButton) {
        var f = 4f
        button.setPaddingTop(f * scale)
        button.setPaddingBottom(f * scale)
        f = 8f
        button.setPaddingLeft(f * scale)
        button.setPaddingRight(f * scale)
        button.setRotateOnPress(6 * scale)
        f= 33f
        button.setMinWidth(f * scale)
        button.setMinHeight(f * scale)
        f = 44f
        button.minTouchWidth = f * scale
        button.minTouchHeight = f * scale
        button.setFontStyle(mediumFontStyle)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    /**
     * Focus highlight: full alpha in both normal and pressed states, coloured from the
     * "focusColor" style.
     */
    private fun createFocusSkin():HighlightableComponent {
        val skin = HighlightableComponent(ColorQuad())
        skin.name = "skin"
        skin.setNormalAlpha(1f)
        skin.setColorStyle("focusColor")
        skin.setPressedAlpha(1f)
        return skin
    }

    /**
     * Dark style keys when idle, switching to the lighter background keys when pressed, the
     * reverse of createBackgroundSkin.
     */
    private fun createDarkBackgroundSkin(): DisplayObject {
        val skin = HighlightableComponent(ColorQuad())
        skin.name = "skin"
        skin.setAlphaStyle("darkBackgroundAlpha")
        skin.setColorStyle("darkBackgroundColor")
        skin.setPressedAlphaStyle("backgroundAlpha")
        skin.setPressedColorStyle("backgroundColor")
        return skin
    }


    /**
     * Has no display content, and normal alpha is set to 0 after the alpha style is set. The
     * pressed state uses the dark background keys.
     */
    private fun createTransparentSkin():HighlightableComponent {
        val skin = HighlightableComponent()
        skin.setAlphaStyle("darkBackgroundAlpha")
        skin.setColorStyle("darkBackgroundColor")
        skin.setNormalAlpha(0f)
        skin.setPressedAlphaStyle("darkBackgroundAlpha")
        skin.setPressedColorStyle("darkBackgroundColor")
        return skin
    }

    /**
     * Rounded nine-slice background using the light keys normally and the dark keys when pressed;
     * a new container is made per call, so skins are never shared between controls.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
        skin.setAlphaStyle("backgroundAlpha")
        skin.setColorStyle("backgroundColor")
        skin.setPressedAlphaStyle("darkBackgroundAlpha")
        skin.setPressedColorStyle("darkBackgroundColor")
        return skin
    }

    /**
     * A flat quad in secondaryColor at fadeAlpha. createSolidShape below builds the same quad but
     * returns it typed as a container.
     */
    private fun createSolidSkin():ColorQuad {
        val quad = ColorQuad()
        quad.setColor(secondaryColor)
        quad.setAlpha(fadeAlpha)
        return quad
    }

    private fun createSolidShape(): DisplayObjectContainer {
        val shape = ColorQuad()
        shape.setColor(secondaryColor)
        shape.setAlpha(fadeAlpha)
        return shape
    }

    /**
     * Open so SmallFontInitializer can reuse it. It applies the button defaults and then the
     * standard rounded background as the default skin.
     */
    private open inner class BaseInitializer : Initializer() {
        override fun init(control: UiControl) {
            val button = control as SkinButton
            defaultInitButton(button)
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.name = "skin"
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.setPressedAlphaStyle("darkBackgroundAlpha")
            skin.setPressedColorStyle("darkBackgroundColor")
            button.defaultSkin = skin
        }
    }

    /**
     * The live button is built from scratch, without defaultInitButton, and mirrors itself for
     * right-to-left layouts.
     */
    private inner class LiveButtonInitializer : Initializer() {
        override fun init(control: UiControl) {
            val button = control as SkinButton
            button.supportsRtl = true
            val atlas = CoreGlView.instance.uiAtlas
            val upBar: DisplayObject = ThreeSliceBar(liveButtonTexture)
            // A negative scaleX flips the three-slice bar so its shaped end faces the other way in
            // RTL. The focus bar below is flipped the same way.
            if (Localization.isRtl) {
                upBar.scaleX = -1f
            }
            val skin = HighlightableComponent(upBar)
            skin.name = "skin"
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.setPressedAlphaStyle("darkBackgroundAlpha")
            skin.setPressedColorStyle("darkBackgroundColor")
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            // This overwrites the "skin" name set above, so the skin ends up named "liveButton
            // upSkin".
            skin.name = "liveButton upSkin"
            button.defaultSkin = skin
            val focusBar: DisplayObject = ThreeSliceBar(liveButtonTexture)
            if (Localization.isRtl) {
                focusBar.scaleX = -1f
            }
            val focusedSkin = HighlightableComponent(focusBar)
            focusedSkin.name = "skin"
            focusedSkin.setNormalAlpha(1f)
            focusedSkin.setColorStyle("focusColor")
            focusedSkin.setPressedAlpha(1f)
            button.focusedSkin = focusedSkin
            button.isFocusable = true
            // Whole-pixel rotation: at scale 1.5 it is 18, and at scale 1.33 it is 15.96, which
            // truncates to 15.
            button.setRotateOnPress((scale * 12).toInt().toFloat())
            val left: Float
            val right: Float
            if (DeviceInfo.isTablet) {
                button.setPaddingTop(scale * 0)
                button.setPaddingBottom(0 * scale)
                left = 5 * scale
                right = 8 * scale
            } else {
                button.setPaddingTop((scale * 10).toInt().toFloat())
                button.setPaddingBottom((10 * scale).toInt().toFloat())
                left = (scale * 20).toInt().toFloat()
                right = (20 * scale).toInt().toFloat()
            }
            // horizontal paddings are whole pixels
            button.setPaddingLeft((if (Localization.isRtl) right else left).toInt().toFloat())
            // RTL swaps the side paddings: a tablet at scale 1.5 ends with left 12 and right 7
            // instead of left 7 and right 12.
            button.setPaddingRight((if (Localization.isRtl) left else right).toInt().toFloat())
            button.label = TextField(mediumFontStyle)
            button.setMinWidth((70 * scale).toInt().toFloat())
            button.setMinHeight((35 * scale).toInt().toFloat())
            button.minTouchWidth = 30 * scale
            button.minTouchHeight = 75 * scale
            // findFrame's result is passed to TextureQuad as it is here, with no null check.
            val icon = TextureQuad(atlas.findFrame("live-rewind"))
            button.icon = icon
            // The icon is mirrored for RTL, and its pivot moves by 12 scaled pixels in RTL or by
            // minus 5 otherwise, so it sits at the start side.
            if (Localization.isRtl) {
                icon.scaleX = -1f
                icon.pivotX = icon.pivotX + 12 * scale
            } else {
                icon.pivotX = icon.pivotX - 5 * scale
            }
            button.setIconColor(0xFFFFFF)
            button.setIconAlign(SkinButton.ICON_ALIGN_START)
        }
    }

    /**
     * After the defaults, padding is reset to 4 on every side and the minimum size to 53. At scale
     * 2 these are 8 and 106, giving a square focusable button.
     */
    private inner class TvButtonInitializer : Initializer() {
        override fun init(control:UiControl) {
            val button = control as SkinButton
            defaultInitButton(button)
            val pad = 4f * scale
            var size = 53f*scale
            button.setPaddingTop(pad)
            button.setPaddingBottom(pad)
            button.setPaddingLeft(pad)
            button.setPaddingRight(pad)
            button.setMinWidth( size )
            button.setMinHeight(size)
            button.setFontStyle(mediumFontStyle)
            button.defaultSkin = createBackgroundSkin()
            button.focusedSkin = createFocusSkin()
            button.isFocusable = true
        }
    }

    /**
     * No defaultInitButton call, so this button keeps whatever padding and minimum sizes
     * SkinButton starts with. The skin is the small circle region tinted by the background keys.
     */
    private inner class CloseButtonInitializer : Initializer() {
        override fun init(control:UiControl) {
            val button = control as SkinButton
            val atlas = CoreGlView.instance.uiAtlas
            val region = atlas.requireRegion("small-circle")
            val skin = HighlightableComponent(region)
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            button.defaultSkin = skin
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            button.icon = atlas.requireRegion("small-close-icon")
        }
    }

    /**
     * Padding becomes 8 on all sides. The skin uses fixed colour and alpha values, 0.4 normal and
     * 0.8 pressed, instead of style keys, so theme styles do not change it.
     */
    private inner class AlarmPromptButtonInitializer : Initializer() {
        override fun init(control:UiControl) {
            val button = control as SkinButton
            defaultInitButton(button)
            val xPad = 8f * scale
            val yPad = 8f * scale
            button.setPaddingLeft(xPad)
            button.setPaddingRight(xPad)
            button.setPaddingTop(yPad)
            button.setPaddingBottom(yPad)
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.name = "skin"
            skin.setNormalAlpha(0.4f)
            skin.setNormalColor(0x222222)
            skin.setPressedColor(0x222222)
            skin.setPressedAlpha(0.8f)
            button.defaultSkin = skin
        }
    }

    /**
     * super.init runs first, so defaultInitButton's medium font is replaced here by the small
     * font.
     */
    private inner class SmallFontInitializer : BaseInitializer() {
        override fun init(control: UiControl) {
            super.init(control)
            val button = control as SkinButton
            button.setFontStyle(smallFontStyle)
        }
    }

    private inner class TooltipInitializer:Initializer() {
        override fun init(control: UiControl) {
            val that = control as Tooltip
            // The pointer's pivot is put at half its width, so positioning the pointer places its
            // centre.
            val frame = CoreGlView.instance.uiAtlas.findFrame("tooltip-pointer")
            val top = TextureQuad(frame)
            top.pivotX = top.width / 2f
            that.setSkin(PointerSkin(top))
            // Read from the host each time a tooltip is initialized, so the tint follows whatever
            // value the host holds at that moment.
            val highlightColor = uiManager.getIntProperty("highlightColor")
            that.setFontStyle(smallFontStyle)
            that.setSkinColor(highlightColor)
        }
    }

    private inner class GameButtonInitializer: Initializer() {
        override fun init(control:UiControl) {
            val that = control as SkinButton
            defaultInitButton(that)
            that.minTouchHeight = 60f * scale
            // Clearing the keys set by defaultInitButton stops styles from changing the button's
            // alpha and colour; the label and skin below use fixed values instead.
            that.setAlphaKey(null)
            that.setColorKey(null)
            var label = TextField(mediumFontStyle)
            label.setColor(0xffffff)
            label.setAlpha(1f)
            that.label = label
            // Fixed blue skin, alpha 0.8 normal and 0.6 pressed, with a white label. The minimum
            // touch height is raised to 60 above.
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.name = "skin"
            skin.setNormalAlpha(0.8f)
            skin.setNormalColor(0x113F6F)
            skin.setPressedColor(0x113F6F)
            skin.setPressedAlpha(0.6f)
            that.defaultSkin = skin
        }
    }

    /**
     * Invisible background when idle plus the focus highlight, so the button shows mainly its
     * label until it is pressed or focused.
     */
    private inner class TransparentButtonInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that:SkinButton = control as SkinButton
            defaultInitButton(that)
            that.defaultSkin = createTransparentSkin()
            that.focusedSkin = createFocusSkin()
        }
    }

    /**
     * Registered for UiSkinContainer without a key, the same registration used for
     * WidgetSkinInitializer.
     */
    private inner class FocusSkinInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as UiSkinContainer
            that.defaultSkin = createSolidSkin()
            that.focusedSkin = createFocusSkin()
        }
    }

    private inner class DefaultSkinInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as UiSkinContainer
            that.defaultSkin = createTransparentSkin()
        }
    }

    private inner class LabelledIndicatorInitializer:Initializer() {
        override fun init(control:UiControl) {
            // Same rounded light and dark background as BaseInitializer, applied here through
            // property-style keys on the search view.
            val that = control as LocationSearchView2
            that.alphaKey = "alpha"
            that.colorKey = "color"
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.name = "skin"
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.setPressedAlphaStyle("darkBackgroundAlpha")
            skin.setPressedColorStyle("darkBackgroundColor")
            that.defaultSkin = skin
            that.focusedSkin = createFocusSkin()
        }
    }

    private inner class SunWidgetInitializer:Initializer() {
        override fun init(control:UiControl) {
            val that = control as HeaderContainer
            // Any scale gives zero here. The centre item is the dark background skin.
            that.offset = 0 * scale
            that.setCenterItem(createDarkBackgroundSkin())
            mediumFontStyle
        }
    }

    /**
     * Registered for TimeLabel so it is initialized without any theme changes.
     */
    private inner class EmptyInitializer:Initializer() {
        override fun init(control: UiControl) {
        }
    }

    private inner class TimeIndicatorInitializer:Initializer() {
        override fun init(control: UiControl) {
        	val that = control as TimeIndicator
            that.defaultSkin = createBackgroundSkin()
            // Only the opaque rounded background is used; no transparent variant is set.
            that.setTransparentSkin(null)
        }
    }


    private inner class WidgetSkinInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as UiSkinContainer
            that.defaultSkin = createBackgroundSkin()
        }
    }

    private inner class CrumbBarInitializer:Initializer() {
        override fun init(control: UiControl) {
            val that = control as CrumbBar
            val atlas = CoreGlView.instance.uiAtlas
            // Plain atlas lookups; a missing frame is passed on as null rather than failing here.
            that.setSelectedCrumbTexture(atlas.findFrame("android-crumb-selected"))
            that.setCrumbTexture(atlas.findFrame("android-crumb"))
        }
    }

    private inner class RefreshIconInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as BackgroundImagePanel
            val atlas = CoreGlView.instance.uiAtlas
            panel.backgroundImage = TextureQuad(atlas.findFrame("ic_circle_container_24dp"))
            panel.foregroundImage = TextureQuad(atlas.findFrame("ic_refresh_white_24dp"))
        }
    }
    private inner class ForecastFontInitializer:Initializer() {
        override fun init(control: UiControl) {
            val that = control as SocialLinksPanel
            that.style = smallFontStyle
        }
    }
    private inner class InspectorFolderInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as InspectorFolder
            var skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.name = "skin"
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.setPressedAlphaStyle("darkBackgroundAlpha")
            skin.setPressedColorStyle("darkBackgroundColor")
            panel.skin = skin
        }
    }

    private inner class TemperatureIndicatorInitializer:Initializer() {
        override fun init(control: UiControl) {
            val that = control as TemperatureIndicator
            // Base size 140 by 45, enlarged by 1.4 on phones. At scale 2 a phone gets 392 by 126,
            // and the touch area adds a scaled 40 to each side length, giving 472 by 206.
            var width = 140 * scale
            var height = 45 * scale
            if (!DeviceInfo.isTablet) {
                width = width*1.4f
                height = height*1.4f
            }
            that.setSize(width, height)
            val addToTouch = 40f
            that.minTouchHeight = height + addToTouch * scale
            that.minTouchWidth = width + addToTouch * scale
            that.setFontStyle(temperatureFontStyle)
        }
    }

    /**
     * The unkeyed inspector setup uses timeFontStyle for wind text and white text. The
     * "background" variant below repeats these fonts and adds a skin.
     */
    private inner class PhoneInspectorInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as PhoneInspector
            panel.fontStyle = smallFontStyle
            panel.smallFontStyle = smallFontStyle
            panel.temperatureFontStyle = temperatureFontStyle
            panel.windFontStyle = timeFontStyle
            panel.fontColor = whiteColor
        }
    }


    private inner class PhoneInspectorBackgroundInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as PhoneInspector
            panel.fontStyle = smallFontStyle
            panel.smallFontStyle = smallFontStyle
            panel.temperatureFontStyle = temperatureFontStyle
            panel.windFontStyle = timeFontStyle
            panel.fontColor = whiteColor
            // This background uses only the normal-state keys; no pressed styles are set.
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.name = "skin"
            panel.skin = skin
        }
    }


    /**
     * The classic inspector uses the medium font as its main style, unlike the phone inspector's
     * small font.
     */
    private inner class ClassicInspectorInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as ClassicInspector
            panel.fontStyle = mediumFontStyle
            panel.smallFontStyle = smallFontStyle
            panel.temperatureFontStyle = temperatureFontStyle
        }
    }

    private inner class ClassicInspectorBackgroundInitializer:Initializer() {
        override fun init(control: UiControl) {
            val panel = control as ClassicInspector
            panel.fontStyle = mediumFontStyle
            panel.smallFontStyle = smallFontStyle
            panel.temperatureFontStyle = temperatureFontStyle
            val skin = HighlightableComponent(NineSliceContainer(roundRectTexture))
            skin.setAlphaStyle("backgroundAlpha")
            skin.setColorStyle("backgroundColor")
            skin.name = "skin"
            panel.skin = skin
        }
    }

    /**
     * Builds the time bar: rounded skins for today and tomorrow, a dark separator,
     * device-dependent sizes, and the cursor and layer setup.
     */
    private inner class TimeBarInitializer: InitializerRegistry.Initializer() {
        override fun init(control: UiControl) {
            val bar = control as TimeBar

            // Three corners of today's container are reset, so it differs from tomorrow's
            // untouched container built below.
            var skin: DisplayObjectContainer = NineSliceContainer(roundRectTexture)
            (skin as NineSliceContainer).resetTopLeft()
            (skin as NineSliceContainer).resetTopRight()
            (skin as NineSliceContainer).resetBottomLeft()
            var highlight = HighlightableComponent(skin)
            highlight.name = "skin"
            highlight.setAlphaStyle("backgroundAlpha")
            highlight.setColorStyle("backgroundColor")
            bar.setTodaySkin(highlight)
            // A new container is needed because a display object can be used by only one skin, so
            // today's container cannot be reused.
            skin = NineSliceContainer(roundRectTexture)
            highlight = HighlightableComponent(skin)
            highlight.name = "skin"
            highlight.setAlphaStyle("backgroundAlpha")
            highlight.setColorStyle("backgroundColor")
            bar.setTomorrowSkin(highlight)

            var separatorSkin = HighlightableComponent(ColorQuad())
            separatorSkin.name = "skin"
            separatorSkin.setAlphaStyle("darkBackgroundAlpha")
            separatorSkin.setColorStyle("darkBackgroundColor")
            bar.setSeparatorSkin(separatorSkin)
            var height: Float
            // Tablet values are set first and phones overwrite them. At scale 1.5 a tablet gets
            // height 96, margin 37 and gap 6, while a phone gets 127, 60 and 6.
            height = floor(64 * scale)
            bar.sideMargin = floor(25 * scale)
            bar.gap = floor(4f * scale)
            if (!DeviceInfo.isTablet) {
                height = floor(85 * scale)
                bar.sideMargin = floor(40 * scale)
                bar.gap = floor(4 * scale)
            }

            bar.setHeight(height)
            val stripe = ThreeSliceBar(timeStripeTexture)
            stripe.name = "timeStripe"
            bar.getTimeLayer().setStripe(stripe)
            // Unlike the bar height, the layer heights are not floored: at scale 1.5 they are 22.5
            // on tablets and 36 on phones.
            bar.getTimeLayer().setHeight((if (DeviceInfo.isTablet) 15 else 24) * scale)
            val cursor = bar.getCursor()
            // The cursor textures are the nullable frames loaded in init, passed on without a
            // check.
            cursor.setBody(TextureQuad(cursorTexture))
            cursor.setShadow(TextureQuad(cursorShadowTexture))
            cursor.setDot(TextureQuad(cursorDotTexture))
            cursor.setGlow(TextureQuad(cursorGlowTexture))
            val temperatureLayer: TemperatureLayer = bar.getTemperatureLayer()
            temperatureLayer.fontStyle = mediumFontStyle
            temperatureLayer.setHeight((if (DeviceInfo.isTablet) 21.5f else 24f) * scale)
            val timeLayer = bar.getTimeLayer()
            timeLayer.fontStyle = smallTimeFontStyle
        }
    }

    private inner class ForecastPanelInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as ForecastPanel
            that.background = primaryColor
            that.backgroundAlpha = fadeAlpha
        }
    }

    /**
     * A selected tile pairs a light "front" tab with a dark inverted "back" tab. The focused pair
     * is added only when DebugFlags.NO_ROUNDINGS is false.
     */
    private inner class DayTileInitializer:Initializer() {
        override fun init(control: UiControl) {
            val tile = control as DayTile
            tile.setDefaultSkin(createDarkBackgroundSkin())

            var container = NineSliceContainer(roundTabTexture)
            var component = HighlightableComponent(container)
            component.name = "front"
            component.setAlphaStyle("backgroundAlpha")
            component.setColorStyle("backgroundColor")
            component.setPressedAlphaStyle("backgroundAlpha")
            component.setPressedColorStyle("backgroundColor")
            // front is kept in a val because container and component are reused for the back part
            // and again for the focused pair.
            val front = component
            container = NineSliceContainer(roundTabInvertedTexture)
            component = HighlightableComponent(container)
            component.name = "back"
            component.setAlphaStyle("darkBackgroundAlpha")
            component.setColorStyle("darkBackgroundColor")
            component.setPressedAlphaStyle("darkBackgroundAlpha")
            component.setPressedColorStyle("darkBackgroundColor")
            var namedSkin: DisplayObject = DayTileSkin(front, component)
            namedSkin.name = "skin"
            tile.setSelectedSkin(namedSkin)
            // With NO_ROUNDINGS set, the tile gets no focused skin and keeps its default
            // focusedColor.
            if (!DebugFlags.NO_ROUNDINGS) {
                container = NineSliceContainer(roundTabTexture)
                component = HighlightableComponent(container)
                component.name = "frontFocusedSkin"
                component.setNormalAlpha(1f)
                component.setColorStyle("focusColor")
                component.setPressedAlpha(1f)
                val focusedFront = component
                container = NineSliceContainer(roundTabInvertedTexture)
                component = HighlightableComponent(container)
                component.name = "backFocusedSkin"
                component.setAlphaStyle("darkBackgroundAlpha")
                component.setColorStyle("darkBackgroundColor")
                namedSkin = DayTileSkin(focusedFront, component)
                namedSkin.name = "skin"
                tile.setFocusedSkin(namedSkin)
                tile.focusedColor = 0xFFFFFF
            }
            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class DayTileSeparatorInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as DayTileSeparator
            that.setDefaultSkin(createDarkBackgroundSkin())
            // The selected separator is the flat secondaryColor quad at fadeAlpha. Its default
            // skin is the dark background.
            that.selectedSkin = createSolidShape()
        }
    }
    private inner class WeatherStatePanelInitializer: Initializer() {
        override fun init(control: UiControl) {
            val that = control as WeatherStatePanel
            that.defaultSkin = createBackgroundSkin()
        }
    }

    private inner class WeatherWidgetSkinInitializer: Initializer() {
        override fun init(control: UiControl) {
            // The cast fixes the real requirement on every class this initializer is registered
            // for: it must be a LandscapePanel.
            val that = control as LandscapePanel
            that.defaultSkin = createBackgroundSkin()
        }
    }
}
