/*
 * Builds a two-room house and puts a door in the second room, which is made by livingClassic.
 */
package app.welrivex

import rs.lib.mp.pixi.Matrix2
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseTwoPart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    /**
     * Assigned only in doAddRooms; reading it earlier throws.
     */
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        val myRoom = roomFactory.livingClassic("w2")
        door = Door(myRoom)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = Matrix2(236f * vectorScale, 1156f * vectorScale)
        door.enterRadius = 8
        // At 180 this door can swing further than the others, which use 90 or 120.
        door.controller.maxAngle = 180f
        door.controller.pivotAxis = 1
        myRoom.addChild(door)
    }
}
