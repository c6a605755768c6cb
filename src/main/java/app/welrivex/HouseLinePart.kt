/*
 * Assembles a street row from a barrel prop and nine house parts, all at distance 170. In init
 * each part is added to this part and then made visible. The barrel goes in first, and the houses
 * follow in the order they are declared. The attach and start hooks only pass through to the base
 * class.
 */
package app.welrivex

import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseLinePart(welriVex: WelriVex, street: Street) : LandscapePart() {
    /**
     * These houses are public properties; house6, tower and house7 are kept private.
     */
    val house1 = HouseOnePart("house1", 170f)
    val house2 = HouseTwoPart("house2", 170f)
    val house3 = HouseThreePart("house3", 170f)
    val terminal = ThreeDoorHousePart("terminal", 170f)
    val house4 = HouseFourPart("house4", 170f)
    val house5 = HouseFivePart("house5", 170f)
    private val house6 = HouseSixPart("house6", 170f)
    private val tower = EmptyHousePart("tower", 170f)
    private val house7 = HouseSevenPart("house7", 170f)

    init {
        add(StaticObjectPart("barrel", 170f))
        add(house1)
        house1.visible = true
        add(house2)
        house2.visible = true
        add(house3)
        house3.visible = true
        add(terminal)
        terminal.visible = true
        add(house4)
        house4.visible = true
        add(house5)
        house5.visible = true
        add(house6)
        house6.visible = true
        add(tower)
        tower.visible = true
        add(house7)
        house7.visible = true
    }

    override fun doAttach() {
        super.doAttach()
    }

    override fun doStart() {
        // Names LandscapePart explicitly as the supertype whose doStart runs.
        super<LandscapePart>.doStart()
    }
}
