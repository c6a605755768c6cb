/*
 * Decides which man to spawn on the street and where each man's route ends. For an unrestricted
 * request, doRandomiseMan first tries a surprise man. If none comes, it falls back to type 1 or
 * type 3, depending on isKidsCondition. Before randomise runs, gentlemen get a weighted hand-item
 * selector and women get a weighted bag selector. doRandomiseRouteFinish gives type-6 men a chance
 * to walk to a different bench, and every other case ends at a random wait area.
 */
package app.welrivex

import app.random.RandomUtils
import app.random.WeightedSelector
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.man.WomanBody
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.bench.BenchLocation

class WelriVexMenController(welriVex: TownStreetScene) : MenController(welriVex) {
    init {
        // Caps the population handled by MenController at 20.
        maxMenCount = 20
    }

    override fun doRandomiseMan(nature: Int): Man {
        val isKids = isKidsCondition
        // -1 means any type: a surprise man is tried first
        var man: Man? = if (nature != -1) {
            null
        } else {
            rollSurpriseMan()
        }
        var type = nature
        // Example: nature -1 with no surprise man gives type 1 when isKidsCondition holds, and
        // type 3 otherwise. Any other nature is used as the type directly.
        if (man == null && nature == -1) {
            type = if (isKids) {
                1
            } else {
                3
            }
        }
        if (man == null) {
            man = myFactory.createForType(type)
        }
        if (man is Gentleman) {
            val body = man.body as GentlemanBody
            // Item 0 has weight 0.4, twice the weight of each of the three named items.
            body.handItemRandomiser = WeightedSelector(
                arrayOf(
                    Pair(0.4f, 0),
                    Pair(0.2f, GentlemanBody.DIPLOMAT),
                    Pair(0.2f, GentlemanBody.PORTFEL),
                    Pair(0.2f, GentlemanBody.VIOLIN)))
        } else if (man is Woman) {
            val body = man.body as WomanBody
            // The three bag options carry equal weights.
            body.bagRandomiser = WeightedSelector(arrayOf(Pair(0.2f, 0), Pair(0.2f, WomanBody.HAND_BAG), Pair(0.2f, WomanBody.BIG_BAG)))
        }
        man!!.randomise()
        return man
    }

    override fun doRandomiseRouteFinish(man: Man, routeFinish: StreetLocation?, routeAlterable: Boolean): StreetLocation? {
        var result: StreetLocation? = null
        // men of type 6 may head for a bench other than the one they are at
        if (ClassicManFactory.isOfType(man, 6)) {
            val benches = myHost.streetBenches
            // Roughly 60% of type-6 men try a bench. The index range 0..size-1 is inclusive, so
            // any bench can be picked.
            if (Math.random() < 0.6) {
                val benchIndex = RandomUtils.randomIntBetween(0, benches.size - 1)
                val bench = benches[benchIndex]
                // If the picked bench is the one the man's current route already finishes at,
                // result stays null and the wait-area fallback is used.
                if (!(routeFinish is BenchLocation && routeFinish.seat.bench == bench)) {
                    result = bench.randomizeEntranceLocation(man)
                }
            }
        }
        return if (result != null) {
            result
        } else {
            // The fallback picks a wait area uniformly, e.g. with 4 areas the index falls in 0..3.
            val index0 = RandomUtils.randomIntBetween(0, myHost.waitAreas.size - 1)
            myHost.waitAreas[index0].randomizeEntranceLocation()
        }
    }
}
