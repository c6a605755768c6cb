/*
 * Adds a flock of birds to the landscape container, placed against the view's sky horizon and
 * scaled by vectorScale and parallaxDistance. update runs on attach and on context changes that
 * are full or touch light. It computes a count from a random draw and the weather, then creates or
 * disposes the flock through setBirdActive. Detach disposes the flock, and play changes are passed
 * on to it.
 */
package landscape.birds

import app.landscape4.LandscapeDelta
import birds.BirdsNest
import kotlin.math.min
import kotlin.random.Random
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapePart

class BirdLandscapePart(
    parallaxDistance: Float,
    name: String?,
    tag: String?
) : LandscapePart(name, tag) {
    /**
     * Type of birds.
     */
    var birdType: String = "crow"
    /**
     * Unscaled height of the bird band, which placeBird multiplies by vectorScale.
     */
    var vectorHeight = 0f
    private var birdOffset = 0f
    private var bird: BirdsNest? = null
    private var birdCount = 0

    init {
        this.parallaxDistance = parallaxDistance
    }

    private fun placeBird() {
        val vectorScale = vectorScale
        val container = container
        val skyHorizonLevel = view.skyHorizonLevel
        val vectorWidth = view.width.toFloat()
        val vectorHeight = vectorHeight * vectorScale
        // Example: horizon 500, vectorHeight 100, birdOffset 10 and vectorScale 2 give 500 - 200 +
        // 20 = 320.
        var birdsY = skyHorizonLevel - vectorHeight + birdOffset * vectorScale
        val coreTexturesRepo = CoreGlView.instance.coreTexturesRepo
        // The sky atlas must be loaded before birds are placed, or checkNotNull throws.
        val texture = checkNotNull(coreTexturesRepo.skyAtlasTask.atlas).getRegions("SimpleBird")
        val birdView = BirdsNest(texture, soundManager)
        birdView.setType(birdType)
        birdView.minSpeed = 20 * vectorScale
        birdView.maxSpeed = birdView.minSpeed
        birdView.setMaxBirds(birdCount)
        // With vectorScale 1 and parallaxDistance 400 the scale is 200 / 400 = 0.5, so a smaller
        // distance gives larger birds.
        birdView.scale = Companion.NOMINAL_SCALE * vectorScale / parallaxDistance
        birdView.setX(0f)
        birdView.setY(birdsY)
        birdView.initialize(vectorWidth, vectorHeight)
        birdView.populate()
        container.addChild(birdView)
        birdView.setPlay(isPlay)
        bird = birdView
        updateBirdView()
    }

    private fun computeBirdCount(): Int {
        val rand = Random.Default
        val a = 4.toFloat()
        // 4 + 4 * [0, 1), floored, gives 4 to 7 birds.
        var birdCount = Math.floor((a + a * rand.nextFloat()).toDouble()).toInt()
        // A rare case to spawn a big flock of crows
        val fewBirdsProb = 0.02
        if (rand.nextFloat() < fewBirdsProb) {
            birdCount = 12;
        }

        val weather = context.weather
        if (!weather.hasWeather) return birdCount
        val temp = weather.temperature.value
        val minTemp = -10f
        val maxTemp = 30f
        // A NaN temperature passes this test, while a temperature below -10 or above 30 means no
        // birds.
        if (!temp.isNaN() && (temp < minTemp || temp > maxTemp)) return 0
        val windSpeed = weather.wind.speed.value
        val maxWindSpeed = 10f
        // Wind above 10 and up to 15 sets exactly 5 birds, so a draw of 4 becomes 5 and a draw of
        // 12 becomes 5.
        if (windSpeed > maxWindSpeed) {
            // Strong wind limits the flock, very strong wind leaves no birds
            if (windSpeed > 15f) return 0
            birdCount = 5
        }
        // A light sky condition caps the count at 5, so 12 gives 5 and 4 stays 4.
        return if (weather.sky.condition.isProvided() && "light" == weather.sky.condition.value) {
            min(birdCount, 5)
        } else birdCount
    }

    private fun updateBirdView() {
        val bird: BirdsNest = checkNotNull(bird)
        context.applyColorTransform(bird.colorTransform, parallaxDistance)
        bird.ctvUpdated()
    }

    private fun setBirdActive(b: Boolean) {
        // Returns when the flock's existence already matches, so an existing flock is kept and
        // only gets new colours and a new count in update.
        if ((bird != null) == b) return
        if (!b) {
            if (bird != null) {
                bird!!.dispose()
                bird = null
            }
            return
        }
        placeBird()
    }

    private fun update() {
        var mayHaveBirds = !context.environment.isBirdless()
        birdCount = 0
        if (mayHaveBirds) {
            // potentially there may be birds, but count is zero
            birdCount = computeBirdCount()
        }
        val b = mayHaveBirds && birdCount != 0
        setBirdActive(b)
        if (!b) return
        bird?.run {
            updateBirdView()
            setMaxBirds(birdCount)
        }
    }

    /**
     * Sets the bird base Y offset relative to the vector sky horizon.
     */
    fun setBirdOffset(y: Float) {
        birdOffset = y
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        setBirdActive(false)
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Other changes keep the current flock, and each update draws a new random count.
        if (!delta.all && !delta.lightChanged) return
        update()
    }

    override fun doPlay(play: Boolean) {
        if (bird != null) {
            bird!!.setPlay(isPlay)
        }
    }

    companion object {
        /**
         * 1 - decrease N times bird height. 5 - decrease 5 times bird height.
         */
        private const val NOMINAL_SCALE = 200f
    }
}
