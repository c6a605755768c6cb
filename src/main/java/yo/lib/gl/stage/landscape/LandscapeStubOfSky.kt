/*
 * Draws a flat color quad in place of the sky. It uses the fog sky color when the weather hides
 * the sky, and otherwise the sky model's gradient color at 255. It listens for context changes
 * only while on stage, recoloring on each change and once when added.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.ColorQuad

import yo.lib.mp.gl.landscape.core.LandscapeView

class LandscapeStubOfSky(private val landscapeView: LandscapeView) : ColorQuad() {

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val context = landscapeView.context
        setColor(
            if (context.weather.sky.isHidden()) context.fog.skyColor
            else landscapeView.skyModel.getGradientColor(255)
        )
    }

    override fun doStageAdded() {
        landscapeView.context.onChange.add(onLandscapeContextChange)
        // Colors the quad right away, since no change event may arrive before the first frame.
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
    }
}
