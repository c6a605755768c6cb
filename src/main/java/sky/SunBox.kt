/*
 * Places and tints the sun in a sky layer. The Sun view is created lazily, added once content
 * becomes visible, and rebuilt through update whenever a relevant sky event invalidates the box.
 * update hides the sun unless the model reports it visible, then positions it, sets an overall
 * scale from the overcast level and scales the crown by elevation. updateLight then tints both
 * quads and sets their alpha from the white alpha. sunPoint is a shared buffer filled in both
 * methods.
 */
package sky

import rs.lib.mp.event.DeltaEvent
import app.config2.Log2
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.color.ColorValue
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.Matrix2
import app.sky.ClassicSky
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import app.sky2.SkyModel
import skymodel.SunScaleTable
import kotlin.math.abs

class SunBox(sky: SkyLayerBase) : SkyChildBase(sky) {
    private val sunLazy = lazy {
        // The box name is set only when the sun is first created, and a layer that is not a
        // ClassicSky throws here.
        name = "SunBox"
        val classicSky = sky as ClassicSky
        Sun(classicSky.atlas)
    }
    val sun: Sun by sunLazy

    private val tint = ColorValue()
    private val sunPoint = Matrix2()

    private fun updateScale() {
        val sunElevation = skyModel.locationModel.getAstro().getSunState().position.elevation
        val crown = sun.getCrownQuad()
        val k = SunScaleTable.table[sunElevation.toFloat()]
        // The crown scale is the table value times 1.2; for example, 0.5 gives 0.6.
        val sunScale = k * 0.6f * 2
        crown.scaleX = sunScale
        crown.scaleY = sunScale
    }

    private fun update() {
        val model = skyModel
        val visible = model.isSunVisible()
        sun.isVisible = visible
        if (!visible) return

        val p = model.fillSunPosition(sunPoint)
        val p2: Matrix2
        // Without a sun point, the position is logged and the sun goes to a fixed fallback of
        // (100, 10).
        if (p == null) {
            Log2.info("SunBox, skyModel.sunPoint not found, skyModel.width=${model.getWidth()}, sunp=" + model.locationModel.getAstro().getSunState().position)
            p2 = sunPoint
            p2.x = 100f
            p2.y = 10f
        } else {
            p2 = p
        }

        sun.x = p2.x
        sun.y = p2.y

        val masterScale = model.getOvercastLevel()/ 66f
        // The overall scale is the overcast level divided by 66 (for example, 33 gives 0.5) and is
        // reapplied only when it moves by more than 0.01.
        if (abs(sun.scaleX - masterScale) > 0.01) {
            sun.scaleX = masterScale
            sun.scaleY = masterScale
        }
        updateScale()
        updateLight()
    }

    private fun updateLight() {
        val model = skyModel
        val c = model.getSunGlowColor()
        val p = model.fillSunPosition(sunPoint)
        // With no position, the previous tint and alpha stay in place.
        if (p == null) {
            Log2.info("getModel().getSunPointInsideStage() is null")
            return
        }

        val ct = model.getOvercast().getColorAt(p.y, tint)
        var colorAdd = 0
        if (ct.alpha != 0f) {
            colorAdd = ColorMath.withAlpha(ct.color, ct.alpha)
        }
        val st = checkNotNull(stage).v
        // Fills the stage's v transform with the glow color plus the overcast color at the sun's
        // height, then applies it to both quads.
        ColorUtils.applyTint(st, c, colorAdd)
        sun.getGlowQuad().setColorTransform(st)
        sun.getCrownQuad().setColorTransform(st)
        val cloudVolume = model.getWhiteAlpha()
        // Glow alpha runs from 0.1 at white alpha 0 to 0.9 at white alpha 1, and the crown alpha
        // follows white alpha directly.
        sun.getGlowQuad().alpha = 0.1f + 0.8f * cloudVolume
        sun.getCrownQuad().alpha = cloudVolume
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        val event = e.value as SkyEvent
        // Unlike the moon, a sun change alone also triggers revalidation.
        if (!event.isChanged && event.changedSource == null && !event.isSunChanged) return
        invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) return
        // Checking the parent keeps repeated visibility changes from adding the sun twice.
        if (sun.parent == null) {
            addChild(sun)
        }
        invalidate()
    }

    override fun doValidate() {
        update()
    }
}
