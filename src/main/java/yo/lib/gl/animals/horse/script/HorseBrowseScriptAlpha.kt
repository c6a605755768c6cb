/*
 * Runs a horse's idle behaviour as a chain of sub-scripts: grazing, walking a random number of
 * steps and turning, each finish listener picking the next one at random. doStart begins with a
 * graze and subscribes to the horse's control-point event, where the horse turns if it is beyond
 * an edge; doFinish removes that subscription.
 */
package yo.lib.gl.animals.horse.script

import app.random.RandomUtils
import rs.lib.gl.actor.Actor2d
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.script.Script
import rs.lib.script.ScriptSequence
import yo.lib.gl.animals.horse.Horse

class HorseBrowseScriptAlpha(horse: Horse) : HorseScript(horse) {

    /**
     * NaN disables the bound on that side, since needTurn skips a NaN edge.
     */
    var leftEdge = Float.NaN
    var rightEdge = Float.NaN

    private val onTurnFinish = object : Script.OnFinishListener {
        override fun onEvent(e: Script) {
            // After a turn: half the time graze, otherwise a long walk.
            if (Math.random() < 0.5) {
                graze()
            } else {
                go(false)
            }
        }
    }

    private val onControlPoint = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (needTurn()) {
                turn()
            }
        }
    }

    private val onGrazeFinish = object : Script.OnFinishListener {
        override fun onEvent(e: Script) {
            // 90% of grazes lead to a short walk, 10% to a long one.
            val isShort = Math.random() >= 0.1f
            go(isShort)
        }
    }

    private val onGoFinish = object : Script.OnFinishListener {
        override fun onEvent(e: Script) {
            // Two separate draws: turn at 2.5%, long walk at 5% of the remaining 97.5% (about
            // 4.9%), otherwise graze (about 92.6%).
            if (Math.random() < 0.025f) {
                turn()
            } else if (Math.random() < 0.05f) {
                go(false)
            } else {
                graze()
            }
        }
    }

    private fun go(isShort: Boolean) {
        val stepCount = if (isShort) {
            RandomUtils.randomIntBetween(1, 7)
        } else {
            RandomUtils.randomIntBetween(2, 20)
        }
        val seq = ScriptSequence()
        val horse = horse
        val head = HorseHeadScript(horse)
        // The head script runs first in the sequence, with direction 4 for short walks and 3 for
        // long ones.
        head.direction =  if (isShort) 4 else 3
        seq.addScript(head)
        val walk = HorseWalkScript(horse)
        walk.setStepCount(stepCount)
        seq.addScript(walk)

        runSubScript(seq, onGoFinish)
    }

    private fun graze() {
        val horse = horse
        val graze = HorseGrazeScript(horse)
        // toLong truncates to whole seconds, e.g. 4.8 becomes 4; a 2.5% draw replaces the delay
        // with 20 to 30 s.
        graze.setLifeDelaySec(RandomUtils.randomFloatBetween(2f, 5f).toLong())
        if (Math.random() < 0.025f) {
            graze.setLifeDelaySec(RandomUtils.randomFloatBetween(20f, 30f).toLong())
        }
        runSubScript(graze, onGrazeFinish)
    }

    private fun needTurn(): Boolean {
        val horse: Actor2d = horse
        // True for direction 1 while left of leftEdge or direction 2 while right of rightEdge.
        return !leftEdge.isNaN() && horse.worldX < leftEdge && horse.direction == 1 || !rightEdge.isNaN() && horse.worldX > rightEdge && horse.direction == 2
    }

    private fun turn() {
        runSubScript(HorseTurnScript(horse), onTurnFinish)
    }

    override fun doFinish() {
        horse.onControlPoint.remove(onControlPoint)
    }

    override fun doStart() {
        graze()
        horse.onControlPoint.add(onControlPoint)
    }
}
