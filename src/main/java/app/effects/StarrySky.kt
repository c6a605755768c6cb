/*
 * Draws the night sky layer: a star sheet built from the shared stars texture plus a StarField of
 * shooting stars. Sky events drive update(), which hides the sheet by day and otherwise fades both
 * with sun altitude, then sets the sheet's alpha from that visibility and the sky gradient at the
 * layer's height.
 */
package app.effects

import rs.lib.mp.event.DeltaEvent
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import app.texture.factory.TextureFactory
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.event.ValueEvent
import yo.lib.mp.gl.core.CoreGlView

class StarrySky(sky: SkyLayerBase): SkyChildBase(sky) {
    private val tint = ColorAlpha()
    private val sheet = TextureFactory.createStarSheet(CoreGlView.getInstance().coreTexturesRepo.starsTexture().texture)
    private var visibility = 1f

    var stars: StarField
        private set

    init {
        // Stays hidden until the first update() decides from sky state.
        sheet.visible = false
        sheet.isEnabled = isContentVisible
        sheet.setPlay(isPlay())
        addChild(sheet)
        stars = StarField(sky)
        addChild(stars)
    }

    private fun computeVisibility(): Float {
        val sunAltitude = skyModel.locationModel.getAstro().getSunMoonState().sun.altitude.toFloat()
        // Linear between altitude 1 and -15: -7 gives (1 + 7) / 16 = 0.5, and both ends meet the
        // clamped values.
        return when {
            sunAltitude >= 1 -> 0f
            sunAltitude <= -15 -> 1f
            else -> 1 * (1f - sunAltitude) / 16
        }
    }

    private fun updateVisibility () {
        visibility = computeVisibility()
    }

    private fun update () {
        val isDay = skyModel.isDay()
        if (isDay) {
            // By day only the sheet is hidden; the stars keep their last visibility.
            sheet.visible = !isDay
            return
        }
        updateVisibility()
        val isVisible = (visibility > 0f)
        sheet.visible = isVisible
        stars.visible = isVisible
        if (!isVisible) return
        updateLight()
    }

    private fun updateLight () {
        val h = height
        if (h.isNaN()) return
        val c = skyModel.heightGradient().colorAt(h, tint)
        val a = 1f - c.alpha
        sheet.alpha = visibility * a
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        // Nothing is applied while hidden; doContentVisible runs update() on showing to catch up.
        if (!isContentVisible) return
        val evt = e.value as SkyEvent
        if (evt.all || evt.skyChanged) {
            update()
            return
        }

        val delta = evt.delta
        if (delta != null && delta.lightChanged) {
            updateLight()
        }

    }

    override fun doContentPlay(play: Boolean) {
        sheet.setPlay(play)
    }

    override fun doContentVisible (visible: Boolean) {
        if (isDisposed) return
        sheet.isEnabled = visible
        if (visible) update()
    }

    override fun doDispose() {
        super.doDispose()
        if (!sheet.isDisposed) sheet.dispose()
    }

    override fun doLayout() {
        applyBounds()
        val height = height
        val width = width
        sheet.y = height
        // toInt truncates fractions, and a NaN size becomes 0.
        sheet.setSize(width.toInt(), height.toInt())
    }

    companion object {}
}
