/*
 * Draws the sky as stacked colour bands, one quad for each pair of adjacent gradient stops, with
 * an optional flat horizon quad below them. The view listens to the model's change event only
 * while it is on stage. Each change, and each switch to content-visible, runs update. update hides
 * the bands on a polar day and otherwise invalidates, so doValidate rebuilds the geometry.
 * doValidate stacks the bands top-down, where a stop ratio of 255 reaches the full height, then
 * sizes the horizon quad from the model's time override.
 */
package app.sky

import app.config2.ErrorReporter
import app.sky2.SkyModel
import app.util.MathUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import kotlin.math.floor

class SkyView(skyModel: SkyModel) : ValidatedDisplayObject() {

    private val skyModel: SkyModel
    private val quads = ArrayList<ColorQuad>()
    private val container = DisplayObjectContainer()
    private val horizonQuad = ColorQuad()

    init {
        this.skyModel = skyModel
        addChild(container)
        // doValidate fills quads[i - 1] for each stop after the first, so these three quads cover
        // gradients of up to four stops.
        for (i in 0..2) {
            val quad = ColorQuad()
            quad.name = "quad_$i"
            quad.width = width
            quad.height = height
            quads.add(quad)
            container.addChild(quad)
        }

        // Not added here; doValidate attaches or detaches it from the container.
        horizonQuad.name = "horizonQuad"

        setInteractive(true)
    }


    private val skyListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            update()
        }
    }

    private fun update() {
        // A polar day (the sun up all day) hides the sky bands.
        val isArcticDay = skyModel.locationModel.day.isPolarDay

        // Bands show only when it is not a polar day and the content is visible, and only then is
        // a rebuild requested.
        val isVisible = !isArcticDay && isContentVisible
        container.visible = isVisible
        if (isVisible) {
            invalidate()
        }
    }

    override fun doContentVisible(value: Boolean) {
        // Only becoming visible triggers update; going hidden leaves container.visible as it was.
        if (!value) return

        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The listener is added on entering the stage and removed before super on leaving, so the
        // model holds it only while the view is attached.
        skyModel.changeEvent.add(skyListener)
    }

    override fun doStageRemoved() {
        skyModel.changeEvent.remove(skyListener)
        super.doStageRemoved()
    }

    override fun doValidate() {
        // Without a width no band can be laid out, so validation waits.
        if (width.isNaN()) return

        val height = height
        val gradient = skyModel.getColorGradient()
        val n = gradient.size


        // Each band fades from the previous stop's colour on its top vertices 0 and 1 to this
        // stop's colour on vertices 2 and 3.
        var color = gradient[0].color
        var prevValue = 0f
        for (i in 1..<n) {
            val point = gradient[i]
            val quad = quads[i - 1]
            quad.visible = true
            val nextColor = point.color
            quad.setVertexColor(0, color)
            quad.setVertexColor(1, color)

            quad.setVertexColor(2, nextColor)
            quad.setVertexColor(3, nextColor)
            quad.x = 0f
            quad.y = prevValue
            quad.width = MathUtils.adjustSize(width)

            // The ratio marks the band's bottom edge, e.g. ratio 128 with height 600 gives
            // floor(76800 / 255) = 301, and the band spans from prevValue down to that.
            val h = floor((point.ratio * height) / 255).toInt()

            quad.height = MathUtils.adjustSize(h - prevValue)

            // prevValue grows by the adjusted height, so the next band starts exactly where this
            // one ends.
            prevValue += quad.height
            color = point.color
        }

        // Quads past the n - 1 bands in use are hidden.
        for (i in n-1..<quads.size) {
            val quad = quads[i]
            quad.visible = false
        }

        var extraHeight = Float.NaN

        if (!skyModel.getTimeOverride().isNaN()) {
            // Horizon height is the truncated (override - height) * scale, e.g. (120 - 100) * 2 =
            // 40. The quad takes the last stop colour below the bands; a negative result is
            // reported and leaves extraHeight NaN.
            val computedHeight = ((skyModel.getTimeOverride() - skyModel.getHeight()) * skyModel.getScale()).toInt().toFloat()
            if (computedHeight < 0) {
                ErrorReporter.report(IllegalStateException("extraHeight < 0"))
            } else {

                horizonQuad.setColor(color)
                horizonQuad.x = 0f
                horizonQuad.y = prevValue
                horizonQuad.width = width
                horizonQuad.height = computedHeight
                extraHeight = computedHeight
            }
        }

        // The horizon quad stays attached only while it has a valid height
        DisplayObjectUtils.setChildAttachedAt(container, horizonQuad, !extraHeight.isNaN())
    }


}
