/*
 * Horse body whose armatures come from the dragonBones factory passed in; buildArmature forwards
 * each name unchanged, and the companion lists the three armature names the body uses.
 */
package yo.lib.gl.animals.horse2

import dragonBones.Armature
import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.ArmatureBody
import yo.lib.gl.town.creature.Creature

class Horse2Body(creature: Creature, armatureFactory: ArmatureFactory) : ArmatureBody(creature, armatureFactory) {
    companion object {
        const val NECK_HEAD = "NeckHead"
        const val START_WALK = "StartWalk"
        const val WALK = "Walk"
        val ARMATURE_NAMES = arrayOf("Walk", "NeckHead", "StartWalk")
    }

    override fun buildArmature(armatureName: String): Armature {
        return armatureFactory.buildArmature(armatureName)
    }
}
