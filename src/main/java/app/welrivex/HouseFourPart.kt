/*
 * Builds a three-room house and puts an openable door in the third room, with the door_*-02
 * sounds. In init, smoke is attached unless DebugFlags.smokeDisabled is set.
 */
package app.welrivex

import app.config2.DebugFlags
import rs.lib.mp.pixi.Matrix2
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseFourPart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    /**
     * Set only in doAddRooms, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        if (!DebugFlags.smokeDisabled) {
            // Same call as the other smoking house, but with 30f where that one passes 100f.
            HouseSmokePart.add(this, 30f, 5f, distance)
        }
    }

    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        val myRoom3 = roomFactory.livingClassic("w3")
        door = Door(myRoom3)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = Matrix2(820f * vectorScale, 1154f * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 1
        myRoom3.addChild(door)
    }
}
