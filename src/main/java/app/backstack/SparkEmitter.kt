/*
 * A display object that keeps up to maxSparks sprites at random spots, each running a durationMs
 * cycle that fades alpha in and out while scale grows from minScale to maxScale. start subscribes
 * tickListener to the landscape ticker, and finish unsubscribes and by default detaches the
 * emitter; leaving the stage while running also calls finish. Each sprite's data field holds its
 * cycle phase from 0 to 1. lifeTimer is copied from startedAt in start and counts down each tick,
 * and at -1 the emitter runs until finished or removed.
 */
package app.backstack

import app.config2.Log2
import app.datetime.Ticker
import app.landscape4.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.core.CoreGlView
import kotlin.math.abs

class SparkEmitter(val landscapeContext : LandscapeContext) : ValidatedDisplayObject() {
    /**
     * Assigned only in start; calling finish before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ticker: Ticker
    /**
     * Must be set before start, since spawnSpark builds each sprite by this key.
     */
    lateinit var sparkSymbol: String
    var durationMs: Long = 3000
    var spawnIntervalMs = 1000L
    var maxAlpha = 0.45f
    var maxSparks = 10
    var minScale = 3.0f
    var maxScale = 7.0f
    private var running = false
    /**
     * The default -1 leaves lifeTimer at -1, so sparks keep cycling with no end time.
     */
    var startedAt = -1L
    private var removeOnFinish = true
    private var spawnTimer = -1L
    private var lifeTimer = -1L

    /**
     * x runs from half the sprite width to the emitter width minus half of it; a 100-wide emitter
     * with 10-wide sprites gives x from 5 to 95. y covers the full height.
     */
    private fun randomizePosition(quad: Sprite) {
        val marginLeft = quad.width / 2
        val rightSpace = width - quad.width
        quad.x = (marginLeft + Math.random() * rightSpace).toFloat()
        quad.y = (height * Math.random()).toFloat()
    }

    private fun spawnSpark() {
        val textureTree = CoreGlView.getInstance().coreTexturesRepo.getSpriteTreeTask().spriteTree ?: throw IllegalStateException("Required value was null.")
        val quad = textureTree.buildByKey(sparkSymbol) as Sprite
        quad.color = 0xffffff
        quad.pivotX = quad.width / 2f
        quad.pivotY = quad.width / 2f
        quad.scaleX = scale
        quad.scaleY = scale
        randomizePosition(quad)
        // Starting at phase 0 and alpha 0 makes each new sprite fade in.
        quad.data = 0f
        quad.alpha = 0f
        addChild(quad)
        Log2.log("spark added, count=" + this.children.size)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            finish()
        }
    }

    fun finish() {
        running = false
        ticker.event.removeListener(tickListener)
        if (removeOnFinish) {
            val parent = this.parent
            parent?.removeChild(this)
        }
    }

    fun start() {
        running = true
        lifeTimer = startedAt
        // The emitter must already be on a stage when start is called.
        checkNotNull(stage)
        ticker = landscapeContext.ticker
        ticker.event.addListener(tickListener)
        // One spark appears at once; the rest come from the tick listener.
        if (children.size < maxSparks) {
            spawnSpark()
        }
    }

    private val tickListener = EventListener<Event> { _ ->
        var deltaMs = landscapeContext.ticker.deltaMs
        // limit too long passed time
        if (deltaMs > 100) {
            deltaMs = 100
        }

        var removeList: ArrayList<DisplayObject>? = null
        for (child in children) {
            var f = child!!.data as Float
            // Phase advances by elapsed time over durationMs; a 16 ms tick with durationMs 3000
            // adds about 0.0053.
            f += deltaMs.toFloat() / durationMs
            if (f > 1) {
                f = 0f
                // When a life limit is set and less than one cycle remains, a sprite that
                // completes its cycle is removed instead of restarted.
                if (lifeTimer != -1L && lifeTimer < durationMs) {
                    if (removeList == null) {
                        removeList = ArrayList()
                    }
                    removeList.add(child)
                    continue
                }
                randomizePosition(child as Sprite)
            }
            child.data = f
            // Alpha peaks at phase 0.5 and is 0 at both ends; with maxAlpha 0.45, phase 0.25 gives
            // 0.225. Scale rises linearly, so 3 to 7 gives 5 at phase 0.5.
            val alpha = (1 - abs(f  - 0.5f) * 2) * maxAlpha
            val s = minScale + f * (maxScale - minScale)
            child.scaleX = s
            child.scaleY = s
            child.alpha = alpha
        }
        // Removal is done after the loop so children is not changed while it is being iterated.
        if (removeList != null) {
            for (i in removeList) {
                removeChild(i)
            }
        }
        // New sparks stop once the remaining life is no longer than one cycle, so the last sparks
        // can finish fading.
        if (children.size < maxSparks && (lifeTimer == -1L || durationMs < lifeTimer)) {
            if (spawnTimer == -1L) {
                // The gap between spawns is spawnIntervalMs divided by maxSparks, so 1000 and 10
                // give 100 ms.
                spawnTimer = spawnIntervalMs / maxSparks
            }
            if (spawnTimer != -1L) {
                spawnTimer -= deltaMs.toLong()
                if (spawnTimer < 0) {
                    spawnTimer = -1
                    spawnSpark()
                }
            }
        }
        if (lifeTimer != -1L) {
            lifeTimer -= deltaMs
            // The countdown reaching zero ends the emitter, and by default also removes it from
            // its parent.
            if (lifeTimer <= 0) {
                finish()
            }
        }
    }

}
