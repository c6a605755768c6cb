/*
 * Shows three pumpkin sprites in the street scene while the current day has forecast flag 1, and
 * removes them when it does not. Attaching, and any context change that is a full refresh or a day
 * change, lead to updateContent. updateContent compares the flag with contentAdded and only adds
 * or removes pumpkins when the two differ, so repeated calls never duplicate them. Each pumpkin is
 * both a child of the container and an entry in the pumpkins list, and removal disposes every
 * listed pumpkin.
 */
package app.welrivex

import app.landscape4.LandscapeDelta
import app.random.RandomUtils
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.mp.gl.landscape.core.LandscapePart

class HalloweenPumpkinsPart : LandscapePart() {
    private val pumpkins = ArrayList<Pumpkin>()
    /**
     * Tracks whether the pumpkins currently exist; updateContent and doDetach keep it in step with
     * the pumpkins list.
     */
    private var contentAdded = false

    override fun doAttach() {
        updateContent()
    }

    override fun doDetach() {
        // The flag is reset before removal so that a later attach starts from nothing and adds the
        // pumpkins again if the flag still holds.
        if (contentAdded) {
            contentAdded = false
            removeContent()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Only a full refresh or a day change can change momentDay, so every other delta is
        // ignored.
        if (!delta.all && !delta.dayChanged) return
        updateContent()
    }

    private fun addContent() {
        // Throws IllegalStateException if the landscape view has no projector, before any pumpkin
        // is created.
        checkNotNull((view.landscape as WelriVexLandscape).view.projector)
        val worldZ = 790f * vectorScale
        var pumpkin = createPumpkin()
        pumpkin.worldZ = worldZ
        pumpkin.screenX = 283.45f * vectorScale
        pumpkin.screenY = 1161.35f * vectorScale
        // A random tilt between -10 and 10 degrees is converted to radians, e.g. 10 degrees gives
        // about 0.1745.
        pumpkin.rotation = (RandomUtils.interpolate(-10f, 10f) * Math.PI / 180).toFloat()
        pumpkin.scale = 0.6f
        addPumpkin(pumpkin)

        pumpkin = createPumpkin()
        pumpkin.worldZ = worldZ
        pumpkin.screenX = 712.6f * vectorScale
        pumpkin.screenY = 1161.35f * vectorScale
        pumpkin.rotation = (RandomUtils.interpolate(-10f, 10f) * Math.PI / 180).toFloat()
        pumpkin.scale = 0.6f
        addPumpkin(pumpkin)

        pumpkin = createPumpkin()
        pumpkin.worldZ = worldZ
        pumpkin.screenX = 849.25f * vectorScale
        pumpkin.screenY = 1135.4f * vectorScale
        pumpkin.rotation = (RandomUtils.interpolate(-10f, 10f) * Math.PI / 180).toFloat()
        // The third pumpkin sits slightly higher on screen and is drawn smaller than the other
        // two.
        pumpkin.scale = 0.4f
        addPumpkin(pumpkin)
    }

    private fun removeContent() {
        val n = pumpkins.size
        for (i in 0 until n) {
            val pumpkin = pumpkins[i]
            pumpkin.dispose()
        }
        // Clearing after disposal leaves the list empty, so a later add starts from scratch.
        pumpkins.clear()
    }

    private fun createPumpkin(): Pumpkin {
        val pumpkin = Pumpkin(view)
        pumpkin.setZOrderUpdateEnabled(true)
        return pumpkin
    }

    private fun addPumpkin(pumpkin: Pumpkin) {
        container.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun updateContent() {
        val on = landscape.context.momentDay.hasForecastFlag(1)
        // No change when the wanted state already matches, e.g. a second day change with the same
        // flag.
        if (contentAdded == on) return
        contentAdded = on
        if (on) {
            addContent()
        } else {
            removeContent()
        }
    }
}
