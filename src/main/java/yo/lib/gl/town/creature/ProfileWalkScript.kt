/*
 * Walks a creature sideways on its "Profile" armature toward an optional targetX. doTick advances
 * worldX by vx times the elapsed time and eases speed toward targetSpeed. The target check runs
 * either every tick or at the end of each walk loop, as chosen by checkTargetOnTick. Reaching or
 * passing targetX snaps the creature onto it and finishes the script, which removes the loop
 * listener.
 */
package yo.lib.gl.town.creature

import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

open class ProfileWalkScript(creature: Creature) : CreatureScript(creature) {

    private lateinit var armature: Armature
    var targetX = Float.NaN
    @JvmField
    var checkTargetOnTick = false

    private val onLoopComplete = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@ProfileWalkScript.creature.controlPoint()
            // isRunning is rechecked after each call, so onStep runs only while the script is
            // still live.
            if (!this@ProfileWalkScript.isRunning) return
            this@ProfileWalkScript.onStep()
            if (!this@ProfileWalkScript.isRunning) return
        }
    }

    private fun checkTargetX() {
        if (this.targetX.isNaN()) return
        // Direction 1 moves toward smaller x, so passing the target means worldX drops below it;
        // e.g. worldX 95 with targetX 100 snaps to 100 and finishes.
        if (this.creature.direction == 1) {
            if (this.creature.worldX < this.targetX) {
                this.creature.worldX = this.targetX
                finish()
            }

        } else {
            if (this.creature.worldX > this.targetX) {
                this.creature.worldX = this.targetX
                finish()
                return
            }
        }
    }

    private fun onStep() {
        if (this.checkTargetOnTick) return
        this.checkTargetX()
    }

    private fun resume() {
        updateDirection()
    }

    private fun updateDirection() {
        if (!this.targetX.isNaN()) {
            // When the target equals worldX, direction 1 is chosen.
            this.creature.direction = if (this.targetX > this.creature.worldX) 2 else 1
            this.creature.updateXSpeed()
        }
    }

    override fun doFinish() {
        this.armature.removeEventListener("loopComplete", this.onLoopComplete)
        // The listener is removed even on cancel; only a normal finish stops the body.
        if (isCancelled) return
        this.creature.body.setPlay(false)
    }

    override fun doPlay(play: Boolean) {
        if (this.creature.isDisposed) return
        this.creature.body.setPlay(play)
        if (play) this.resume()
    }

    override fun doStart() {
        this.creature.body.animationName = "walk"
        this.armature = this.creature.body.selectArmature("Profile")
        updateDirection()
        this.creature.body.startAnimation()
        this.creature.body.setPlay(isPlay())
        this.armature.addEventListener("loopComplete", this.onLoopComplete)
    }

    override fun doTick(deltaTime: Long) {
        // A pressed creature with toHoldOnPress set freezes both its position and its speed ramp.
        if (this.creature.toHoldOnPress && creature.isPressed) return
        creature.worldX = creature.worldX + this.creature.vx * deltaTime
        val cr = this.creature
        if (!cr.targetSpeed.isNaN()) {
            // E.g. speed 1, targetSpeed 2, acceleration 0.001, deltaTime 16: da2 is 0.016 and df
            // is 0.984, so speed becomes 1.016. When a step would reach or overshoot the target,
            // speed snaps to it and targetSpeed returns to NaN.
            var da: Float = if (cr.speed < cr.targetSpeed) cr.acceleration else -cr.acceleration
            var da2 = da * deltaTime
            var df = cr.targetSpeed - (cr.speed + da2)
            if (df * da2 > 0) {
                cr.speed = cr.speed + da2
            } else {
                cr.speed = cr.targetSpeed
                cr.targetSpeed = Float.NaN
            }

            // The speed setter updates only the time scale, so vx must be refreshed here for the
            // next tick.
            cr.updateXSpeed()
        }
        if (this.checkTargetOnTick) this.checkTargetX()
    }
}
