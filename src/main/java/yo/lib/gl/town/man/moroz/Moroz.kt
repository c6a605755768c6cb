/*
 * Ded Moroz is a Gentleman built on the "moroz" armatures with a plain ManBody. His
 * GiftParticleHost is ticked before his own tick and disposed before he is.
 */
package yo.lib.gl.town.man.moroz

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.ManBody

/**
 * Ded Moroz (or Santa Claus, by role) walking the street on the winter holidays and throwing gifts
 * when tapped.
 */
class Moroz(creatureContext: CreatureContext) : Gentleman(creatureContext) {
    val particleHost = GiftParticleHost(this)

    init {
        // Runs after Gentleman's init and overrides its canSitFront = true.
        canSitFront = false
        canBeBig = false
        role = MOROZ
    }

    override fun createBody(creatureContext: CreatureContext): ManBody {
        // Called from Gentleman's init, before particleHost here is set, so it must not use it.
        val f: ArmatureFactory = creatureContext.armatureFactoryCollection.findFactory("moroz")
        f.lazyDisplayObjects = true
        return ManBody(this, f)
    }

    fun launchGifts() {
        particleHost.launchGifts()
    }

    override fun tick(timeMs: Long) {
        if (isDisposed) return
        particleHost.tick(timeMs)
        super.tick(timeMs)
    }

    override fun doDispose() {
        particleHost.dispose()
        super.doDispose()
    }
}
