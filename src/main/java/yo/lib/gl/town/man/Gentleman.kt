package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import app.math.HexUtil
import yo.lib.gl.town.creature.CreatureContext

/**
 * A grown-up man of the street. role tells what he does (a plain walker, a biker, Moroz or Claus).
 */
open class Gentleman(creatureContext: CreatureContext) : Man(creatureContext) {

    init {
        body = createBody(creatureContext)
        tapSoundNames = Array(3) { i -> "man_laugh-" + HexUtil.padTwoDigits(i + 1) }
        canSitFront = true
    }

    protected open fun createBody(creatureContext: CreatureContext): ManBody {
        val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.findFactory(FACTORY_NAME)
        factory.lazyDisplayObjects = true
        return GentlemanBody(this, factory)
    }

    override fun randomise() {
        // Heights vary by up to 10% unless fixed.
        if (randomHeight) identityScale = (identityScale * (1 + 0.1f * Math.random())).toFloat()
        super.randomise()
    }

    companion object {
        const val FACTORY_NAME = "gentleman"
        const val WALKER = 0
        const val BIKER = 1
        const val MOROZ = 2
        const val CLAUS = 3
    }
}
