/*
 * Draws a row of cloud sprites along the bottom edge of the sky, shown only when the current or
 * next forecast cloud state is fair, partly cloudy or mostly cloudy. Sky events and visibility
 * changes go to updateCloudiness, which decides visibility, picks a seed when none is held and
 * invalidates. doValidate then lays the sprites out from that seed, tints them and sets the
 * container alpha. The seed is kept between validations, so light changes redraw with the same
 * seed; hiding the layer clears it so the next showing draws a fresh seed.
 */
package app.sky.clouds

import rs.lib.mp.event.DeltaEvent
import app.datetime.TimeUtils
import app.random.IndexPool
import app.random.RandomGenerator
import app.random.RandomUtils
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import kotlin.math.PI
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureQuad

class CloudLayer2(sky: SkyLayerBase, private val atlas: TextureAtlas) : SkyChildBase(sky) {
    /**
     * NaN means no seed has been chosen yet; updateCloudiness fills it in and resets it to NaN
     * when the layer hides.
     */
    private var seed = Float.NaN
    /**
     * Built once, on first use by layoutClouds; each layout re-adds these same quad objects rather
     * than creating new ones.
     */
    private val sprites: Array<TextureQuad> by lazy { createSprites() }

    private val container = DisplayObjectContainer()

    private var skyColor = 0xFFFFFF
    private var lightColor = 0xFFFFFF

    init {
        this.addChild(this.container)
    }
    /**
     * Each sprite pivots about its centre, so the flips and rotation in layoutClouds happen in
     * place and setX/setY position the centre.
     */
    private fun createSprites(): Array<TextureQuad> {
        val result = ArrayList<TextureQuad>()
        for (spriteName in spriteNames) {
            val region = atlas.findFrame(spriteName)
            val sprite = TextureQuad(region)
            sprite.setPivotX(sprite.width / 2f)
            sprite.setPivotY(sprite.height / 2f)
            result.add(sprite)
        }
        return result.toTypedArray()
    }

    /**
     * Vertices 0 and 1 form the top edge and 2 and 3 the bottom, so a vertically flipped sprite
     * swaps them and the lit side stays on top.
     */
    private fun applyColorTransform3(sprite: TextureQuad) {
        val flipped = sprite.scaleY < 0
        val iTop1: Int
        val iTop2: Int
        val iBottom1: Int
        val iBottom2: Int
        if (flipped) {
            iTop1 = 2; iTop2 = 3
            iBottom1 = 0; iBottom2 = 1
        } else {
            iTop1 = 0; iTop2 = 1
            iBottom1 = 2; iBottom2 = 3
        }
        // The stage's shared transform buffer is refilled between the top and bottom calls, so
        // each pair must be applied before the next fill.
        val t = checkNotNull(this.getStage()).v
        ColorUtils.fillTransform(t, skyColor, lightColor, 1f)
        sprite.setVertexColorTransform(iTop1, t)
        sprite.setVertexColorTransform(iTop2, t)
        ColorUtils.fillTransform(t, skyColor, lightColor, 0f)
        sprite.setVertexColorTransform(iBottom1, t)
        sprite.setVertexColorTransform(iBottom2, t)

    }

    private fun updateCloudiness() {
        val landscapeContext = this.getLandscapeContext()
        val weather = landscapeContext.momentModel.getWeather()
        val station = weather.sky
        val current = station.clouds.value
        val future = nextForecastClouds()
        // Any other value, including null, starts the layer hidden.
        var visibility = "fair" == current || "partlyCloudy" == current ||
                "mostlyCloudy" == current

        // Upcoming clouds keep the layer visible unless the sky is fully overcast
        if (weather.sky.getOvercastLevel() != 1f &&
            ("fair" == future || "partlyCloudy" == future || "mostlyCloudy" == future)
        ) {
            visibility = true
        }
        this.container.setVisible(visibility)
        if (!visibility) {
            this.seed = Float.NaN
            return
        }

        // The seed mixes the value from seedFromTime with the millisecond part of local time: for
        // 10 and 500 ms it is (10 + 0.5) / 2 = 5.25.
        if (seed.isNaN()) {

            val t = landscapeContext.momentModel.getMoment().getGmtMs()
            val date = RandomUtils.seedFromTime(t, 15f)
            val time = TimeUtils.toLocal(t)
            val seconds = 1000.toLong()
            val msec = time % seconds
            this.seed = (date + msec.toFloat() / seconds) / 2
            this.invalidate()
        } else {
            this.invalidate()
        }
    }

    /**
     * Clouds of the forecast interval after the one holding the moment, null when none.
     */
    private fun nextForecastClouds(): String? {
        val model = this.getLandscapeContext().momentModel
        val forecast = model.location.updater.forecastCache
        val index = forecast.getIndexAt(model.getMoment().getGmtMs())
        // An index of -1 means the moment lies in no interval; getOrNull also returns null when
        // the moment is in the last interval.
        if (index == -1) return null
        return forecast.intervals.getOrNull(index + 1)?.weather?.sky?.clouds?.value
    }

    private fun updateLight() {
        skyColor = this.getLandscapeContext().skyColorModel.getSkyColor()
        // Colors are read fresh and then applied to every sprite currently in the container, so
        // this has to run after layoutClouds has refilled it.
        lightColor = this.getLandscapeContext().fog.getSkyArgb(4500f)
        val n = container.children.size
        for (i in 0..<n) applyColorTransform3(container.getChildAt(i) as TextureQuad)
    }

    override fun onDeltaEvent(event: DeltaEvent) {
        val se = event.value as SkyEvent
        val d = se.delta
        if (se.all) {
            updateCloudiness()
            return
        }
        // Only weather changes alter visibility or the seed; a light change just revalidates with
        // the seed already held.
        if (d == null) return
        if (d.all || d.weatherChanged) {
            this.updateCloudiness()
        } else if (d.lightChanged) {
            this.invalidate()
        }
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) {
            this.updateCloudiness()
        }
    }

    override fun doValidate() {
        this.layoutClouds(this.seed)
        this.updateLight()
        // Alpha runs from 0.2 at white alpha 0 to 1.0 at white alpha 1.
        this.container.setAlpha(this.getSkyModel().getWhiteAlpha() * 0.8f + 0.2f)
    }

    fun layoutClouds(seed: Float) {
        this.container.removeChildren()
        val rndGen = RandomGenerator(seed)
        val sprites = this.sprites
        val min = sprites.size
        val max = sprites.size
        val n = sprites.size
        // The pool is given the sprite count for all three size arguments and the seed; take()
        // supplies the index into sprites for each placement.
        val index = IndexPool(min, max, n, seed)
        val length = sprites.size
        if (length <= 0) return
        var xx = 0f
        var i = 0
        do {
            val j = index.take()
            i++
            val sprite = sprites[j]
            val scale = (1.0 + rndGen.nextValue() * 0.4).toFloat()

            sprite.scaleX = scale
            sprite.scaleY = scale

            val flipH = rndGen.nextValue() > 0.5f
            val flipV = rndGen.nextValue() > 0.5f

            if (flipH) {
                sprite.scaleX = -sprite.scaleX
            }
            if (flipV) {
                sprite.scaleY = -sprite.scaleY
            }

            val rotation = (rndGen.nextValue() * 20 - 10) * PI / 180
            sprite.setRotation(rotation.toFloat())

            // The cursor moves by (random - 0.2) sprite widths before placement, so with a value
            // of 0.5 and width 100 it advances 30; low values can pull it back and overlap the
            // previous cloud.
            xx += ((rndGen.nextValue() - 0.2) * sprite.width).toFloat()
            if (xx > this.width) break
            sprite.setX(xx + sprite.width / 2)

            val yy = (-20 - rndGen.nextValue() * 40)
            sprite.setY(this.height - sprite.height / 2 + yy)
            this.container.addChild(sprite)
            // After placing, the cursor skips a full sprite width, and the loop ends once it
            // passes the layer width or every sprite has been placed once.
            xx += sprite.width
        } while (!(xx > this.width || i >= length))
    }

    companion object {

        private val spriteNames = arrayOf(
            "a1", "b", "c", "c2", "j"
        )
    }
}
