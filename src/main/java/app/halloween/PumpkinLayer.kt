/*
 * Shows two pumpkins in the landscape while the current moment's day has forecast flag 1, and
 * removes them otherwise. Attaching, and each context change that touches the day or everything,
 * re-checks the flag through updateContent. That method acts only when the result differs from
 * contentAdded, so the pumpkins are not added twice. Detaching disposes any pumpkins that are
 * present and resets the flag.
 */
package app.halloween

import app.landscape4.LandscapeDelta
import app.random.RandomUtils
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.mp.gl.landscape.core.LandscapePart

class PumpkinLayer : LandscapePart() {
    private val pumpkins = ArrayList<Pumpkin>()
    /**
     * Records whether the pumpkins are in the scene; updateContent and doDetach check it to skip
     * work that is not needed.
     */
    private var contentAdded = false

    private fun addPumpkin(p: Pumpkin) {
        container.addChild(p)
        pumpkins.add(p)
    }

    private fun addContent() {
        // The cast requires the landscape to be a WinterLandscape, and checkNotNull throws if its
        // projector is null.
        val projector = checkNotNull((view.landscape as WinterLandscape).view.projector)
        val vs = vectorScale

        // pumpkin 1 (bigger)
        run {
            val pumpkin = createPumpkin()
            pumpkin.screenX = 441 * vs
            // Random tilt of -10 to 10 degrees converted to radians; for example, 10 degrees gives
            // about 0.1745.
            pumpkin.rotation = (RandomUtils.randomFloat(-10f, 10f) * Math.PI / 180).toFloat()
            // Depth comes from the projector's distance at a scaled layout coordinate, which
            // places this pumpkin slightly further than the second.
            pumpkin.worldZ = projector.distanceAt(1132 * vs)
            pumpkin.scale = 0.6f
            addPumpkin(pumpkin)
        }

        // pumpkin 2 (smaller)
        run {
            val pumpkin = createPumpkin()
            pumpkin.screenX = 856 * vs
            pumpkin.rotation = (RandomUtils.randomFloat(-10f, 10f) * Math.PI / 180).toFloat()
            pumpkin.worldZ = projector.distanceAt(1125 * vs)
            pumpkin.scale = 0.5f
            addPumpkin(pumpkin)
        }
    }

    private fun createPumpkin(): Pumpkin {
        val pumpkin = Pumpkin(view)
        pumpkin.setZOrderUpdateEnabled(true)
        return pumpkin
    }

    private fun removeContent() {
        // Disposing each pumpkin and then clearing the list leaves it empty for the next
        // addContent.
        for (pumpkin in pumpkins) pumpkin.dispose()
        pumpkins.clear()
    }

    private fun updateContent() {
        val addContent = landscape.context.momentDay.hasForecastFlag(1)
        if (contentAdded == addContent) return
        contentAdded = addContent
        if (addContent) {
            addContent()
        } else {
            removeContent()
        }
    }

    override fun doAttach() {
        updateContent()
    }

    override fun doDetach() {
        if (!contentAdded) return
        contentAdded = false
        removeContent()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (!delta.all && !delta.dayChanged) return
        updateContent()
    }
}
