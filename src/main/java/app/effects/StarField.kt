/*
 * Spawns shooting stars in a sky layer: while visible, each timer firing spawns a star once the
 * width is known and rearms the timer with a random wait, and sky motion adds one when none is in
 * flight. Each Star joins through addStar, which tints and scales it, and leaves through
 * removeStar.
 */
package app.effects

import app.config2.FloatRange
import app.config2.Log2
import app.datetime.PeriodicTimer
import app.random.RandomUtils
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import random.RandomSource
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class StarField(sky: SkyLayerBase): SkyChildBase(sky) {
    private val tint = ColorAlpha()
    private val ticker = PeriodicTimer(1000L)
    private var scale = 1f
    private val stars = mutableListOf<Star>()
    private val updateListener = object: EventListener<Event> {
        override fun onEvent (event: Event) {
            // check if we are ready to spawn a Star
            if (!width.isNaN()) {
                spawnStar()
            }
            restartTicker()
        }
    }

    override fun doBeforeChildrenDispose() {
        // finish() takes the star out of the list via removeStar, so the front entry is taken on
        // each of the size passes.
        for (i in stars.size downTo 1) {
            val s = stars[0]
            s.finish()
        } 
    }

    override fun doContentPlay(play: Boolean) {
        if (ticker.isRunning() == play) return
        ticker.setRunning(play)
    }

    /**
     * Only the listener is attached or detached; while hidden, ticks reach no listener, so no star
     * spawns and restartTicker is not called.
     */
    override fun doContentVisible (visible: Boolean) {
        if (visible) {
            ticker.out.add(updateListener)
        } else {
            ticker.out.remove(updateListener)
        }
    }

    /**
     * The user moved across the sky: a shooting star follows, unless one is already in flight.
     */
    fun onSkyMotion() {
        if (width.isNaN() || stars.isNotEmpty()) return
        spawnStar()
    }

    fun spawnStar () {
        Star(this).start()
    }

    fun addStar (s: Star) {
        val h = height
        val c = skyModel.heightGradient().colorAt(h, tint)
        // Stars fade as the gradient's alpha at the field's height rises, e.g. alpha 0.3 gives
        // star alpha 0.7.
        val a = 1f - c.alpha
        s.alpha = a
        s.scaleX = scale
        s.scaleY = scale
        stars.add(s)
    }

    fun removeStar (s: Star) {
        val i = stars.indexOf(s)
        if (i == -1) {
            Log2.error("Star not found")
        } else {
            stars.removeAt(i)
        }
    }

    private fun restartTicker() {
        var ticks = RandomUtils.floatInRangeWithSeed(FloatRange(10f, 40f))
        var d = (ticks * 1000).toLong()
        // occasionally the next star follows almost immediately
        if (RandomSource.Default.nextFloat() < 0.01) {
            ticks = RandomUtils.floatInRangeWithSeed(FloatRange(0f, 200f))
            // The rare branch uses the value as milliseconds, not seconds: 0 to 200 ms against the
            // usual 10 to 40 s.
            d = ticks.toLong()
        }
        ticker.setDelay(d)
        ticker.start()
    }
}
