/*
 * Builds a three-room house with two rooms from livingEmpty and a doored third room from
 * livingClassic.
 */
package app.welrivex

import rs.lib.mp.pixi.Matrix2
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseOnePart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    /**
     * Assigned only in doAddRooms; reading it earlier throws.
     */
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
        val myRoom3 = roomFactory.livingClassic("w3")
        door = Door(myRoom3)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        // Scaled by vectorScale; at scale 1 the entry point is (102, 1152).
        door.enterScreenPoint = Matrix2(102f * vectorScale, 1152f * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        myRoom3.addChild(door)
    }
}
