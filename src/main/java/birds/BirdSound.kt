/*
 * Schedules and plays a bird's calls at random intervals. start() chooses the delay range by bird
 * type and draws the first wait. update() counts elapsed time down; at zero, playSound() picks a
 * sample, scales volume by depth and pans by horizontal position within the nest. It then sends
 * the sound to the nest's sound handler and draws the next wait. Until start() runs, timeLeft is
 * NaN and update() does nothing.
 */
package birds

import app.config2.DebugFlags
import app.config2.FloatRange
import app.random.RandomUtils
import app.random.WeightedSelector

/**
 * Проигрывает крики птицы через случайные промежутки времени
 */
internal class BirdSound(private val bird: Bird) {
    companion object {
        /**
         * Weights sum to 23; seagull3, seagull5 and seagull6 carry 6 each, the other five 1 each.
         */
        private val seagullSounds =
            WeightedSelector(
                arrayOf(
                    Pair(1f, "seagull1.ogg"),
                    Pair(1f, "seagull2.ogg"),
                    Pair(6f, "seagull3.ogg"),
                    Pair(1f, "seagull4.ogg"),
                    Pair(6f, "seagull5.ogg"),
                    Pair(6f, "seagull6.ogg"),
                    Pair(1f, "seagull7.ogg"),
                    Pair(1f, "seagull8.ogg")
                )
            )
        private val idleDelayRange = FloatRange(0f, 600000f)
        private val seagullDelayRange = FloatRange(0f, 48000f)
    }

    private var delayRange: FloatRange = idleDelayRange
    private var timeLeft = Float.NaN

    private fun playSound() {
        var vr = 0.8f
        var sound: String
        if (bird.type == "seagull") {
            vr = 2f
            sound = seagullSounds.pick()
        } else {
            sound = "crow1"
        }
        val nest = bird.nest
        val pz = bird.position.z
        val body = bird.body
        val br = nest.maxZ
        // Volume grows with depth: at z equal to the nest maxZ, 0.8 + 0.2 gives the full
        // base volume; at z = 0 only a fifth of it.
        vr *= pz * 0.8f / br + 0.2f
        val px = body.x
        val nw = nest.width
        // Maps x from 0..width to -1..1, e.g. x at a quarter of the width gives -0.5.
        val panning = px / nw * 2 - 1
        nest.soundHandler.startSound("yolib/" + sound, vr, panning, 0)
        pickDelay()
    }

    private fun pickDelay() {
        // The drawn value is truncated to a whole number before it is stored.
        timeLeft = RandomUtils.randomPowerFloat(delayRange, 0f).toLong().toFloat()
    }

    fun stop() {

    }

    fun start() {
        delayRange = idleDelayRange
        if (bird.type == "seagull") {
            delayRange = seagullDelayRange
        }
        pickDelay()
    }

    fun update(elapsed: Long) {
        if (!timeLeft.isNaN()) {
            timeLeft -= elapsed / DebugFlags.timeDivider
            // Any overshoot below zero is dropped, since playSound() replaces timeLeft with a
            // fresh delay.
            if (timeLeft <= 0f) {
                playSound()
            }
        }
    }
}
