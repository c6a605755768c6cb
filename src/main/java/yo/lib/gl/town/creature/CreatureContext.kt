/*
 * Carries the view, landscape, street object and optional weather that a Creature reads when it is
 * built; Creature keeps weather only when it is non-null.
 */
package yo.lib.gl.town.creature

import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import weather.CurrentWeather
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class CreatureContext() {
    var landscapeView: LandscapeView? = null
    var landscape: Landscape? = null
    lateinit var welriVex: WelriVex
    var weather: CurrentWeather? = null

    /**
     * Reading this before welriVex is assigned throws, because welriVex is lateinit.
     */
    val armatureFactoryCollection: ArmatureFactoryCollection
        get() {
            return this.welriVex.getArmatureFactoryCollection()
        }
}
