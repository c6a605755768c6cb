/*
 * Floats heart sprites up from a man. start waits until the body has an armature, then sets the
 * baseline and spawns the first heart. Each tick moves every heart up, grows it and fades it,
 * removing it once its fade turns negative, and spawns another heart whenever the 1500 countdown
 * runs out. Until the armature is ready, tick does nothing, and dispose only drops the pending
 * listener.
 */
package yo.lib.gl.town.man

import app.random.RandomUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.core.CoreGlView

class ManHeartsController(private val man: Man) {
    private val hearts = mutableListOf<DisplayObject>()
    private val ySpeed = man.landscapeVectorScale * 0.01f * 1.5f
    private val scaleSpeed = 0.000005f * 10
    private var isRunning: Boolean = false
    private var baseY: Float = 0f
    private var spawnTimer = -1f

    private val onArmatureChange = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Unsubscribes itself first so the start-up runs only once.
            man.body.onArmatureChange.remove(this)
            onArmatureReady()
        }
    }

    private fun onArmatureReady() {
        baseY = -30 * man.landscapeVectorScale
        isRunning = true
        scheduleNextSpawn()
        spawn()
    }

    private fun scheduleNextSpawn() {
        // Counts down in tick's delta units, and -1 elsewhere means no spawn is pending.
        spawnTimer = 1500f
    }

    private fun spawn() {
        val scale = man.landscapeVectorScale
        val dob = checkNotNull(CoreGlView.instance.coreTexturesRepo.current().spriteTree).buildByKey("Heart") as Sprite

        dob.pivotX = dob.width/2
        dob.scaleX = scale * 0.8f
        dob.scaleY = scale * 0.8f
        man.container.addChild(dob)

        hearts.add(dob)

        dob.alpha = RandomUtils.interpolate(0.5f, 1f)
        dob.x = RandomUtils.interpolate(-4f, 4f) * scale
        dob.y = baseY - 4 * scale
    }

    fun dispose() {
        man.body.onArmatureChange.remove(onArmatureChange)
    }

    fun start() {
        val armatureContainer = man.body
        if (armatureContainer.currentArmature != null) {
            onArmatureReady()
        }
        else {
            // start once the armature becomes available
            armatureContainer.onArmatureChange.add(onArmatureChange)
        }
    }

    fun tick(delta: Long) {
        if (!isRunning) return
        val scale = man.landscapeVectorScale

        // animate spawned hearts
        var n = hearts.size
        var i = 0
        while (i < n) {
            var alpha = 0f
            val c = hearts[i]
            c.y -= delta.toFloat() * ySpeed
            c.scaleX += delta.toFloat() * scaleSpeed
            c.scaleY = c.scaleX
            var fade = 1f
            val fadeOutY = baseY - 40 * scale
            if (c.y < fadeOutY) {
                // Fades over the 20*scale above fadeOutY. With scale 1, baseY -30 gives fadeOutY
                // -70, so y -80 yields a fade of 0.5, and any y below -90 makes it negative.
                fade = ((20 * scale) - (fadeOutY - c.y)) / (20 * scale)
            }
            if (fade < 0) {
                hearts.removeAt(i)
                // Steps back so the next pass reads the element that shifted into this index.
                i--
                n--
                man.container.removeChild(c)
            } else {
                // Taking the minimum keeps the random starting alpha until the fade drops below
                // it.
                alpha = minOf(c.alpha, fade)
            }

            c.alpha = alpha
            i++
        }

        if (spawnTimer != -1f) {
            spawnTimer -= delta
            // Any overshoot below zero is dropped when the timer is reset.
            if (spawnTimer < 0) {
                spawn()
                spawnTimer = -1f
                scheduleNextSpawn()
            }
        }
    }
}
