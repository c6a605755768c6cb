package yo.lib.gl.town.clock

import app.landscape4.LandscapeDelta
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.stage.landscape.parts.StaticObjectPart

/**
 * A street or tower clock on a house: its hands ("hourHand" and "minuteHand" children of the clock
 * symbol) show the local time of the landscape moment.
 */
class ClockPart(name: String, distance: Float) : StaticObjectPart(name, distance) {

    override fun doAttach() {
        super.doAttach()
        updateHands()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        super.doLandscapeContextChange(delta)
        val momentDelta = delta.momentDelta
        if (delta.all || momentDelta != null && momentDelta.moment) {
            updateHands()
        }
    }

    private fun findHand(vararg names: String): DisplayObject? {
        for (name in names) {
            val hand = container.getChildByNameOrNull(name)
            if (hand != null) return hand
        }
        return null
    }

    private fun updateHands() {
        if (dob == null) return
        val hours = context.moment.localRealHour
        if (hours.isNaN()) return
        val minutes = (hours - Math.floor(hours.toDouble()).toFloat()) * 60
        // The hour hand turns once in 12 hours, the minute hand once an hour; 0 points up.
        findHand("hourHand", "hour_hand", "hour")?.rotation = ((hours % 12) / 12f * 2 * Math.PI).toFloat()
        findHand("minuteHand", "minute_hand", "minute")?.rotation = (minutes / 60f * 2 * Math.PI).toFloat()
    }
}
