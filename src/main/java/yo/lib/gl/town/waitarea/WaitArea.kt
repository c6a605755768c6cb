/*
 * Tracks the men waiting in a street area spanning x1..x2 and z1..z2, and hands out free places in
 * it. Men and reserved locations are each kept in lists sorted by x when they are inserted.
 * findVacantX merges the two lists to find the widest free gap. The randomize methods combine that
 * x with a seeded random z between z1 and z2. A man added here is removed again by onManDisposed
 * when he is disposed.
 */
package yo.lib.gl.town.waitarea

import app.random.RandomUtils
import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.event.EventListener
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation

class WaitArea(val welriVex: WelriVex, val street: Street, val x1: Float = 0f, val z1: Float = 0f, val x2: Float = 0f, val z2: Float = 0f) {
    private val men = ArrayList<Man>()
    private val reservedLocations = ArrayList<WaitAreaLocation>()
    @JvmField
    var maxSaturation = 4.5f

    private val onManDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            val e = checkNotNull(value)
            val actor = e.actor
            val man = actor as Man
            remove(man)
        }
    }

    init {
        // When showMarks is on, this adds a MarkPart spanning x1 to x2 at the screen height
        // projected from z1, with each value divided by vectorScale.
        if (showMarks) {
            val projector = checkNotNull(welriVex.view.projector)
            val cy = projector.projectFrom(0f, z1)
            val markPart = MarkPart("mark" + x1)
            markPart.vectorX = x1 / welriVex.vectorScale
            markPart.vectorY = cy / welriVex.vectorScale
            markPart.setVectorWidth((x2 - x1) / welriVex.vectorScale)
            welriVex.add(markPart)
        }
    }

    /**
     * Inserts the man after the last man with a smaller x, so a man with an equal x goes before
     * the existing ones. For example, with men at 10 and 30, a new man at 20 gets index 1, giving
     * 10, 20, 30.
     */
    private fun addXSorted(man: Man) {
        var index = 0;
        var i = 0
        men.forEach {
            i++
            if (it.x < man.x) index = i
        }
        men.add(index, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

    // Picks a random x inside the widest gap between the men and the reserved locations.
    private fun findVacantX(): Float {
        // Merges the two sorted lists, taking the smaller x on each pass, and measures each gap
        // from the previous edge, starting at x1 and closing at x2. For example, with x1 0, x2
        // 100, a man at 20 and a reservation at 50, the gaps are 20, 30 and 50, so the gap
        // starting at 50 wins. A strict comparison keeps the leftmost of equal gaps, and with both
        // lists empty the whole span is used.
        var space1Right = x1
        val manIt = men.iterator()
        val locationIt = reservedLocations.iterator()
        var nextMan: Man? = null
        var nextLocation: StreetLocation? = null
        var maxSpace = 0f
        var maxSpaceLeft = x1
        // The check throws IllegalStateException on the 1000th pass.
        var wdog = 1000
        while (nextMan != null || nextLocation != null || manIt.hasNext() || locationIt.hasNext()) {
            check(--wdog != 0)
            if (nextMan == null && manIt.hasNext()) nextMan = manIt.next()
            if (nextLocation == null && locationIt.hasNext()) nextLocation = locationIt.next()
            var space1Left: Float
            if (nextMan != null) {
                if (nextLocation != null) {
                    if (nextMan.x < nextLocation.x) {
                        space1Left = nextMan.x
                        nextMan = null
                    } else {
                        space1Left = nextLocation.x
                        nextLocation = null
                    }
                } else {
                    space1Left = nextMan.x
                    nextMan = null
                }
            } else {
                space1Left = checkNotNull(nextLocation).x
                nextLocation = null
            }
            val space = space1Left - space1Right
            if (space > maxSpace) {
                maxSpace = space
                maxSpaceLeft = space1Right
            }
            space1Right = space1Left
        }
        val space = x2 - space1Right
        if (space > maxSpace) {
            maxSpace = space
            maxSpaceLeft = space1Right
        }
        val projector = checkNotNull(welriVex.view.projector)
        // The margin keeps the pick away from both edges of the gap and scales with the
        // projector's inverse scale at z1. A gap narrower than two margins yields exactly its left
        // edge plus the margin.
        val margin = 13.65f * projector.inverseScale(z1)
        return (maxSpaceLeft + margin + Math.random() * Math.max(0f, maxSpace - 2 * margin)).toFloat()
    }

    fun add(man: Man) {
        addXSorted(man)
        man.onDisposed.add(onManDisposed)
    }

    fun dispose() {
        // Unlike disposeAllMen, this leaves the men themselves undisposed and also drops every
        // reservation.
        men.forEach { man: Man -> detachMan(man) }
        men.clear()
        reservedLocations.clear()
    }


    fun disposeAllMen() {
        men.forEach { man: Man ->
            detachMan(man)
            man.dispose()
        }
        men.clear()
    }

    fun randomizeEntranceLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtils.interpolateSeeded(z1, z2)
        return result
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtils.interpolateSeeded(z1, z2)
        return result
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
        var index = 0
        var i = 0
        reservedLocations.forEach {
            i++
            if (it.x < newLocation.x) index = i
        }
        reservedLocations.add(index, newLocation)
    }

}
