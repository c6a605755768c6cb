/*
 * Maps a kind name to a new creature instance, building a fresh object on each call.
 */
package yo.lib.gl.town.man

import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.moroz.Moroz

/**
 * Makes the street creatures of the classic town by kind name.
 */
object ClassicCreatureFactory {
    @JvmStatic
    fun create(context: CreatureContext, name: String): Creature {
        // Matching is exact and case-sensitive; any other name, such as "Dog", throws
        // IllegalArgumentException naming it.
        return when (name) {
            "gentleman" -> Gentleman(context)
            "woman" -> Woman(context)
            "boy" -> Boy(context)
            "moroz" -> Moroz(context)
            "cat" -> Cat(context)
            "dog" -> Dog(context)
            else -> throw IllegalArgumentException("unknown creature, name=$name")
        }
    }
}
