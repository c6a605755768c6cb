/*
 * Decides on each validation whether a rainbow shows on the sky layer, and fades it in or out. Sky
 * events and content visibility refresh rainbowPossible from current rain or the daylight
 * forecast. doValidate combines that with weather, temperature and a chance seeded per location
 * and hour, creates one RainbowSprite lazily, and positions it. Visibility changes go through
 * applyVisible, which subscribes tickListener to the sun's ticks. The listener moves progress
 * toward 1 or 0, recomputes alpha through updateAlpha, and unsubscribes at either end; doDispose
 * drops a subscription that is still active.
 */
package rainbow

import rs.lib.mp.event.DeltaEvent
import app.datetime.TimeUtils
import app.location.LocationIds2
import app.math.MathUtils
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import app.texture.factory.TextureFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import random.RandomSource
import randomness.RandomSourceFactory
import yo.lib.mp.gl.core.CoreGlView
import kotlin.math.PI
import kotlin.math.acos

class RainbowFeature(sky: SkyLayerBase) : SkyChildBase(sky) {
    private var rainbowSprite: RainbowSprite? = null
    private var yOffset = 0f // offset form bottom edge

    /**
     * Day start of the last placement; a live moment that reaches another day causes a new
     * placement.
     */
    private var lastDay: Long = 0L
    /**
     * Cached result of isRainbowPossible; it is refreshed only on weather or full context changes
     * and when content turns visible.
     */
    private var rainbowPossible = false
    /**
     * Target of the fade; while fading out, the sprite's own isVisible stays true until progress
     * reaches 0.
     */
    private var visible = false
    private var maxAlpha = 1f
    /**
     * Fade amount in 0..1, moved by tickListener and multiplied into the alpha.
     */
    private var progress = 0f

    private lateinit var randomGenerator: RandomSource
    /**
     * True while tickListener is registered on the sun's onTick; it keeps the listener from being
     * added or removed twice.
     */
    private var listening = false

    override fun doDispose() {
        // Removes a fade subscription that is still running, so the sun's ticks stop calling into
        // this disposed child.
        if (listening) {
            listening = false
            landscapeContext.sun.onTick.remove(tickListener)
        }
        super.doDispose()
    }

    private fun placeRainbow(sprite: RainbowSprite) {
        // The radius is random in 350..550, and the horizontal shift is up to 60% of the width to
        // either side of the centre.
        val radius = (350 + Math.random() * 200).toFloat()

        var xRatio = (Math.random() * 0.6).toFloat()

        if (Math.random() < 0.5) {
            xRatio = -xRatio
        }

        val w = width
        sprite.radius = radius
        // Since the radius is at least 350, y stays between about 152 and 352 and y/radius stays
        // inside (0,1), so acos is defined. Example with radius 400: y is about 201.9, acos(0.505)
        // is about 1.042 and extra is about 0.529, so the arc runs from about -2.61 to -0.53
        // radians.
        val y = sprite.radius - 198.0829f
        val angle = acos(y / sprite.radius)
        val extra = (0.5 * PI - angle).toFloat()
        sprite.setAngles(-PI.toFloat() + extra, -extra)
        sprite.width = 120f
        sprite.x = width/2 + xRatio * w

        yOffset = 0f + y
        maxAlpha = 0.233385541f

        // Applies the new position and maxAlpha at once instead of waiting for the next tick.
        updateAlpha()
    }

    private fun applyVisible(value: Boolean) {
        // Repeated calls with the same value change nothing, so doValidate can call this on every
        // pass.
        if (visible == value) return
        visible = value
        // Showing makes the sprite visible at once so the fade-in can be seen; hiding leaves it
        // visible until tickListener has faded progress to 0.
        if (visible) {
            checkNotNull(rainbowSprite).isVisible = true // rainbowSprite is not null here
        }

        if (!listening) {
            // listen to ticks to fade the rainbow in or out
            listening = true
            landscapeContext.sun.onTick.add(tickListener)
            // Sets alpha for the current progress before the first tick arrives.
            updateAlpha()
        }
    }

    private fun updateRainbowPossible() {
        rainbowPossible = isRainbowPossible()
    }

    private fun updateAlpha() {
        val sprite = checkNotNull(rainbowSprite) // rainbowSprite is not null here
        // The position is set again on every call, so a change in layer height is picked up
        // without a new placement.
        sprite.y = height + yOffset
        val sunElevation = landscapeContext.getSkyModel().getSunState().position.elevation
        val cloudsAlpha = 1f - landscapeContext.weather.sky.getCloudiness()
        val fogAlpha = 1f - landscapeContext.fog.getFogAlpha(1500f)
        // dark maps sun elevation over the 5..10 range onto 0..1; full cloud or full fog makes its
        // factor 0, and with it the whole alpha.
        val dark = MathUtils.interpolate(sunElevation.toFloat(),5f, 10f, 0f, 1f)
        sprite.setAlpha(progress * maxAlpha * dark * cloudsAlpha * fogAlpha)
    }

    private val tickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Progress moves by deltaMs × 0.001 per tick, so a full fade takes 1000 of deltaMs; at
            // 16 per tick that is about 63 ticks.
            val timeScale = landscapeContext.sun.deltaMs
            var complete = false
            if (visible) {
                progress += timeScale * 0.001f
                if (progress > 1f) {
                    progress = 1f
                    complete = true
                }
            } else {
                progress -= timeScale * 0.001f
                if (progress < 0f) {
                    progress = 0f
                    // Fading out hides the sprite only here, at progress 0.
                    checkNotNull(rainbowSprite).isVisible = false
                    complete = true
                }
            }
            updateAlpha()
            // After unsubscribing, no more ticks arrive until applyVisible changes the target
            // again.
            if (complete) {
                listening = false
                landscapeContext.sun.onTick.remove(tickListener)
            }
        }
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        val event = e.value as SkyEvent
        if (!event.contextChanged && event.contextDelta == null && !event.modelChanged) return
        // Only a full context delta or a weather change recomputes rainbowPossible; any other
        // event that passes the check only invalidates.
        if (event.contextChanged) {
            val delta = event.contextDelta
            if (delta != null && delta.all) {
                updateRainbowPossible()
            } else {
                if (delta != null && delta.weatherChanged) {
                    updateRainbowPossible()
                }
            }
        }
        invalidate()
    }

    override fun doContentVisible(isContent: Boolean) {
        // Becoming hidden does nothing here; doValidate hides the sprite while content is not
        // visible.
        if (!isContent) return
        updateRainbowPossible()
        invalidate()
    }

    override fun doValidate() {
        val model = skyModel
        val landscapeContext = landscapeContext
        val momentModel = landscapeContext.moment
        val day = momentModel.getDayStart()
        val sunVisible = model.isSunVisible()
        // Without the sun or visible content, the sprite is hidden at once with no fade; progress
        // and any tick subscription are left as they are.
        if (!sunVisible || !isContentVisible || !landscapeContext.isSunEnabled()) {
            if (rainbowSprite != null) {
                rainbowSprite!!.isVisible = false
                visible = false
            }
            return
        }
        // GMT milliseconds divided by 3,600,000, so this value changes once per hour.
        val minutes = landscapeContext.momentModel.getMoment().getGmtMs() / (1000L * 60L * 60)

        var locationId = landscapeContext.getEnvironmentModel().getResolvedId() ?: throw IllegalStateException("Required value was null.")
        val id = LocationIds2.parseNumericId(locationId)
        // The seed needs a numeric location id; any other id makes validation throw.
        if (TimeUtils.isNaN(id)) throw IllegalStateException("Unexpected locationId, not a long, id=" + locationId)
        // the same location and hour always give the same chance
        val seed = (id + minutes) * 1111151L
        randomGenerator = RandomSourceFactory.create(seed)
        val chance = randomGenerator.nextFloat()

        val weather = landscapeContext.weather
        val temperature = weather.temperature.value

        // All of these must hold: weather present, temperature from 5 to 25 inclusive,
        // rainbowPossible, sun enabled and a chance under 0.1.
        val active = weather.hasWeather && 5f <= temperature && temperature <= 25f && rainbowPossible && landscapeContext.isSunEnabled() && chance < 0.1f

        var rainbowSprite = rainbowSprite
        // The sprite is created the first time the rainbow is active, then kept as a child and
        // reused.
        if (active && rainbowSprite == null) {
            this.name = "RainbowBox"
            rainbowSprite = TextureFactory.createRainbow(
                CoreGlView.getInstance().coreTexturesRepo.getRainbowTextureHolder().texture)
                .also {rs ->
                    this.rainbowSprite = rs
                    addChild(rs)
                }
        }
        // A null sprite here means the rainbow was never active, so there is nothing to show, hide
        // or place.
        if (rainbowSprite == null) return
        applyVisible(active)
        // A sprite that has finished fading out, or was never shown, needs no placement or alpha
        // update.
        if (!rainbowSprite.isVisible) return

        var placeRainbow = false
        // Placement happens on the first shown pass, and after that only when a live moment enters
        // a new day, so a moment that is not live keeps its arc.
        if (TimeUtils.isNaN(lastDay)) {
            placeRainbow = true
        } else {
            val isLive = momentModel.isLive()
            if (isLive) {
                if (lastDay != day) {
                    placeRainbow = true
                }
            }
        }
        if (placeRainbow) {
            lastDay = day
            placeRainbow(rainbowSprite)
        }

        // Alpha is refreshed on every pass, because sun elevation, cloudiness and fog can change
        // without a new placement.
        updateAlpha()
    }

    private fun isRainbowPossible(): Boolean {
        val model = landscapeContext.getEnvironmentModel()
        val weatherCache = model.updater.weatherCache
        val forecastCache = model.updater.forecastCache

        // At day start, a usable current weather record with rain is enough.
        if (landscapeContext.moment.isAtDayStart()) {
            if (weatherCache.isRecordUsable) {
                if (weatherCache.weatherSource.sky.precipitation.isRain) {
                    // rainbow is possible
                    return true
                }
            }
        }

        if (!forecastCache.hasIntervals()) {
            return false
        }

        val ww = landscapeContext.momentModel.getDay().getDaylightInterval()
        val fromHour = ww.getStart()
        val toHour = ww.getEnd()
        val t = landscapeContext.moment
        val tz = t.timeZone
        val startMomentUtc = t.getDayStart()
        // Converts a daylight hour, counted from the day start, to a UTC moment in the moment's
        // time zone.
        fun computeLocalMoment(hour: Double): Long {
            return TimeUtils.localToUtc(TimeUtils.addHours(startMomentUtc, hour.toFloat()), tz)
        }
        val fromMoment = computeLocalMoment(fromHour)
        val toMoment = computeLocalMoment(toHour)
        val intervals = forecastCache.getIntervals()
        var fromIndex = forecastCache.getIndexAt(fromMoment)
        // A daylight start before the first forecast interval falls back to index 0.
        if (fromIndex == -1) fromIndex = 0
        var toIndex = forecastCache.getIndexAt(toMoment)
        // The increment includes the interval that holds the daylight end; if getIndexAt returns
        // -1, the range becomes empty and the result is false.
        toIndex++
        for(j in fromIndex until toIndex) {
            if (intervals[j].weather.sky.precipitation.isRain) {
                // rainbow is possible
                return true
            }
        }
        return false
    }

    companion object
}
