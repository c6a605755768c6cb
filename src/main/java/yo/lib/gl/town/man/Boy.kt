package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import app.math.HexUtil
import yo.lib.gl.town.creature.CreatureContext

/**
 * A schoolboy. age (years, NaN = random) makes him taller: 5 years is 0.6 of a grown-up, 20 and
 * older is full size.
 */
class Boy(creatureContext: CreatureContext) : Man(creatureContext) {

    init {
        val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.findFactory("boy")
        factory.lazyDisplayObjects = true
        body = ManBody(this, factory)
        tapSoundNames = Array(3) { i -> "boy_laugh-" + HexUtil.padTwoDigits(i + 1) }
        type = 4
    }

    override fun randomise() {
        if (age.isNaN()) age = (7 + Math.random() * 9).toFloat()
        val a = Math.min(20f, Math.max(5f, age))
        identityScale = 0.6f + 0.4f * (a - 5) / 15
        super.randomise()
    }
}
