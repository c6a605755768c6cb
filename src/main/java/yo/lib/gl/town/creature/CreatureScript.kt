package yo.lib.gl.town.creature

import rs.lib.gl.actor.Actor2dScript

/**
 * Base of the scripts that drive a creature (man, cat, dog...) in the street.
 */
open class CreatureScript(creature: Creature) : Actor2dScript(creature) {
    @JvmField
    protected var creature: Creature = creature
}
