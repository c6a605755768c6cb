package yo.lib.gl.town.creature

import yo.lib.gl.town.street.Street

/**
 * The creature walks along the street in profile until it is off the street at one end (the
 * target anchor: 1 = left end x1, 2 = right end x2; 0 = the end it is heading to), then it exits.
 */
open class StreetWalkScript(creature: Creature, @JvmField val street: Street) : ProfileWalkScript(creature) {
    private var targetAnchor = 0

    fun setTargetAnchor(anchor: Int) {
        targetAnchor = anchor
    }

    override fun doStart() {
        val anchor = if (targetAnchor != 0) targetAnchor else if (creature.direction == 1) 1 else 2
        val halfWidth = creature.width / 2
        targetX = if (anchor == 1) street.x1 - halfWidth else street.x2 + halfWidth
        checkTargetOnTick = true
        super.doStart()
    }

    override fun doFinish() {
        super.doFinish()
        if (isCancelled) return
        if (!creature.isDisposed) creature.exited()
    }
}
