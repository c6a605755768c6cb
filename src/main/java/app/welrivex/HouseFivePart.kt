/*
 * Builds a four-room house and puts an openable door in the second room, with its own open and
 * close sounds, entry point and swing settings. In init, smoke is attached unless
 * DebugFlags.smokeDisabled is set.
 */
package app.welrivex

import app.config2.DebugFlags
import rs.lib.mp.pixi.Matrix2
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseFivePart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    /**
     * Set only in doAddRooms, so reading it before the rooms are added throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        if (!DebugFlags.smokeDisabled) {
            HouseSmokePart.add(this, 100f, 5f, distance)
        }
    }

    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingClassic("w1")
        val myRoom2 = roomFactory.livingClassic("w2")
        door = Door(myRoom2)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // The point is scaled by vectorScale; at a scale of 0.5 it becomes (482.5, 566).
        door.enterScreenPoint = Matrix2(965f * vectorScale, 1132f * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        myRoom2.addChild(door)
        roomFactory.livingClassic("w3")
        roomFactory.livingEmpty("w4")
    }
}
