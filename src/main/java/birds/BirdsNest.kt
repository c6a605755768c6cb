/*
 * Hosts a flock of Bird sprites on a display object and drives them from one periodic timer: each
 * tick first tries to spawn a bird, then ticks every bird. initialize must run first, because it
 * creates the timer and the bird list and sets tickRate, which each Bird reads when built. A
 * layout disposes all birds and spawns maxBirds at once; after that, trySpawn refills the flock
 * after a delay. removeBird either restarts a bird whose path ended or drops it when the flock is
 * over maxBirds.
 */
package birds

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import random.RandomSource
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.SubTextureMovieClip
import rs.lib.mp.pixi.TextureRegion
import app.assets.AssetManager2
import app.assets.ClipFactory
import app.assets.SoundBase
import app.datetime.PeriodicTimer
import kotlin.math.floor

class BirdsNest(private val subTextures: Array<TextureRegion>, soundManager: AssetManager2) : ValidatedDisplayObject() {
    private lateinit var birds: ArrayList<Bird>
    /**
     * Ms left until the next spawn, and Dispatcher time of the last spawn check.
     */
    private var spawnTimer = 0L
    private var lastCheckTime = 0L
    private lateinit var timer: PeriodicTimer
    private var type = "crow"
    @get:JvmName("getNestScale") @set:JvmName("setNestScale")
    var scale = 1f
    private var maxBirds = 20
    private var minSpawnDelay = 1000L
    private var maxSpawnDelay = 1000L
    /**
     * Tuning values read by each Bird while it chooses paths, moves and perches.
     */
    var flapRate = 0.05f
    var perchDuration = 1500L
    var perchFrame = 3
    var speedLimit = 130f
    var maxTurnAngle = 25f
    var minSpeed = 60f
    var maxSpeed = 110f
    var minFactor = 50f
    var maxFactor = 100f
    var minTurnDegrees = 30f
    var maxTurnDegrees = 180f
    var maxZ = 200f
    var edgeMargin = 10f
    /**
     * Timer ticks per second, set in initialize.
     */
    var tickRate = 10f
        private set
    @get:JvmName("getNestColorTransform") @set:JvmName("setNestColorTransform")
    var colorTransform: FloatArray = ColorUtils.createTransform()
    val soundHandler: SoundBase = ClipFactory.createSound(soundManager)

    /**
     * Recomputes each bird's colour from the current stage and nest transforms.
     */
    fun ctvUpdated() {
        val len = birds.size
        for (i in 0 until len) {
            birds[i].updateColor()
        }
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@BirdsNest.trySpawn()
            var len = birds.size
            var i = 0
            while (i < len) {
                val bird = birds[i]
                bird.tick()
                // a bird removed during its tick shifts the rest down
                if (bird.isDisposed) {
                    i--
                    len--
                }
                i++
            }
        }
    }

    /**
     * The listener is removed and the timer stopped, so no later tick reaches the disposed birds.
     */
    override fun doBeforeChildrenDispose() {
        disposeBirds()
        timer.onTick.remove(timerListener)
        timer.stop()
        soundHandler.stop()
    }


    override fun doContentPlay(value: Boolean) {
        if (value) {
            // Resetting lastCheckTime keeps the pause from counting toward the spawn delay; birds
            // reset their own clocks in setPlaying.
            lastCheckTime = Dispatcher.now()
            timer.start()
        } else {
            timer.stop()
        }
        val len = birds.size
        for (i in 0 until len) {
            birds[i].setPlaying(value)
        }
    }

    /**
     * Any layout throws away the flock and spawns maxBirds new birds at once.
     */
    override fun doLayout() {
        disposeBirds()
        birds = ArrayList()
        spawnTimer = randomSpawnDelay()
        lastCheckTime = Dispatcher.now()
        populate()
    }

    fun initialize(w: Float, h: Float) {
        // The timer period is 1000 / tickRate ms, which is 25 ms with a timeFactor of 1.
        tickRate = 40f / DebugFlags.timeFactor
        timer = PeriodicTimer((1000 / tickRate).toLong())
        timer.onTick.add(timerListener)
        setSize(w, h)
        birds = ArrayList()
        // A NaN size disposes the nest and returns with an empty list; the timer already exists,
        // so disposal can detach from it.
        if (w.isNaN() || h.isNaN()) {
            Log2.info("BirdsNest.Init(), width or height instanceof Float.NaN")
            dispose()
            return
        }

        // Uses the scale in force now; a later scale change leaves the margin as it is, and a
        // second call multiplies it again.
        edgeMargin *= scale
        birds = ArrayList()
        spawnTimer = randomSpawnDelay()
        lastCheckTime = Dispatcher.now()
    }

    /**
     * Spawns only while the flock is below maxBirds and once the delay has fallen below zero; with
     * a 1000 ms delay and 25 ms ticks that is the 41st tick, since 40 ticks bring it only to 0.
     */
    fun trySpawn() {
        if (birds.size >= maxBirds) return

        val dt = Dispatcher.now() - lastCheckTime
        lastCheckTime += dt

        spawnTimer -= dt
        if (spawnTimer < 0) {
            spawnBird()
            spawnTimer = randomSpawnDelay()
        }
    }

    /**
     * Called by a bird whose path has ended. Strictly above maxBirds the bird is disposed and
     * dropped, so after setMaxBirds lowers the cap the flock shrinks by one bird per finished
     * path; otherwise the bird starts a new path.
     */
    fun removeBird(bird: Bird) {
        if (birds.size > maxBirds) {
            bird.dispose()
            val ind = birds.indexOf(bird)
            if (ind != -1) {
                birds.removeAt(ind)
            }
        } else {
            bird.start()
        }
    }

    /**
     * Affects only birds spawned later.
     */
    fun setType(type: String) {
        if (this.type === type) return
        this.type = type
    }

    fun setMaxBirds(value: Int) {
        maxBirds = value
    }

    /**
     * Spawns exactly maxBirds birds; a value of zero or less spawns none.
     */
    fun populate() {
        val n = maxBirds
        if (n > 0) {
            var i = 0
            do {
                i++
                spawnBird()
            } while (i < n)
        }
    }

    private fun randomSpawnDelay(): Long {
        // minSpawnDelay plus a whole random number of ms below the span; with both defaults at
        // 1000 the delay is always 1000.
        return (minSpawnDelay + floor(RandomSource.shared.nextFloat() * (maxSpawnDelay - minSpawnDelay))).toLong()
    }

    private fun disposeBirds() {
        val len = birds.size
        for (i in 0 until len) {
            birds[i].dispose()
        }
        birds.clear()
    }

    /**
     * Creates the sprite, adds it as a child and starts it on its first path; crows are tinted 0x0
     * and seagulls 0xfffffe, while other types keep the bird's initial 0xffffff.
     */
    private fun spawnBird() {
        val body = SubTextureMovieClip(subTextures)
        body.name = "bird_" + birds.size + "1"
        val bird = Bird(this, body)
        bird.type = type
        if ("crow" == bird.type) {
            bird.setColor(0x0)
        } else if ("seagull" == type) {
            bird.setColor(0xfffffe)
        }
        // The new bird follows the nest's current play state.
        bird.setPlaying(isPlay())
        bird.updateColor()
        addChild(bird.body)
        birds.add(bird)
        bird.chooseNewPath()
    }

    companion object {
    }
}
