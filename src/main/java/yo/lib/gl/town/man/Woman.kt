/*
 * Builds a man variant with a body from the woman armature factory and lazy display objects, six
 * numbered laugh tap sounds, and front sitting allowed.
 */
package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import app.math.HexUtil
import yo.lib.gl.town.creature.CreatureContext

class Woman(creatureContext: CreatureContext) : Man(creatureContext) {

    init {
        val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.findFactory("woman")
        factory.lazyDisplayObjects = true
        body = WomanBody(this, factory)
        tapSoundNames = Array(6, {i -> "woman_laugh-" + HexUtil.padTwoDigits(i + 1)})

        canSitFront = true
    }

    override fun randomise() {
        // Math.random gives a factor from 1 up to 1.1.
        if (randomHeight) identityScale = (identityScale * (1 + 0.1f * Math.random())).toFloat()
        super.randomise()
    }

}
