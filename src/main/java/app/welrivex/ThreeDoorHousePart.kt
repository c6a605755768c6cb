/*
 * Builds a house part that adds a clock, a center flower bed, a name board and three boards in the
 * "light" material when constructed. When the base class calls doAddRooms, it creates four classic
 * living rooms from the house's room factory and hangs a door on three of them. Each door gets
 * open and close sounds, a screen entry point scaled by vectorScale, an entry radius and hinge
 * limits. The three public door fields are only valid after doAddRooms has run.
 */
package app.welrivex

import rs.lib.mp.pixi.Matrix2
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart

class ThreeDoorHousePart(path: String, scale: Float) :
    SimpleHousePart(path, scale) {
    /**
     * Assigned only in doAddRooms. Reading any door field before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    init {
        add(ClockPart("clock", 170f))
        add(StaticObjectPart("flowers_center", 170f))
        add(NameBoardPart("name_board", 170f))
        // All three boards share one StaticObjectPart variable, and each is switched to the
        // "light" material before it is added.
        var part: StaticObjectPart = StaticObjectPart("board1", 170f)
        part.material = "light"
        add(part)
        part = StaticObjectPart("board2", 170f)
        part.material = "light"
        add(part)
        part = StaticObjectPart("board3", 170f)
        part.material = "light"
        add(part)
    }

    override fun doAddRooms() {
        val factory: RoomFactory = myHouse.roomFactory
        var room: Room?
        room = factory.livingClassic("w1")
        door1 = Door(room, "door1")
        door1.openSoundName = "door_open-01"
        door1.closeSoundName = "door_close-01"
        // The entry point is given in vector units and scaled to the view. For example, x 453
        // becomes 906 when vectorScale is 2.
        door1.enterScreenPoint = Matrix2(453 * vectorScale, 1156 * vectorScale)
        door1.enterRadius = 8
        door1.controller.maxAngle = 120f
        // door1 turns on pivot axis 1, while door3 and door2 use axis 2. Both door1 and door3 may
        // open up to 120 degrees.
        door1.controller.pivotAxis = 1
        room.addChild(door1)
        // Room w2 is created but gets no door.
        factory.livingClassic("w2")
        room = factory.livingClassic("w3")
        door3 = Door(room, "door3")
        door3.openSoundName = "door_open-01"
        door3.closeSoundName = "door_close-01"
        door3.enterScreenPoint = Matrix2(753 * vectorScale, 1156 * vectorScale)
        door3.enterRadius = 8
        door3.controller.maxAngle = 120f
        door3.controller.pivotAxis = 2
        room.addChild(door3)
        room = factory.livingClassic("w4")
        // door2 is placed at x 660, between door1 (453) and door3 (753). It has its own sound pair
        // and a wider entry radius of 20, and it also limits its left controller to 100 degrees.
        door2 = Door(room, "door2")
        door2.openSoundName = "door_open-02"
        door2.closeSoundName = "door_close-02"
        door2.enterScreenPoint = Matrix2(660 * vectorScale, 1156 * vectorScale)
        door2.enterRadius = 20
        door2.leftController.maxAngle = 100f
        door2.controller.maxAngle = 100f
        door2.controller.pivotAxis = 2
        room.addChild(door2)
    }
}
