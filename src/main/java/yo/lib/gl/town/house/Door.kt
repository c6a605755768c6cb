/*
 * Drives a house door's front and back clips. On attach it finds the host clip, then follows the
 * room light to pick the day or night front clip and the plain or night back clip, binding one tap
 * handler to both. A tap toggles isOpened unless the door is busy, plays a panned sound and passes
 * the opened state to two SlidingDoor controllers that animate the leaves. Light switches re-pick
 * the clips and retint leaves, glass, frame and back. Actors such as a Man are placed in the
 * current front clip and are removed and disposed on detach; attach must run before isOpened is
 * set.
 */
package yo.lib.gl.town.house

import app.display.TapListener
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureQuad
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.town.man.Man

/**
 * myName is both the child clip looked up as host on attach and the prefix of the back clip names;
 * when null, the house clip itself is the host and "door" is the prefix.
 */
open class Door @JvmOverloads constructor(room: Room, private val myName: String? = "door") : RoomChild(room) {
    /**
     * The front clip for the current light state; only updateCurrent sets it, so it stays
     * uninitialized until the first attach.
     */
    lateinit var currentMc: DisplayObjectContainer
        private set
    private lateinit var hostMc: DisplayObjectContainer
    private var myCurrentBackMc: DisplayObject? = null
    private var myHitArea: Rectangle? = null
    @JvmField
    var closeSoundName: String? = null
    @JvmField
    var openSoundName: String? = null
    @JvmField
    var enterRadius: Int = 0
    /**
     * Must be assigned before a tap sound or spawnMan, which read its a as x (spawnMan also reads
     * b as y).
     */
    lateinit var enterScreenPoint: Matrix2
    /**
     * Drives the "door" or "door_right" leaf, while leftController drives "door_left".
     */
    val controller = SlidingDoor()
    val leftController = SlidingDoor()
    private var myIsAttached: Boolean = false
    /**
     * Actors added through addActor, in insertion order; detach empties it from the end.
     */
    private val myActors = ArrayList<LandscapeActor>()
    private val myTapListener: TapListener = TapListener()
    private val myTapBackListener: TapListener = TapListener()
    private val myTempPoint = Matrix2()

    /**
     * While true, taps are ignored; spawnMan sets it and nothing in this class clears it.
     */
    var isBusy: Boolean = false
        set(value) {
            if (field == value) return
            field = value
        }

    private val onRoomLightSwitch = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Clips are re-picked first so that doUpdateLight tints the clips now showing.
            reflectRoomLight()
            doUpdateLight()
        }
    }

    /**
     * Shared by the front and back tap listeners, so a tap on either side toggles the same state.
     */
    private val onTap = object : TapListener.TapHandler {
        override fun handle(e: PixiEvent?) {
            if (!isBusy) {
                val open = !isOpened
                isOpened = open
                makeTapSound(open)
            }
        }
    }

    init {
        leftController.pivotAxis = SlidingDoor.LEFT
        // Removed again in dispose.
        myRoom.light.onSwitch.add(this.onRoomLightSwitch)
    }
    fun isAttached() = myIsAttached


    /**
     * Is door opened
     */
    var isOpened: Boolean = false
        set(value) {
            // After dispose changes are silently dropped; before attach the setter throws, because
            // updateDoors reads currentMc.
            if (myIsDisposed) return
            if (!this.isAttached()) {
                throw RuntimeException("Door is not attached")
            }
            if (field == value) return
            field = value
            updateDoors()
        }

    private fun makeTapSound(isOpen: Boolean) {
        // Without a sound base nothing plays. The pan r maps the entry x across the view to -1..1:
        // x 300 in a view 1200 wide gives 300/1200*2-1 = -0.5.
        val stage = myRoom.house.getLandscapePart().getContext().soundBase ?: return
        val soundName = if (isOpen) openSoundName else closeSoundName
        val screenX = this.enterScreenPoint.a
        val viewWidth = myRoom.house.getLandscapeView().width.toFloat()
        val r = screenX / viewWidth * 2 - 1
        stage.startSound("yolib/$soundName", 0.4f, r)
    }

    private fun reflectRoomLight() {
        val isNight = myRoom.light.on
        updateCurrent(isNight)
        updateCurrentBack(isNight)
    }

    @Suppress("USELESS_CAST")
    private fun updateCurrent(night: Boolean) {
        // door_day is required and door_night optional; with no night clip the day clip keeps its
        // visibility and serves both states.
        val nightVisible = hostMc.getChildByNameOrNull("door_night") as DisplayObjectContainer?
        val dayMc = hostMc.getChildByNameOrNull("door_day") as DisplayObjectContainer?
        var mc = checkNotNull(dayMc)
        if (nightVisible != null) {
            mc.setVisible(!night)
            nightVisible.setVisible(night)
            if (night) {
                mc = nightVisible
            }
        }

        // The same clip with the tap listener still bound needs no rebind; after detach removed the
        // listener, it is bound again.
        if (this::currentMc.isInitialized && this.currentMc === mc && this.myTapListener.isAdded) return

        if (this.myTapListener.isAdded) {
            this.myTapListener.detach()
        }
        this.currentMc = mc
        // The hit area is measured once from the host bounds and kept across light switches and
        // reattaches.
        if (this.myHitArea == null) {
            val size = Matrix2()
            DisplayObjectUtils.measureBounds(this.hostMc, size)
            this.myHitArea = Rectangle(0f, 0f, size.a, size.b)
        }
        mc.setInteractive(true)
        this.myTapListener.attach(mc, this.onTap)
        // Binds both controllers to the leaves of the newly chosen clip and applies the current
        // opened state.
        updateDoors()
    }

    @Suppress("USELESS_CAST")
    private fun updateCurrentBack(isNight: Boolean) {
        val houseMc = this.myRoom.getHouse().getMc()!!
        val prefix = this.myName ?: "door"

        // Both back clips are required; a missing one throws.
        val backVisible = houseMc.getChildByName(prefix + "_back") as DisplayObjectContainer?
            ?: throw IllegalStateException("door back not found, myName=" + this.myName)
        val backNightMc = checkNotNull(houseMc.getChildByName(prefix + "_back_night") as DisplayObjectContainer?)

        backVisible.setVisible(!isNight)
        backNightMc.setVisible(isNight)

        var mc = backVisible
        if (isNight) {
            mc = backNightMc
        }

        // Same clip as before keeps its listener, so a light event that changes nothing does not
        // rebind.
        if (this.myCurrentBackMc === mc) return

        if (this.myCurrentBackMc != null) {
            this.myTapBackListener.detach()
        }
        this.myCurrentBackMc = mc
        mc.setInteractive(true)
        this.myTapBackListener.attach(mc, this.onTap)
    }

    private fun updateDoors() {
        // door_right, when present, takes the main controller instead of door, so with both
        // present the door leaf is left unanimated.
        var mainDoorMc = this.currentMc.getChildByNameOrNull("door")
        val doorLeftMc = this.currentMc.getChildByNameOrNull("door_left")
        val doorRightMc = this.currentMc.getChildByNameOrNull("door_right")
        if (doorRightMc != null) {
            mainDoorMc = doorRightMc
        }
        if (mainDoorMc != null) {
            this.controller.setDob(mainDoorMc)
            if (this.isOpened) this.controller.open()
            else this.controller.close()
        }
        if (doorLeftMc != null) {
            this.leftController.setDob(doorLeftMc)
            if (this.isOpened) leftController.open()
            else this.leftController.close()
        }
    }

    fun addActor(actor: LandscapeActor) {
        // Index 0 puts the actor beneath the clip's other children, so the leaves draw over it.
        this.currentMc.addChildAt(actor, 0)
        this.myActors.add(actor)
    }

    override fun attach() {
        myIsAttached = true
        // Falls back to the house clip when no child named myName exists.
        var host = this.myRoom.getHouse().getMc()!!
        val name = myName
        if (name != null) {
            val mc = host.getChildByNameOrNull(name) as DisplayObjectContainer?
            if (mc != null) host = mc
        }
        this.hostMc = host
        reflectRoomLight()
    }

    override fun detach() {
        myIsAttached = false
        val actorCount = this.myActors.size
        // Each pass takes the current last actor; removeActor drops it from the list, so after
        // actorCount passes the list is empty.
        for (i in 0 until actorCount) {
            val existingActor = this.myActors[this.myActors.size - 1]
            if (existingActor.isDisposed()) {
                Log2.o("Door.dispose(), actor is disposed, actor=" + existingActor)
            }
            this.removeActor(existingActor)
            existingActor.dispose()
        }

        this.myTapListener.detach()
        if (myCurrentBackMc != null) {
            this.myTapBackListener.detach()
        }
        // Clearing it forces the next updateCurrentBack to rebind, even to the same back clip.
        this.myCurrentBackMc = null
    }


    override fun dispose() {
        // Unsubscribes first so a later light switch cannot reach this door.
        myRoom.light.onSwitch.remove(this.onRoomLightSwitch)
        this.controller.dispose()
        this.leftController.dispose()
        super.dispose()
    }

    override fun doPlay(play: Boolean) {
        // Forwards to both controllers' timers.
        controller.setPlay(play)
        leftController.setPlay(play)
    }


    /**
     * A leaf is either a TextureQuad tinted directly, or a container whose "body" gets myCt and
     * whose "glass" gets myAirCt at night and myCt by day.
     */
    override fun doUpdateLight() {
        val isNight = myRoom.light.on
        var mc: DisplayObject? = this.currentMc.getChildByNameOrNull("door")
        var leftMc = this.currentMc.getChildByNameOrNull("door_left")
        var rightMc = this.currentMc.getChildByNameOrNull("door_right")
        var topMc = this.currentMc.getChildByNameOrNull("door_top")
        var glassMc: DisplayObject? = null
        if (mc != null) {
            if (mc !is TextureQuad) {
                val mcc = mc as DisplayObjectContainer
                mc = mcc.getChildByNameOrNull("body")
                if (mc != null) {
                    glassMc = mcc.getChildByNameOrNull("glass")
                }
            }
            checkNotNull(mc).setColorTransform(this.myCt)
            glassMc?.setColorTransform(if (isNight) this.myAirCt else this.myCt)
        }
        // The frame comes from the host's "door_frame", else from the current clip's "frame", and
        // is set non-interactive.
        var frameMc: DisplayObject? = this.hostMc.getChildByNameOrNull("door_frame") as TextureQuad?
        if (frameMc == null) {
            frameMc = this.currentMc.getChildByNameOrNull("frame") as TextureQuad?
        }
        frameMc?.setInteractive(false)

        if (leftMc != null) {
            if (leftMc !is TextureQuad) {
                val borderedMc = leftMc as DisplayObjectContainer
                leftMc = borderedMc.getChildByNameOrNull("body")
                if (leftMc != null) {
                    glassMc = borderedMc.getChildByNameOrNull("glass")
                }
            } else {
                // Reset so glass found for an earlier leaf is not tinted again for this one.
                glassMc = null
            }
            // A left container without a body logs and returns, leaving right, top, frame and back
            // untinted in this pass.
            if (leftMc == null) {
                Log2.o("Door, body is null")
                return
            }
            leftMc.setColorTransform(this.myCt)
            glassMc?.setColorTransform(if (isNight) this.myAirCt else this.myCt)
        }
        if (rightMc != null) {
            if (rightMc !is TextureQuad) {
                val borderedMc = rightMc as DisplayObjectContainer
                rightMc = borderedMc.getChildByNameOrNull("body")
                if (rightMc != null) {
                    glassMc = borderedMc.getChildByNameOrNull("glass")
                }
            } else {
                glassMc = null
            }
            checkNotNull(rightMc).setColorTransform(this.myCt)
            glassMc?.setColorTransform(if (isNight) this.myAirCt else this.myCt)
        }
        if (topMc != null) {
            if (topMc !is TextureQuad) {
                val borderedMc = topMc as DisplayObjectContainer
                topMc = borderedMc.getChildByNameOrNull("body")
                if (topMc != null) {
                    glassMc = borderedMc.getChildByNameOrNull("glass")
                }
            } else {
                glassMc = null
            }
            checkNotNull(topMc).setColorTransform(this.myCt)
            glassMc?.setColorTransform(if (isNight) this.myAirCt else this.myCt)
        }
        frameMc?.setColorTransform(this.myCt)
        this.myCurrentBackMc?.setColorTransform(if (isNight) this.myAirCt else this.myCt)
    }

    fun spawnMan(man: Man) {
        // The man is first taken out of welriVex if it holds him, so he has a single parent.
        if (man.welriVex.isChild(man)) {
            man.welriVex.removeActor(man)
        }

        man.isOutside = false
        man.manBody.selectArmature("Front")
        val wx = myTempPoint
        // 2*(0.5-random) lies in (-1, 1], so x falls within enterRadius of the entry point: a 100,
        // radius 10, random 0.25 gives 100+10*0.5 = 105.
        wx.a = (this.enterScreenPoint.a + this.enterRadius * 2 * (0.5 - Math.random())).toFloat()
        wx.b = this.enterScreenPoint.b
        val homeContainer = man.welriVex.container
        // The point is converted from the home container's space through global space into
        // currentMc's space, where the man is added.
        val global = homeContainer.localToGlobal(wx)

        val local = this.currentMc.globalToLocal(global)

        man.worldX = local.a
        man.worldY = local.b
        this.addActor(man)
        man.direction = 4
        // Marks the door busy so taps cannot toggle it while the man is inside.
        this.isBusy = true
        man.setBigThreat(true)
        man.canDragUp = false
    }

    /**
     * Detaches the actor from whatever parent holds it, then forgets it; an actor missing from the
     * list only loses its parent.
     */
    fun removeActor(actor: LandscapeActor) {
        val parent = actor.parent
        if (parent != null) {
            parent.removeChild(actor)
        }
        this.myActors.remove(actor)
    }
}
