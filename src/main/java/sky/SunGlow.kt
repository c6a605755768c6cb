/*
 * Draws a glow sprite over the sun in a landscape view and redraws it on every sky model change
 * while it is on stage. triggerUpdate hides the glow when the sun is hidden, the landscape does
 * not want sky, occlusion leaves nothing, or night intensity is 1. Otherwise it places and scales
 * the sprite by elevation and builds a color transform from the sun glow color, the fog color and
 * a product of fade factors. point serves as a reused buffer across local and global coordinates.
 */
package sky

import app.math.MathUtils
import rs.lib.mp.color.ColorComponents
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.TextureQuad
import skymodel.GlowFactorTable
import skymodel.GlowScaleTable
import yo.lib.mp.gl.landscape.core.LandscapeView

class SunGlow(private val landscape: LandscapeView) : DisplayObjectContainer() {
    private var glowSprite: TextureQuad
    private val glowColor: ColorComponents

    private val point = Matrix2()
    private val listener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            triggerUpdate()
        }
    }

    /**
     * Mirrors the last value passed to setVisible so that repeated calls skip the superclass.
     */
    private var lastVisible = true

    init {
        val cm = landscape.getYostage()
        val frame = cm.coreTexturesRepo.getAtlasSource().atlas.findFrame("glow")
        val sprite = TextureQuad(frame)
        sprite.pivotX = sprite.width/ 2
        sprite.pivotY = sprite.height/ 2
        // The sprite starts hidden until the first triggerUpdate decides otherwise.
        sprite.isVisible = false
        addChild(sprite)
        glowSprite = sprite
        glowColor = ColorComponents()
    }

    private fun computeFactor(lightness: Float): Float {
        var factor: Float
        // Lightness above 0.7 gives 1, lower values scale linearly, and any non-zero result is
        // raised to at least 0.4. For example, 0.14 gives 0.2 and then 0.4, while 0 stays 0.
        factor = if (lightness > 0.7) 1f else lightness/ 0.7f
        if (factor != 0f && factor < 0.4) {
            factor = 0.4f
        }
        return factor
    }

    private fun triggerUpdate() {
        // Requires the glow to be on a stage; the listener is only registered in doStageAdded.
        val currentStage = stage ?: throw IllegalStateException("Required value was null.")
        val context = landscape.getContext()
        val skyModel = landscape.getSkyModel()
        var show = skyModel.isSunVisible()
        if (show) {
            show = landscape.wantSky
        }
        if (!show) {
            glowSprite.isVisible = false
            return
        }

        skyModel.getScaledSunPosition(point)
        // Occlusion is queried in global coordinates, so the point and radius are converted there
        // and the point is converted back for placement.
        landscape.getContainer().localToGlobal(point, point)
        val radius = distanceLocalToGlobal(skyModel.getOvercastLevel() * skyModel.getScale()/ 2)
        val occlusion = landscape.findShinerOcclusion(point.x, point.y, radius) * skyModel.getBrightness()
        // Occlusion is scaled by brightness, and a zero from either one hides the glow.
        show = occlusion > 0
        landscape.getContainer().globalToLocal(point, point)
        val sunX = point.x
        val sunY = point.y

        val nightShift = context.skyColorModel.getNightIntensity()
        var alpha: Int
        var panLight: Float
        var panShadow: Float

        show = show && nightShift != 1f
        glowSprite.isVisible = show
        if (!show) return

        val elevation = skyModel.getSunElevation()
        val lightness: Float = computeFactor(occlusion)
        alpha = context.fog.getSkyArgb(4500F)
        panShadow = alpha.shr(24).and(0xff).toFloat()
        // A non-zero fog alpha byte is passed through MathUtils.map from 180..255 onto 1..0, while
        // a zero alpha leaves full strength.
        if (panShadow > 0) panShadow = MathUtils.map(panShadow, 180f, 255f, 1f, 0f) else panShadow = 1f

        panLight = 0.8f * GlowFactorTable.table[elevation]
        panLight *= lightness
        panLight *= panShadow
        // The night fade is 1 - min(1, 2·nightShift); for example, 0.25 gives 0.5, and 0.5 or more
        // gives 0.
        val opacity = 1.0f - 1.0f.coerceAtMost(2.0f * nightShift)
        panLight *= opacity
        // The white alpha term keeps at least 10% of the light.
        panLight *= 0.9f * skyModel.getWhiteAlpha() + 0.1f

        val scale0 = GlowScaleTable.table[elevation]
        val scale = scale0 * skyModel.getScale()
        glowSprite.scaleX = 15 * scale
        // Both axes get 15 times the elevation table scale times the model scale.
        glowSprite.scaleY = scale0 * skyModel.getScale() * 15
        glowSprite.x = sunX
        glowSprite.y = sunY
        ColorConverter.fromRgb(skyModel.getSunGlowColor(), glowColor)
        // The glow alpha is scaled by 1 - 2·nightShift, which halves it at 0.25.
        glowColor.setAlpha(glowColor.getAlpha() * (1 - (2 * nightShift)))
        val c = ColorConverter.toRgb(glowColor)
        val transform = currentStage.v
        // Combines the glow color, the fog ARGB and panLight into the stage's v transform for the
        // sprite.
        ColorUtils.applyTransform(transform, c, alpha, panLight)
        glowSprite.setColorTransform(transform)
    }

    override fun doStageAdded() {
        // Subscribes while on stage and draws at once, so the glow is correct before the next
        // change event.
        landscape.getSkyModel().changeEvent.add(listener)
        triggerUpdate()
    }

    override fun doStageRemoved() {
        // Unsubscribing here stops updates after removal, when triggerUpdate would have no stage.
        landscape.getSkyModel().changeEvent.remove(listener)
    }

    override fun isVisible(): Boolean = super.isVisible()

    override fun setVisible(value: Boolean) {
            if (lastVisible == value) return
            lastVisible = value
            super.setVisible(value)
        }
}
