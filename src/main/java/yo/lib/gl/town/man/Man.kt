/*
 * Models a walking town figure that is positioned from a StreetLocation, keeps its umbrella in
 * step with weather, shelter and parachute, and grows big after repeated taps.
 * selectStreetLocation detaches the man from the old road, then either addToRoad or direct
 * coordinates place him, and he is added to welriVex. Taps update tapCounter and isBigRequest, and
 * validateBig combines that request with the external threat flag. tick eases bigPhase toward the
 * result and rescales, counts down the tap reset timer, and forwards time to the body and hearts
 * controller before the base class runs.
 */
package yo.lib.gl.town.man

import app.config2.DebugFlags
import app.landscape4.LandscapeDelta
import app.config2.Log2
import app.random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import weather.CurrentWeather
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.creature.CreatureDragScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

open class Man : Creature {
    @JvmField
    var streetLocation: StreetLocation? = null
    /**
     * Set from outside through setBigThreat; while true the man cannot be big, and three taps no
     * longer start growth.
     */
    private var isBigThreat = false
    /**
     * Growth progress from 0 (normal size) to 1 (double identityScale), moved toward the target in
     * tick.
     */
    private var bigPhase = 0f
    private var isBigRequest = false
    var isBig = false
        private set
    /**
     * Change of bigPhase per millisecond, so a full grow or shrink takes 1000 ms.
     */
    private val bigPhaseSpeed = 0.001f
    private var tapCounter = 0
    /**
     * Milliseconds left before tapCounter is cleared; -1 means the countdown is idle.
     */
    private var tapCounterResetMs = -1f

    @JvmField
    var role = 0
    @JvmField
    var type = 1

    /**
     * true, if this man can sit front
     */
    @JvmField
    var canSitFront = false

    /**
     * If we set to false - man with not carry umbrella in hand
     */
    @JvmField
    var canHoldUmbrella = true
    @JvmField
    var canBeBig = true
    @JvmField
    var randomHeight = true


    /**
     * sit front men required to sit
     */
    @JvmField
    var requireSit = false
    var isUmbrellaSelected = false
        private set
    @JvmField
    var age = Float.NaN
    var heartsController: ManHeartsController? = null
    /**
     * Umbrella visibility depends on this flag, so every real change re-evaluates the umbrella.
     */
    var isOutside = true
        set(value) {
            if(field == value) return
            field = value
            updateUmbrella()
        }
    var previousMan: Man? = null

    constructor(creatureContext: CreatureContext) : super(creatureContext) {
        name = "man-" + ourManNameCounter++
        toDisposeOnExit = true
        createDragScript = { CreatureDragScript(this) }
    }

    /**
     * Adds man into road according to man's ralative location and place on the road
     * @param streetLocation
     */
    private fun addToRoad(streetLocation: StreetLocation) {
        if (isDisposed) return
        // NaN fields in the location mean "keep the current value", so only the given components
        // are applied; worldZ is set first because the Avenue x lookup below reads it.
        if (!java.lang.Float.isNaN(streetLocation.z)) {
            worldZ = streetLocation.z
        }
        var x = streetLocation.x
        if (java.lang.Float.isNaN(x)) {
            val road = streetLocation.road
            if (road is Avenue) {
                x = road.getXForZ(worldZ, streetLocation.direction)
            }
        }
        if (!java.lang.Float.isNaN(x)) {
            screenX = x
        }
        // A direction of 0 leaves the current direction unchanged.
        if (streetLocation.direction != 0) {
            this.direction = streetLocation.direction
        }
        var road = streetLocation.road
        road?.add(this)
        // On a Street, anchor 1 puts the man half his width before x1 and anchor 2 half his width
        // past x2; with x1 = 100 and width 40, screenX becomes 80.
        if (road is Street) {
            _body.selectArmature(ManBody.ARMATURE_NAMES[0])
            val anchor = streetLocation.anchor
            if (anchor == 1) {
                screenX = road.x1 - width / 2
            } else if (anchor == 2) {
                screenX = road.x2 + width / 2
            }
        } else if (road is Avenue) {
            // On an Avenue, direction 4 selects the "Front" armature and any other direction
            // selects "Back".
            _body.selectArmature(if (streetLocation.direction == 4) ManBody.ARMATURE_NAMES[1] else ManBody.ARMATURE_NAMES[2])
        }
    }

    private fun bigAction() {
        // The power-up sound plays only when growth is being switched on.
        if (!isBigRequest) {
            makeMarioSound("mario_powerup")
        }
        isBigRequest = !isBigRequest
        validateBig()
    }

    private fun makeMarioSound(name: String) {
        val soundBase = checkNotNull(landscapeView.context.soundBase)
        // Panning maps screenX across the view width to -1..1 (left edge -1, centre 0, right edge
        // 1); volume falls with the square of worldZ relative to identityVolumeZ, so at twice that
        // depth it is 0.4 / 4 = 0.1.
        val factor = screenX / landscapeView.width
        val panning = factor * 2 - 1
        val volume = if (!welriVex.identityVolumeZ.isNaN()) welriVex.identityVolumeZ * welriVex.identityVolumeZ / (worldZ * worldZ) * 0.4f else 0.4f
        soundBase.startSound("yolib/$name", volume, panning)
    }

    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    private fun reflectWeather() {
        updateUmbrella()
    }

    private fun selectUmbrella(value: Boolean) {
        if (isUmbrellaSelected == value) return
        isUmbrellaSelected = value
        manBody.reflectUmbrellaState()
    }

    private fun updateUmbrella() {
        val isRain = weather.sky.precipitation
        val doNeedUmbrella = isRain.isRain || isRain.isHail || doNeedUmbrellaHand()
        // The umbrella shows in rain or hail (or when a subclass asks for it) only while outside,
        // and always while the parachute is open, whatever the weather.
        val isUmbrella = doNeedUmbrella && isOutside || isParachuteOpen
        selectUmbrella(isUmbrella)
    }

    private fun validateBig() {
        // Clearing the threat restores a pending request, because isBigRequest is kept separately.
        isBig = isBigRequest && !isBigThreat
    }

    override fun doAdded() {
        super.doAdded()
        reflectWeather()
    }

    override fun doArmatureChange() {
        updateLight()
    }

    override fun doDispose() {
        heartsController?.dispose()
        val streetLocation = streetLocation
        if (streetLocation != null) {
            // streetLocation is cleared here, unlike in doRemoved, so the disposed man is not
            // removed from the road again later.
            streetLocation.road?.remove(this)
            this.streetLocation = null
        }
        super.doDispose()
    }

    override fun doParachutePivotPoint(): Matrix2 {
        val vectorScale = vectorScale
        return Matrix2(-4 * vectorScale, vectorScale * -174)
    }

    override fun doParachuteSwitch(isParachute: Boolean) {
        updateUmbrella()
    }

    override fun doRemoved() {
        val streetLocation = streetLocation
        if (streetLocation != null) {
            streetLocation.road?.remove(this)
        }
        super.doRemoved()
    }

    override fun doTap(e: PixiEvent) {
        e.consumed = true
        tapCounter++
        tapCounterResetMs = 10000f
        if (!canBeBig) {
            makeTapSound()
            return
        }
        // Taps 1 and 2 play the tap sound; tap 3 resets the counter and starts growth with the
        // power-up sound; while growth is requested, the next tap turns it off and plays the tap
        // sound, because isBigRequest is then false.
        var doBig = tapCounter >= 3 && !isBigThreat
        if (doBig) {
            tapCounter = 0
        } else if (isBigRequest) {
            doBig = true
        }
        if (doBig) {
            bigAction()
            if (!isBigRequest) {
                makeTapSound()
            }
        } else {
            makeTapSound()
        }
    }

    /**
     * For the descendants to override
     */
    protected open fun doToast() {}

    /**
     * Looks for child along the chain of previous men
     * @param child
     * @param counter
     */
    fun findInPreviousMen(child: Man, counter: Int): Boolean {
        // The chain depth is capped at 20, so a cycle of previousMan links ends with a logged
        // error instead of endless recursion.
        if (counter > 20) {
            Log2.error("findInPreviousMen(), stack overflow")
            return false
        }
        val candidate = previousMan ?: return false
        return if (candidate !== child) {
            // Traversing deeper
            candidate.findInPreviousMen(child, counter + 1)
        } else true
    }

    val manBody: ManBody
        get() = _body as ManBody

    override val weather: CurrentWeather
        get() = super.weather ?: checkNotNull(testWeather)

    override fun onLandscapeContextChange(e: DeltaEvent) {
        if (isDisposed) return
        val value = e.value as LandscapeDelta
        // Weather-related deltas re-evaluate the umbrella before the base class handles the
        // change.
        if (value.all || value.weatherChanged) {
            reflectWeather()
        }
        super.onLandscapeContextChange(e)
    }

    open fun randomise() {
        val vectorScale = vectorScale
        animationXSpeed = 13 / vectorScale
        animationZSpeed = 30 / vectorScale
        // Speed is a random 20–27 divided by 1000 and by 0.35, then scaled; for example 21 gives
        // 0.06 × vectorScale. Both preferredSpeed and speed start from this value.
        val preferredSpeed = RandomUtils.randomFloatBetween(20f, 27f) / 1000 / 0.35f * vectorScale
        this.preferredSpeed = preferredSpeed
        this.speed = preferredSpeed
        manBody.randomise()
    }

    fun requestToast() {
        doToast()
    }

    fun selectStreetLocation(streetLocation: StreetLocation?) {
        val current = this.streetLocation
        // Selecting the same location object again does nothing.
        if (current === streetLocation) return
        if (current != null) {
            // A disposed man that still has a location returns here without storing the new
            // location.
            if (isDisposed) return
            val road = current.road
            road?.remove(this)
        }
        if (streetLocation != null) {
            // A gate location handles placement itself, and the man is not added to welriVex
            // here.
            if (streetLocation is GateLocation) {
                // The gate location is still stored in streetLocation below.
                streetLocation.selected(this)
            } else {
                if (streetLocation.road != null) {
                    addToRoad(streetLocation)
                } else {
                    // Without a road, coordinates apply directly, and NaN components are skipped.
                    if (!java.lang.Float.isNaN(streetLocation.z)) {
                        worldZ = streetLocation.z
                    }
                    if (!java.lang.Float.isNaN(streetLocation.x)) {
                        screenX = streetLocation.x
                    }
                    if (!java.lang.Float.isNaN(streetLocation.y)) {
                        screenY = streetLocation.y
                    }
                    if (streetLocation.direction != 0) {
                        this.direction = streetLocation.direction
                    }
                }
                // The isChild check keeps the man from being added to welriVex twice.
                if (!welriVex.isChild(this)) welriVex.addActor(this)
            }
        }
        this.streetLocation = streetLocation
    }

    fun setBigThreat(isBigThreat: Boolean) {
        if (this.isBigThreat == isBigThreat) return
        this.isBigThreat = isBigThreat
        validateBig()
    }

    override fun tick(timeMs: Long) {
        if (isDisposed) return
        // In debug builds, ticking after the landscape is disposed throws with context; otherwise
        // the tick is skipped.
        if (landscapeView.isDisposed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape + ", man.name=" + name + ", parent=" + parent +
                                "" + if (parent != null) ", parent.name=" + parent!!.name else "")
            }
            return
        }
        _body.advanceTime(timeMs)
        if (isBig) {
            if (bigPhase != 1f) {
                // With timeMs = 16, the phase rises by 0.016, and the scale is identityScale × (1
                // + phase), reaching double at phase 1.
                bigPhase += bigPhaseSpeed * timeMs
                if (bigPhase > 1) bigPhase = 1f
                setScale(identityScale * (1 + 1 * bigPhase))
            }
        } else {
            if (bigPhase != 0f) {
                bigPhase -= bigPhaseSpeed * timeMs
                if (bigPhase < 0) bigPhase = 0f
                setScale(identityScale * (1 + 1 * bigPhase))
            }
        }
        // The reset countdown runs only after a tap; when it expires, the next growth needs three
        // fresh taps.
        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= timeMs.toFloat()
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }
        heartsController?.tick(timeMs)
        super.tick(timeMs)
    }

    companion object {
        const val SYMBOL_SCALE = 0.35f
        @JvmField
        protected var ourManNameCounter = 0
    }
}
