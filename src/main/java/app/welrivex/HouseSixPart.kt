/*
 * Declares a house with two rooms, one livingEmpty and one livingClassic, with no door.
 */
package app.welrivex

import yo.lib.gl.town.house.SimpleHousePart

class HouseSixPart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingClassic("w2")
    }
}
