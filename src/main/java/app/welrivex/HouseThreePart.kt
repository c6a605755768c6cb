/*
 * Builds a three-room house with a door on the third room and, in doInit, adds two tappable props
 * named cock and scissors. A tap on either prop goes through its listener to a private run method.
 * That method casts the landscape to WelriVexLandscape and plays the matching action on its
 * trainsPart, so a tap inside any other landscape type throws ClassCastException.
 */
package app.welrivex

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseThreePart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    /**
     * Set only in doAddRooms; reading it earlier throws.
     */
    lateinit var door: Door

    /**
     * Ignores the event itself and only triggers the cock action.
     */
    private val cockTapListener: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent) {
            this@HouseThreePart.runCockAction()
        }
    }

    /**
     * Ignores the event itself and only triggers the scissors action.
     */
    private val scissorsTapListener: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent) {
            this@HouseThreePart.runScissorsAction()
        }
    }

    private fun runCockAction() {
        (this.landscape as WelriVexLandscape).trainsPart.playCockAction()
    }

    private fun runScissorsAction() {
        (this.landscape as WelriVexLandscape).trainsPart.playScissorsAction()
    }

    override fun doAddRooms() {
        val roomFactory = this.myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingClassic("w2")
        val myRoom3 = roomFactory.livingEmpty("w3")
        this.door = Door(myRoom3)
        this.door.openSoundName = "door_open-03"
        this.door.closeSoundName = "door_close-03"
        this.door.enterScreenPoint = Matrix2(383f * vectorScale, 1154f * vectorScale)
        this.door.enterRadius = 8
        // The swing limit here is 90, where the other houses use 120 or 180.
        this.door.controller.maxAngle = 90f
        this.door.controller.pivotAxis = 1
        myRoom3.addChild(this.door)
    }

    override fun doInit() {
        super.doInit()
        val cockPart = StaticObjectPart("cock", this.distance)
        cockPart.interactive = true
        // The hit area is a square w wide centred on the prop's origin; at vectorScale 1, w is
        // 100, so the rect spans -50 to 50 on both axes.
        val w = 100 * vectorScale
        cockPart.hitRect = Rectangle(-w / 2, -w / 2, w, w)
        cockPart.onTap.add(cockTapListener)
        add(cockPart)
        val scissorsPart = StaticObjectPart("scissors", this.distance)
        scissorsPart.interactive = true
        // Reuses the same square size as the cock prop.
        scissorsPart.hitRect = Rectangle(-w / 2, -w / 2, w, w)
        scissorsPart.onTap.add(scissorsTapListener)
        add(scissorsPart)
    }
}
