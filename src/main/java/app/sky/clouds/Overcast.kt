/*
 * Draws a full-sky overcast sheet whose opacity follows the weather's overcast level, with two
 * scrolling layers moved by the wind. Sky events and visibility changes call update, which shows
 * or hides the sheet and invalidates; doValidate then sizes the sheet, sets layer speeds, tints it
 * from the sky color model and refreshes its fog gradient. A separate flat rectangle in the fog
 * color fills extra height below the layer when a time override is set. The gradient is rewritten
 * only when the fog color or alpha has changed since the last validate.
 */
package app.sky.clouds

import rs.lib.mp.event.DeltaEvent
import app.config2.ErrorReporter
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import app.texture.factory.TextureFactory
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslConverter
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Texture

class Overcast(sky: SkyLayerBase, overcastTexture: Texture) : SkyChildBase(sky) {
    private var topColor = 0
    private var bottomColor = 0
    private val overcastSprite: CloudSheetBase
    private var overcastAlpha = 1f
    private val tintRect = ColorQuad()
    /**
     * lastLevel and lastColor hold the fog alpha and color last written into the gradient, so
     * unchanged fog skips the rewrite.
     */
    private var lastLevel = 0f
    private var lastColor = 0
    /**
     * Reused HSL buffer for the lightness clamp in doValidate.
     */
    private val colorTransform = HslColor()

    init {
        this.overcastSprite = TextureFactory.createTexture(overcastTexture)

        // Both colors are still 0 here; doValidate blends in the real sky and ground colors once
        // the sheet becomes visible.
        overcastSprite.setDataColor(topColor)
        overcastSprite.setBackgroundColor(bottomColor)
        this.overcastSprite.setCoverGradient(overcastSprite.createGradient())
        this.overcastSprite.setVisible(false)
        this.overcastSprite.setPlay(false)
        this.addChild(this.overcastSprite)
    }

    /**
     * Layer 1 moves opposite to layer 0 and faster: with dx 2, layer 0 moves 3 and layer 1 moves
     * -18, or -9 when the clouds are mostly cloudy.
     */
    private fun setOffsets(dx: Float, dy: Float) {
        val speed1x = dx * 1.5f
        val speed1y = dy * 1.5f
        this.overcastSprite.setLayerSpeed(0, speed1x, speed1y)

        var speed1XFactor = 6f
        var speed1YFactor = 2f
        if ("mostlyCloudy" == this.getLandscapeContext().momentModel.getWeather().sky.clouds.value) {
            speed1XFactor = 3f
            speed1YFactor = 3.5f
        }
        val speed2x = -speed1XFactor * speed1x
        val speed2y = -speed1YFactor * speed1y
        this.overcastSprite.setLayerSpeed(1, speed2x, speed2y)
    }

    private fun update() {
        this.overcastAlpha = this.getLandscapeContext().momentModel.getWeather().sky.getOvercastLevel()
        val visibility = this.overcastAlpha != 0f
        // An overcast level of exactly 0 hides the sheet and detaches the tint rectangle, and no
        // validation is requested.
        this.overcastSprite.setVisible(this.isVisible() && visibility)
        if (visibility) {
            this.invalidate()
        } else {
            DisplayObjectUtils.setChildAttachedAt(this, this.tintRect, false)
        }
    }

    override fun onDeltaEvent(event: DeltaEvent) {
        // While the content is hidden, events are dropped; doContentVisible calls update on
        // showing, so nothing is missed.
        if (!this.isContentVisible) return
        val se = event.value as SkyEvent
        val d = se.delta
        if (se.all || (d != null && (d.all || d.weatherChanged || d.lightChanged))) {
            this.update()
        }
    }

    override fun doContentPlay(play: Boolean) {
        this.overcastSprite.setPlay(play)
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) this.update()
    }

    override fun doValidate() {
        // The rectangle is attached only while the sheet shows and the time override is a number;
        // otherwise it is detached here.
        val tintVisible = this.overcastSprite.isVisible() && !getSkyModel().getTimeOverride().isNaN()
        DisplayObjectUtils.setChildAttachedAt(this, this.tintRect, tintVisible)
        if (tintVisible) {
            // The value is truncated to whole pixels; a negative result is reported and the
            // rectangle keeps its earlier size.
            val extraHeight = ((getSkyModel().getTimeOverride() - getSkyModel().getHeight()) * getSkyModel().getScale()).toInt().toFloat()
            if (extraHeight < 0) {
                ErrorReporter.report(IllegalStateException("extraHeight < 0"))
            } else {
                tintRect.setColor(this.getLandscapeContext().fog.skyColor)
                tintRect.setX(0f)
                tintRect.setY(kotlin.math.floor(this.height))
                tintRect.setWidth(this.width)
                tintRect.setHeight(extraHeight)
            }
        }

        if (!overcastSprite.isVisible()) return

        val sm = this.sky.skyModel
        this.topColor = sm.getSkyColor()
        this.bottomColor = sm.getGroundColor()
        // Adding 1 before truncating makes a 99.5 wide layer give a 100 wide sheet.
        this.overcastSprite.setSize((width + 1).toInt(), (height + 1).toInt())
        var speed = this.getLandscapeContext().getWindSpeed()
        if (speed.isNaN()) {
            speed = 0f
        }
        // Vertical drift is a new random fraction of half the wind speed on each validate: speed 4
        // gives dy somewhere from 0 to 2.
        this.setOffsets(speed, 0.5f * speed * Random.nextFloat())
        // dynamic colors
        val i = this.getLandscapeContext().skyColorModel.currentColor
        val lightAlpha = 0.8f + 0.2f * sm.getWhiteAlpha()
        val minAlpha = sm.getSunXOverride()
        var color = i
        // Lightness is clamped into [minAlpha, lightAlpha]; white alpha 0.5 gives an upper bound
        // of 0.9, and if minAlpha exceeds the upper bound, the upper bound wins.
        if (minAlpha != 0f || lightAlpha != 1f) {
            HslConverter.fromRgb(i, colorTransform)
            if (colorTransform.getLightness() < minAlpha) {
                colorTransform.setLightness(minAlpha)
            }
            if (colorTransform.getLightness() > lightAlpha) {
                colorTransform.setLightness(lightAlpha)
            }
            color = HslConverter.toRgb(colorTransform)
        }
        val topColor = ColorMath.blend(this.topColor, color)
        val bottomColor = ColorMath.blend(this.bottomColor, color)
        var overcastLevel = overcastAlpha
        // The level is clamped to 0..1, so a level of 0.5 gives the top color alpha 0.45 and the
        // background alpha 0.5.
        overcastLevel = kotlin.math.min(1f, kotlin.math.max(0f, overcastLevel))
        val mainAlpha = 0.9f * overcastLevel
        this.overcastSprite.setDataColorAlpha(topColor, mainAlpha)
        val bgAlpha = 1f * overcastLevel
        this.overcastSprite.setBackgroundColorAlpha(bottomColor, bgAlpha)
        val colors = this.overcastSprite.getGradientColors()
        val dawnColor = this.getLandscapeContext().fog.skyColor
        val dawnLevel = this.getLandscapeContext().fog.getFogAlpha(500f)
        // Because both caches start at 0, a first pass with a black fog color and a fog alpha of
        // 0.01 or less leaves the gradient as it was created.
        if (abs(lastLevel - dawnLevel) > 0.01f || lastColor != dawnColor) {
            lastLevel = dawnLevel
            lastColor = dawnColor

            // Both stops take the fog color; alpha goes from the fog alpha at ratio 204 to fully
            // opaque at 255, and forceInvalidate pushes the new stops to the sheet.
            val c1 = colors[0]
            c1.color = dawnColor
            c1.ratio = 204f
            c1.alpha = dawnLevel

            val c2 = colors[1]
            c2.color = dawnColor
            c2.ratio = 255f
            c2.alpha = 1f
            this.overcastSprite.forceInvalidate()
        }

    }
}
