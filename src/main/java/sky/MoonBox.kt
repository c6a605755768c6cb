/*
 * Draws the moon in the classic sky. Sky delta events mark the box invalid, and doValidate
 * rebuilds everything through update. update hides the moon in full day or when sky luminance is
 * high. Otherwise it positions, scales, colors, phases and rotates the moon, then tints the body
 * with the overcast color and moonAlpha. moonAlpha is written in the same pass just before the
 * body transform reads it.
 */
package sky

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.ColorValue
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.Matrix2
import app.sky.ClassicSky
import app.sky.SkyChildBase
import app.sky2.SkyEvent
import kotlin.math.PI
import kotlin.math.abs

class MoonBox(sky: ClassicSky) : SkyChildBase(sky) {
    /**
     * The view and its atlas frames are built on the first access of moonView.
     */
    private val moonLazy = lazy { MoonView(sky.atlas) }
    val moonView: MoonView by moonLazy

    private var moonAlpha = 0f
    private val tint = ColorValue()
    private val point = Matrix2()

    init {
        name = "moonBox"
    }

    /**
     * Returns alpha of moon box [0,1] depending on the sky luminance at the adjusted elevation.
     */
    private fun computeAlpha(): Float {
        val adjustedElevation = skyModel.getAdjustedElevation()
        val y = skyModel.elevationToY(adjustedElevation.toDouble())
        val luminance = ColorMath.luminance(skyModel.getColorForAlpha(y))
        // Between luminance 0.05 and 0.6 the alpha fades linearly; for example, 0.325 gives 1 -
        // 0.275/0.55 = 0.5.
        if (luminance < 0.05f) return 1f
        if (luminance >= 0.6f) return 0f
        return 1 - (luminance - 0.05f) / 0.55f
    }

    private fun update() {
        // Full day hides the moon and skips every other step.
        var visible = skyModel.isFullDay()
        visible = !visible
        if (!visible) {
            moonView.isVisible = visible
            return
        }

        val alpha = computeAlpha()
        moonAlpha = alpha
        // A zero alpha, from luminance at or above 0.6, also hides the moon before any positioning
        // work.
        visible = alpha > 0
        moonView.isVisible = visible
        if (!visible) return

        skyModel.getMoonPoint(point)
        moonView.x = point.x
        moonView.y = point.y

        val masterScale = skyModel.getHorizonHeight() / 64
        // The moon is rescaled only when the horizon-derived scale drifts by more than 0.005; for
        // example, a horizon height of 128 gives scale 2.
        if (abs(moonView.scaleX - masterScale) > 0.005) {
            moonView.scaleX = masterScale
            moonView.scaleY = masterScale
        }

        moonView.applyColor(skyModel.getSunColor())

        val phase: Float = landscapeContext.getSkyModel().getSunMoonState().moonPhase.toFloat()
        moonView.updatePhase(phase)

        // This is the moon angle in degrees offset by -90; angle 0 gives -90, which becomes -π/2
        // radians below and applies to the shadow only.
        val totalRotation: Float = (-landscapeContext.getMoonModel().getMoonState().angle - 90).toFloat()
        val southernHemisphere = checkNotNull(skyModel.locationModel.location.getCurrentInfo()).getGeoInfo().getLatitude() < 0
        // In the southern hemisphere the whole view turns by π, and the shadow rotation adds on
        // top of that. This throws if the location has no current info.
        moonView.rotation = if (southernHemisphere) PI.toFloat() else 0f
        val shadowAngle = (totalRotation * PI / 180).toFloat()
        moonView.rotateShadow(shadowAngle)
        val ct = skyModel.getOvercast().getColorAt(moonView.y, tint)
        var cc = 0
        // Only an overcast color with non-zero alpha contributes; otherwise cc stays 0.
        if (ct.alpha > 0) {
            cc = ColorMath.withAlpha(ct.color, ct.alpha)
        }
        val stageTransform = checkNotNull(stage).v
        // Fills the stage's v transform from white, the overcast color and moonAlpha, then applies
        // it to the body quad only.
        ColorUtils.applyTransform(stageTransform, 0xffffff, cc, moonAlpha)
        moonView.body.setColorTransform(stageTransform)
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        val event = e.value as SkyEvent
        // Events that are unchanged and have no changed source are ignored.
        if (!event.isChanged && event.changedSource == null) return
        invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        // Hiding does nothing; showing adds the view and forces a fresh update.
        if (!value) return
        addChild(moonView)
        invalidate()
    }

    override fun doValidate() {
        update()
    }
}
