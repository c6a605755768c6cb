/*
 * Declares a house with two rooms, both made by livingEmpty, and no door.
 */
package app.welrivex

import yo.lib.gl.town.house.SimpleHousePart

class HouseSevenPart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
    }
}
